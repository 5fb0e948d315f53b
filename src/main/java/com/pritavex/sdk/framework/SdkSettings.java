package com.pritavex.sdk.framework;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collection;

class SdkSettings {
    private static final String logTag = "TUConfiguration";

    /**
     * Appended straight to the package name, so "com.example.app" gives the file
     * "com.example.app:Configuration".
     */
    private static final String configurationSuffix = ":Configuration";
    protected static final String deploymentKeyPref = "DeploymentKey";

    static final String monthlyCellUsagePref = "CurrentMonthlyCellUsage";
    static final String monthlyCellQuotaStartTimePref = "MonthlyCellQuotaStartTime";

    protected static final String dkRetryAttemptsPref = "DKRetryAttempts";
    protected static final String getDkFromKeyRetryAttemptsPref = "GetDKFromKeyRetryAttempts";
    protected static final String getDkExpirationTimePref = "GetDKExpirationTime";
    protected static final String getDkExpiredPref = "GetDKExpired";
    protected static final String getHasErrorInLogsPref = "GetHasErrorInLogs";
    protected static final String getHasWarningInLogsPref = "GetHasWarningInLogs";

    protected static final String pendingExportLogsPref = "sharedPreferencePendingExportLogs";

    protected static final String lastSuccessfulDscSignaturePref = "LastSuccessfulDSCSignature";
    protected static final String lastDscExpiryTimePref = "LastDSCExpiryTime";
    protected static final String appSdkTargetVersionPref = "AppSDKTargetVersion";
    protected static final String versionNameAndVersionCodePref = "VersionNameAndVersionCode";

    protected static final String deviceCreationDatePref = "DeviceCreationDate";

    protected static final String deviceIdPref = "DeviceID";
    protected static final String deviceIdRefreshFreqPref = "DeviceIDRefreshFreq";

    protected static final String lastWiFiReportTimePref = "sharedPreferencesLastWiFiReportTime";
    protected static final String lastCellReportTimePref = "sharedPreferencesLastCellReportTime";

    /**
     * 24 hours times 60 minutes.
     */
    private static final long MINUTES_PER_DAY = 1440;
    /**
     * Inclusive bounds used by isApiLevelSupported: API 17 through API 27. A device above the
     * upper bound counts as unsupported too.
     */
    private static final int MIN_API_LEVEL = android.os.Build.VERSION_CODES.JELLY_BEAN_MR1;
    private static final int MAX_API_LEVEL = android.os.Build.VERSION_CODES.O_MR1;

    protected static final String errorBucketPref = "ErrorBucket_PREFERENCE";
    protected static final String appAaidPref = "AppAAID";
    protected static final String androidIdImeiPref = "ANDROID_ID_IMEI";
    protected static final String androidIdImsiPref = "ANDROID_ID_IMSI";

    // ----------------------- multisdk-tag-start -----------------------
    private static final String multiSdkPrefsFileNameKey = "MultiSDKPrefsFileName";
    protected static final String initializationSdkIdListPref = "InitializationSDKIdList";
    protected static final String prioritySdkIdListPref = "PrioritySDKIdList";
    protected static final String sortedPriorityIdListPref = "SortedPriorityIdList";
    protected static final String initializingSdkPref = "InitializingSDKPref";
    protected static final String lastRunningSdkIdPref = "LastRunningSDKIdPref";
    protected static final String lastRunningSdkNamePref = "LastRunningSDKNamePref";
    protected static final String sdkVersionsPref = "sdk_vrs";
    protected static final String lastSdkFailTimePref = "com.pritavex.Last_SDK_Fail_Time";
    protected static final String lastRunningSdkBehaviorTimePref = "LAST_RUNNING_SDK_BEHAVIOR_TIME";

    /**
     * 48 hours times 3,600,000 ms gives 172,800,000 ms, which still fits in an int.
     */
    protected static final int TWO_DAYS_MS = 48 * 3600000;

    protected static long getMinutesPerDay() {
        return MINUTES_PER_DAY;
    }

    /**
     * User level preferences
     */
    protected static String getDefaultPrefsName(final Context cont) {
        // With no Context there is no package name, so callers get an empty file name.
        if(cont == null) {
            return "";
        }
        String packageName = cont.getPackageName();
        return packageName + configurationSuffix;
    }

    /**
     * No separator is added, so "com.example.app" gives "com.example.appMultiSDKPrefsFileName".
     * This file is kept apart from the default configuration file.
     */
    protected static String getMultiSdkPrefsName(final Context cont) {
        if(cont == null) {
            return "";
        }
        String packageName = cont.getPackageName();
        return packageName + multiSdkPrefsFileNameKey;
    }
    /**
     * Get the user config prefs
     *
     * @param   cont
     *          The Context to get the config from
     * @param   key
     *          The key to get value for
     * @return  The value contained in user preferences, null if none is found
     */
    protected static String getStringPref(final Context cont, final String key) {
        return getStringPrefFromFile(cont, null, key);
    }
    /**
     * Returns any stored preference in the given filename
     */
    protected static String getStringPrefFromFile(final Context cont, final String fileName, final String key) {
        // A null Context reads the same as a missing key: null.
        if(cont == null) {
            return null;
        }
        String packageNamePreference = fileName;

        // A null fileName selects the default configuration file.
        if(packageNamePreference == null) {
            packageNamePreference = getDefaultPrefsName(cont);
        }
        SharedPreferences settings = cont.getSharedPreferences(packageNamePreference, Context.MODE_PRIVATE);
        String value = settings.getString(key, null);

        return value;
    }

    /**
     * Set a user level pref
     *
     * @param   cont
     *          The Context to set the config from
     * @param   key
     *          The name of the object
     * @param   value
     *          The value of the object
     */
    protected static void setStringPref(final Context cont, final String key, final String value) {
        setStringPrefInFile(cont, null, key, value);
    }
    /**
     * Set a user level pref in the given file
     */
    protected static void setStringPrefInFile(final Context cont, final String fileName, final String key, final String value) {
        if(cont == null) {
            return;
        }
        String packageNamePreference = fileName;

        if(fileName == null) {
            packageNamePreference = getDefaultPrefsName(cont);
        }

        SharedPreferences settings = cont.getSharedPreferences(packageNamePreference, Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = settings.edit();

        preferencesEditor.putString(key, value);
        // apply() writes to disk asynchronously. Readers in the same process see the new value at
        // once.
        preferencesEditor.apply();
    }

    /**
     * Always writes to the default configuration file; longs have no file-name variant.
     */
    protected static void setLongPref(final Context cont, final String key, final long value) {
        if (cont == null) {
            return;
        }
        SharedPreferences settings = cont.getSharedPreferences(getDefaultPrefsName(cont), Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = settings.edit();

        preferencesEditor.putLong(key, value);
        preferencesEditor.apply();
    }

    protected static long getLongPref(final Context cont, final String key) {
        if (cont == null) {
            return 0;
        }
        SharedPreferences settings = cont.getSharedPreferences(getDefaultPrefsName(cont), Context.MODE_PRIVATE);
        // A missing key and a null Context both read as 0, so callers cannot tell "never set" from
        // a stored 0.
        long value = settings.getLong(key, 0);
        return value;
    }

    protected static String getDeploymentKey(final Context cont) {
        return getStringPref(cont, deploymentKeyPref);
    }

    protected static void removePref(final Context cont, final String key) {
        removePrefFromFile(cont, null, key);
    }

    /**
     * Requires a non-null Context.
     */
    protected static void removePrefFromFile(final Context cont, final String fileName, final String key) {
        String packageNamePreference = fileName;
        if(fileName == null) {
            packageNamePreference = getDefaultPrefsName(cont);
        }
        SharedPreferences settings = cont.getSharedPreferences(packageNamePreference, Context.MODE_PRIVATE);

        // Absent keys are skipped, so no editor is opened and nothing is applied for them.
        if (settings.contains(key)) {
            SharedPreferences.Editor preferencesEditor = settings.edit();
            preferencesEditor.remove(key);
            preferencesEditor.apply();
        }
    }

    private static int getMinApiLevel() {
        return MIN_API_LEVEL;
    }

    private static int getMaxApiLevel() { return MAX_API_LEVEL; }

    protected static boolean isApiLevelSupported() {
        int currentApiVersion = android.os.Build.VERSION.SDK_INT;
        return currentApiVersion >= getMinApiLevel() && currentApiVersion <= getMaxApiLevel();
    }

/*
        Gets the SDK ids of the current initialization call
     */
    protected
    static ArrayList<String> getInitializationSdkIds(final Context context) {
        // Returns an empty list when nothing is stored or the stored string is empty.
        String listAsString = getStringPrefFromFile(
                context,
                getMultiSdkPrefsName(context),
                initializationSdkIdListPref
        );
        return splitCsv(listAsString);
    }

    /**
     * Set the SDK IDs in a comma delimited format
     *
     * @param initList
     *          The SDK IDs that are included in the current initialization call
     */
    protected
    static void setInitializationSdkIds(
            final Context context,
            final ArrayList<String> initList
    ) {
        // An id that contains a comma would come back as several ids on the next read.
        String listInString = joinCsv(initList);
        setStringPrefInFile(context, getMultiSdkPrefsName(context), initializationSdkIdListPref, listInString);
    }

    /**
     * Parse out the priority list and the init list. Filter so only completely included are
     * labeled as priority
     */
    protected
    static void updateSortedPriorityIds(final Context context) {
        // retainAll keeps the receiver's order, so the result follows the priority list, not the
        // init list.
        final ArrayList<String> sorted = getPrioritySdkIdsInInit(context);

        String sortedCSVList = joinCsv(sorted);
        setSortedPriorityIds(context, sortedCSVList);
    }

    /**
     * The priority IDs that are also present in the initialization list
     */
    protected
    static ArrayList<String> getPrioritySdkIdsInInit(final Context context) {
        Collection<String> initListCollection = getInitializationSdkIds(context);
        Collection<String> priorityListCollection = getPrioritySdkIds(context);
        // Only the fresh list returned by getPrioritySdkIds is changed; the stored prefs stay as
        // they are. Duplicate priority ids survive if the id is in the init list.
        priorityListCollection.retainAll(initListCollection);
        return new ArrayList<>(priorityListCollection);
    }

    /**
     * Gets the priority SDK IDs stored in a comma delimited format
     *
     * @return
     *          The SDK IDs that have been declared as priority
     */
    protected
    static ArrayList<String> getPrioritySdkIds(final Context context) {
        String listAsString = getStringPrefFromFile(
                context,
                getMultiSdkPrefsName(context),
                prioritySdkIdListPref
        );
        return splitCsv(listAsString);
    }

    /**
     * @param context
     *          context for this app call flow
     * @param sortedList
     *          List sorted by priority already and checked for inclusion in the <code>initializationSdkIdListPref</code>
     *          of the calling package
     */
    protected
    static void setSortedPriorityIds(final Context context, final String sortedList) {
        setStringPrefInFile(
                context,
                getMultiSdkPrefsName(context),
                sortedPriorityIdListPref,
                sortedList
        );
    }

    /**
     * Gets the stored sorted priority SDK IDs
     */
    protected
    static ArrayList<String> getSortedPriorityIds(final Context context) {
        String listAsString = getStringPrefFromFile(
                context,
                getMultiSdkPrefsName(context),
                sortedPriorityIdListPref
        );

        return splitCsv(listAsString);
    }

    /**
     * Convert from ArrayList to a comma seperated list without spaces after commas
     */
    protected
    static String joinCsv(final ArrayList<String> list) {
        // ["7","12"] gives "7,12" and an empty list gives "". Nothing is escaped.
        String returnString = "";
        boolean firstChar = true;

        for (String str : list) {
            if (firstChar) {
                returnString = str;
            }
            else {
                returnString = returnString + "," + str;
            }
            firstChar = false;
        }

        return returnString;
    }

    /**
     * Split a comma separated list into an array
     */
    protected
    static ArrayList<String> splitCsv(final String listAsString) {

        ArrayList<String> list = new ArrayList<>();
        if(listAsString == null) {
            return list;
        }
        // split drops trailing empty strings, so "7,12," gives ["7","12"], while "7,,12" keeps an
        // empty middle entry. An empty string splits to [""], which is handled next.
        String[] stringArr = listAsString.split(",");
        if(stringArr.length == 1 && stringArr[0].equals("")) {
            return list;
        }
        for(String id : stringArr) {
            list.add(id);
        }

        return list;
    }

    protected static void setInitializingSdkId(final Context context, int currentId) {
        setStringPrefInFile(
                context,
                getMultiSdkPrefsName(context),
                initializingSdkPref,
                String.valueOf(currentId)
        );
    }

    protected static int getInitializingSdkId(final Context context) {
        String sdkId = getStringPrefFromFile(
                context,
                getMultiSdkPrefsName(context),
                initializingSdkPref
        );
        // -1 means no id is stored. A stored value that is not an integer makes parseInt throw
        // NumberFormatException.
        if (sdkId == null) {
            return -1;
        } else {
            return Integer.parseInt(sdkId);
        }
    }

    protected static int getLastRunningSdkId(final Context context) {
        String sdkId = getStringPrefFromFile(
                context,
                getMultiSdkPrefsName(context),
                lastRunningSdkIdPref
        );
        if (sdkId == null) {
            return -1;
        } else {
            return Integer.parseInt(sdkId);
        }
    }

    protected static void setLastRunningSdkId(final Context context, int currentId) {
        setStringPrefInFile(
                context,
                getMultiSdkPrefsName(context),
                lastRunningSdkIdPref,
                String.valueOf(currentId)
        );
    }

    protected static boolean isHighestPrioritySdk(final Context context, final int currentID) {
        ArrayList<String> sortedList = getSortedPriorityIds(context);

        // An empty sorted list means no priority was declared, so every SDK counts as highest.
        // Otherwise only the first entry wins, compared as text, so "07" would not match id 7.
        return sortedList.isEmpty() || sortedList.get(0).equals(String.valueOf(currentID));
    }

    protected static String getLastRunningSdkName(final Context context) {
        return getStringPrefFromFile(
                context,
                getMultiSdkPrefsName(context),
                lastRunningSdkNamePref
        );
    }

    public static void setLastRunningSdkName(final Context context, String SDKPackageFull) {
        setStringPrefInFile(
                context,
                getMultiSdkPrefsName(context),
                lastRunningSdkNamePref,
                SDKPackageFull
        );
    }

    protected static String getLastSdkFailTime(final Context context) {
        return getStringPrefFromFile(
                context,
                getMultiSdkPrefsName(context),
                lastSdkFailTimePref
        );
    }

    protected static void setLastSdkFailTime(final Context context, String sdkFailTime) {
        setStringPrefInFile(
                context,
                getMultiSdkPrefsName(context),
                lastSdkFailTimePref,
                sdkFailTime
        );
    }

    protected static void setLastRunningSdkBehaviorTime(final Context context, long lastRunnignSDKBehaviourTime) {
        setStringPrefInFile(
                context,
                getMultiSdkPrefsName(context),
                lastRunningSdkBehaviorTimePref,
                String.valueOf(lastRunnignSDKBehaviourTime)
        );
    }

    protected static long getLastRunningSdkBehaviorTime(final Context context) {
        String behaviorTime = getStringPrefFromFile(
                context,
                getMultiSdkPrefsName(context),
                lastRunningSdkBehaviorTimePref
        );
        // -1 means no time was ever recorded. The value is stored as decimal text.
        if (behaviorTime == null) {
            return -1;
        } else {
            return Long.parseLong(behaviorTime);
        }
    }

    /**
     * Check if last running SDK exists
     */
    protected static void checkLastRunningSdkExists(final Context context) {
        // An empty name, as written by the reset below, means there is nothing to check.
        String lastPref = getLastRunningSdkName(context);
        if (null == lastPref || lastPref.equals("")) {
            return;
        }
        try {
            String prioritySDK = lastPref;
            // Throws if the class is not on the classpath
            Class.forName(prioritySDK);
        } catch (ClassNotFoundException e) {
            // Reset the multi-SDK state when the last running SDK is missing
            setInitializationSdkIds(context, new ArrayList<String>());
            // Only the init list and the name are cleared. The priority lists and the last running
            // id stay as stored.
            setLastRunningSdkName(context, "");
        }
    }

    public static SimConfig getSimConfig(Context context) {
        // The single-SIM path is taken only when the manager reports neither multi-SIM capability
        // nor more than one active SIM.
        if (!getSdkConfig(context).isMultiSimCapable() && !hasMultipleSims(context)) {
            return new SimConfig(context);
        }

        // Returns the SIM whose slot index matches the default data slot.
        int dataSIMSlotId = getSdkConfig(context).getDefaultDataPhoneId();

        for (SimConfig simConfig : getSdkConfig(context).getSimList()) {
            if (simConfig.getSlotIndex() == dataSIMSlotId) {
                return simConfig;
            }
        }

        // When no slot matches, a no-argument SimConfig is returned instead of null.
        return new SimConfig();
    }

    private static SimInfoManager sdkConfig = null;

    /**
     * Created once and cached in a static field, so the Context passed on later calls is ignored.
     */
    protected static SimInfoManager getSdkConfig(Context context) {
        if (sdkConfig != null) {
            return sdkConfig;
        }
        initSdkConfig(context);
        // The recursion stops after one step because initSdkConfig has set the field.
        return getSdkConfig(context);
    }

    protected static void initSdkConfig(Context context) {
        sdkConfig = new SimInfoManager(context);
    }

    protected static boolean hasMultipleSims(Context context) {
        // Counts active SIMs. hasMultipleSimSlots counts slots instead.
        if (getSdkConfig(context).getActiveSimCount() > 1) {
            return true;
        }
        return false;
    }

    protected static boolean hasMultipleSimSlots(Context context) {
        if (getSdkConfig(context).getSimCount() > 1) {
            return true;
        }
        return false;
    }
    // ----------------------- multisdk-tag-end -----------------------
}
