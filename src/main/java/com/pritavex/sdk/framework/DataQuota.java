package com.pritavex.sdk.framework;

import android.content.Context;

/**
 * Responsible for managing and tracking the cellular data quota used by
 * throughput tests. The traffic of a test is estimated including the TCP
 * overhead for packets; MAC Layer overhead is not accounted for.
 */
class DataQuota {
	/**
	 * Number of bytes in the header portion of a packet
	 */
	private static final int TCP_HEADER_SIZE = 40;

	/**
	 * Max Size of a packet used for the estimation
	 */
	private static final int TCP_PACKET_SIZE = 1500;
	
	static final long DEFAULT_DELTA_SECONDS = 30L;
	/**
	 * 30 days: 30 × 86,400,000 ms.
	 */
	static long QUOTA_PERIOD_MILLIS = 2592000000L;

	/**
	 * Checks if the monthly quota allows a throughput test of the container's
	 * size and, if so, reserves the quota for it. A monthly quota of 0 means
	 * the quota is unlimited.
	 *
	 * @param cont     is the application's context
	 * @param testSize is the data Container that holds the monthly quota.
	 * @return True if the quota is unlimited or the test's quota was reserved.
	 */
	protected static boolean isQuotaAvailable(Context cont, TestConfig2 testSize) {
		// 0 means unlimited: nothing is reserved and the period is not reset.
		if (testSize.getTutMonthlyQuota() == 0) {
			return true;
		}

		// The container holds the size as a string; a non-numeric value throws
		// NumberFormatException.
		ThroughputTest2 test = new ThroughputTest2(TestType.fromValue(Integer.parseInt(testSize.getThroughputTestSize())));
		long upload = test.getUploadThroughput();
		long download = test.getDownloadThroughput();

		return tryReserveQuota(cont, download, upload, testSize);
	}

	/**
	 * Releases the quota reserved for a throughput test of the container's size.
	 *
	 * @param cont     is the application's context
	 * @param testSize is the data Container that holds the test size.
	 * @return True if the updated quota was saved.
	 */
	protected static boolean releaseQuotaForTest(Context cont, TestConfig2 testSize) {
		// This releases quota rather than checking it. Unlike isQuotaAvailable it does not skip a
		// monthly quota of 0; the used amount then just clamps at 0.
		ThroughputTest2 test = new ThroughputTest2(TestType.fromValue(Integer.parseInt(testSize.getThroughputTestSize())));
		long upload = test.getUploadThroughput();
		long download = test.getDownloadThroughput();

		return releaseQuota(cont, upload, download, testSize.getId());
	}

	/**
	 * Subtracts the estimated test traffic from the quota used, not going below 0.
	 *
	 * @param cont                  The application's context
	 * @param totalUploadTestSize   The total upload size of the test
	 * @param totalDownloadTestSize The total download size of the test
	 * @param uniqueID              The id of the quota
	 * @return True if quota released successfully
	 */
	private static boolean releaseQuota(Context cont, long totalUploadTestSize, long totalDownloadTestSize, String uniqueID) {
		// Uses the same estimate as the reservation, so a matching reserve and release leave the
		// used amount unchanged.
		long tSize = calculateTotalTestSize(totalDownloadTestSize, totalUploadTestSize);
		synchronized (quotaLock) {
			long curr = getCurrentQuotaUsed(cont, uniqueID);
			curr -= tSize;
			// Releasing more than is used, e.g. 6,000 bytes against 5,000, gives 0 rather than a
			// negative amount.
			if (curr < 0) {
				curr = 0;
			}
			return QuotaPreferences.saveCurrentQuota(cont, uniqueID, curr);
		}
	}

	/**
	 * Checks if the time interval between tests has elapsed.
	 * 
	 * @param cont                     This is the applications Context Object
	 * @param currentTimeInSeconds     The current time in seconds
	 * @param test                     The container holding the minimum
	 *                                 throughput test delta
	 * @return                         True: the time interval has elapsed and it is okay
	 *                                 to run a test, False: Throughput test delta period
	 *                                 hasn't elapsed yet
	 */
	static boolean isTestIntervalElapsed(Context cont, long currentTimeInSeconds, TestConfig2 test) {

		// The delta is stored as a string; a non-numeric value throws NumberFormatException.
		long throughputMaxDelta = Long.parseLong(test.getMinThroughputTestDelta());

		// get the last time in seconds
		long thru = getLastQuotaTestTime(cont, test.getId(), 0);
		// With no stored time the last time is 0, so the interval counts as elapsed once the
		// current time reaches the delta; the bound is inclusive.
		long timeDelta = (currentTimeInSeconds - thru);

		// Based on if the timeDelta is larger than the provided throughput max delta value
		return (timeDelta >= throughputMaxDelta);
	}
	
	/**
	 * Gets the time in seconds of the last test for the given quota id.
	 *
	 * @param cont is the application context.
	 *
	 * @return long The time in seconds of the last test, or the given default.
	 */
	private static long getLastQuotaTestTime(Context cont, String uniqueID, long defaultTimeInSeconds) {
		return QuotaPreferences.getLastTestTime(cont, uniqueID, defaultTimeInSeconds);
	}

	/**
	 * Resets the quota period if it expired and then tries to reserve the
	 * estimated traffic of the test.
	 *
	 * @param cont                  is the application context.
	 * @param totalDownloadTestSize is the total download size of the throughput test
	 * @param totalUploadTestSize   is the total upload size of the throughput test
	 * @param testSize              the container holding the monthly quota
	 * @return True if cellular quota is available and was reserved. False otherwise
	 */
	private static boolean tryReserveQuota(Context cont, long totalDownloadTestSize,
			long totalUploadTestSize, TestConfig2 testSize) {
		// Resetting first means a test in a new period is checked against a zeroed used amount.
		resetQuotaPeriodIfExpired(cont, testSize);
		long tSize = calculateTotalTestSize(totalDownloadTestSize, totalUploadTestSize);

		return reserveQuota(cont, tSize, testSize);
	}

	/**
	 * Gets the stored quota start time. If it has never been set then it will
	 * be set to the current time.
	 * 
	 * @param cont     This is the application's context.
	 * @param testSize The container whose id identifies the quota
	 * @return the start time of the quota period.
	 */
	private static long getOrStartQuotaPeriod(Context cont, TestConfig2 testSize) {

		long tots = System.currentTimeMillis();
		// If no start time is stored the current time is returned.
		long totalQuotaStartTime = QuotaPreferences.getQuotaStartTime(cont, testSize.getId(), tots);

		// The current time doubles as the "nothing stored" default; a returned value equal to it
		// is treated as unset and saved as the period start.
		if (totalQuotaStartTime != tots) {
			tots = totalQuotaStartTime;

		} else {
			QuotaPreferences.saveQuotaStartTime(cont,
					testSize.getId(), tots);
		}

		return tots;
	}

	/**
	 * Sets the quota start time to the current time.
	 * 
	 * @param cont This is the applications' Context object.
	 */

	private static void startQuotaPeriod(Context cont, String uniqueID) {
		QuotaPreferences.saveQuotaStartTime(cont, uniqueID, System.currentTimeMillis());
	}

	/**
	 * If the quota period has expired, the quota used is set to 0 and the quota
	 * start time is set to the current time.
	 * 
	 * @param cont     This is the applications' Context object.
	 * @param testSize The container whose id identifies the quota
	 * @return true if the quota period has expired and the quota_used counter was
	 *         reset. false when the quota period has not expired.
	 */
	private static boolean resetQuotaPeriodIfExpired(Context cont, TestConfig2 testSize) {

		long startTime = getOrStartQuotaPeriod(cont, testSize);
		long currentTime = System.currentTimeMillis();
		long timeDiff = currentTime - startTime;
		// Example: a period started at T resets at T + 2,592,000,000 ms. The very first call
		// starts the period, so timeDiff is 0 then.
		if (timeDiff >= QUOTA_PERIOD_MILLIS) {
			// The start time and the used amount are reset together so the new period begins with
			// nothing used.
			startQuotaPeriod(cont, testSize.getId());
			resetQuota(cont, testSize.getId());
			return true;
		}

		return false;
	}

	/**
	 * Gets the quota used so far.
	 *
	 * @param cont       is the application context.
	 * @return the quota used, 0 if none is stored
	 */
	private static long getCurrentQuotaUsed(Context cont, String uniqueID) {
		return QuotaPreferences.getCurrentQuota(cont, uniqueID, 0);
	}

	private static final Object quotaLock = new Object();
	/**
	 * If the remaining quota is able to support the test size, the size is added
	 * to the quota used and this method returns true.
	 *
	 * @param cont     is the Application Context.
	 * @param fileSize on how large (in bytes)the test traffic is
	 * @param testSize the container holding the monthly quota
	 * @return true if data can be used and the quota used has been incremented. If
	 *         there is not enough monthly data quota left returns false.
	 */
	private static boolean reserveQuota(Context cont, long fileSize, TestConfig2 testSize) {
		// The lock makes the remaining check and the add one step, so two concurrent reservations
		// cannot both pass on the same remaining quota; releaseQuota takes it too.
		synchronized (quotaLock)  {
			long left = getRemainingQuota(cont, testSize);
			if (left >= fileSize) {
					addQuotaUsed(cont, fileSize, testSize.getId());
					return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Returns the remaining monthly quota
	 * Remaining quota is equal to the monthly quota - quota used
	 * Note: This method does not check the timestamp.
	 * Note: This method does not update any quotas or timestamps
	 *
	 * @param cont     is the application context
	 * @param testSize the container holding the monthly quota
	 * @return the remaining quota amount
	 */
	private static long getRemainingQuota(Context cont, TestConfig2 testSize)
	{
		// Can be negative if the used amount exceeds the monthly quota; no positive size fits
		// then.
		return (testSize.getTutMonthlyQuota() - getCurrentQuotaUsed(cont, testSize.getId()));
	}

	/**
	 * Adds the specified size to the quota used.
	 * 
	 * @param cont         The Application Context
	 * @param fileSize     in Bytes.
	 */
	private static void addQuotaUsed(Context cont, long fileSize, String uniqueID) {

		long curr;
		curr = getCurrentQuotaUsed(cont, uniqueID);
		curr += fileSize;
		QuotaPreferences.saveCurrentQuota(cont, uniqueID, curr);
	}

	/**
	 * Resets the quota used to 0
	 * 
	 * @param cont is the application context.
	 * @param uniqueID is the id of the quota
	 */
	private static void resetQuota(Context cont, String uniqueID) {
		QuotaPreferences.saveCurrentQuota(cont, uniqueID, 0);
	}
	
	/**
	 * Calculates the amount on the traffic the test used.
	 * @param totalDownloadTestSize is the total download size of the throughput test
	 * @param totalUploadTestSize is the total upload size of the throughput test
	 * 
	 * @return a long the byte size of tests sent to and received
	 */
	private static long calculateTotalTestSize(long totalDownloadTestSize, long totalUploadTestSize)
	{
		return (estimateTcpTrafficSize(totalDownloadTestSize) + estimateTcpTrafficSize(totalUploadTestSize));
	}
	
	/**
	 * Estimate either the inbound or outbound traffic size based on the total size of the test file.
	 * @param totalFileSize
	 * @return
	 */
	private static long estimateTcpTrafficSize(long totalFileSize){
		// Returning early avoids a division by zero, as the packet size would be 0.
		if (totalFileSize == 0) {
			return totalFileSize;
		}
		long roughTCPPacketSize;

		// Files of up to 1,500 bytes count as one packet of their own size.
		if (totalFileSize > TCP_PACKET_SIZE){
			roughTCPPacketSize = TCP_PACKET_SIZE;
		}else {
			roughTCPPacketSize = totalFileSize;
		}

		// Worked: 10,000 bytes gives 6 + 1 + 3 = 10 packets × 1,540 = 15,400; 1,000 bytes gives 1
		// + 1 + 3 = 5 packets × 1,040 = 5,200. The +1 is added even for an exact multiple.
		long roughTCPPacketNumber = ((totalFileSize / roughTCPPacketSize) + 1) + 3; //Add the 3 tcp finalization packets to close the connection
		return (roughTCPPacketNumber * (roughTCPPacketSize + TCP_HEADER_SIZE));
	}
	
	

}
