/*
 * Fetches a URL over HTTP and wraps the status, headers and body in an HttpResponse, returning
 * null on any failure. download blocks its caller: off the main thread it fetches directly, and on
 * the main thread it runs a FetchTask and waits on its result. downloadAsync runs the fetch on the
 * inherited executor and delivers the result to the callback, through a main-looper Handler when
 * the request came from the main thread.
 */
package com.pritavex.sdk.framework;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

class DownloaderImpl extends RequestExecutorBase implements Downloader {

  private static final String TAG = "TUDownloaderImpl";

  @Override
  public ResponseData download(URL where) {
    ResponseData toReturn;

    // Network I/O on the main thread throws NetworkOnMainThreadException, so the fetch moves into
    // an AsyncTask; get() still blocks the main thread until it finishes.
    if (AppInfo2.isMainThread()) {
      toReturn = downloadBlocking(where);
    } else
      toReturn = fetch(where);

    return toReturn;
  }

  @Override
  public void downloadAsync(final CallbackRequest<ResponseData> whereWhat, final Context context) {
    // Read on the calling thread before the work moves to the executor, where the check would
    // always be false.
    final boolean isUI = AppInfo2.isMainThread();

    executor.execute(
        new Runnable() {
          @Override
          public void run() {
            ResponseData res = fetch(whereWhat.getUrl());

            // Main-thread callers get the result under "RESULT" via ResultHandler on the main
            // looper; other callers are called back on the worker thread, with null turned into
            // onFailure.
            if (isUI) {
              Bundle bundle = new Bundle();
              bundle.putParcelable("RESULT", res);

              Message msg = new Message();
              msg.setData(bundle);

              Handler.Callback callback = new ResultHandler<>(whereWhat.getCallback());
              Handler handler = new Handler(Looper.getMainLooper(), callback);
              handler.sendMessage(msg);
            } else {
              if (res != null)
                whereWhat.getCallback().onSuccess(res);
              else
                whereWhat.getCallback().onFailure(createRequestException());
            }
          }
        });
  }

  private ResponseData downloadBlocking(URL where) {
    ResponseData toReturn = null;

    AsyncTask<Void, Void, ResponseData> task = new FetchTask(where);
    task.execute();

    try {
      // An interrupt or task failure is logged and yields null, the same as a failed fetch.
      toReturn = task.get();
    } catch (InterruptedException | ExecutionException e) {
      Logger.log(LogLevel.WARNING.minCode, TAG, e.getMessage(), e);
    }

    return toReturn;
  }

  class FetchTask extends AsyncTask<Void, Void, ResponseData> {

    URL url;

    FetchTask(URL where) {
      url = where;
    }

    @Override
    protected ResponseData doInBackground(Void... params) {
      return fetch(url);
    }

  }

  private ResponseData fetch(URL where) {
    if (where != null) {
      HttpURLConnection httpURLConnection = null;
      try {
        URLConnection connection = where.openConnection();

        if (!(connection instanceof HttpURLConnection))
          return null;

        httpURLConnection = (HttpURLConnection) connection;
        int responseCode = httpURLConnection.getResponseCode();
        Map<String, List<String>> headerFields = httpURLConnection.getHeaderFields();
        int length = httpURLConnection.getContentLength();

        InputStream toUse;
        // 4xx and 5xx bodies come from the error stream because getInputStream throws for those
        // codes; a length of -1, when no Content-Length is sent, is passed to readStream
        // unchanged.
        if (isErrorStatus(responseCode)) {
          toUse = httpURLConnection.getErrorStream();
        } else {
          toUse = httpURLConnection.getInputStream();
        }

        byte[] body = new byte[0];
        if (toUse != null) {
          body = ByteUtils.readStream(toUse, length);
          toUse.close();
        }

        return new HttpResponse(responseCode, headerFields, body);
      } catch (IOException ioe) {
        Logger.log(LogLevel.DEBUG.maxCode, TAG, "IOException: " + ioe.getMessage(), ioe);
      } catch (Exception e) {
        Logger.log(LogLevel.DEBUG.maxCode, TAG, "Exception: " + e.getMessage(), e);
      } finally {
        if (httpURLConnection != null)
          httpURLConnection.disconnect();
      }
    }

    return null;
  }

  /**
   * Checks the first decimal digit: 404 and 503 give true, while 200, 302 and the -1 that
   * getResponseCode returns for an invalid response give false.
   */
  private boolean isErrorStatus(int responseCode) {
    String rCode = responseCode + "";

    return rCode.startsWith("4") || rCode.startsWith("5");
  }
}
