/*
 * Holds an HTTP status code, headers and body, and can be sent through an Android Parcel. The body
 * array is cloned on the way in and on the way out of getBody, so callers never share the stored
 * array. The headers map is returned as given. writeToParcel writes the code, then a Bundle of
 * header lists, then the body length and bytes. The private Parcel constructor reads them back in
 * that same order, so the two must change together.
 */
package com.pritavex.sdk.framework;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class HttpResponse implements ResponseData{
	
	private final int responseCode;
	private final Map<String, List<String>> headers;
	private final byte [] body;
	
	protected HttpResponse( int responseCodeIn, Map<String, List<String>> headersIn, byte [] bodyIn ){
		
		this.responseCode	= responseCodeIn;
		this.headers		= headersIn;
		// A null body throws NullPointerException here.
		this.body			= bodyIn.clone();
	}
	
	@Override
	public int getResponseCode() {
		return responseCode;
	}

	@Override
	public Map<String, List<String>> getHeaders() {
		return headers;
	}

	@Override
	public byte[] getBody() {
		return body.clone();
	}

	@Override
	public String getBodyString() {
		// Converts the stored array directly, without the copy that getBody makes.
		return ByteUtils.bytesToString( body );
	}

	////////////////
	//	Parcelable methods
	////////////////
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(	Parcel out, int flags) {

		out.writeInt( responseCode );
		
		//Write map to parcelable
		Bundle mapBundle	= new Bundle();
		for( Map.Entry<String, List<String>> ent : this.headers.entrySet() )
		{
			// Bundle stores string lists only as ArrayList, so each header value list is copied
			// into one.
			mapBundle.putStringArrayList( ent.getKey() , new ArrayList<>( ent.getValue() ) ); 
		}
		out.writeBundle( mapBundle);
		// The length is written first so the reading constructor can allocate an array of exactly
		// that size before readByteArray fills it.
		out.writeInt( body.length );
		//Write the byte array.
		out.writeByteArray( body );
	}
	
	public static final Parcelable.Creator<HttpResponse> CREATOR = new Parcelable.Creator<HttpResponse>() {

		@Override
		public HttpResponse createFromParcel(Parcel source) {
			return new HttpResponse( source );
		}

		@Override
		public HttpResponse [] newArray(int size) {
			return new HttpResponse[size];
		}
	}; 
	 
	private HttpResponse ( Parcel in )
	{
		this.responseCode	= in.readInt();
		
		// The class's own loader is passed so the Bundle can unpack its contents.
		Bundle theBundle	= in.readBundle( getClass().getClassLoader() );
		// Headers are always rebuilt as a HashMap, so the original map type and iteration order
		// are not kept.
		this.headers		= new HashMap<>();
		for( String key : theBundle.keySet() )
		{
			this.headers.put( key , theBundle.getStringArrayList(  key ) );
		}
			
		int len	= in.readInt();
			
		this.body	= new byte [len];
		in.readByteArray( body );
	}
	
}
