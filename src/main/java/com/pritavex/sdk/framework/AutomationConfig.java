package com.pritavex.sdk.framework;

import android.content.Context;

import java.util.ArrayList;

/**
 * Contains helper functions for interacting with the Automation configuration items.
 */

class AutomationConfig {

	
	/**
	 * Returns the default value for the minimum interval (seconds) between throughput tests.
	 * @return The default value for the minimum interval (seconds) between throughput tests.
	 */
	static int getMinimumThroughputFrequency() {
		// This is a fixed value, not read from preferences.
		return 0;
	}

	/**
	 * Returns the default value for period (seconds) between server response automated tests.
	 * @return The default value for period (seconds) between server response automated tests.
	 */
	static int getDefaultServerResponseFrequency() {
		// This is a fixed value in seconds and is never stored. The stored getter below falls back
		// to 60 s instead.
		return 120;
	}

	/**
	 * Returns the default value for period (seconds) between throughput tests. 
	 * @return The default value for period (seconds) between throughput tests.
	 */
	static int getDefaultThroughputFrequency() {
		// This is a fixed value in seconds and is never stored. The stored getter below falls back
		// to 300 s instead.
		return 30;
	}

	/**
	 * Sets whether periodic throughput tests should be enabled for automated collection.
	 * @param periodicThroughputTestEnabled Whether periodic throughput tests should be enabled for automated collection.
	 */
	static void enablePeriodicThroughputTest(boolean periodicThroughputTestEnabled) {

		// Each setter and its getter must use the exact same key string. Renaming a key orphans
		// values already saved on the device, and the getter silently returns its default.
		PreferenceStore.putBoolean(SdkState.getContext(), "TNAT_SDK_AutomationConfiguration.isPeriodicThroughputTestEnabled()", periodicThroughputTestEnabled);
	}

	/**
	 * Returns whether periodic throughput tests should be enabled for automated collection.
	 * @return Whether periodic throughput tests should be enabled for automated collection.
	 */
	static boolean isPeriodicThroughputTestEnabled() {

		// Enabled unless something has been stored.
		return PreferenceStore.getBooleanOrDefault(SdkState.getContext(), "TNAT_SDK_AutomationConfiguration.isPeriodicThroughputTestEnabled()", true);
	}

	/**
	 * Sets the interval (in seconds) between periodic throughput tests.
	 * @param periodicThroughputTestFrequencyInSeconds -  the interval (in seconds) between periodic throughput tests.
	 */
	static void setPeriodicThroughputFrequency(int periodicThroughputTestFrequencyInSeconds) {

		PreferenceStore.putInt(SdkState.getContext(), "TNAT_SDK_AutomationConfiguration.getPeriodicThroughputFrequency()", periodicThroughputTestFrequencyInSeconds);
	}

	/**
	 * Returns the interval (in seconds) between periodic throughput tests.
	 * @return The interval (in seconds) between periodic throughput tests.
	 */
	static int getPeriodicThroughputFrequency() {

		// Falls back to 300 s (5 min) when nothing is stored.
		return PreferenceStore.getIntOrDefault(SdkState.getContext(), "TNAT_SDK_AutomationConfiguration.getPeriodicThroughputFrequency()", 300);
	}

	/**
	 * Sets whether periodic server response tests should be enabled for automated collection.
	 * @param periodicServerResponseTestEnabled Whether periodic server response tests should be enabled for automated collection.
	 */
	static void enablePeriodicServerResponseTest(boolean periodicServerResponseTestEnabled) {

		PreferenceStore.putBoolean(SdkState.getContext(), "TNAT_SDK_AutomationConfiguration.isPeriodicServerResponseTestEnabled()", periodicServerResponseTestEnabled);
	}

	/**
	 * Returns whether periodic server response tests should be enabled for automated collection.
	 * @return Returns whether periodic server response tests should be enabled for automated collection.
	 */
	static boolean isPeriodicServerResponseTestEnabled() {

		return PreferenceStore.getBooleanOrDefault(SdkState.getContext(), "TNAT_SDK_AutomationConfiguration.isPeriodicServerResponseTestEnabled()", true);
	}

	/**
	 * Sets the interval (in seconds) between server response tests.
	 * @param serverResponseTestFrequencyInSeconds The interval (in seconds) between server response tests.
	 */
	static void setServerResponseTestFrequency(int serverResponseTestFrequencyInSeconds) {

		PreferenceStore.putInt(SdkState.getContext(), "TNAT_SDK_AutomationConfiguration.getServerResponseTestFrequency()", serverResponseTestFrequencyInSeconds);
	}

	/**
	 * Returns the interval (in seconds) between server response tests.
	 * @return Returns the interval (in seconds) between server response tests.
	 */
	static int getServerResponseTestFrequency() {

		// Falls back to 60 s, not the 120 s of getDefaultServerResponseFrequency.
		return PreferenceStore.getIntOrDefault(SdkState.getContext(), "TNAT_SDK_AutomationConfiguration.getServerResponseTestFrequency()", 60);
	}

	/**
	 * Sets whether periodic data exporting is enabled.
	 * @param periodicExportEnabled Whether periodic data exporting is enabled.
	 */
	static void enablePeriodicExport(boolean periodicExportEnabled) {
		PreferenceStore.putBoolean(SdkState.getContext(), "TNAT_SDK_AutomationConfiguration.isPeriodicExportEnabled()", periodicExportEnabled);
	}

	/**
	 * Returns whether periodic data exporting is enabled.
	 * @return Whether periodic data exporting is enabled.
	 */
	static boolean isPeriodicExportEnabled() {

		// Enabled unless stored otherwise.
		return PreferenceStore.getBooleanOrDefault(SdkState.getContext(), "TNAT_SDK_AutomationConfiguration.isPeriodicExportEnabled()", true);
	}

	/**
	 * Sets the interval (in minutes) between automated exports.
	 * @param periodicExportTimerFrequency The interval (in minutes) between automated exports.
	 */
	static void setPeriodicExportTimerFrequency(int periodicExportTimerFrequency) {

		PreferenceStore.putInt(SdkState.getContext(), "TNAT_SDK_AutomationConfiguration.getPeriodicExportTimerFrequency()", periodicExportTimerFrequency);
	}

	/**
	 * Returns the interval (in minutes) between automated exports.
	 * @return The interval (in minutes) between automated exports. 
	 */
	static int getPeriodicExportTimerFrequency() {

		// Falls back to 1440 min, which is 24 hours.
		return PreferenceStore.getIntOrDefault(SdkState.getContext(), "TNAT_SDK_AutomationConfiguration.getPeriodicExportTimerFrequency()", 1440);
	}

	/**
	 * Sets whether exports should occur on cellular connections.
	 * @param exportOnCellularIn Whether exports should occur on cellular connections.
	 */
	static void enableExportingOnCellular(boolean exportOnCellularIn) {

		PreferenceStore.putBoolean(SdkState.getContext(), "TNAT_SDK_AutomationConfiguration.isExportingOnCellular()", exportOnCellularIn);
	}

	/**
	 * Returns whether exports should occur on cellular connections.
	 * @return Whether exports should occur on cellular connections.
	 */
	static boolean isExportingOnCellular() {

		// The TestConfigDefaults value applies only when nothing has been stored under this key.
		// The same holds for every getter below that falls back to a TestConfigDefaults field.
		return PreferenceStore.getBooleanOrDefault(SdkState.getContext(), "TNAT_SDK_AutomationConfiguration.isExportingOnCellular()", TestConfigDefaults.defaultExportOnCellular);
	}

	/**
	 * Sets whether exports should occur on WiFi connections.
	 * @param exportOnWifi Whether exports should occur on WiFi connections.
	 */
	static void enableExportingOnWifi(Boolean exportOnWifi) {

		PreferenceStore.putBoolean(SdkState.getContext(), "TNAT_SDK_AutomationConfiguration.isExportingOnWifi()", exportOnWifi);
	}

	/**
	 * Returns whether exports should occur on WiFi connections.
	 * @return Whether exports should occur on WiFi connections.
	 */
	static boolean isExportingOnWifi() {

		return PreferenceStore.getBooleanOrDefault(SdkState.getContext(), "TNAT_SDK_AutomationConfiguration.isExportingOnWifi()", TestConfigDefaults.defaultExportOnWifi);
	}

	/**
	 * Sets whether logs should be exported together with the data.
	 * @param exportLogs Whether logs should be exported together with the data.
	 */
	static void enableExportingLogsWithData(Boolean exportLogs) {

		PreferenceStore.putBoolean(SdkState.getContext(), "TNAT_SDK_AutomationConfiguration.isExportingLogsWithData()", exportLogs);
	}

	/**
	 * Returns whether logs should be exported together with the data.
	 * @return Whether logs should be exported together with the data.
	 */
	static boolean isExportingLogsWithData() {

		return PreferenceStore.getBooleanOrDefault(SdkState.getContext(), "TNAT_SDK_AutomationConfiguration.isExportingLogsWithData()", TestConfigDefaults.defaultExportLogsWithData);
	}

	/**
	 * Sets whether application data collection should be enabled.
	 * @param collectAppDataUsage Whether application data collection should be enabled.
	 */
	static void enableCollectingAppDataUsage(boolean collectAppDataUsage) {

		PreferenceStore.putBoolean(SdkState.getContext(), "TNAT_SDK_AutomationConfiguration.isCollectingAppDataUsage()", collectAppDataUsage);
	}

	/**
	 * Returns whether application data collection should be enabled.
	 * @return  Whether application data collection should be enabled.
	 */
	static boolean isCollectingAppDataUsage() {

		return PreferenceStore.getBooleanOrDefault(SdkState.getContext(), "TNAT_SDK_AutomationConfiguration.isCollectingAppDataUsage()", TestConfigDefaults.defaultAppDataUsageEnabled);
	}

	/**
	 * Stored by ordinal, so the order of these constants is part of the saved format. Reordering
	 * them, or inserting one before YES, changes the meaning of values already on the device.
	 */
	enum ConsentState
	{
		UNKNOWN,
		NO,
		YES,

	}

	/**
	 * Returns the user collection consent state.
	 * @return The user collection consent state.
	 */
	static ConsentState getCollectionConsent() {

		// Reads UNKNOWN (ordinal 0) when nothing is stored.
		int consentState = PreferenceStore.getIntOrDefault(SdkState.getContext(), "TNAT_SDK_AutomationConfiguration.wasCollectionConsentGiven", ConsentState.UNKNOWN.ordinal());

		// A stored number outside 0..2 throws ArrayIndexOutOfBoundsException.
		return ConsentState.values()[consentState];
	}
	
	/**
	 * Sets the user collection consent state.
	 * 
	 * @param context
	 *            Context to get preferences from
	 * @param consentIn
	 *            Boolean value whether we're collecting
	 * 
	 * @return Consent state
	 */
	static ConsentState setCollectionConsent(Context context, boolean consentIn) {

		// A boolean only maps to YES or NO, so this setter can never return the state to UNKNOWN.
		ConsentState newConsent = consentIn ? ConsentState.YES : ConsentState.NO;

		// This uses the caller's context rather than the SDK context, unlike the other setters.
		PreferenceStore.putInt(context, "TNAT_SDK_AutomationConfiguration.wasCollectionConsentGiven", newConsent.ordinal());

		// Make sure to propagate the change down to the connectivity receiver
		ConnectivityReceiver.setUserConsent(consentIn);

		return newConsent;
	}

	/**
	 * Sets the number of applications to track.
	 * @param numberOfApplicationsToTrack The number of applications to track.
	 */
	static void setNumberOfApplicationsToTrack(int numberOfApplicationsToTrack) {

		PreferenceStore.putInt(SdkState.getContext(), "TNAT_SDK_AutomationConfiguration.getNumberOfApplicationsToTrack()", numberOfApplicationsToTrack);
	}

	/**
	 * Returns the number of applications to track.
	 * @return The number of applications to track.
	 */
	static int getNumberOfApplicationsToTrack() {

		return PreferenceStore.getIntOrDefault(SdkState.getContext(), "TNAT_SDK_AutomationConfiguration.getNumberOfApplicationsToTrack()", TestConfigDefaults.defaultApplicationsToTrackCount);
	}

	/**
	 * Sets whether to include system apps in the returned application list.
	 * @param includeSystemApps Whether to include system apps in the returned application list.
	 */
	static void enableIncludingSystemApps(boolean includeSystemApps) {

		PreferenceStore.putBoolean(SdkState.getContext(), "TNAT_SDK_AutomationConfiguration.includeSystemApps()", includeSystemApps);
	}

	/**
	 * Returns whether to include system apps in the returned application list.
	 * @return Whether to include system apps in the returned application list.
	 */
	static boolean isIncludingSystemApps() {

		return PreferenceStore.getBooleanOrDefault(SdkState.getContext(), "TNAT_SDK_AutomationConfiguration.includeSystemApps()", TestConfigDefaults.defaultIncludeSystemApps);
	}

	/**
	 * Sets the system apps to include in the returned application list.
	 * @param systemAppsToInclude The system apps to include in the returned application list.
	 */
	static void setSystemAppsToInclude(ArrayList<String> systemAppsToInclude) {

		PreferenceStore.putStringList(SdkState.getContext(), "TNAT_SDK_AutomationConfiguration.getListofSystemAppsToInclude()", systemAppsToInclude);
	}

	/**
	 * Returns The system apps to include in the returned application list.
	 * @return The system apps to include in the returned application list.
	 */
	static ArrayList<String> getSystemAppsToInclude() {

		return PreferenceStore.getStringList(SdkState.getContext(), "TNAT_SDK_AutomationConfiguration.getListofSystemAppsToInclude()", TestConfigDefaults.defaultSystemAppsToInclude);
	}

	/**
	 * Sets whether the device should collect surrounding WiFi scans.
	 * @param collectWifiScans Whether the device should collect surrounding WiFi scans.
	 */
	static void enableCollectingWifiScans(boolean collectWifiScans) {

		PreferenceStore.putBoolean(SdkState.getContext(), "TNAT_SDK_AutomationConfiguration.isCollectingWifiScans()", collectWifiScans);
	}

	/**
	 * Returns whether the device should collect surrounding WiFi scans.
	 * @return Whether the device should collect surrounding WiFi scans.
	 */
	static boolean isCollectingWifiScans() {

		// Off unless enabled explicitly.
		return PreferenceStore.getBooleanOrDefault(SdkState.getContext(), "TNAT_SDK_AutomationConfiguration.isCollectingWifiScans()", false);		
	}

	/**
	 *  Sets whether dynamic configuration is enabled.
	 * @param newDynamicConfiguration Whether dynamic configuration is enabled.
	 */
	static void setDynamicConfiguration(boolean newDynamicConfiguration) {

		// Setting the current value again returns early, so no refresh is triggered and nothing is
		// written.
		boolean isDynamicConfiguration = isDynamicConfigurationEnabled();

		if (isDynamicConfiguration == newDynamicConfiguration) {

			return;
		}

		// The refresh is requested before the new flag is stored, while the flag still reads as
		// off.
		if (newDynamicConfiguration == true) {

			// Attempt to refresh configuration if we're turning dynamic configuration on
			ConfigurationContainer.refreshConfiguration(SdkState.getContext(), true, false, false);
		}

		applyDynamicConfiguration(newDynamicConfiguration);
	}

	/**
	 * Writes the flag only, without the no-change check or the refresh done by
	 * setDynamicConfiguration.
	 */
	private static void applyDynamicConfiguration(boolean newDynamicConfiguration) {

		PreferenceStore.putBoolean(SdkState.getContext(), "TNAT_SDK_AutomationConfiguration.isDynamicConfigurationEnabled()", newDynamicConfiguration);
	}

	/**
	 * Returns whether dynamic configuration is enabled.
	 * @return Whether dynamic configuration is enabled.
	 */
	static boolean isDynamicConfigurationEnabled() {

		return PreferenceStore.getBooleanOrDefault(SdkState.getContext(), "TNAT_SDK_AutomationConfiguration.isDynamicConfigurationEnabled()", TestConfigDefaults.defaultDynamicConfigurationEnabled);
	}

	/**
	 * Sets whether passive mode is enabled.
	 * @param passiveModeEnabled Whether passive mode is enabled.
	 */
	static void enablePassiveMode(boolean passiveModeEnabled) {

		PreferenceStore.putBoolean(SdkState.getContext(), "TNAT_SDK_AutomationConfiguration.isPassiveModeEnabled()", passiveModeEnabled);
	}

	/**
	 * Returns whether passive mode is enabled
	 * @return Whether passive mode is enabled
	 */
	static boolean isPassiveModeEnabled() {

		return PreferenceStore.getBooleanOrDefault(SdkState.getContext(), "TNAT_SDK_AutomationConfiguration.isPassiveModeEnabled()", TestConfigDefaults.defaultPassiveModeEnabled);
	}

	/**
	 * Sets whether automated tests should be run when the location of the device changes.
	 * @param qosTestOnLocationChange  Whether automated tests should be run when the location of the device changes.
	 */
	static void enableQoSTestOnLocationChange(boolean qosTestOnLocationChange) {

		PreferenceStore.putBoolean(SdkState.getContext(), "TNAT_SDK_AutomationConfiguration.isQoSTestOnLocationChange()", qosTestOnLocationChange);
	}

	/**
	 * Returns whether automated tests should be run when the location of the device changes.
	 * @return Whether automated tests should be run when the location of the device changes.
	 */
	static boolean isQoSTestOnLocationChange() {

		return PreferenceStore.getBooleanOrDefault(SdkState.getContext(), "TNAT_SDK_AutomationConfiguration.isQoSTestOnLocationChange()", TestConfigDefaults.defaultQosTestOnLocationChange);
	}

	/**
	 * Sets whether automated quality of server response tests should be run when the connectivity with the device changes.
	 * @param qosTestOnConnectivityChange Whether automated quality of server response tests should be run when the connectivity with the device changes.
	 */
	static void enableQoSTestOnConnectivityChange(boolean qosTestOnConnectivityChange) {

		PreferenceStore.putBoolean(SdkState.getContext(), "TNAT_SDK_AutomationConfiguration.isQoSTestOnConnectivityChangeEnabled()", qosTestOnConnectivityChange);
	}

	/**
	 * Returns whether automated quality of server response tests should be run when the connectivity with the device changes.
	 * @return Whether automated quality of server response tests should be run when the connectivity with the device changes.
	 */
	static boolean isQoSTestOnConnectivityChangeEnabled() {

		// Enabled by default.
		return PreferenceStore.getBooleanOrDefault(SdkState.getContext(), "TNAT_SDK_AutomationConfiguration.isQoSTestOnConnectivityChangeEnabled()", true);
	}

	/**
	 * Sets whether server response tests should be enabled for automated collection over cellular.
	 * @param enabled Whether server response tests should be enabled for automated collection over cellular.
	 */
	static void enableServerResponseTestOverCellular(boolean enabled) {

		PreferenceStore.putBoolean(SdkState.getContext(), "TNAT_SDK_AutomationConfiguration.isServerResponseTestOverCellularEnabled()", enabled);
	}

	/**
	 * Returns whether server response tests should be enabled for automated collection over cellular.
	 * @return Whether server response tests should be enabled for automated collection over cellular.
	 */
	static boolean isServerResponseTestOverCellularEnabled() {

		// Server response tests over cellular are enabled by default.
		return PreferenceStore.getBooleanOrDefault(SdkState.getContext(), "TNAT_SDK_AutomationConfiguration.isServerResponseTestOverCellularEnabled()", true);
	}

	/**
	 * Sets whether periodic throughput tests should be enabled for automated collection over cellular.
	 * @param enabled Whether periodic throughput tests should be enabled for automated collection over cellular.
	 */
	static void enableThroughputTestOverCellular(boolean enabled) {

		PreferenceStore.putBoolean(SdkState.getContext(), "TNAT_SDK_AutomationConfiguration.isThroughputOverCellularEnabled()", enabled);
	}

	/**
	 * Returns whether periodic throughput tests should be enabled for automated collection over cellular.
	 * @return Whether periodic throughput tests should be enabled for automated collection over cellular.
	 */
	static boolean isThroughputOverCellularEnabled() {

		// Throughput over cellular is off by default, unlike server response tests over cellular.
		return PreferenceStore.getBooleanOrDefault(SdkState.getContext(), "TNAT_SDK_AutomationConfiguration.isThroughputOverCellularEnabled()", false);
	}

	/**
	 * Sets whether periodic throughput tests should be enabled for automated collection over WiFi.
	 * @param enabled Whether periodic throughput tests should be enabled for automated collection over WiFi.
	 */
	static void enableThroughputTestOverWifi(boolean enabled) {

		PreferenceStore.putBoolean(SdkState.getContext(), "TNAT_SDK_AutomationConfiguration.isThroughputOverWifiEnabled()", enabled);
	}

	/**
	 * Returns whether periodic throughput tests should be enabled for automated collection over WiFi.
	 * @return Whether periodic throughput tests should be enabled for automated collection over WiFi.
	 */
	static boolean isThroughputOverWifiEnabled() {

		// Off by default.
		return PreferenceStore.getBooleanOrDefault(SdkState.getContext(), "TNAT_SDK_AutomationConfiguration.isThroughputOverWifiEnabled()", false);
	}

	/**
	 * Sets whether server response tests should be enabled for automated collection over WiFi.
	 * @param enabled Whether server response tests should be enabled for automated collection over WiFi.
	 */
	static void enableServerResponseTestOverWifi(boolean enabled) {

		PreferenceStore.putBoolean(SdkState.getContext(), "TNAT_SDK_AutomationConfiguration.isServerResponseTestOverWifiEnabled()", enabled);
	}

	/**
	 * Returns whether server response tests should be enabled for automated collection over WiFi.
	 * @return Whether server response tests should be enabled for automated collection over WiFi.
	 */
	static boolean isServerResponseTestOverWifiEnabled() {

		// Off by default, unlike the cellular counterpart.
		return PreferenceStore.getBooleanOrDefault(SdkState.getContext(), "TNAT_SDK_AutomationConfiguration.isServerResponseTestOverWifiEnabled()", false);
	}

	/**
	 * Sets the minimum time between passive tests.
	 * @param amount The minimum time between passive tests.
	 */
	static void setMinPassiveTestDelta(long amount) {

		PreferenceStore.putLong(SdkState.getContext(), "TNAT_SDK_AutomationConfiguration.getMinPassiveTestDelta()", amount);		
	}

	/**
	 * Returns the minimum time between passive tests.
	 * @return The minimum time between passive tests.
	 */
	static long getMinPassiveTestDelta() {

		return PreferenceStore.getLongOrDefault(SdkState.getContext(), "TNAT_SDK_AutomationConfiguration.getMinPassiveTestDelta()", TestConfigDefaults.defaultMinPassiveTestDelta);
	}

	/**
	 * Sets the minimum time between server response tests.
	 * @param amount The minimum time between server response tests.
	 */
	static void setMinResponseTestDelta(long amount) {

		PreferenceStore.putLong(SdkState.getContext(), "TNAT_SDK_AutomationConfiguration.getMinResponseTestDelta()", amount);
	}

	/**
	 * Returns the minimum time between server response tests.
	 * @return The minimum time between server response tests.
	 */
	static long getMinResponseTestDelta() {

		return PreferenceStore.getLongOrDefault(SdkState.getContext(), "TNAT_SDK_AutomationConfiguration.getMinResponseTestDelta()", TestConfigDefaults.defaultMinResponseTestDelta);
	}

	/**
	 * Sets the minimum time between throughput tests.
	 * @param amount The minimum time between throughput tests.
	 */
	static void setMinThroughputTestDelta(long amount) {

		PreferenceStore.putLong(SdkState.getContext(), "TNAT_SDK_AutomationConfiguration.getMinThroughputTestDelta()", amount);		
	}

	/**
	 * Returns the minimum time between throughput tests.
	 * @return The minimum time between throughput tests.
	 */
	static long getMinThroughputTestDelta() {

		return PreferenceStore.getLongOrDefault(SdkState.getContext(), "TNAT_SDK_AutomationConfiguration.getMinThroughputTestDelta()", TestConfigDefaults.defaultMinThroughputTestDelta);
	}

	/**
	 * Sets the SSID of the wifi networks to filter automated testing to.
	 * @param ssids The SSID of the wifi networks to filter automated testing to.
	 */
	static void setSSIDTestFilter(ArrayList<String> ssids) {

		PreferenceStore.putStringList(SdkState.getContext(), "TNAT_SDK_AutomationConfiguration.getSSIDTestFilter()", ssids);
	}

	/**
	 * Returns the SSID of the wifi networks to filter automated testing to.
	 * @return The SSID of the wifi networks to filter automated testing to.
	 */
	static ArrayList<String> getSSIDTestFilter() {

		return PreferenceStore.getStringList(SdkState.getContext(), "TNAT_SDK_AutomationConfiguration.getSSIDTestFilter()", TestConfigDefaults.defaultSsidTestFilter);
	}

	/**
	 * Sets the MCC/MNC filter for automated testing.
	 * @param mccmncTestFilter The MCC/MNC filter for automated testing.
	 */
	static void setMCCMNCTestFilter(ArrayList<String> mccmncTestFilter) {

		PreferenceStore.putStringList(SdkState.getContext(), "TNAT_SDK_AutomationConfiguration.getMCCMNCTestFilter()", mccmncTestFilter);
	}

	/**
	 * Returns the MCC/MNC filter for automated testing.
	 * @return The MCC/MNC filter for automated testing.
	 */
	static ArrayList<String> getMCCMNCTestFilter() {

		return PreferenceStore.getStringList(SdkState.getContext(), "TNAT_SDK_AutomationConfiguration.getMCCMNCTestFilter()", TestConfigDefaults.defaultMccMncTestFilter);
	}

	/**
	 * Sets the MCC filter for automated testing.
	 * @param mccCountryTestFilter The MCC filter for automated testing.
	 */
	static void setMCCCountryTestFilter(ArrayList<String> mccCountryTestFilter) {

		PreferenceStore.putStringList(SdkState.getContext(), "TNAT_SDK_AutomationConfiguration.getMCCCountryTestFilter()", mccCountryTestFilter);
	}

	/**
	 * Returns the MCC filter for automated testing.
	 * @return The MCC filter for automated testing.
	 */
	static ArrayList<String> getMCCCountryTestFilter() {

		return PreferenceStore.getStringList(SdkState.getContext(), "TNAT_SDK_AutomationConfiguration.getMCCCountryTestFilter()", TestConfigDefaults.defaultMccCountryTestFilter);
	}

	/**
	 * Sets the geographic filter for automated testing.
	 * @param locationFilter The geographic filter for automated testing.
	 */
	static void setLocationFilter(ArrayList<Double[]> locationFilter) {

		PreferenceStore.putDoubleArrayList(SdkState.getContext(), "TNAT_SDK_AutomationConfiguration.getLocationFilter()", locationFilter);
	}

	/**
	 * Returns The geographic filter for automated testing.
	 * @return The geographic filter for automated testing.
	 */
	static ArrayList<Double[]> getLocationFilter() {

		return PreferenceStore.getDoubleArrayList(SdkState.getContext(), "TNAT_SDK_AutomationConfiguration.getLocationFilter()", TestConfigDefaults.defaultLocationFilter);
	}
}
