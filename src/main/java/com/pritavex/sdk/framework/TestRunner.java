package com.pritavex.sdk.framework;

import android.content.Context;
import android.os.Bundle;

/***
 * Executes a full test (including the packet test, throughput test).
 * This class also executes a Quick test (just Packet Test).
 */
class TestRunner {

	/**
	 * Serialises full tests and the packet stage of quick tests.
	 */
	private static final Object lock = new Object();
	
	/**
	 * Runs a Quick Test (ie Only Packet Test). Runs the test and broadcasts results.  This method should be called from a non-UI thread.
	 * @param testParams - Current configuration settings
	 * @param Trigger - Test trigger stored with the results
	 * @throws TUException
	 * @return boolean - true if passed.
	 */
	static boolean runQuickTest(TestConfig2 testParams, int ConnID, int Trigger, Bundle signalInfo) throws TUException, InterruptedException {
		
		// Don't allow the test to run if the SDK has not been initialized
		if(!SdkState.isInitialized()) {
			throw new TUException("Initialization Exception. Please initialize the SDK.");
		}
		
		// Resolve the server before broadcasting start, so a failure here throws before any start
		// broadcast.
		String qtServer = StopSignal.getQosServer(testParams);
		// Broadcast start of test
		ThroughputTest.broadcastTestStarted(false);
		long timeStamp = System.currentTimeMillis();			
		
		PacketTest helper = new PacketTest();
		// The running flag is set only around the packet test. Stop requests are reported back
		// through the result bundle.
		Bundle SRSuccess;
		synchronized(lock) {
			StopSignal.setTestRunning(true);
			try {
				PacketTest.resetMeasurements();
				SRSuccess = helper.runPacketTest(testParams, qtServer);
			} finally {
				StopSignal.setTestRunning(false);
			}
		}
		
		boolean wasSRTestStopped = SRSuccess.getBoolean(TestConfigDefaults.getQosTestStoppedAction(), false);
		boolean didSRTestPass = SRSuccess.getBoolean(TestConfigDefaults.getPassedKey(), false);
		// A stopped test returns false without broadcasting results, even though a start was
		// already broadcast.
		if(wasSRTestStopped) {
			// Test was stopped. Do not continue.
			return false;
		}

		// Broadcast and save results
		Bundle Callback = signalInfo;
		Callback.putLong(TestConfigDefaults.getStartTimeKey(), timeStamp);
		Callback.putLong(TestConfigDefaults.getEndTimeKey(), System.currentTimeMillis());
		Callback.putBoolean(TestConfigDefaults.getThroughputTestOccurredAction(), false);
		Callback.putBoolean(TestConfigDefaults.getPassedKey(), didSRTestPass);
		Callback.putInt(TestConfigDefaults.getConnectionIdKey(), ConnID);
		// Keys in SRSuccess replace keys of the same name set above.
		Callback.putAll(SRSuccess);
		Callback.putAll(PacketTest.buildLatencyDefaults(false, false));
		Callback.putInt(TestConfigDefaults.getTestTriggerKey(), Trigger);
		// No throughput test ran, so both size keys get getHalfTimeout instead of real upload and
		// download sizes.
		Callback.putDouble(TestConfigDefaults.getUlTpTestSizeKey(), TestConfigDefaults.getHalfTimeout());
		Callback.putDouble(TestConfigDefaults.getDlTpTestSizeKey(), TestConfigDefaults.getHalfTimeout());
		
		ThroughputTest.broadcastResults(Callback);
		
		return didSRTestPass;
	}
	
	
	/**
	 * Runs a full test - both SR and TP. Runs the test and broadcasts results.  NOTE: This method should only be called from a non-UI thread.
	 * @param testParams - Current configuration settings
	 * @param Trigger - Test trigger stored with the results
	 * @throws TUException
	 * @return boolean - true if passed.
	 */
	static boolean runFullTest(TestConfig2 testParams, int ConnID, int Trigger, Bundle signalInfo) throws TUException, InterruptedException {
		
		synchronized(lock) {
		
			// Don't allow the full test to run if the SDK has not been initialized
			if(!SdkState.isInitialized()) {
				throw new TUException("Initialization Exception. Please initialize the SDK.");
			}
			
			Context cont = TestConfigDefaults.getContext();
			// The packet test uses servers[2], so the array must have at least three entries. The
			// whole array goes to the throughput test.
			String[] servers = StopSignal.getQosServers(testParams);
			
			// Broadcast start of test
			ThroughputTest.broadcastTestStarted(true);
			long timeStamp = System.currentTimeMillis();			
			
			PacketTest helper = new PacketTest();
			
			Bundle SRsuccess;
			StopSignal.setTestRunning(true);
			try {
				PacketTest.resetMeasurements();
				SRsuccess = helper.runPacketTest(testParams, servers[2]);
			} finally {
				StopSignal.setTestRunning(false);
			}
			
			boolean wasSRTestStopped = SRsuccess.getBoolean(TestConfigDefaults.getQosTestStoppedAction(), false);
			boolean didSRTestPass = SRsuccess.getBoolean(TestConfigDefaults.getPassedKey(), false);
			if(wasSRTestStopped) {
				// Test was stopped. Do not continue.
				return false;
			}
			
			StopSignal.setTestRunning(true);
			// Reuses the same PacketTest helper, so the throughput run follows the packet run's
			// state.
			Bundle TPsuccess;
			try {
				TPsuccess = helper.runThroughputTest(cont, testParams, servers);
			} finally {
				StopSignal.setTestRunning(false);
			}
			
			boolean wasTPTestStopped = TPsuccess.getBoolean(TestConfigDefaults.getQosTestStoppedAction(), false);
			boolean didTPTestPass = TPsuccess.getBoolean(TestConfigDefaults.getPassedKey(), false);
			if(wasTPTestStopped) {
				// Test was stopped. Do not continue.
				return false;
			}
		
			// Broadcast and save results
			Bundle Callback = signalInfo;
			// The full test counts as passed if either stage passed.
			boolean success = didTPTestPass || didSRTestPass;
			
			Callback.putLong(TestConfigDefaults.getStartTimeKey(), timeStamp);
			Callback.putLong(TestConfigDefaults.getEndTimeKey(), System.currentTimeMillis());
			Callback.putBoolean(TestConfigDefaults.getThroughputTestOccurredAction(), true);
			Callback.putBoolean(TestConfigDefaults.getPassedKey(), success);
			Callback.putInt(TestConfigDefaults.getConnectionIdKey(), ConnID);
			// Order matters: SRsuccess entries replace the keys above, and TPsuccess entries then
			// replace any keys SRsuccess shares with them.
			Callback.putAll(SRsuccess);
			Callback.putAll(TPsuccess);
			Callback.putBoolean(TestConfigDefaults.getPassedKey(), success);
			Callback.putInt(TestConfigDefaults.getTestTriggerKey(), Trigger);
			
			// Add test sizes
			ThroughputTest2 throughputObject = new ThroughputTest2(	TestType.fromValue(Integer.parseInt(testParams.getThroughputTestSize())));
			Callback.putDouble(TestConfigDefaults.getUlTpTestSizeKey(), throughputObject.getUploadThroughput());
			Callback.putDouble(TestConfigDefaults.getDlTpTestSizeKey(), throughputObject.getDownloadThroughput());
					
			ThroughputTest.broadcastResults(Callback);
			
			return success;
		}
	}
}
