package com.pritavex.sdk.framework;

import android.os.Parcelable;

import java.util.List;
import java.util.Map;

/**
 * 
 * Wraps a response so that it can be investigated by the client.
 *
 */
interface ResponseData extends Parcelable {
	
	/**
	 * Get the response code.
	 * 
	 * @return the response code.
	 */
	int getResponseCode();
	
	/**
	 * Get the response headers.
	 * 
	 * @return Map of header names and values.
	 */
	Map<String, List<String>> getHeaders();
	
	/**
	 * Get the response body as a byte array.
	 * 
	 * @return the response body.
	 */
	byte [] getBody();
	
	/**
	 * Get the response body as a String.
	 * 
	 * @return the response body as a String.
	 */
	String getBodyString();
}
