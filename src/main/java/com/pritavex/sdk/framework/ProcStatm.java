/*
 * Reads a process's statm file and reports its first two counts in bytes by multiplying them by
 * the system page size. Only the raw strings are parcelled after ProcFile's data, so the receiving
 * process recomputes sizes with its own PAGE_SIZE.
 */
package com.pritavex.sdk.framework;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.system.Os;
import android.system.OsConstants;

import java.io.IOException;
import java.util.Locale;

final class ProcStatm extends ProcFile {

   /**
    * Kept as strings and parsed only when a getter runs, so a malformed value fails at that call.
    */
   protected final String[] fields;

   /** android.system.Os exists from API 21; older devices are taken to use 4096-byte pages. */
   private static final long PAGE_SIZE = Build.VERSION.SDK_INT >= 21 ? Os.sysconf(OsConstants._SC_PAGESIZE) : 4096;

   protected static ProcStatm forPid(int pid) throws IOException {
      return new ProcStatm(String.format(Locale.getDefault(), "/proc/%d/statm", pid));
   }

   private ProcStatm(String path) throws IOException {
      super(path);
      // Splitting on whitespace runs keeps the fields aligned when the values are separated by
      // more than one space.
      fields = contents.split("\\s+");
   }

   private ProcStatm(Parcel in) {
      super(in);
      fields = in.createStringArray();
   }

   protected long getTotalSize() {
      // The raw count is multiplied by the page size. For example, 5000 pages of 4096 bytes give 20,480,000.
      return Long.parseLong(fields[0]) * PAGE_SIZE;
   }

   /**
    * Field 1 holds the resident count. For example, 1200 pages of 4096 bytes give 4,915,200.
    */
   protected long getResidentSize() {
      return Long.parseLong(fields[1]) * PAGE_SIZE;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags) {
      super.writeToParcel(dest, flags);
      dest.writeStringArray(fields);
   }

   public static final Parcelable.Creator<ProcStatm> CREATOR = new Parcelable.Creator<ProcStatm>() {
      @Override
      public ProcStatm createFromParcel(Parcel source) {
         return new ProcStatm(source);
      }

      @Override
      public ProcStatm[] newArray(int size) {
         return new ProcStatm[size];
      }
   };

   @Override
   public boolean equals(Object obj) {
      return super.equals(obj);
   }

   @Override
   public int hashCode() {
      return super.hashCode();
   }
}
