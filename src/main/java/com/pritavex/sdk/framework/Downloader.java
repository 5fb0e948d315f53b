package com.pritavex.sdk.framework;

import android.content.Context;

import java.net.URL;

/**
 * HTTP GET, synchronous or with a callback.
 */
interface Downloader {

	ResponseData download(URL where);

	void downloadAsync(CallbackRequest<ResponseData> whereWhat, Context context);
}
