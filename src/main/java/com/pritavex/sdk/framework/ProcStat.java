/*
 * Reads a process's stat file and splits its contents on whitespace runs. Each getter reads a
 * fixed position and parses it on every call. When parcelled, the fields follow ProcFile's data.
 */
package com.pritavex.sdk.framework;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.util.Locale;

final class ProcStat extends ProcFile {
   private final String[] fields;

   protected static ProcStat forPid(int pid) throws IOException {
      return new ProcStat(String.format(Locale.getDefault(), "/proc/%d/stat", pid));
   }

   private ProcStat(String path) throws IOException {
      super(path);
      // The fixed indices below hold only while the parenthesised name has no whitespace, because
      // each space adds a field.
      fields = contents.split("\\s+");
   }

   private ProcStat(Parcel in) {
      super(in);
      fields = in.createStringArray();
   }

   String getName() {
      // Removes every parenthesis, so "(app)" gives "app".
      return fields[1].replace("(", "").replace(")", "");
   }

   protected char getState() {
      return fields[2].charAt(0);
   }

   protected int getSession() {
      return Integer.parseInt(fields[5]);
   }

   protected int getFlags() {
      return Integer.parseInt(fields[8]);
   }

   /**
    * Every numeric getter throws on a non-numeric or missing field and has no default value.
    */
   protected long getStartTime() {
      return Long.parseLong(fields[21]);
   }

   /**
    * Index 40 needs at least 41 fields, or the lookup throws ArrayIndexOutOfBoundsException.
    */
   int getPolicy() {
      return Integer.parseInt(fields[40]);
   }

   @Override
   public void writeToParcel(Parcel dest, int flags) {
      super.writeToParcel(dest, flags);
      dest.writeStringArray(fields);
   }

   public static final Parcelable.Creator<ProcStat> CREATOR = new Parcelable.Creator<ProcStat>() {
      @Override
      public ProcStat createFromParcel(Parcel source) {
         return new ProcStat(source);
      }

      @Override
      public ProcStat[] newArray(int size) {
         return new ProcStat[size];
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
