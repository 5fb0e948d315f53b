/*
 * Reads a process's status file and looks values up by name, scanning the text again on each call.
 * Unlike ProcStat and ProcStatm, it keeps no parsed fields and does not override writeToParcel,
 * equals or hashCode.
 */
package com.pritavex.sdk.framework;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.util.Locale;

final class ProcStatus extends ProcFile {

   protected static ProcStatus forPid(int pid) throws IOException {
      return new ProcStatus(String.format(Locale.getDefault(), "/proc/%d/status", pid));
   }

   private ProcStatus(String path) throws IOException {
      super(path);
   }

   private ProcStatus(Parcel in) {
      super(in);
   }

   protected String getStatusValue(String fieldName) {
      String[] lines = contents.split("\n");

      for (String line : lines) {
         // Including the colon stops "Uid" from matching a "Uidx:" line. The first matching line
         // wins, and null means no line matched.
         if (line.startsWith(fieldName + ":")) {
            return line.split(fieldName + ":")[1].trim();
         }
      }
      return null;
   }

   protected int getUid() {
      try {
         String uid = getStatusValue("Uid");
         if (uid == null) {
            return -1;
         }
         // Takes the first whitespace-separated id, so "10123\t10123\t10123\t10123" gives 10123.
         // Any parse or index failure returns -1, the same result as a missing line.
         return Integer.parseInt(uid.split("\\s+")[0]);
      } catch (Exception ignored) {
      }
      return -1;
   }

   public static final Parcelable.Creator<ProcStatus> CREATOR = new Parcelable.Creator<ProcStatus>() {
      @Override
      public ProcStatus createFromParcel(Parcel source) {
         return new ProcStatus(source);
      }

      @Override
      public ProcStatus[] newArray(int size) {
         return new ProcStatus[size];
      }
   };
}
