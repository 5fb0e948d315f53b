/*
 * Builds on ProcFile to read a process's cgroup file and parse each line of its contents into a
 * CgroupEntry. findGroup then finds the entry that lists a given subsystem. When parcelled, the
 * entry list follows ProcFile's own data and is read back in that order.
 */
package com.pritavex.sdk.framework;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

final class ProcCgroup extends ProcFile {
   private final ArrayList<CgroupEntry> groups;

   protected static ProcCgroup forPid(int pid) throws IOException {
      return new ProcCgroup(String.format(Locale.getDefault(), "/proc/%d/cgroup", pid));
   }

   private ProcCgroup(String path) throws IOException {
      super(path);
      String[] lines = contents.split("\n");
      groups = new ArrayList<>();
      // Any line that fails to parse is skipped silently, so groups can hold fewer entries than
      // the file has lines.
      for (String line : lines) {
         try {
            groups.add(new CgroupEntry(line));
         } catch (Exception ignored) {
         }
      }
   }

   private ProcCgroup(Parcel in) {
      super(in);
      groups = in.createTypedArrayList(CgroupEntry.CREATOR);
   }

   CgroupEntry findGroup(String subsystem) {

      for (CgroupEntry group : groups) {
         // Only whole names match. With subsystems "cpu,cpuacct", "cpu" matches but "cpuac" does
         // not. The first match in file order wins, and null means none matched.
         String[] systems = group.subsystems.split(",");
         for (String name : systems)
            if (name.equals(subsystem)) {
               return group;
            }
      }

      return null;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags) {
      super.writeToParcel(dest, flags);
      dest.writeTypedList(groups);
   }

   public static final Parcelable.Creator<ProcCgroup> CREATOR = new Parcelable.Creator<ProcCgroup>() {
      @Override
      public ProcCgroup createFromParcel(Parcel source) {
         return new ProcCgroup(source);
      }

      @Override
      public ProcCgroup[] newArray(int size) {
         return new ProcCgroup[size];
      }
   };

   /**
    * Defers to ProcFile, so the parsed groups play no part in equality.
    */
   @Override
   public boolean equals(Object obj) {
      return super.equals(obj);
   }

   @Override
   public int hashCode() {
      return super.hashCode();
   }
}
