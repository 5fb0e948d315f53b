package com.pritavex.sdk.framework;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * This class will execute HTTP POST requests.
 * <p/>
 */
class HttpPostClient extends RequestExecutorBase implements HttpRequester {

   /**
    * <p>
    * Execute an HTTP POST synchronously
    * </p>
    * 
    * @param where - The location to where the post should be directed
    * @param parameters - a Map<String,String> that contains parameters for our POST call
    * @param context - A Context
    * @return An object of type ResponseData which contains the response from our POST call.
    */
   @Override
   public ResponseData fetch(URL where, Map<String, String> parameters, Context context) {
      ResponseData toReturn;

      // On the main thread the request is handed to an AsyncTask and awaited, since Android does
      // not allow network I/O directly on the main thread. Elsewhere it runs inline.
      if (AppInfo2.isMainThread()) {
         toReturn = fetchBlocking(where, parameters, context);
      } else {
         toReturn = sendPost(where, parameters, context);
      }

      return toReturn;
   }

   /**
    * <p>
    * Execute an HTTP POST asynchronously
    * </p>
    * 
    * @param whereWhat - A structure containing our location and parameters for this POST
    * @param context - A Context
    */
   @Override
   public void fetchAsync(final RequestTask<ResponseData> whereWhat, final Context context) {
      // Captured before switching to the executor, because inside run() the check would always see
      // the worker thread.
      final boolean isUI = AppInfo2.isMainThread();
      executor.execute(new Runnable() {
         @Override
         public void run() {
            Map<String, String> parameters = whereWhat.getParameters();
            ResponseData res = sendPost(whereWhat.getUrl(), parameters, context);

            // Callers that started on the main thread get the result on the main looper, under the
            // "RESULT" bundle key. Other callers get the callback directly on the executor thread.
            if (isUI) {
               Bundle bundle = new Bundle();
               bundle.putParcelable("RESULT", res);
               Message msg = new Message();
               msg.setData(bundle);
               Handler.Callback cb = new ResultHandler<ResponseData>(whereWhat.getCallback());
               Handler handler = new Handler(Looper.getMainLooper(), cb);
               handler.sendMessage(msg);

            } else {
               // A null result means no response was obtained: a null URL, a non-HTTP connection
               // or an exception.
               if (res != null) {
                  whereWhat.getCallback().onSuccess(res);
               } else {
                  whereWhat.getCallback().onFailure(RequestExecutorBase.createRequestException());
               }
            }
         }
      });
   }

   /**
    * <p>
    * Execute an HTTP POST synchronously within an AsyncTask and then return from this function.
    * </p>
    * 
    * @param where - The location to where the post should be directed
    * @param parameters - a Map<String,String> that contains parameters for our POST call
    * @param context - A Context
    * @return An object of type ResponseData which contains the response from our POST call.
    */
   private ResponseData fetchBlocking(URL where, Map<String, String> parameters, Context context) {
      ResponseData toReturn = null;
      AsyncTask<Void, Void, ResponseData> task = new PostTask(where, parameters, context);
      task.execute();

      try {
         // get() waits until doInBackground returns. If it is interrupted or the task fails, null
         // is returned.
         toReturn = task.get(); // boom, synchronous
      } catch (InterruptedException | ExecutionException e) {
         e.printStackTrace();
      }
      return toReturn;
   }

   /**
    * This class is a Worker task that runs the POST job on a separate thread.
    * 
    */
   class PostTask extends AsyncTask<Void, Void, ResponseData> {

      URL url;
      Map<String, String> parameters;
      Context context;

      PostTask(URL where, Map<String, String> parameters, Context context) {
         this.url = where;
         this.parameters = parameters;
         this.context = context;
      }

      @Override
      protected ResponseData doInBackground(Void... b) {
         return sendPost(url, parameters, context);
      }
   }

   /**
    * <p>
    * Execute an HTTP POST
    * </p>
    * 
    * @param where - The location to where the post should be directed
    * @param parameters - a Map<String,String> that contains parameters for our POST call
    * @param context - A Context
    * @return An object of type ResponseData which contains the response from our POST call.
    */
   private ResponseData sendPost(URL where, Map<String, String> parameters, Context context) {

      // A null URL yields null, the same result as any other failure.
      if (where == null) {
         return null;
      }

      try {

         URLConnection connection = where.openConnection();

         // A connection that is not HTTP, such as a file: URL, yields null.
         if (connection instanceof HttpURLConnection) {

            HttpURLConnection httpURLConnection = (HttpURLConnection) connection;

            httpURLConnection.setRequestMethod("POST");
            // setDoOutput must be called before getOutputStream, or the output stream cannot be
            // opened.
            httpURLConnection.setDoOutput(true);

            DataOutputStream writer = new DataOutputStream(httpURLConnection.getOutputStream());

            // Pairs are written as key=value joined by "&". For example, {a=1, b=2} gives
            // "a=1&b=2", in the map's iteration order. Keys and values are form-encoded in UTF-8,
            // so the body is plain ASCII.
            boolean addAmp = false;
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
               if (addAmp)
                  writer.writeBytes("&");

               writer.writeBytes(URLEncoder.encode(entry.getKey(), "UTF-8") + "="
                     + URLEncoder.encode(entry.getValue(), "UTF-8"));

               addAmp = true;
            }

            // The body is complete before getResponseCode, which sends the request and waits for
            // the reply.
            writer.flush();
            writer.close();

            int responseCode = httpURLConnection.getResponseCode();
            Map<String, List<String>> headerFields = httpURLConnection.getHeaderFields();
            // This is -1 when the server sends no length, in which case readStream reads to the
            // end of the stream.
            int length = httpURLConnection.getContentLength();
            InputStream stream;
            // For 4xx and 5xx responses getInputStream throws, so the body is read from the error
            // stream.
            if (isErrorCode(responseCode)) {
               stream = httpURLConnection.getErrorStream();
            } else {
               stream = httpURLConnection.getInputStream();
            }
            byte[] body = new byte[0];
            if (stream != null) {
               try {
                  body = ByteUtils.readStream(stream, length);
               } finally {
                  stream.close();
               }
            }
            return new HttpResponse(responseCode, headerFields, body);

         } else {
            return null;
         }

      } catch (Exception e) {
         e.printStackTrace();
      }

      return null;
   }

   /**
    * Tests the first digit of the decimal code. For example, 404 and 503 are errors, while 200 and
    * 302 are not.
    */
   private boolean isErrorCode(int responseCode) {
      String rCode = responseCode + "";
      return rCode.startsWith("4") || rCode.startsWith("5");
   }
}
