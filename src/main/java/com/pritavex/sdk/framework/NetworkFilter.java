package com.pritavex.sdk.framework;

import android.content.Context;

import java.util.ArrayList;

class NetworkFilter {
    private static String LOG_TAG = "TNAT_SDK_NetworkFilter";

    /**
	 * Determines if the current network is allowed by the SSID/Carrier filter for the specific parameter
	 * container (either Test Engine or Live Network). If the filter is empty the network is allowed.
	 * 
	 * @param container The container object for the specific parameter container
	 * @return boolean True if the network is allowed
	 */
	@SuppressWarnings("JavadocReference")
    static boolean isAllowedBySsidOrCarrier(TestConfig2 container) {
		try {
			// Wifi and WifiRoaming filter by SSID; Mobile, MobileRoaming and None filter by
			// carrier; any other type returns false.
			int lastConnType = SdkState.getLastConnType();
			if (lastConnType == NetworkType2.Wifi.getRepNumber() || lastConnType == NetworkType2.WifiRoaming.getRepNumber()) {
				// if we are on Wifi filter by SSID
				ArrayList<String> ssidFilter = ConfigurationContainer.jsonArrayToList(container.getSsidTestFilter());
				if (ssidFilter == null || ssidFilter.isEmpty()) {
					// no filter returns true by default
					return true;
				}

				// The SSID is looked up as reported and also lowercased, since the lookup in
				// matchesFilter is exact and case-sensitive.
				String currentSSID = SdkState.getLastSsid();
				return matchesFilter(ssidFilter, currentSSID) || matchesFilter(ssidFilter, currentSSID.toLowerCase());
			} else if (lastConnType == NetworkType2.Mobile.getRepNumber() || lastConnType == NetworkType2.None.getRepNumber() || lastConnType == NetworkType2.MobileRoaming.getRepNumber()) {
				// if we are on Cellular filter by Carrier
				ArrayList<String> countryFilter = ConfigurationContainer.jsonArrayToList(container.getMccCountryFilter());
				ArrayList<String> MCCMNCFilter = ConfigurationContainer.jsonArrayToList(container.getMccMncFilter());
				boolean useCountry = !countryFilter.isEmpty();
				boolean useMCCMNC = !MCCMNCFilter.isEmpty();

				// make split using the pipe delimiter
				if (useCountry && useMCCMNC) {
					// split takes a regex, so the pipe is escaped; the part before it is compared
					// with the country filter, e.g. "123" from "123|45". With both filters set, a
					// match on either allows the network.
					return (matchesFilter(countryFilter, SdkState.getLastMccMnc().split("\\|")[0])
							|| matchesFilter(MCCMNCFilter, SdkState.getLastMccMnc()));
				} else if (!useCountry && useMCCMNC) {
					return matchesFilter(MCCMNCFilter, SdkState.getLastMccMnc());
				} else if (!useCountry || matchesFilter(countryFilter, SdkState.getLastMccMnc().split("\\|")[0])) {
					return true;
				} else {
					return false;
				}
			}
		} catch (Exception e) {
			// Any exception is logged as an error, counting toward the ErrorReporter limit, and
			// the network is denied.
			ErrorReporter.logThrowableError(LOG_TAG, "Error during network ssid/mccmnc filtering.", e);
		}
		return false;
	}

	/**
	 * Determines if the specified network meets the criteria specified by the
	 * filter
	 * 
	 * @param ArrayList<String> filter The SSID or Carrier filter for the app
	 * @return boolean True if the network meets the criteria
	 */
	private static boolean matchesFilter(ArrayList<String> filter, String currentConnection) {
		// Plain List.contains: no trimming, wildcards or case folding.
		return filter.contains(currentConnection);
	}

	/**
	 * Returns true if a test of the given type should be performed because the
	 * network change is of the allowed type and the correct amount of time has
	 * elapsed since the last test of the given type.
	 *
	 *
	 * @param filter             The type of test (NetworkTag.PassiveTAG,
	 *                           NetworkTag.ResponseTAG,
	 *                           NetworkTag.ThroughputTAG)
	 * @param thisContext        The applications Context object
	 * @param pContainerOfObject The TestConfig object from the Network Parameter Container
	 * @return boolean True if a test of the given type should be performed
	 */
	static boolean shouldRunTest(Context thisContext, NetworkTag filter, TestConfig2 pContainerOfObject) {
		boolean shouldRun = false;
		// All due checks compare times in whole seconds.
		long currentTime = AppInfo2.roundMillisToSeconds(System.currentTimeMillis());
		switch (filter) {
			// The passive check ignores the container and so skips the SSID, carrier and location
			// filters.
			case PassiveTAG:
				shouldRun = isPassiveTestDue(thisContext, currentTime);
				break;
			case ResponseTAG:
				shouldRun = isDueForTest(pContainerOfObject, thisContext, currentTime, false);
				break;
            case ThroughputTAG:
				shouldRun = isDueForTest(pContainerOfObject, thisContext, currentTime, true);
				break;
		}
		return shouldRun;
	}

	/**
	 * Perform checks on a container object and determine if the test on the
	 * container is due.
	 * 
	 * @param containerObject   The container that is being tested. Will either be a
	 *                          Live Network container or the TE container.
	 * @param thisContext       The applications Context object
	 * @param currentTimeInSeconds The current time in seconds
	 * @param isThroughput      True if the current test is throughput. False if it
	 *                          is a server response test.
	 * @return boolean True if the test is due
	 */
	static boolean isDueForTest(TestConfig2 containerObject, Context thisContext, long currentTimeInSeconds,
			boolean isThroughput) {
		// The filters run first; the time check runs only when the container is eligible.
		return (isContainerEligible(containerObject) && isTestDue(thisContext, currentTimeInSeconds, isThroughput));
	}

	/**
	 * Increments the appropriate test counter by 1 and saves the new value. If the
	 * new value is less than the delta the appropriate preference is updated to the
	 * new count value and this method returns false indicating that no test has
	 * been run. If the new value is greater than or equal to the appropriate delta
	 * then this method returns true indicating a test should be run. In this case
	 * the counter of the corresponding preference is reset to 0.
	 * 
	 * @param thisContext The applications Context object
	 * @param performTp   True if this check is being performed for a throughput
	 *                    test. False if it is being performed for a server
	 *                    response test.
	 * @return boolean True if a test must be performed.
	 */
	static boolean checkAndResetTestCount(Context thisContext, boolean performTp) {
		int currentCount;
		int delta;
		if (performTp) {
			currentCount = PreferenceStore.getLocationThroughputTestCounter(thisContext);
			delta = SdkState.getConfig().locationThroughputTestDelta;
		} else {
			currentCount = PreferenceStore.getLocationServerResponseTestCounter(thisContext);
			delta = SdkState.getConfig().locationServerResponseTestDelta;
		}
		// Example with delta 3: the first and second calls save 1 and 2 and return false; the
		// third resets to 0 and returns true. A delta of 1 or less returns true on every call.
		currentCount++;
		if (currentCount >= delta) {
			resetTestCount(thisContext, performTp);
			return true;
		} else {
			saveTestCount(thisContext, currentCount, performTp);
			return false;
		}
	}

	/**
	 * Updates the appropriate preference with the specified test count
	 * 
	 * @param thisContext The applications Context object
	 * @param currentCount The new test count to save into the preference
	 * @param doTP        True if this check is being performed for a throughput
	 *                    test. False if it is being performed for a server
	 *                    response test.
	 */
	private static void saveTestCount(Context thisContext, int currentCount, boolean doTP) {
		if (doTP) {
			PreferenceStore.setLocationThroughputTestCounter(thisContext, currentCount);
		} else {
			PreferenceStore.setLocationServerResponseTestCounter(thisContext, currentCount);
		}
	}

	/**
	 * Resets the appropriate test count preference to 0
	 * 
	 * @param thisContext The applications Context object
	 * @param doTP        True if this check is being performed for a throughput
	 *                    test. False if it is being performed for a server
	 *                    response test.
	 */
	private static void resetTestCount(Context thisContext, boolean doTP) {
		if (doTP) {
			PreferenceStore.setLocationThroughputTestCounter(thisContext, 0);
		} else {
			PreferenceStore.setLocationServerResponseTestCounter(thisContext, 0);
		}
	}

	/**
	 * Returns true if the passive test is due to be run. The time of the last
	 * passive test is compared with the configured minimum passive test delta.
	 * 
	 * @param thisContext The applications Context object
	 * @param currentTimeInSeconds The current time in seconds
	 * @return boolean True where more time has elapsed since the last passive test
	 *         than the defined minimum.
	 */
	protected static boolean isPassiveTestDue(Context thisContext, long currentTimeInSeconds) {

		// Grab Default Test Deltas to check that we should perform a test
		long passiveMaxDelta = SdkState.getConfig().minPassiveTestDelta;

		// get the last time in seconds
		long pass = getLastTestTime(thisContext, NetworkTag.PassiveTAG);
		// Inclusive: a last test at 1,000 s with a delta of 600 s is due from 1,600 s. A stored
		// time later than now gives a negative delta, so the test waits.
		long timeDelta = (currentTimeInSeconds - pass);

		// return true or false
		return (timeDelta >= passiveMaxDelta);
	}

	/**
	 * Returns true if the server response test is due to be run. The time of the
	 * last server response test is compared with the configured minimum response
	 * test delta.
	 * 
	 * @param thisContext The applications Context object
	 * @param currentTimeInSeconds The current time in seconds
	 * @return boolean True where more time has elapsed since the last server
	 *         response test than the defined minimum.
	 */
	private static boolean isResponseTestDue(Context thisContext, long currentTimeInSeconds) {

		// Grab Default Test Deltas to check that we should perform a test
		long responseMaxDelta = SdkState.getConfig().minResponseTestDelta;

		// get the last time in seconds
		long resp = getLastTestTime(thisContext, NetworkTag.ResponseTAG);
		long timeDelta = (currentTimeInSeconds - resp);

		return (timeDelta >= responseMaxDelta);
	}

	/**
	 * Returns true if the throughput test is due to be run. The time of the last
	 * throughput test is compared with the configured minimum throughput test
	 * delta.
	 * 
	 * @param thisContext The applications Context object
	 * @param currentTimeInSeconds The current time in seconds
	 * @return boolean True where more time has elapsed since the last throughput test
	 *         than the defined minimum.
	 */
	private static boolean isThroughputTestDue(Context thisContext, long currentTimeInSeconds) {

		// Grab Default Test Deltas to check that we should perform a test
		long throughputMaxDelta = SdkState.getConfig().minThroughputTestDelta;

		// get the last time in seconds
		long thru = getLastTestTime(thisContext, NetworkTag.ThroughputTAG);
		long timeDelta = (currentTimeInSeconds - thru);

		// Based on if the timeDelta is larger than the provided throughput max delta value
		return (timeDelta >= throughputMaxDelta);
	}

	/**
	 * Checks if the parameter container container is eligible for testing based on
	 * the current location and the carrier/ssid filtering.
	 * 
	 * @param containerObject The container that is being tested. Will either be a
	 *                        Live Network container or the TE container.
	 * @return boolean True if the network and carrier filtering allow the app to
	 *         test using this container
	 */
	protected static boolean isContainerEligible(TestConfig2 containerObject) {
		// Both the SSID/carrier filter and the configured location filter must pass.
		return (isAllowedBySsidOrCarrier(containerObject) && AppInfo2
				.isCurrentLocationInRange(SdkState.getConfig().locationFilter, true));
	}

	/**
	 * Returns true if a test of the given type should be performed because the
	 * correct amount of time has elapsed since the last test of the given type.
	 * 
	 * @param thisContext The applications Context object
	 * @param currentTimeInSeconds The current time in seconds
	 * @param isThroughput TRUE: check only throughput tests. FALSE: check only
	 *                     server response tests.
	 * @return boolean True if a test of the given type should be performed
	 */
	protected static boolean isTestDue(Context thisContext, long currentTimeInSeconds, boolean isThroughput) {
		if (isThroughput) {
			return isThroughputTestDue(thisContext, currentTimeInSeconds);
		} else {
			return isResponseTestDue(thisContext, currentTimeInSeconds);
		}

	}

	/**
	 * Saves the given time in seconds as the time of the last passive test
	 * 
	 * @param thisContext The applications Context object
	 * @param timeInSeconds The time in seconds at which a test was completed
	 * @return boolean True if the time was saved correctly. False otherwise.
	 */
	static boolean saveTestTime(Context thisContext, long timeInSeconds) {
		boolean insertedCorrectly;
		// Only the passive test time is stored here; the response and throughput times are read
		// from their own string keys.
		insertedCorrectly = PreferenceStore.setPassiveTestCounter(thisContext,
				timeInSeconds);
		return insertedCorrectly;
	}

	/**
	 * Gets the time in seconds for the last test of the indicated type
	 * 
	 * @param thisContext The applications Context object
	 * @param networkTag       The type to check the last test time for
	 * @return long The time in seconds of the last successful test
	 */
	static long getLastTestTime(Context thisContext, NetworkTag networkTag) {
		long returnCounter = 0;
		switch (networkTag) {
			case PassiveTAG:
				returnCounter = PreferenceStore.getPassiveTestCounter(thisContext);
				break;
			case ResponseTAG:
				returnCounter = getLastServerResponseTestTime(thisContext);
				break;
			case ThroughputTAG:
				returnCounter =  getLastThroughputTestTime(thisContext);
				break;
		}
		return returnCounter;

	}

	/**
	 * Gets the time in seconds of the last Throughput test.
	 * 
	 * @param cont The applications Context object
	 * @return long The time in seconds of the last throughput test, 0 if none
	 *         is stored.
	 */
	protected static long getLastThroughputTestTime(Context cont) {
		// Stored as a string; when absent the time is 0, so a first test is due once the current
		// time reaches the delta. A non-numeric value makes Long.parseLong throw
		// NumberFormatException.
		String time = SdkSettings.getStringPref(cont,
				"TTQoS: LAST_THROUGHPUT_TEST_TIME");
		long returnTime = 0;

		if (time != null) {
			returnTime = Long.parseLong(time);
		}

		return returnTime;
	}

	/**
	 * Gets the time in seconds of the last Server response test.
	 * 
	 * @param cont The applications Context object
	 * @return long The time in seconds of the last server response test, 0 if
	 *         none is stored.
	 */
	protected static long getLastServerResponseTestTime(Context cont) {
		// Same parsing rules as the throughput time, under its own key.
		String time = SdkSettings.getStringPref(cont,
				"TTQoS: LAST_SERVER_RESPONSE_TEST_TIME");
		long returnTime = 0;

		if (time != null) {
			returnTime = Long.parseLong(time);
		}

		return returnTime;
	}

}
