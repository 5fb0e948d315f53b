package com.pritavex.sdk.framework;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * This class contains some methods for processing bytes.
 * 
 */
final class ByteUtils {

   private static final String TAG = "TU_ADU_StandardByteProcessing";
   private static final int BUFFER_SIZE = 1024;

   private ByteUtils() {}

   /**
    * <p>
    * Converts byte[] to String as UTF-8
    * </p>
    * 
    * @param toConvert - The byte[] we want to convert
    * @return String UTF-8 representation of incoming byte[]
    */
   protected static String bytesToString(byte[] toConvert) {
      // Null and empty input both give "".
      if (toConvert == null || toConvert.length == 0) {
         return "";
      }
      try {
         return new String(toConvert, "UTF-8");
      } catch (UnsupportedEncodingException e) {
         Logger.log(LogLevel.WARNING.maxCode, TAG, e.getMessage(), e);
         // On failure the error code is returned as text instead of throwing.
         return String.valueOf(TUException.getDefaultErrorCode());
      }
   }

   /**
    * <p>
    * Reads an InputStream and converts to byte[] by writing each entry to a ByteArrayOutputStream.
    * </p>
    * 
    * @param inputStream - The InputStream we want to convert to a byte[]
    * @param length - The length we hope this InputStream to be
    * @return byte[] representation of the incoming InputStream
    */
   protected static byte[] readStream(InputStream inputStream, int length) throws IOException {
      // length is the expected byte count. With 0 the stream is not touched, and with -1 it is
      // read to the end. Any other negative value gives an empty array. The stream is left open
      // for the caller.
      if (length == 0) {
         return new byte[] {};
      }
      ByteArrayOutputStream buffer = new ByteArrayOutputStream(BUFFER_SIZE);
      int value;
      // Stops at end of stream or once length bytes are stored, whichever comes first.
      for (int i = 0; (length == -1 || i++ < length) && (value = inputStream.read()) != -1;) {
         buffer.write((byte) value);
      }
      return buffer.toByteArray();
   }
}
