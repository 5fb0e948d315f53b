package com.pritavex.sdk.framework;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.util.Locale;

/**
 * Fields of /proc/<pid>/statm. Field 0 is the total program size and field 1 the resident set,
 * both counted in pages.
 */
final class ProcStatm extends ProcFile {

   protected final String[] fields;

   protected static ProcStatm forPid(int pid) throws IOException {
      return new ProcStatm(String.format(Locale.getDefault(), "/proc/%d/statm", pid));
   }

   private ProcStatm(String path) throws IOException {
      super(path);
      fields = contents.split("\\s+");
   }

   private ProcStatm(Parcel in) {
      super(in);
      fields = in.createStringArray();
   }

   protected long getTotalSize() {
      // The raw count is multiplied by 1024. For example, 5000 gives 5,120,000.
      return Long.parseLong(fields[0]) * 1024;
   }

   /**
    * Same scaling as getTotalSize, applied to field 1.
    */
   protected long getResidentSize() {
      return Long.parseLong(fields[1]) * 1024;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags) {
      super.writeToParcel(dest, flags);
      dest.writeStringArray(fields);
   }

   protected static final Parcelable.Creator<ProcStatm> CREATOR = new Parcelable.Creator<ProcStatm>() {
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
