package com.pritavex.sdk.framework;

/**
 * Receives the result of an asynchronous request.
 */
interface ResultCallback<T> {

	void onSuccess(T result);

	void onFailure(Exception e);
}
