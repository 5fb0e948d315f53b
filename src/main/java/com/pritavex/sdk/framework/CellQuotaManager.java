package com.pritavex.sdk.framework;

import android.content.Context;

/**
 * Tracks cellular bytes used in a rolling period, kept as string prefs. A reservation is granted
 * only when the whole estimate fits in what is left.
 */
class CellQuotaManager {

    private static final int headerOverhead = 28; // Per-packet header overhead in bytes for server response test packets
    private static final int maxPacketSize = 1500; // maximum actual packet size (this doesn't count the header)
    private static final int tcpHeaderSize = 40; // Per-packet header overhead in bytes for TCP transfers

    static final long quotaPeriodDays = 30;

    /**
     * Equals quotaPeriodDays in milliseconds: 30 × 86,400,000 = 2,592,000,000.
     */
    static long quotaPeriodMillis = 2592000000L; // 30 days
    /**
     * Reserves cell quota for file size if the max usage limit has not been reached.
     *
     * @param context
     * @param fileSize
     * @return true if quota has successfully been reserved
     */
    protected static boolean tryReserveBytes(Context context, long fileSize) {

        // The expired period is reset before reserving, so bytes from the old period don't count
        // against the new one.
        resetQuotaIfExpired(context);
        long actualBytes = estimateTransferBytes(fileSize);
        return reserveIfAvailable(context, actualBytes);
    }
    /**
     * Reserves cell quota for a test if the max usage limit has not been reached.
     *
     * @param context
     * @param numberOfServerResponseTestPackets
     */
    protected static boolean tryReserveTestTraffic(Context context, int numberOfServerResponseTestPackets, int serverResponseTestPacketSize,
                                    long totalDownloadTestSize, long totalUploadTestSize) {

        resetQuotaIfExpired(context);
        long tSize = estimateTotalBytes(numberOfServerResponseTestPackets, serverResponseTestPacketSize, totalDownloadTestSize,
                totalUploadTestSize);
        return reserveIfAvailable(context, tSize);
    }

    protected static boolean tryReserveServerResponse(Context context, int numberOfServerResponseTestPackets, int serverResponseTestPacketSize) {

        resetQuotaIfExpired(context);
        long tSize = estimateServerResponseBytes(numberOfServerResponseTestPackets, serverResponseTestPacketSize);
        return reserveIfAvailable(context, tSize);
    }

    /**
     * Gets the current quota start time.
     *
     * @param context
     * @return time in milliseconds
     */
    private static long getQuotaStartTime(Context context) {

        // With no stored start time, the current time is stored, so the first period begins at
        // first use.
        String totalQuotaStartTime = SdkSettings.getStringPref(context, "MonthlyCellQuotaStartTime");
        long tots = System.currentTimeMillis();

        if (totalQuotaStartTime != null) {
            tots = Long.parseLong(totalQuotaStartTime);
        } else {
            SdkSettings.setStringPref(context, "MonthlyCellQuotaStartTime", String.valueOf(tots));
        }

        return tots;
    }

    /**
     * Sets the quota start time to the current time.
     *
     * @param context
     */
    private static void resetQuotaStartTime(Context context) {

        String startTime = String.valueOf(System.currentTimeMillis());
        SdkSettings.setStringPref(context, "MonthlyCellQuotaStartTime", startTime);
    }

    /**
     * Checks if the quota period has expired and resets usage if needed.
     *
     * @param context
     * @return true if quota has been reset
     */
    private static boolean resetQuotaIfExpired(Context context) {

        long startTime = getQuotaStartTime(context);
        long currentTime = System.currentTimeMillis();
        long timeDiff = currentTime - startTime;
        // Reset happens once at least a full period has passed. If the clock has moved backwards
        // the difference is negative and nothing is reset.
        if (timeDiff >= quotaPeriodMillis) {
            resetQuotaStartTime(context);
            resetUsage(context);
            return true;
        }
        return false;
    }

    /**
     * Get the monthly quota limit.
     *
     * @param context
     */
    private static long getMonthlyQuotaLimit(Context context) {

        ConfigAccessor accessor = ConfigAccessor.getInstance(context);
        return accessor.getMonthlyCellQuota();
    }

    /**
     * Returns the current usage.
     *
     * @param context
     */
    private static long getCurrentUsage(Context context) {

        String totalQuotaUsed = SdkSettings.getStringPref(context, "CurrentMonthlyCellUsage");

        if (totalQuotaUsed == null) {
            SdkSettings.setStringPref(context, "CurrentMonthlyCellUsage", "0");
            totalQuotaUsed = "0";
        }
        return Long.parseLong(totalQuotaUsed);
    }

    private static final Object quotaLock = new Object();

    /**
     * Reserves cell quota for file size if the max usage limit has not been reached.
     *
     * @param context
     * @param fileSize
     */
    private static boolean reserveIfAvailable(Context context, long fileSize) {

        // Reading, checking and adding happen under one lock. Otherwise two callers could both see
        // the same remaining amount and together exceed the limit.
        synchronized (quotaLock) {
            long left = getRemainingQuota(context);
            // All or nothing: on refusal no usage is recorded.
            if (left >= fileSize) {
                addUsage(context, fileSize);
                return true;
            }
            return false;
        }
    }

    /**
     * Calculates the remaining quota (before reaching the quota limit).
     *
     * @param context
     */
    private static long getRemainingQuota(Context context) {
        // Goes negative if the limit is below current usage; then every reservation is refused.
        return getMonthlyQuotaLimit(context) - getCurrentUsage(context);
    }

    /**
     * Adds the file size to the usage.
     *
     * @param context
     * @param fileSize
     */
    private static void addUsage(Context context, long fileSize) {

        long curr = getCurrentUsage(context);
        curr += fileSize;
        SdkSettings.setStringPref(context, "CurrentMonthlyCellUsage", String.valueOf(curr));
    }

    /**
     * Resets the usage to 0.
     *
     * @param context
     */
    private static void resetUsage(Context context) {
        SdkSettings.setStringPref(context, "CurrentMonthlyCellUsage", "0");
    }

    private static long estimateTotalBytes(int numberOfServerResponseTestPackets, int serverResponseTestPacketSize,
                                    long totalDownloadTestSize, long totalUploadTestSize) {

        return estimateServerResponseBytes(numberOfServerResponseTestPackets, serverResponseTestPacketSize) +
                estimateThroughputBytes(totalDownloadTestSize, totalUploadTestSize);
    }

    private static long estimateServerResponseBytes(int numberOfServerResponseTestPackets, int serverResponseTestPacketSize) {

        // The cast to long comes before the multiply so large counts don't overflow int. Example:
        // 10 packets of 100 bytes gives 10 × (100 + 28) = 1,280.
        long sum = (long) numberOfServerResponseTestPackets * (serverResponseTestPacketSize + headerOverhead);
        return sum;
    }

    private static long estimateThroughputBytes(long totalDownloadTestSize, long totalUploadTestSize) {

        return estimateTransferBytes(totalDownloadTestSize) + estimateTransferBytes(totalUploadTestSize);
    }

    private static long estimateTransferBytes(long totalFileSize) {

        // Zero also avoids a division by zero below, since the packet size would be 0.
        if (totalFileSize == 0)
            return totalFileSize;

        // Example: 10,000 bytes gives packet size 1,500, count 10,000 / 1,500 + 1 + 3 = 10, and 10
        // × 1,540 = 15,400. A 500-byte file gives (1 + 1 + 3) × 540 = 2,700.
        long roughTCPPacketSize = totalFileSize > maxPacketSize ? maxPacketSize : totalFileSize;
        long roughTCPPacketNumber = (totalFileSize / roughTCPPacketSize) + 1;
        roughTCPPacketNumber += 3; // Three extra packets per transfer
        return roughTCPPacketNumber * (roughTCPPacketSize + tcpHeaderSize);
    }


}
