/*
 * Gives subclasses a fixed pool of ten worker threads, created per instance, and a Handler
 * callback that reads a parcelable result stored under RESULT_KEY in a message's data and reports
 * success or failure.
 */
package com.pritavex.sdk.framework;

import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

abstract class RequestExecutorBase {

	private static final int THREAD_POOL_SIZE = 10;
	protected static final String RESULT_KEY = "RESULT";
	protected final ExecutorService executor = Executors
			.newFixedThreadPool(THREAD_POOL_SIZE);

	protected RequestExecutorBase() {

	}

	protected static class ResultHandler<T extends Parcelable> implements Handler.Callback {

		private final ResultCallback<T> callback;

		protected ResultHandler(ResultCallback<T> callbackIn) {
			callback = callbackIn;
		}

		public boolean handleMessage(Message msg) {
			T res;
			try {
				res = msg.getData().getParcelable(RESULT_KEY);
			} catch (ClassCastException cce) {
				res = null;
			}
			if (res != null) {
				callback.onSuccess(res);
			} else {
				callback.onFailure(createRequestException());
			}
			// Returning true marks the message as handled, so the Handler skips its own
			// handleMessage.
			return true;
		}

	}

	protected static RuntimeException createRequestException() {
		return new RuntimeException("Problem with Request.");
	}

}
