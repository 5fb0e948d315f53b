/*
 * Pairs a URL with the ResultCallback that receives its typed result. Both are fixed at
 * construction and only read afterwards.
 */
package com.pritavex.sdk.framework;

import java.net.URL;

class CallbackRequest<T>	{
	
	private final URL url;
	private final ResultCallback<T> callback;
	
	protected CallbackRequest(URL urlIn, ResultCallback<T> callbackIn)	{
		
		this.url = urlIn;
		this.callback = callbackIn;
	}
	
	protected URL getUrl()	{
		return this.url;
	}
	
	protected ResultCallback<T> getCallback()	{
		return this.callback;
	}
}
