/*
 * Samples device resources from Linux proc files, ActivityManager and StatFs, and returns them as
 * Bundles under the *_KEY constants or as plain numbers. Memory comes from ActivityManager on API
 * 16 and above, and from /proc/meminfo otherwise. CPU load is the busy share of jiffies between
 * two /proc/stat reads taken 360 ms apart. Storage sums the data partition, any non-emulated
 * primary external storage and extra /storage mounts. checkDataStorage keeps the only shared
 * state, the time of its last free-space check, which limits it to one check per ten minutes.
 */
package com.pritavex.sdk.framework;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers that read memory, CPU and storage figures. Failures are logged and reported as
 * TUException.getDefaultErrorCode() rather than thrown.
 */
class DeviceMetrics {

    private static final String LOG_TAG = "TUDeviceMetrics";

    /**
     * Bundle keys: DISK_* are filled by getStorageInfo and MEMORY_* by getMemoryInfo. Values are
     * bytes or the default error code.
     */
    protected final static String DISK_FREE_KEY = "DISK_FREE";
    protected final static String DISK_TOTAL_KEY = "DISK_TOTAL";
    protected final static String MEMORY_FREE_KEY = "MEMORY_FREE";
    protected final static String MEMORY_USED_KEY = "MEMORY_USED";
    protected final static String MEMORY_TOTAL_KEY = "MEMORY_TOTAL";

    /**
     * 20,000,000 bytes; checkDataStorage returns false when the data partition has less free space
     * than this.
     */
    private final static long MIN_FREE_DATA_BYTES = 20000000;
    /**
     * 600,000 ms, i.e. ten minutes between free-space checks.
     */
    private final static long DATA_CHECK_INTERVAL_MS = 10 * 60 * 1000;

    /**
     * Time of the last check. Zero means none has run yet, which forces the next call to check.
     * This static value is shared by all callers.
     */
    protected static long lastDataCheckMillis = 0;

    /**
     * Read system memory.
     *
     * @param context
     * @return Bundle including total, used and free memory
     */
    protected static Bundle getMemoryInfo(Context context) {

        // Each figure starts as the error code, so a failed read leaves that value in the bundle.
        long totalMemory = TUException.getDefaultErrorCode();
        long freeMemory = TUException.getDefaultErrorCode();
        long usedMemory = TUException.getDefaultErrorCode();

        // Below API 16 the first two lines of /proc/meminfo are parsed, since
        // ActivityManager.MemoryInfo.totalMem exists only from API 16. The context is not used on
        // this path.
        if (Build.VERSION.SDK_INT < 16) {

            String meminfoPath = "/proc/meminfo";/* Location of the memory file */

            try {
                /* Read the memory file */
                BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(meminfoPath), "UTF-8"), 8192);

                StringBuilder sb = new StringBuilder();

                // Each line gets a leading space. For "MemTotal: 2048 kB" and "MemFree: 512 kB"
                // the string is " MemTotal: 2048 kB MemFree: 512 kB". Splitting on whitespace then
                // gives an empty first token, which puts the two numbers at indexes 2 and 5.
                for (int i = 0; i < 2; i++) {
                    sb.append(" ").append(reader.readLine());
                }

                String meminfo = sb.toString();/*
                                                 * Combine first two lines to start of string
												 */

                String[] parts = meminfo.split("\\s+");

                // The file reports kB, and multiplying by 1024 gives bytes. For example, 2048 kB
                // becomes 2,097,152 bytes.
                totalMemory = Long.parseLong(parts[2]) * 1024;
                freeMemory = Long.parseLong(parts[5]) * 1024;
                usedMemory = totalMemory - freeMemory;

                reader.close();/* Close the reader */
            }
            catch (IOException e) {
                Logger.log(LogLevel.WARNING.minCode, LOG_TAG, e.getMessage(), e);
            }
        }
        else {

            try {
                /* Read the memory usage */
                ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
                actManager.getMemoryInfo(memInfo);
                // availMem is taken as the free figure, so used memory is total minus available.
                totalMemory = memInfo.totalMem;
                freeMemory = memInfo.availMem;
                usedMemory = totalMemory - freeMemory;
            }
            catch (Exception e) {
                Logger.log(LogLevel.WARNING.minCode, LOG_TAG, "getDeviceMemory failed: " + e.getMessage(), e);
            }
        }

        Bundle bundle = new Bundle();
        bundle.putLong(MEMORY_FREE_KEY, freeMemory);
        bundle.putLong(MEMORY_USED_KEY, usedMemory);
        bundle.putLong(MEMORY_TOTAL_KEY, totalMemory);

        return bundle;
    }

    /**
     * Get total memory of the device
     *
     * @return long
     */
    protected static long getTotalMemory() {

        try {
            // Returns the raw kB figure from the first /proc/meminfo line, not bytes as
            // getMemoryInfo does. Any exception, including a parse failure inside
            // readTotalMemoryKb, ends in the error code.
            return readTotalMemoryKb().longValue();
        }
        catch (Exception e) {
            Logger.log(LogLevel.WARNING.minCode, LOG_TAG, e.getMessage(), e);
        }

        return TUException.getDefaultErrorCode();
    }

    /**
     * Get the total memory of the device i.e. total size as well as the unit of the
     * size
     *
     * @return String
     */
    static String getFormattedTotalMemory() {

        try {
            // Any exception here makes this method return null rather than the error code.
            double totalMem = readTotalMemoryKb();
            return formatMemory(totalMem);
        }
        catch (Exception e) {
            Logger.log(LogLevel.WARNING.minCode, LOG_TAG, e.getMessage(), e);
        }

        return null;
    }

    private static String formatMemory(double totRam) {
        String lastValue = null;

        // readTotalMemoryKb yields the error code after an IOException. That value is mapped to
        // null here instead of being formatted as a size.
        if (totRam == TUException.getDefaultErrorCode())
            return lastValue;

        try {
            DecimalFormat twoDecimalForm = new DecimalFormat("#.##");

            // The input is kB, so one division by 1024 gives MB, two give GB and three give TB.
            double mb = totRam / 1024.0;
            double gb = totRam / 1048576.0;
            double tb = totRam / 1073741824.0;

            // Picks the largest unit whose value exceeds 1 and shows at most two decimals. For
            // example, 3,844,564 kB gives about 3.67 GB, because 3,844,564 / 1,048,576 ≈ 3.666.
            if (tb > 1)
                lastValue = twoDecimalForm.format(tb).concat(" TB");
            else if (gb > 1)
                lastValue = twoDecimalForm.format(gb).concat(" GB");
            else if (mb > 1)
                lastValue = twoDecimalForm.format(mb).concat(" MB");
            else
                lastValue = twoDecimalForm.format(totRam).concat(" KB");
        }
        catch (Exception e) {
            Logger.log(LogLevel.WARNING.minCode, LOG_TAG, e.getMessage(), e);
        }

        return lastValue;
    }

    private static Double readTotalMemoryKb() {
        double totRam = TUException.getDefaultErrorCode();

        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
            String load = reader.readLine();

            // The loop keeps the last run of digits on the line. For "MemTotal: 2048 kB" that is
            // "2048".
            Pattern pattern = Pattern.compile("(\\d+)");
            Matcher matcher = pattern.matcher(load);
            String value = "";
            while (matcher.find()) {
                value = matcher.group(1);
            }

            reader.close();

            // If the line holds no digits, value stays empty and parseDouble throws
            // NumberFormatException. It is not caught here, so it reaches the caller's catch.
            totRam = Double.parseDouble(value);
        }
        catch (IOException ex) {
            Logger.log(LogLevel.WARNING.minCode, LOG_TAG, ex.getMessage(), ex);
        }

        return totRam;
    }

    /**
     * Calculate CPU usage using the '/proc/stat' file.
     * Double includes 2 digits;
     * values below 0 and above 1 are considered invalid
     *
     * @return double
     */
    protected static double getCpuUsage() {

        RandomAccessFile reader = null;
        try {
            reader = new RandomAccessFile("/proc/stat", "r");
            String load = reader.readLine();

            // The first line totals all CPUs: "cpu" followed by the user, nice, system, idle,
            // iowait, irq and softirq counts. Splitting on runs of spaces absorbs the double space
            // after "cpu".
            String[] toks = load.split(" +");  // Split on one or more spaces

            // Only field 4 counts as idle. Fields 1 to 3 and 5 to 7 are summed as busy time.
            long idle1 = Long.parseLong(toks[4]);
            long cpu1 = Long.parseLong(toks[1]) + Long.parseLong(toks[2])
                    + Long.parseLong(toks[3]) + Long.parseLong(toks[5])
                    + Long.parseLong(toks[6]) + Long.parseLong(toks[7]);

            // The second read after this pause supplies the deltas, and it blocks the calling
            // thread for 360 ms.
            Thread.sleep(360);

            // seek(0) rereads the file from the start through the same handle.
            reader.seek(0);
            load = reader.readLine();
            reader.close();

            toks = load.split(" +");

            long idle2 = Long.parseLong(toks[4]);
            long cpu2 = Long.parseLong(toks[1]) + Long.parseLong(toks[2])
                    + Long.parseLong(toks[3]) + Long.parseLong(toks[5])
                    + Long.parseLong(toks[6]) + Long.parseLong(toks[7]);

            // Busy delta divided by total delta. Busy 1000→1090 and idle 4000→4270 give 90 / (5360
            // − 5000) = 0.25.
            double result = (double) (cpu2 - cpu1) / ((cpu2 + idle2) - (cpu1 + idle1));

            // A zero total delta gives NaN or Infinity. Infinity fails this range check. NaN
            // passes it and makes the BigDecimal constructor throw NumberFormatException, which
            // the generic catch handles. Both cases end in the error code.
            if (result < 0 || result > 1) {
                return TUException.getDefaultErrorCode();
            }
            else {
                BigDecimal bigDecimal = new BigDecimal(result);
                // Rounds to two decimals, half-up; for example, 0.2468 becomes 0.25.
                return bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            }
        }
        catch (IOException ex) {
            Logger.log(LogLevel.WARNING.minCode, LOG_TAG, ex.getMessage(), ex);
        }
        catch (InterruptedException ie) {
            // Restores the interrupt flag that Thread.sleep cleared, so callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
            Logger.log(LogLevel.WARNING.minCode, LOG_TAG, ie.getMessage(), ie);
        }
        catch (Exception e) {
            Logger.log(LogLevel.WARNING.minCode, LOG_TAG, e.getMessage(), e);
        }
        finally {
            // Closes the file when an exception skipped the close above. Closing an already closed
            // RandomAccessFile has no effect.
            if (reader != null) {
                try {
                    reader.close();
                }
                catch (IOException ignored) {
                }
            }
        }

        return TUException.getDefaultErrorCode();
    }

    /**
     * Returns false only when a check actually runs and finds less than MIN_FREE_DATA_BYTES free
     * on the data partition. Skipped checks and unreadable sizes return true.
     */
    protected static boolean checkDataStorage(boolean fromStart, long currentTimeInMillis) {

        long internalDataFree = -1;

        // A check runs when forced, on the first call, or once more than ten minutes have passed.
        // With the last check at 1,000,000 ms, a call at 1,500,000 ms is skipped and one at
        // 1,600,001 ms runs.
        if (fromStart || lastDataCheckMillis == 0 || currentTimeInMillis > (lastDataCheckMillis + DATA_CHECK_INTERVAL_MS)) {

            // The timestamp is stored before reading. A failed or low result is therefore not
            // rechecked until the interval passes, unless fromStart is set.
            lastDataCheckMillis = currentTimeInMillis;

            try {
                internalDataFree = getFreeBytes(Environment.getDataDirectory().toString());
            }
            catch (Exception e) {
                Logger.log(LogLevel.WARNING.minCode, LOG_TAG, "Cannot validate sufficient data storage space: " + e.getMessage(), e);
            }

            // -1 marks a failed read and is not treated as low space.
            if (internalDataFree != -1 && internalDataFree < MIN_FREE_DATA_BYTES) {
                Logger.log(LogLevel.WARNING.minCode, LOG_TAG,
                    "Low data storage space to safely run SDK: " + internalDataFree
                        + ", Req:" + MIN_FREE_DATA_BYTES, null);
                return false;
            }
        }

        return true;
    }

    /**
     * Get data storage info, card size, free space
     *
     * @param context
     * @return Bundle including total and free memory in bytes
     */
    protected static Bundle getStorageInfo(Context context) {

        // Zero means nothing was measured. Only a sum that stays zero is replaced by the error
        // code at the end.
        long internalDataTotal = 0;
        long internalSDTotal = 0;
        long internalDataFree = 0;
        long internalSDFree = 0;

        long totalMemory = 0;
        long freeMemory = 0;

        List<String> listStorage = null;

        try {
            internalDataTotal = getTotalBytes(Environment.getDataDirectory().toString());
            internalDataFree = getFreeBytes(Environment.getDataDirectory().toString());
        }
        catch (Exception e) {
            Logger.log(LogLevel.WARNING.minCode, LOG_TAG, "Internal data storage not accessible: " + e.getMessage(), e);
        }

        // Without storage permission, only the data partition is counted.
        boolean hasPermission = AppInfo2.hasStoragePermission(context);

        if (hasPermission) {
            try {
                listStorage = getExternalStoragePaths();
            }
            catch (Exception e) {
                Logger.log(LogLevel.WARNING.minCode, LOG_TAG, "Accessing proc/mounts failed: " + e.getMessage(), e);
            }

            try {
                // Primary external storage is added only when it is not emulated. Below API 21
                // this is judged by whether "emulated" appears in its path.
                if (Build.VERSION.SDK_INT >= 21) {
                    if (!Environment.isExternalStorageEmulated()) {
                        internalSDTotal = getTotalBytes(Environment.getExternalStorageDirectory().getAbsolutePath());
                        internalSDFree = getFreeBytes(Environment.getExternalStorageDirectory().getAbsolutePath());
                    }
                }
                else {
                    if (!Environment.getExternalStorageDirectory().getAbsoluteFile().toString().contains("emulated")) {
                        internalSDTotal = getTotalBytes(Environment.getExternalStorageDirectory().getAbsolutePath());
                        internalSDFree = getFreeBytes(Environment.getExternalStorageDirectory().getAbsolutePath());
                    }
                }
            }
            catch (Exception e) {
                Logger.log(LogLevel.WARNING.minCode, LOG_TAG, "Getting primary storage size failed: " + e.getMessage(), e);
            }

            totalMemory = internalSDTotal;
            freeMemory = internalSDFree;

            // Each extra mount is measured on its own, so an unreadable path is logged and skipped
            // without losing the others.
            if (listStorage != null && listStorage.size() != 0) {

                for (String path : listStorage) {

                    try {

                        totalMemory += getTotalBytes(path);
                        freeMemory += getFreeBytes(path);

                    }
                    catch (IllegalArgumentException ex) {
                        Logger.log(LogLevel.WARNING.minCode, LOG_TAG, "External SD card path not accessible1: " + ex.getMessage(), ex);
                    }
                    catch (Exception e) {
                        Logger.log(LogLevel.WARNING.minCode, LOG_TAG, "External SD card path not accessible2: " + e.getMessage(), e);
                    }
                }
            }
        }

        // For example, a 32,000,000,000-byte data partition plus an 8,000,000,000-byte card mount
        // gives a total of 40,000,000,000 bytes.
        totalMemory = internalDataTotal + totalMemory;
        freeMemory = internalDataFree + freeMemory;

        // Zero means every measurement failed or found nothing, so the error code is reported
        // instead.
        if (freeMemory == 0)
            freeMemory = TUException.getDefaultErrorCode();

        if (totalMemory == 0)
            totalMemory = TUException.getDefaultErrorCode();

        Bundle bundle = new Bundle();
        bundle.putLong(DISK_FREE_KEY, freeMemory);
        bundle.putLong(DISK_TOTAL_KEY, totalMemory);

        return bundle;
    }

    /**
     * Get extra path of mounted device, excluding known primary and secondary paths.
     * May access path "/proc/mounts".
     */
    private static List<String> getExternalStoragePaths() throws IOException {

        List<String> sdPathList = new ArrayList<>();

        File mountList = new File("/proc/mounts");
        if (mountList.exists()) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(mountList), "UTF-8"));

            String line;
            while ((line = reader.readLine()) != null) {
                // /proc/mounts lines read "device mountpoint type options ...". Requiring a space
                // before /storage/ matches a field that starts with that prefix, and field 1 is
                // taken as the mount point.
                if (line.contains(" /storage/")) {

                    String[] lineSplits = line.split(" ");
                    String sdPath = lineSplits[1];

                    // Skips the primary external path, which getStorageInfo measures separately,
                    // and any path containing "emulated" or "self". A mount point listed twice is
                    // kept once.
                    if (!sdPath.equals(Environment.getExternalStorageDirectory().getAbsolutePath())
                            && !sdPath.contains("emulated") && !sdPath.contains("self")) {
                        if (!sdPathList.contains(sdPath)) {
                            sdPathList.add(sdPath);
                        }
                    }
                }
            }
            reader.close();
        }

        return sdPathList;
    }

    /**
     * Use StatFs to get any path's total-bytes (note: not available-bytes)
     */
    private static long getTotalBytes(String path) {

        // Below API 18 the long cast applies to the block count before the multiplication. So
        // 1,000,000 blocks of 4096 bytes give 4,096,000,000 instead of overflowing int arithmetic.
        StatFs statFs = new StatFs(path);
        //deprecation is avoided with proper OS version check
        long total = (Build.VERSION.SDK_INT > 17)
                ? statFs.getBlockCountLong() * statFs.getBlockSizeLong()
                : (long) statFs.getBlockCount() * statFs.getBlockSize();

        return total;
    }

    /**
     * Use StatFs to get any path's available-bytes - size of free space available to
     * apps i.e. excludes the space reserved by system).
     */
    private static long getFreeBytes(String path) {

        // Uses the same long arithmetic as getTotalBytes, but with available blocks. StatFs throws
        // IllegalArgumentException for a path it cannot stat, and getStorageInfo catches that.
        StatFs statFs = new StatFs(path);
        //deprecation is avoided with proper OS version check
        long free = (Build.VERSION.SDK_INT > 17)
                ? statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong()
                : (long) statFs.getAvailableBlocks() * statFs.getBlockSize();

        return free;
    }
}
