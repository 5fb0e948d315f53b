package com.pritavex.sdk.framework;

import android.content.Context;

/**
 * Decides whether the Network tests may run with respect to cellular quota.
 */
class NetworkTestRunner {

	/**
	 * Checks whether server response tests with the given parameters may run
	 *
	 * @param context                           The applications Context object
	 * @param numberOfServerResponseTestPackets The number of test packets
	 * @param serverResponseTestPacketSize      The size of each test packet
	 * @return boolean True if the test may run: always when not on mobile,
	 *         otherwise only if cellular quota could be reserved for it.
	 */
	static boolean runServerResponseTests(Context context, int numberOfServerResponseTestPackets, int serverResponseTestPacketSize) {
		boolean performTest = false;
		// Cellular quota is reserved only on mobile; any other connection runs the test with
		// nothing reserved.
		if (ConnectionInformation.isOnMobile(context)) {
			performTest = CellQuotaManager.tryReserveServerResponse(context, numberOfServerResponseTestPackets, serverResponseTestPacketSize);
		} else {
			performTest = true;
		}
		return performTest;
	}

	/**
	 * Checks whether a Throughput test of the given size may run
	 *
	 * @param context  The applications Context object
	 * @param testSize The size of the throughput test
	 * @return boolean True if the test may run: always when not on mobile,
	 *         otherwise only if cellular quota could be reserved for it.
	 */
	static boolean runThroughputTest(Context context, TestType testSize) {
		boolean performTest = false;
		if (ConnectionInformation.isOnMobile(context)) {
			// Built only to read the upload and download byte sizes for this test size.
			ThroughputTest2 test = new ThroughputTest2(testSize);
			long upload = test.getUploadThroughput();
			long download = test.getDownloadThroughput();

			int numberOfServerResponseTestPackets = TestConfig.getNumberOfServerResponseTestPackets();
			int serverResponseTestPacketSize = TestConfig.getServerResponseTestPacketSize();
			// Reserves the server response packets and the throughput traffic in one call, so the
			// test runs only if that single reservation succeeds.
			performTest = CellQuotaManager.tryReserveTestTraffic(context, numberOfServerResponseTestPackets, serverResponseTestPacketSize, download, upload);

		} else {
			performTest = true;
		}

		return performTest;
	}

}
