/*
 * Parses one colon-separated cgroup line into a numeric id, a subsystem list and a path. toString
 * rebuilds the same form from these fields.
 */
package com.pritavex.sdk.framework;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

class CgroupEntry implements Parcelable {

   public final int hierarchyId;
   final String subsystems;
   public final String cgroupPath;

   /**
    * "0::/" gives id 0, empty subsystems and path "/". For "3:cpu:", split drops the trailing
    * empty field, so fields[2] throws IndexOutOfBoundsException. A path that contains ':' is cut
    * at the first colon.
    */
   CgroupEntry(String line) throws NumberFormatException, IndexOutOfBoundsException {
      String[] fields = line.split(":");
      hierarchyId = Integer.parseInt(fields[0]);
      subsystems = fields[1];
      cgroupPath = fields[2];
   }

   /**
    * Reads fields in the order writeToParcel writes them, so the two must change together.
    */
   private CgroupEntry(Parcel in) {
      hierarchyId = in.readInt();
      subsystems = in.readString();
      cgroupPath = in.readString();
   }

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags) {
      dest.writeInt(hierarchyId);
      dest.writeString(subsystems);
      dest.writeString(cgroupPath);
   }

   @Override
   public String toString() {
      return String.format(Locale.getDefault(), "%d:%s:%s", hierarchyId, subsystems, cgroupPath);
   }

   public static final Parcelable.Creator<CgroupEntry> CREATOR = new Parcelable.Creator<CgroupEntry>() {
      @Override
      public CgroupEntry createFromParcel(Parcel source) {
         return new CgroupEntry(source);
      }

      @Override
      public CgroupEntry[] newArray(int size) {
         return new CgroupEntry[size];
      }
   };
}
