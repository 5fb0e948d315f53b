package com.pritavex.sdk.framework;

import android.content.Context;

import java.net.URL;
import java.util.Map;

/**
 * HTTP POST of key/value parameters, synchronous or with a callback.
 */
interface HttpRequester {

	ResponseData fetch(URL where, Map<String, String> parameters, Context context);

	void fetchAsync(RequestTask<ResponseData> whereWhat, Context context);
}
