package com.pritavex.sdk.framework;

import java.net.URL;
import java.util.Map;

/**
 * A CallbackRequest that also carries the parameters to post.
 */
class RequestTask<T> extends CallbackRequest<T> {

	private final Map<String, String> parameters;

	protected RequestTask(URL urlIn, Map<String, String> parametersIn, ResultCallback<T> callbackIn) {
		super(urlIn, callbackIn);
		this.parameters = parametersIn;
	}

	protected Map<String, String> getParameters() {
		return this.parameters;
	}
}
