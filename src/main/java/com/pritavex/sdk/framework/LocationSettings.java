package com.pritavex.sdk.framework;

/**
 * Holds the location request settings in preferences, in the way AutomationConfig holds the
 * automation settings. Distances are in meters and times in seconds.
 */
class LocationSettings {

	/**
	 * Lower bounds TNAT_SDK checks its location setters against: a distance may not be negative
	 * and an update time must be at least one second.
	 */
	private static final int MINIMUM_UPDATE_DISTANCE = 0;
	private static final int MINIMUM_UPDATE_TIME = 1;

	static int getMinimumLocationUpdateDistance() {
		return MINIMUM_UPDATE_DISTANCE;
	}

	static int getMinimumLocationUpdateTime() {
		return MINIMUM_UPDATE_TIME;
	}

	static void setLocationUpdateDistance(int distanceInMeters) {
		PreferenceStore.putInt(SdkState.getContext(), "TNAT_SDK_LocationConfiguration.getLocationUpdateDistance()", distanceInMeters);
	}

	static int getLocationUpdateDistance() {
		return PreferenceStore.getIntOrDefault(SdkState.getContext(), "TNAT_SDK_LocationConfiguration.getLocationUpdateDistance()", TestConfigDefaults.DEFAULT_HIGH_THRESHOLD);
	}

	static void setLocationActiveUpdateTime(int timeInSeconds) {
		PreferenceStore.putInt(SdkState.getContext(), "TNAT_SDK_LocationConfiguration.getLocationActiveUpdateTime()", timeInSeconds);
	}

	static int getLocationActiveUpdateTime() {
		return PreferenceStore.getIntOrDefault(SdkState.getContext(), "TNAT_SDK_LocationConfiguration.getLocationActiveUpdateTime()", TestConfigDefaults.DEFAULT_MEDIUM_THRESHOLD);
	}

	static void setLocationPassiveUpdateTime(int timeInSeconds) {
		PreferenceStore.putInt(SdkState.getContext(), "TNAT_SDK_LocationConfiguration.getLocationPassiveUpdateTime()", timeInSeconds);
	}

	static int getLocationPassiveUpdateTime() {
		return PreferenceStore.getIntOrDefault(SdkState.getContext(), "TNAT_SDK_LocationConfiguration.getLocationPassiveUpdateTime()", TestConfigDefaults.DEFAULT_LOW_THRESHOLD);
	}

	static void setLocationBackgroundUpdateTime(int timeInSeconds) {
		PreferenceStore.putInt(SdkState.getContext(), "TNAT_SDK_LocationConfiguration.getLocationBackgroundUpdateTime()", timeInSeconds);
	}

	static int getLocationBackgroundUpdateTime() {
		return PreferenceStore.getIntOrDefault(SdkState.getContext(), "TNAT_SDK_LocationConfiguration.getLocationBackgroundUpdateTime()", TestConfigDefaults.DEFAULT_LOCATION_INTERVAL);
	}

	/**
	 * Stored as the LocationPriority number; see LocationPriority.fromValue for unknown numbers.
	 */
	static void setLocationRequestType(int requestType) {
		PreferenceStore.putInt(SdkState.getContext(), "TNAT_SDK_LocationConfiguration.getLocationRequestType()", requestType);
	}

	static LocationPriority getLocationRequestType() {
		return LocationPriority.fromValue(PreferenceStore.getIntOrDefault(SdkState.getContext(), "TNAT_SDK_LocationConfiguration.getLocationRequestType()", TestConfigDefaults.DEFAULT_LOCATION_PRIORITY.getPriority()));
	}

	static void setLocationServerResponseTestDelta(int delta) {
		PreferenceStore.putInt(SdkState.getContext(), "TNAT_SDK_LocationConfiguration.getLocationServerResponseTestDelta()", delta);
	}

	static int getLocationServerResponseTestDelta() {
		return PreferenceStore.getIntOrDefault(SdkState.getContext(), "TNAT_SDK_LocationConfiguration.getLocationServerResponseTestDelta()", TestConfigDefaults.DEFAULT_MIN_COUNT);
	}

	static void setLocationThroughputTestDelta(int delta) {
		PreferenceStore.putInt(SdkState.getContext(), "TNAT_SDK_LocationConfiguration.getLocationThroughputTestDelta()", delta);
	}

	static int getLocationThroughputTestDelta() {
		return PreferenceStore.getIntOrDefault(SdkState.getContext(), "TNAT_SDK_LocationConfiguration.getLocationThroughputTestDelta()", TestConfigDefaults.DEFAULT_STEP_COUNT);
	}
}
