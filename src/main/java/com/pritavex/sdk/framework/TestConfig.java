package com.pritavex.sdk.framework;

/**
 *
 * Stores and returns the configuration settings for the QoS tests, falling back
 * to package defaults where nothing has been set.
 */
class TestConfig {

	/**
	 * Specifies the number of test packets to use if package default is not acceptable
	 * @param pNum
	 */
	@SuppressWarnings("WeakerAccess")
	static void setNumberOfServerResponseTestPackets(int pNum)
	{
		// Each key literal must match exactly between setter and getter; renaming either one
		// leaves the stored value unread and the default used. All accessors read
		// SdkState.getContext() at call time.
		PreferenceStore.putInt(SdkState.getContext(), "TTQoSSDK.getNumberOfServerResponseTestPackets()", pNum);
	}

	/**
	 * Returns the number of test packets to use
	 * @return A configuration value
	 */
	@SuppressWarnings("WeakerAccess")
	static int getNumberOfServerResponseTestPackets()
	{
		// Unset values fall back to TestConfigDefaults, read on every call rather than stored.
		return PreferenceStore.getIntOrDefault(SdkState.getContext(), "TTQoSSDK.getNumberOfServerResponseTestPackets()", TestConfigDefaults.defaultJitterSamples);
	}

	/**
	 * Set the number of the packet size to be used if the package default is not acceptable
	 * @param pSize
	 */
	@SuppressWarnings("WeakerAccess")
	static void setServerResponseTestPacketSize(int pSize)
	{
		PreferenceStore.putInt(SdkState.getContext(), "TTQoSSDK.getServerResponseTestPacketSize()", pSize);
	}

	/**
	 * Returns the server response test size
	 * @return A configuration value
	 */
	@SuppressWarnings("WeakerAccess")
	static int getServerResponseTestPacketSize()
	{
		return PreferenceStore.getIntOrDefault(SdkState.getContext(), "TTQoSSDK.getServerResponseTestPacketSize()", TestConfigDefaults.defaultServerResponsePacketSize);
	}

	/**
	 * Set for how much time to spend testing server response
	 * @param timeout
	 */
	@SuppressWarnings("unused")
	static void setServerResponseTestTimeOut(int timeout)
	{
		PreferenceStore.putInt(SdkState.getContext(), "TTQoSSDK.getServerResponseTestTimeOut()", timeout);
	}

	/**
	 * Returns the timeout duration for testing server response
	 * @return A configuration value
	 */
	@SuppressWarnings("WeakerAccess")
	static int getServerResponseTestTimeOut()
	{
		return PreferenceStore.getIntOrDefault(SdkState.getContext(), "TTQoSSDK.getServerResponseTestTimeOut()", TestConfigDefaults.smallTestSeconds);
	}

	/**
	 * This is to set the delay between each of the server response packets
	 * @param delayInMs
	 */
	@SuppressWarnings("unused")
	static void setServerResponseTestDelayBetweenPackets(int delayInMs)
	{
		PreferenceStore.putInt(SdkState.getContext(), "TTQoSSDK.getServerResponseTestDelayBetweenPackets()", delayInMs);
	}

	/**
	 * Returns the delay between each of the server response packets
	 * @return A configuration value
	 */
	@SuppressWarnings("WeakerAccess")
	static int getServerResponseTestDelayBetweenPackets()
	{
		return PreferenceStore.getIntOrDefault(SdkState.getContext(), "TTQoSSDK.getServerResponseTestDelayBetweenPackets()", TestConfigDefaults.defaultLatencySamples);
	}

	/**
	 * Set for how much time to spend testing throughput download
	 * @param timeout
	 */
	@SuppressWarnings("unused")
	static void setThroughputTestDownloadTimeOut(int timeout)
	{
		PreferenceStore.putInt(SdkState.getContext(), "TTQoSSDK.getThroughputTestDownloadTimeOut()", timeout);
	}

	/**
	 * Returns the timeout for download throughput
	 * @return A configuration value
	 */
	@SuppressWarnings("WeakerAccess")
	static int getThroughputTestDownloadTimeOut()
	{
		return PreferenceStore.getIntOrDefault(SdkState.getContext(), "TTQoSSDK.getThroughputTestDownloadTimeOut()", TestConfigDefaults.largeTestSeconds);
	}

	/**
	 * Set for how much time to spend testing throughput upload
	 * @param timeout
	 */
	@SuppressWarnings("unused")
	static void setThroughputTestUploadTimeOut(int timeout)
	{
		PreferenceStore.putInt(SdkState.getContext(), "TTQoSSDK.getThroughputTestUploadTimeOut()", timeout);
	}

	/**
	 * Returns the timeout for upload throughput
	 * @return A configuration value
	 */
	@SuppressWarnings("WeakerAccess")
	static int getThroughputTestUploadTimeOut()
	{
		return PreferenceStore.getIntOrDefault(SdkState.getContext(), "TTQoSSDK.getThroughputTestUploadTimeOut()", TestConfigDefaults.mediumTestSeconds);
	}

	/**
	 * Set for how much data to send for the throughput test;
	 * @param testSize
	 */
	@SuppressWarnings("unused")
	static void setThroughputTestSize(TestType testSize)
	{
		// Stored as its int value; a null testSize throws NullPointerException.
		int tSize = testSize.getValue();
		PreferenceStore.putInt(SdkState.getContext(), "TTQoSSDK.getThroughputTestSize()", tSize);
	}

	/**
	 * Returns the throughput test size
	 * @return A test size
	 */
	@SuppressWarnings("WeakerAccess")
	static TestType getThroughputTestSize()
	{
		// The stored int is mapped back through TestType.fromValue; the default is the int value
		// of TestConfigDefaults.testSizeLevel.
		int tSize = PreferenceStore.getIntOrDefault(SdkState.getContext(), "TTQoSSDK.getThroughputTestSize()", TestConfigDefaults.testSizeLevel.getValue());
		return TestType.fromValue(tSize);
	}

	/**
	 * Sets the dynamic QoS test string
	 * @param dynamicString
	 */
	@SuppressWarnings("unused")
	static void setDynamicTestString(String dynamicString)
	{
		// This key follows a different naming style from the TTQoSSDK keys above; keep it
		// unchanged so values already stored are still found.
		PreferenceStore.putString(SdkState.getContext(), "TNAT_SDK_SystemConfiguration.getDynamicTestString", dynamicString);
	}
	
	/**
	 * Returns the dynamic QoS test string.
	 * @return String, null if none is stored
	 */
	static String getDynamicTestString()
    {
    	return PreferenceStore.getString(SdkState.getContext(), "TNAT_SDK_SystemConfiguration.getDynamicTestString", null);
    }
	
	
}
