package com.pritavex.sdk.framework;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Reads and writes values in one private SharedPreferences file. Every getter returns its default
 * when the context is null or the read throws. Every setter returns false in those cases instead
 * of throwing.
 */
class PreferenceStore {

    //Shared Preference File Name
    private static final String prefsName = "com.Tutela.NAT.SDK";

    // settings keys
    private static final String keyLastExportTime = "Last_Export_Time";
    /**
     * These strings are the keys on disk. Renaming one leaves the stored value behind, and reads
     * fall back to their defaults.
     */
    private static final String keyPendingExport = "Pending_Export";
    private static final String keyLastExportAttempt = "Last_Export_Attempt";
    private static final String keyLastExportFailed = "LAST_EXPORT_FAILED";
    private static final String keyFirstSuccessExportAfterFail = "FIRST_SUCCESS_EXPORT_AFTER_FAIL";
    private static final String keyExportInProgress = "EXPORT_IN_PROGRESS";
    private static final String keyArchivingInProgress = "ARCHIVING_IN_PROGRESS";
    private static final String keyPassiveTestCounter = "passiveTestCounter";
    private static final String keyKillSwitchActivated = "tut_Kill_Switch_Activated";
    private static final String keyErrorPeriodStartTime = "tut_Error_Period_StartTime";
    private static final String keyErrorCountInPeriod = "tut_Error_Count_In_Period";
    // LocationThroughputTestCounter
    private static final String keyLocationThroughputTestCounter = "locationThroughputTestCounter";
    // LocationServerResponseTestCounter
    private static final String keyLocationServerResponseTestCounter = "locationServerResponseTestCounter";
    // Device ID
    private static final String keyDeviceId = "DEVICE_ID_PREFERENCE";
    private static final String keyLastDkCheckTime = "LAST_DK_CHECK_TIME_PREFERENCE";
    private static final String keyDbFailure = "tut:DB_FAILURE_PREFERENCE";
    private static final String keyDbCleanupPending = "tut:DB_CLEANUP_PENDING_PREFERENCE";

    static String prefLogTag = "TNAT_INTERNAL_Pref";

    private static String passiveTestCounterKey() {
        return keyPassiveTestCounter;
    }

    static long getPassiveTestCounter(Context context) {
        // Returns 0 until a counter has been stored.
        return getLong(context, passiveTestCounterKey());
    }

    static boolean setPassiveTestCounter(Context context, long timeInSeconds) {
        return putLong(context, passiveTestCounterKey(), timeInSeconds);
    }

    private static String lastExportTimeKey() {
        return keyLastExportTime;
    }

    static long getLastExportTime(Context context) {
        return getLong(context, lastExportTimeKey());
    }

    static boolean setLastExportTime(Context context, long currentTimeInMillis) {
        return putLong(context, lastExportTimeKey(), currentTimeInMillis);
    }

    private static String lastDkCheckTimeKey() {
        return keyLastDkCheckTime;
    }

    static long getLastDkCheckTime(Context context) {
        return getLong(context, lastDkCheckTimeKey());
    }

    static boolean setLastDkCheckTime(Context context, long currentTimeInMillis) {
        return putLong(context, lastDkCheckTimeKey(), currentTimeInMillis);
    }

    private static String pendingExportKey() {
        return keyPendingExport;
    }

    private static String lastExportAttemptKey() {
        return keyLastExportAttempt;
    }

    static boolean isPendingExport(Context context) {
        return getBoolean(context, pendingExportKey());
    }

    static boolean setPendingExport(Context context, boolean pendingExport) {
        return putBoolean(context, pendingExportKey(), pendingExport);
    }

    static long getLastExportAttempt(Context context) {
        return getLong(context, lastExportAttemptKey());
    }

    static boolean setLastExportAttempt(Context context, long lastExportAttempt) {
        return putLong(context, lastExportAttemptKey(), lastExportAttempt);
    }

    /*  Following methods used to check and set concurrency to archiving and test export    */

    private static String exportInProgressKey() {
        return keyExportInProgress;
    }

    private static String archivingInProgressKey() {
        return keyArchivingInProgress;
    }

    /**
     * These flags live in the preferences file. A value of true survives a process restart and
     * stays until something writes false.
     */
    static boolean isExportInProgress(Context context) {
        return getBoolean(context, exportInProgressKey());
    }

    static boolean setExportInProgress(Context context, boolean exportInProgress) {
        return putBoolean(context, exportInProgressKey(), exportInProgress);
    }

    static boolean isArchivingInProgress(Context context) {
        return getBoolean(context, archivingInProgressKey());
    }

    static boolean setArchivingInProgress(Context context, boolean archivingInProgress) {
        return putBoolean(context, archivingInProgressKey(), archivingInProgress);
    }

    // ***************** Shared Preferences Helper Methods ****************** //
    // Modify values in preference file (settings) here

    /**
     * Get the correct name of the preference file.
     *
     * @return Name of the preferences file used by {@link PreferenceStore}
     */
    private static String prefsFileName() {
        // Changing this name points every read at a new, empty file, so all stored values fall
        // back to their defaults.
        return prefsName;
    }

    /**
     * Store an String in a <a href="http://developer.android.com/guide/topics/data/data-storage.html#pref"
     * target="_blank">Shared Preference</a> file
     *
     * @param context The current context that we're running in, via {@link com.pritavex.sdk.framework.SdkState}
     * @param key     The name of the Shared Preference
     * @param value   The value to store as the Shared Preference
     * @return (boolean) success - indicates if the setting was stored successfully
     */
    static boolean putString(Context context, String key, String value) {
        if (context == null) {
            return false;
        }
        try {
            // Mode 0 is MODE_PRIVATE, so only this app can read the file.
            SharedPreferences preferences = context.getSharedPreferences(prefsFileName(), 0);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, value);
            // apply updates the in-memory copy at once and writes to disk in the background. A
            // return of true means later reads in this process see the value, not that it has
            // reached disk.
            editor.apply();
            return true;
        } catch (Exception e) {
            String error = "Error setting the " + key + " Preference with: " + value;
            ErrorReporter.logThrowableError(prefLogTag, error, e);
        }
        return false;
    }

    /**
     * Store an long in a <a href="http://developer.android.com/guide/topics/data/data-storage.html#pref"
     * target="_blank">Shared Preference</a> file
     *
     * @param context The current context that we're running in, via {@link com.pritavex.sdk.framework.SdkState}
     * @param key     The name of the Shared Preference
     * @param value   The value to store as the Shared Preference
     * @return (boolean) success - indicates if the setting was stored successfully
     */

    static boolean putLong(Context context, String key, long value) {
        if (context == null) {
            return false;
        }
        try {
            SharedPreferences preferences = context.getSharedPreferences(prefsFileName(), 0);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong(key, value);
            editor.apply();
            return true;
        } catch (Exception e) {
            String error = "Error setting the " + key + " Preference with: " + value;
            ErrorReporter.logCodedError(LogLevel.WARNING.minCode, prefLogTag, error, e);
        }
        return false;
    }

    /**
     * Store an int in a <a href="http://developer.android.com/guide/topics/data/data-storage.html#pref"
     * target="_blank">Shared Preference</a> file
     *
     * @param context The current context that we're running in, via {@link com.pritavex.sdk.framework.SdkState}
     * @param key     The name of the Shared Preference
     * @param value   The value to store as the Shared Preference
     * @return (boolean) success - indicates if the setting was stored successfully
     */
    static boolean putInt(Context context, String key, int value) {
        if (context == null) {
            return false;
        }
        try {
            SharedPreferences preferences = context.getSharedPreferences(prefsFileName(), 0);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(key, value);
            editor.apply();
            return true;
        } catch (Exception e) {
            String error = "Error setting the " + key + " Preference with: " + value;
            ErrorReporter.logCodedError(LogLevel.WARNING.minCode, prefLogTag, error, e);
        }
        return false;
    }

    /**
     * Store an boolean in a <a href="http://developer.android.com/guide/topics/data/data-storage.html#pref"
     * target="_blank">Shared Preference</a> file
     *
     * @param context The current context that we're running in, via {@link com.pritavex.sdk.framework.SdkState}
     * @param key     The name of the Shared Preference
     * @param value   The value to store as the Shared Preference
     * @return (boolean) return indicates if the setting was stored successfully
     */
    static boolean putBoolean(Context context, String key, boolean value) {
        if (context == null) return false;
        try {
            SharedPreferences preferences = context.getSharedPreferences(prefsFileName(), 0);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(key, value);
            editor.apply();
            return true;
        } catch (Exception e) {
            String error = "Error setting the " + key + " Preference with: " + value;
            ErrorReporter.logCodedError(LogLevel.WARNING.minCode, prefLogTag, error, e);
        }
        return false;
    }

    //handle lists

    /**
     * Store an ArrayList<String> in a <a href="http://developer.android.com/guide/topics/data/data-storage.html#pref"
     * target="_blank">Shared Preference</a> file
     *
     * @param context The current context that we're running in, via {@link com.pritavex.sdk.framework.SdkState}
     * @param key     The name of the Shared Preference
     * @param value   The value to store as the Shared Preference
     * @return (boolean) success - indicates if the setting was stored successfully
     */
    static boolean putStringList(Context context, String key, ArrayList<String> value) {
        if (context == null) return false;
        // The list is stored as a JSON array string, e.g. the list a, b is stored as ["a","b"].
        JSONArray jsArray = new JSONArray(value);
        String jArrayStr = jsArray.toString();

        try {
            SharedPreferences preferences = context.getSharedPreferences(prefsFileName(), 0);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, jArrayStr);
            editor.apply();
            return true;
        } catch (Exception e) {
            String error = "Error setting the " + key + " Preference with: " + value;
            ErrorReporter.logThrowableError(prefLogTag, error, e);
        }
        return false;
    }

    /**
     * Store an ArrayList<Double[]> in a <a href="http://developer.android.com/guide/topics/data/data-storage.html#pref"
     * target="_blank">Shared Preference</a> file
     *
     * @param context The current context that we're running in, via {@link com.pritavex.sdk.framework.SdkState}
     * @param key     The name of the Shared Preference
     * @param value   The value to store as the Shared Preference
     * @return (boolean) success - indicates if the setting was stored successfully
     */
    static boolean putDoubleArrayList(Context context, String key, ArrayList<Double[]> value) {
        if (context == null) return false;
        // A null list fails on size(); the exception is logged and false is returned.
        try {
            JSONArray returnJSArray = new JSONArray();
            // An empty list skips conversion and is stored as [].
            if (value.size() != 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    returnJSArray = new JSONArray(value);

                    //Check to see if the direct conversion produced usable nested arrays
                    String test = String.valueOf(returnJSArray.get(0));
                    // When the text of the first element contains Double, the direct conversion
                    // kept the array object rather than its numbers. In that case the list is
                    // rebuilt by hand.
                    if (test.contains("Double")) {

                        //Build the nested arrays element by element
                        returnJSArray = new JSONArray();
                        // Only the first four entries of each array are stored. A shorter array
                        // throws, the exception is caught, nothing is written and false is
                        // returned.
                        for (Double[] dub : value) {
                            JSONArray tempJSArray = new JSONArray();
                            tempJSArray.put(dub[0]);
                            tempJSArray.put(dub[1]);
                            tempJSArray.put(dub[2]);
                            tempJSArray.put(dub[3]);
                            returnJSArray.put(tempJSArray);
                        }
                    }// endif for string check
                }
                // If the API is a pre-KitKat, then execute this code
                else {
                    //Build the nested arrays element by element
                    returnJSArray = new JSONArray();
                    for (Double[] dub : value) {
                        JSONArray tempJSArray = new JSONArray();
                        tempJSArray.put(dub[0]);
                        tempJSArray.put(dub[1]);
                        tempJSArray.put(dub[2]);
                        tempJSArray.put(dub[3]);
                        returnJSArray.put(tempJSArray);
                    }
                }
            } //end if for initial length check

            String jArrayStr = returnJSArray.toString();
            SharedPreferences preferences = context.getSharedPreferences(prefsFileName(), 0);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, jArrayStr);
            editor.apply();
            return true;
        } catch (Exception e) {
            String error = "Error setting the " + key + " Preference with: " + value;
            ErrorReporter.logThrowableError(prefLogTag, error, e);
        }
        return false;
    }

    // ****************** Getters ******************* //

    /**
     * Get an String pref
     *
     * @param context    The current context that we're running in, via {@link com.pritavex.sdk.framework.SdkState}
     * @param key        The name of the Shared Preference
     * @param defaultStr The default value to use
     * @return (String) the preference in the file if present.
     * returns the defaultStr if the key-value pair does not exist
     */
    static String getString(Context context, String key, String defaultStr) {
        if (context == null) return defaultStr;
        try {
            SharedPreferences preferences = context.getSharedPreferences(prefsFileName(), 0);
            // If a value of another type is stored under this key, getString throws. That is
            // caught and the default is returned.
            return preferences.getString(key, defaultStr);
        } catch (Exception e) {
            String error = "Error getting the " + key + " preference. " + defaultStr + " will be used as the supplied default instead.";
            ErrorReporter.logThrowableError(prefLogTag, error, e);
        }
        return defaultStr;
    }

    /**
     * Get a long pref
     *
     * @param context The current context that we're running in, via {@link com.pritavex.sdk.framework.SdkState}
     * @param key     The name of the Shared Preference to get
     * @return (long) the preference in the file if present.
     * returns 0 if the key-value pair does not exist
     */
    static long getLong(Context context, String key) {
        if (context == null) return 0;
        try {
            SharedPreferences preferences = context.getSharedPreferences(prefsFileName(), 0);
            // A missing key and a stored 0 both return 0. Use getLongOrDefault when the two must
            // be told apart.
            return preferences.getLong(key, 0);
        } catch (Exception e) {
            String error = "Error getting the " + key + " preference";
            ErrorReporter.logCodedError(LogLevel.WARNING.minCode, prefLogTag, error, e);
        }
        return 0;
    }

    /**
     * Get a long pref
     *
     * @param context The current context that we're running in, via {@link com.pritavex.sdk.framework.SdkState}
     * @param key     The name of the Shared Preference to get
     * @param defaul  The value to return if the key-value pair does not exist, or is null
     * @return (long) the preference in the file if present.
     * returns the value provided in the `defaul` argument if the key-value pair does not exist
     */
    static long getLongOrDefault(Context context, String key, long defaul) {
        if (context == null) return defaul;
        try {
            SharedPreferences preferences = context.getSharedPreferences(prefsFileName(), 0);
            return preferences.getLong(key, defaul);
        } catch (Exception e) {
            String error = "Error getting the " + key + " preference";
            ErrorReporter.logThrowableError(prefLogTag, error, e);
        }
        return defaul;
    }

    /**
     * Get a int pref
     *
     * @param context The current context that we're running in, via {@link com.pritavex.sdk.framework.SdkState}
     * @param key     The name of the Shared Preference to get
     * @return (int) the preference in the file if present.
     * returns 0 if the preference does not exist
     */
    private static int getInt(Context context, String key) {
        if (context == null) return 0;
        try {
            SharedPreferences preferences = context.getSharedPreferences(prefsFileName(), 0);
            // A missing key and a stored 0 both return 0. Use getIntOrDefault when the two must be
            // told apart.
            return preferences.getInt(key, 0);
        } catch (Exception e) {
            String error = "Error getting the " + key + " preference";
            ErrorReporter.logCodedError(LogLevel.WARNING.minCode, prefLogTag, error, e);
        }
        return 0;
    }

    /**
     * Get a int pref - where you have to supply a default value
     *
     * @param context The current context that we're running in, via {@link com.pritavex.sdk.framework.SdkState}
     * @param key     The name of the Shared Preference to get
     * @param defaul  The value to return if the key-value pair does not exist, or is null
     * @return (int) the preference in the file if present.
     * returns the value provided in the `defaul` argument if the key-value pair does not exist
     */
    static int getIntOrDefault(Context context, String key, int defaul) {
        if (context == null) return defaul;
        try {
            SharedPreferences preferences = context.getSharedPreferences(prefsFileName(), 0);
            return preferences.getInt(key, defaul);
        } catch (Exception e) {
            String error = "Error getting the " + key + " preference";
            ErrorReporter.logThrowableError(prefLogTag, error, e);
        }
        return defaul;
    }

    /**
     * Get a boolean pref
     *
     * @param context The current context that we're running in, via {@link com.pritavex.sdk.framework.SdkState}
     * @param key     The name of the Shared Preference to get
     * @return (boolean) the preference in the file if present.
     * returns false if the preference does not exist
     */
    private static boolean getBoolean(Context context, String key) {
        if (context == null) return false;
        try {
            SharedPreferences preferences = context.getSharedPreferences(prefsFileName(), 0);
            // A missing key reads as false.
            return preferences.getBoolean(key, false);
        } catch (Exception e) {
            String error = "Error getting the " + key + " preference";
            ErrorReporter.logThrowableError(prefLogTag, error, e);
        }
        return false;
    }

    /**
     * Get a boolean pref - where you have to supply a default value
     *
     * @param context The current context that we're running in, via {@link com.pritavex.sdk.framework.SdkState}
     * @param key     The name of the Shared Preference to get
     * @param defaul  The value to return if the key-value pair does not exist or is null.
     * @return (boolean) the preference in the file if present.
     * returns the value provided in the `defaul` argument if the key-value pair does not exist
     */
    static boolean getBooleanOrDefault(Context context, String key, boolean defaul) {
        if (context == null) return defaul;
        try {
            SharedPreferences preferences = context.getSharedPreferences(prefsFileName(), 0);
            return preferences.getBoolean(key, defaul);
        } catch (Exception e) {
            String error = "Error getting the " + key + " preference";
            ErrorReporter.logThrowableError(prefLogTag, error, e);
        }
        return defaul;
    }

    //handle list retrievals
    static ArrayList<String> getStringList(Context context, String key, ArrayList<String> defaul) {
        if (context == null) return defaul;
        try {
            //Parse the default object.
            JSONArray jsArray = new JSONArray(defaul);
            String jArrayStr = jsArray.toString();

            //Pull saved list
            SharedPreferences preferences = context.getSharedPreferences(prefsFileName(), 0);
            String stringy = preferences.getString(key, jArrayStr);
            jsArray = new JSONArray(stringy);

            //Parse JSON List
            return ConfigurationContainer.jsonArrayToList(jsArray);
        } catch (Exception e) {
            String error = "Error getting the " + key + " preference";
            ErrorReporter.logThrowableError(prefLogTag, error, e);
        }
        return defaul;
    }

    static ArrayList<Double[]> getDoubleArrayList(Context context, String key, ArrayList<Double[]> defaul) {
        if (context == null) return defaul;
        try {
            //Parse the default object.
            JSONArray defaultJsArray = new JSONArray(defaul);
            String defaultJsString = defaultJsArray.toString();

            //Pull saved list
            SharedPreferences preferences = context.getSharedPreferences(prefsFileName(), 0);
            String preferencess = preferences.getString(key, defaultJsString);
            JSONArray jsonArray = new JSONArray(preferencess);

            //Parse JSON List
            return AppInfo2.parseLocationFilter(jsonArray);
        } catch (Exception e) {
            String error = "Error getting the " + key + " preference";
            ErrorReporter.logThrowableError(prefLogTag, error, e);
        }
        return defaul;
    }


    /*
     *   Logging Helper Methods
     */

    /*
     * Kill Switch
     */

    static int getErrorCountInPeriod(Context thisCont) {
        String keyErrorCountInPeriod = PreferenceStore.keyErrorCountInPeriod;
        return getInt(thisCont, keyErrorCountInPeriod);
    }

    static int setErrorCountInPeriod(Context thisCont, int errCount) {
        String keyErrorCountInPeriod = PreferenceStore.keyErrorCountInPeriod;
        // The write result is not checked; callers get the count read back. apply updates memory
        // at once, so this is the new count. With a null context it is 0.
        putInt(thisCont, keyErrorCountInPeriod, errCount);
        return getErrorCountInPeriod(thisCont);
    }

    static void setErrorPeriodStart(Context thisCont, long currentTimeMillis) {
        String keyErrorPeriodStartTime = PreferenceStore.keyErrorPeriodStartTime;
        // Stored as given. getErrorPeriodStart returns 0 until a start has been written.
        putLong(thisCont, keyErrorPeriodStartTime, currentTimeMillis);
    }

    static long getErrorPeriodStart(Context thisCont) {
        String keyErrorPeriodStartTime = PreferenceStore.keyErrorPeriodStartTime;
        return getLong(thisCont, keyErrorPeriodStartTime);
    }

    static void setKillSwitchActivated(Context thisCont, boolean killFlag) {
        String keyKillSwitchActivated = PreferenceStore.keyKillSwitchActivated;
        putBoolean(thisCont, keyKillSwitchActivated, killFlag);
    }

    static boolean isKillSwitchActivated(Context thisCont) {
        String keyKillSwitchActivated = PreferenceStore.keyKillSwitchActivated;
        // Reads false until the switch has been set.
        return getBoolean(thisCont, keyKillSwitchActivated);
    }

    /*
     * Database Errors
     */

    static void setDbFailure(Context thisCont, boolean dbFailure) {
        String keyDbFailure = PreferenceStore.keyDbFailure;
        putBoolean(thisCont, keyDbFailure, dbFailure);
    }

    static boolean isDbFailure(Context thisCont) {
        String keyDbFailure = PreferenceStore.keyDbFailure;
        return getBoolean(thisCont, keyDbFailure);
    }

    // Location counters for throughput and server response tests.

    static void setLocationThroughputTestCounter(Context thisCont, int count) {
        String keyLocationThroughputTestCounter = PreferenceStore.keyLocationThroughputTestCounter;
        putInt(thisCont, keyLocationThroughputTestCounter, count);
    }

    static int getLocationThroughputTestCounter(Context thisCont) {
        String keyLocationThroughputTestCounter = PreferenceStore.keyLocationThroughputTestCounter;
        return getInt(thisCont, keyLocationThroughputTestCounter);
    }

    static void setLocationServerResponseTestCounter(Context thisCont, int count) {
        String keyLocationServerResponseTestCounter = PreferenceStore.
                keyLocationServerResponseTestCounter;
        putInt(thisCont, keyLocationServerResponseTestCounter, count);
    }

    static int getLocationServerResponseTestCounter(Context thisCont) {
        String keyLocationServerResponseTestCounter = PreferenceStore.
                keyLocationServerResponseTestCounter;
        return getInt(thisCont, keyLocationServerResponseTestCounter);
    }

    /*
     * Device ID preference
     */

    static String getDeviceId(Context thisCont) {
        String deviceId = PreferenceStore.keyDeviceId;
        // Returns null when no ID has been stored or the context is null.
        return getString(thisCont, deviceId, null);
    }

    static boolean setDeviceId(Context thisCont, String deviceID) {
        String deviceId = PreferenceStore.keyDeviceId;
        return putString(thisCont, deviceId, deviceID);
    }

    /*
     * Export State Info
     */
    // True if the last export failed
    static boolean isLastExportFailed(Context thisCont) {
        String lastExport = PreferenceStore.keyLastExportFailed;
        return getBoolean(thisCont, lastExport);
    }

    static void setLastExportFailed(Context thisCont, boolean failed) {
        String lastExport = PreferenceStore.keyLastExportFailed;
        putBoolean(thisCont, lastExport, failed);
    }

    // Flag for the first successful export after a failed one.
    static boolean isFirstSuccessExportAfterFail(Context thisCont) {
        String firstSuccessExportAfterFail = PreferenceStore.keyFirstSuccessExportAfterFail;
        // Reads false until the flag has been written.
        return getBoolean(thisCont, firstSuccessExportAfterFail);
    }

    static void setFirstSuccessExportAfterFail(Context thisCont, boolean failed) {
        String firstSuccessExportAfterFail = PreferenceStore.keyFirstSuccessExportAfterFail;
        putBoolean(thisCont, firstSuccessExportAfterFail, failed);
    }

    // True if a database cleanup is pending.
    static boolean isDbCleanupPending(Context thisCont) {
        String dbCleanupPending = PreferenceStore.keyDbCleanupPending;
        // Reads false until a cleanup has been flagged.
        return getBoolean(thisCont, dbCleanupPending);
    }

    static void setDbCleanupPending(Context thisCont, boolean isCleanupPending) {
        String dbCleanupPending = PreferenceStore.keyDbCleanupPending;
        putBoolean(thisCont, dbCleanupPending, isCleanupPending);
    }

}
