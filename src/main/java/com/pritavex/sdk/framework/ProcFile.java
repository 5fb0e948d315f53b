package com.pritavex.sdk.framework;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Text of a /proc file, read whole when constructed. Lines are joined by "\n" without a trailing
 * newline. An unreadable file throws.
 */
abstract class ProcFile implements Parcelable {
   protected final String contents;

   protected ProcFile(String path) throws IOException {
      StringBuilder text = new StringBuilder();
      BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
      try {
         String line;
         while ((line = reader.readLine()) != null) {
            if (text.length() > 0) {
               text.append('\n');
            }
            text.append(line);
         }
      } finally {
         reader.close();
      }
      contents = text.toString();
   }

   protected ProcFile(Parcel in) {
      contents = in.readString();
   }

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags) {
      // Subclasses write their own fields after this.
      dest.writeString(contents);
   }
}
