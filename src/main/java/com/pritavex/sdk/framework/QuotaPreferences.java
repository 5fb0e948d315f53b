package com.pritavex.sdk.framework;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Responsible for maintaining the preference state 
 * for the data quota. This is for consumed data quota that 
 * occurs by running Throughput Tests.
 */
class QuotaPreferences {
	
	/**
	 * All quota state lives in this one preferences file, which clearPreferences wipes entirely.
	 */
	private static final String PREFS_NAME = "com.Tutela.NAT.SDK:QoSTests";
	
	/**
	 * Per-quota keys are the prefix plus the container id, so each quota id keeps its own used
	 * amount, start time and last test time.
	 */
	private static final String CURRENT_QUOTA_KEY_PREFIX = "TestSizeCurrentQuota:";
	private static final String QUOTA_START_TIME_KEY_PREFIX = "TestSizeQuotaStartTime:";
	private static final String LAST_TEST_TIME_KEY_PREFIX = "TestSizeLastTestTime:";
	/**
	 * Used without an id, so only one full configuration is stored.
	 */
	private static final String FULL_CONFIG_KEY_PREFIX = "TestSize_FullConfig:";
	
	private static final String LOG_TAG = "TNAT_SDK_QoSTEST_Preference";
	
	private static String getPreferencesName() { return PREFS_NAME; }
	
	static boolean saveFullConfig(Context context, String configuration)
	{
		return putStringPref(context, FULL_CONFIG_KEY_PREFIX, configuration);
	}
	
	static String getFullConfig(Context context, String configuration)
	{
		// The configuration argument is the default returned when nothing is stored, not part of
		// the key.
		return getStringPref(context, FULL_CONFIG_KEY_PREFIX, configuration);
	}
	
	static boolean saveQuotaStartTime(Context context, String uniqueID, long startTime)
	{
		return putLongPref(context, QUOTA_START_TIME_KEY_PREFIX + uniqueID, startTime);
	}
	
	static long getQuotaStartTime(Context context, String uniqueID, long defaultTime)
	{
		return getLongPref(context, QUOTA_START_TIME_KEY_PREFIX + uniqueID, defaultTime);
	}
	
	static boolean saveLastTestTime(Context context, String uniqueID, long testTime)
	{
		return putLongPref(context, LAST_TEST_TIME_KEY_PREFIX + uniqueID, testTime);
	}
	
	static long getLastTestTime(Context context, String uniqueID, long testTime)
	{
		return getLongPref(context, LAST_TEST_TIME_KEY_PREFIX + uniqueID, testTime);
	}
	
	static boolean saveCurrentQuota(Context context, String uniqueID, long quotaUsed)
	{
		return putLongPref(context, CURRENT_QUOTA_KEY_PREFIX + uniqueID, quotaUsed);
	}
	
	static long getCurrentQuota(Context context, String uniqueID, long quotaUsedDefault)
	{
		return getLongPref(context, CURRENT_QUOTA_KEY_PREFIX + uniqueID, quotaUsedDefault);
	}
	
	/**
	 * Sets the long value of the corresponding key in the preference file.
	 * 
	 * @param context The applications Context object
	 * @param key     The key for which the value is being set
	 * @param value The new value to set
	 * @return boolean True when the value is set correctly. False otherwise.
	 */
	private static boolean putLongPref(Context context, String key, long value) {
		// A null context returns false without logging or counting an error.
		if (context == null) {
			return false;
		}
		try {
			// Mode 0 is MODE_PRIVATE.
			SharedPreferences preferences = context.getSharedPreferences(getPreferencesName(), 0);

			SharedPreferences.Editor editor = preferences.edit();
			editor.putLong(key, value);
			// apply() updates memory at once and writes to disk in the background, so true does
			// not mean the value is already on disk.
			editor.apply();
			return true;
		} catch (Exception e) {
			String error = "Error setting the " + key + " Preference with: " + value;
			// Logged at WARNING.minCode through logCodedError, so it counts toward the error limit
			// only if LogLevel treats that code as an error; the other failures in this class
			// always count.
			ErrorReporter.logCodedError(LogLevel.WARNING.minCode, LOG_TAG, error, e);
		}
		return false;
	}

	/**
	 * Returns the corresponding value of the given key value from preference file
	 * 
	 * @param context      The applications Context object
	 * @param key          The key whose value is being queried
	 * @param defaultValue The value returned when the key is missing or cannot be read
	 */
    private static long getLongPref(Context context, String key,
			long defaultValue) {
		if (context == null) {
			return defaultValue;
		}
		try {
			SharedPreferences preferences = context.getSharedPreferences(getPreferencesName(), 0);
			// getLong throws ClassCastException if the key holds a non-long value; the default is
			// then returned.
			return preferences.getLong(key, defaultValue);
		} catch (Exception e) {
			
			String error = "Error getting the " + key + " preference";
			ErrorReporter.logThrowableError(LOG_TAG, error, e);
		}
		return defaultValue;
	}

	/**
	 * Sets the String value of the corresponding key in the preference file.
	 * 
	 * @param context The applications Context object
	 * @param key     The key for which the value is being set
	 * @param value   The new value to set
	 * @return boolean True when the value is set correctly. False otherwise.
	 */
	private static boolean putStringPref(Context context, String key, String value) {
		if (context == null) {
			return false;
		}
		try {
			SharedPreferences preferences = context.getSharedPreferences(getPreferencesName(), 0);
			
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(key, value);
			
			editor.apply();
			return true;
		} catch (Exception e) {
			String error = "Error setting the " + key + " Preference with: " + value;
			ErrorReporter.logThrowableError(LOG_TAG, error, e);
		}
		return false;
	}

	/**
	 * Returns the corresponding value of the given key value from preference file
	 * 
	 * @param context    The applications Context object
	 * @param key        The key whose value is being queried
	 * @param defaultStr The value returned when the key is missing or cannot be read
	 */
	private static String getStringPref(Context context, String key,
			String defaultStr) {
		if (context == null) {
			return defaultStr;
		}
		try {
			SharedPreferences preferences = context.getSharedPreferences(getPreferencesName(), 0);
			return preferences.getString(key, defaultStr);
		} catch (Exception e) {
			
			String error = "Error getting the " + key
					+ " preference. " + defaultStr + " will be used as the supplied default instead.";
			ErrorReporter.logThrowableError(LOG_TAG, error, e);
		}
		return defaultStr;
	}

	/**
	 * Clears all of the QoS test preferences
	 * 
	 * @param context The applications Context object
	 */
	static boolean clearPreferences(Context context) {
		if(context == null){
			return false;
		}
		try{
			SharedPreferences preferences = context.getSharedPreferences(getPreferencesName(), 0);
			SharedPreferences.Editor editor = preferences.edit();
			// Removes every key in the file, across all quota ids and the full configuration.
			editor.clear();
			editor.apply();
			return true;
		} catch (Exception e) {
			
			String error = "Error clearing the QOS Test Preferences";
			ErrorReporter.logThrowableError(LOG_TAG, error, e);
		}
		return false;
	}
}
