/*
 * Keeps the SDK's collection and testing settings and turns configuration delivered by the server
 * into those settings. The constructor copies a snapshot of the current AutomationConfig,
 * LocationSettings and SystemConfig values into instance fields. The static members drive the
 * update cycle: updateConfiguration takes the shared ConfigState and reads its "meta" and "nat"
 * deployment entries. applyMetaConfiguration uses meta to schedule the refresh, and
 * parseNatConfiguration flattens the nat JSON into strings for applyConfiguration.
 * applyConfiguration writes each value, or its fallback, back into the global stores and builds
 * the map of throughput test configurations keyed by test size. The static updateEnabled and
 * updateFrequency flags set from meta decide how downloads are rescheduled, and a local broadcast
 * reports whether a new configuration was applied.
 */
package com.pritavex.sdk.framework;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the SDK configuration taken from AutomationConfig and applies the configuration received
 * from the server.
 */
class ConfigurationContainer {
    /**
     * Tag passed to ErrorReporter for every error logged by this class.
     */
    private static final String TAG = "TNAT_SDK_ConfigurationContainer";
    /**
     * Set to true at the very start of every applyConfiguration call, before any value is parsed,
     * so it stays true even when that call fails part way and returns false.
     */
    static boolean configApplied = false;
    /**
     * Interval handed to ConfigState.setDownloadTimeMillis by rescheduleDscRefresh and
     * applyMetaConfiguration. A meta "updateFrequency" of "0" sets it to 0. A missing, empty or
     * unparsable value leaves it unchanged and only clears updateEnabled.
     */
    static long updateFrequency = TestConfigDefaults.defaultUpdateFrequency;
    /**
     * Decides whether rescheduleDscRefresh starts a periodic refresh or cancels it.
     * applyMetaConfiguration clears it when the meta frequency is missing, empty, zero or fails to
     * parse, and sets it for any other number.
     */
    static boolean updateEnabled = TestConfigDefaults.defaultUpdateEnabled;
    static TestType unitSettings = TestConfigDefaults.getTestSizeLevel();
    /**
     * See {@link AutomationConfig#enablePassiveMode(boolean)}
     */
    boolean passiveModeEnabled = TestConfigDefaults.defaultPassiveModeEnabled;
    /**
     * See {@link AutomationConfig#enablePeriodicServerResponseTest(boolean)}
     */
    boolean periodicServerResponseTestEnabled = true;
    /**
     * Like every instance field in this class except the static ones, this is overwritten by the
     * constructor from the global settings stores. The initializer only holds until construction
     * finishes.
     */
    boolean throughputTestOverWifiEnabled = false;
    /**
     * See {@link AutomationConfig#enableServerResponseTestOverWifi(boolean)}
     */
    boolean serverResponseTestOverWifiEnabled = false;
    /**
     * See {@link AutomationConfig#setServerResponseTestFrequency(int)}
     */
    int serverResponseTestFrequency = 60;
    /**
     * See {@link AutomationConfig#enablePeriodicThroughputTest(boolean)}
     */
    boolean periodicThroughputTestEnabled = true;
    /**
     * See {@link AutomationConfig#setPeriodicThroughputFrequency(int)}
     */
    int periodicThroughputTestFrequency = 300;
    /**
     * See {@link AutomationConfig#enableQoSTestOnConnectivityChange(boolean)}
     */
    protected boolean qosTestOnConnectivityChangeEnabled = true;
    /**
     * See {@link AutomationConfig#enableQoSTestOnLocationChange(boolean)}
     */
    protected boolean qosTestOnLocationChange = TestConfigDefaults.defaultQosTestOnLocationChange;
    /**
     * See {@link AutomationConfig#enableServerResponseTestOverCellular(boolean)}
     */
    boolean serverResponseTestOverCellularEnabled = true;
    /**
     * The false initial value matches the fallback applyConfiguration writes when the server omits
     * the cellular throughput flag.
     */
    boolean throughputTestOverCellularEnabled = false;
    /**
     * See {@link AutomationConfig#enablePeriodicExport(boolean)}
     */
    boolean dynamicTestsEnabled = true;
    /**
     * See {@link AutomationConfig#setPeriodicExportTimerFrequency(int)}
     */
    int exportFrequency = 1440;
    /**
     * if exportFrequency set > 0 randomized
     */
    int exportFrequencyJittered = 0;
    /**
     * See {@link AutomationConfig#enableExportingOnCellular(boolean)}
     */
    boolean exportOnCellular = TestConfigDefaults.defaultExportOnCellular;
    /**
     * See {@link AutomationConfig#enableExportingOnWifi(Boolean)}
     */
    boolean exportOnWifi = TestConfigDefaults.defaultExportOnWifi;

    /**
     * The soft and hard storage limits come from SystemConfig in the constructor and are also
     * pushed into DatabaseUtils there, soft limit first.
     */
    long softFileSizeLimit = TestConfigDefaults.DEFAULT_STORAGE_LIMIT_BYTES;
    long hardFileSizeLimit = TestConfigDefaults.MAX_STORAGE_LIMIT_BYTES;

    /**
     * These location literals (30, 20, 10, 900, and 1 for both deltas) are the same numbers
     * applyConfiguration writes to LocationSettings when the server omits the matching keys.
     */
    int locationUpdateDistance = 30;
    protected int locationActiveUpdateTime = 20;
    protected int locationPassiveUpdateTime = 10;
    protected int locationBackgroundUpdateTime = 900;
    /**
     * Stored as a LocationPriority here, while applyConfiguration passes LocationSettings an int
     * priority, either parsed from the server value or taken from the default's getPriority().
     */
    LocationPriority locationRequestType = TestConfigDefaults.DEFAULT_LOCATION_PRIORITY;
    int locationServerResponseTestDelta = 1;
    int locationThroughputTestDelta = 1;

    /**
     * Copied from AutomationConfig.isDynamicConfigurationEnabled by the constructor. The code
     * shown here does not read it anywhere else.
     */
    boolean dynamicConfigurationEnabled = TestConfigDefaults.defaultDynamicConfigurationEnabled;
    boolean wifiScansEnabled = false;
    boolean appDataUsageEnabled = TestConfigDefaults.defaultAppDataUsageEnabled;
    boolean exportErrorLogsWithData = TestConfigDefaults.defaultExportLogsWithData;
    /**
     * Before the constructor runs, these fields refer to the very list objects held by
     * TestConfigDefaults, not to copies. The constructor then replaces them with the lists
     * returned by AutomationConfig.
     */
    ArrayList<String> ssidTestFilter = TestConfigDefaults.defaultSsidTestFilter;
    ArrayList<String> mccmncTestFilter = TestConfigDefaults.defaultMccMncTestFilter;
    ArrayList<String> mccCountryTestFilter = TestConfigDefaults.defaultMccCountryTestFilter;
    /**
     * Each entry is a Double array of the form AppInfo2.parseLocationFilter produces when
     * applyConfiguration reads a server location filter.
     */
    ArrayList<Double[]> locationFilter = TestConfigDefaults.defaultLocationFilter;

    /**
     * Minimum gaps between tests, stored as long because applyConfiguration parses the server
     * values with Long.parseLong.
     */
    long minPassiveTestDelta = TestConfigDefaults.defaultMinPassiveTestDelta;
    long minResponseTestDelta = TestConfigDefaults.defaultMinResponseTestDelta;
    long minThroughputTestDelta = TestConfigDefaults.defaultMinThroughputTestDelta;


    /**
     * Read by hasUserConsent. UNKNOWN defers to whether the app's configuration requires consent,
     * YES grants consent, and any other state refuses it.
     */
    AutomationConfig.ConsentState userConsent = TestConfigDefaults.DEFAULT_STATUS;
    /**
     * Number of applications whose data usage is tracked. applyConfiguration sets it in
     * AutomationConfig, where the constructor reads it back.
     */
    int applicationsToTrackCount = TestConfigDefaults.defaultApplicationsToTrackCount;
    boolean includeSystemApps = TestConfigDefaults.defaultIncludeSystemApps;
    ArrayList<String> systemAppsToInclude = TestConfigDefaults.defaultSystemAppsToInclude;


    /**
     * Based on the restrictions found in {@link AutomationConfig#isCollectingAppDataUsage()}
     * determines if app data usage can be collected.
     */
    protected boolean isAppDataUsageAllowed() {
        // True only below API level 26, with a context available, consent given and collection
        // enabled. For example, API 25 with consent YES and the flag on gives true, while API 26
        // or higher always gives false.
        if (Build.VERSION.SDK_INT < 26) {
            // Without a context consent cannot be checked, so collection is refused.
            if (SdkState.getContext() != null) {
                return hasUserConsent() && appDataUsageEnabled;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Resolves the stored consent state into a yes or no answer, using the ConfigAccessor setting
     * only when the state is UNKNOWN.
     */
    protected boolean hasUserConsent() {
        // Starts out assuming consent is required, so with no context available an UNKNOWN state
        // counts as no consent.
        boolean requiresUserConsent = true;

        if (SdkState.getContext() != null) {
            requiresUserConsent = ConfigAccessor.getInstance(SdkState.getContext()).requiresUserConsent();
        }

        // Example: UNKNOWN combined with requiresUserConsent() false yields true, YES always
        // yields true, and every other state yields false.
        if (userConsent == AutomationConfig.ConsentState.UNKNOWN) {
            return !requiresUserConsent;
        } else if (userConsent == AutomationConfig.ConsentState.YES) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Takes a snapshot of the global settings. Later changes to AutomationConfig do not reach this
     * instance's primitive fields, but list fields may be the same objects the getters return.
     */
    protected ConfigurationContainer() {
        userConsent = AutomationConfig.getCollectionConsent();
        appDataUsageEnabled = AutomationConfig.isCollectingAppDataUsage();
        applicationsToTrackCount = AutomationConfig.getNumberOfApplicationsToTrack();
        includeSystemApps = AutomationConfig.isIncludingSystemApps();
        systemAppsToInclude = AutomationConfig.getSystemAppsToInclude();
        wifiScansEnabled = AutomationConfig.isCollectingWifiScans();
        dynamicConfigurationEnabled = AutomationConfig.isDynamicConfigurationEnabled();
        dynamicTestsEnabled = AutomationConfig.isPeriodicExportEnabled();
        exportFrequency = AutomationConfig.getPeriodicExportTimerFrequency();
        // The jittered export value is computed once per instance. For example, 1440 becomes a
        // random value from 720 to 2159 that is never 1440 itself, and 0 stays 0.
        exportFrequencyJittered = randomizeFrequency(exportFrequency);
        exportOnCellular = AutomationConfig.isExportingOnCellular();
        exportOnWifi = AutomationConfig.isExportingOnWifi();
        periodicThroughputTestEnabled = AutomationConfig.isPeriodicThroughputTestEnabled();
        periodicThroughputTestFrequency = AutomationConfig.getPeriodicThroughputFrequency();
        periodicServerResponseTestEnabled = AutomationConfig.isPeriodicServerResponseTestEnabled();
        serverResponseTestFrequency = AutomationConfig.getServerResponseTestFrequency();
        serverResponseTestOverCellularEnabled =
                AutomationConfig.isServerResponseTestOverCellularEnabled();
        throughputTestOverCellularEnabled =
                AutomationConfig.isThroughputOverCellularEnabled();
        throughputTestOverWifiEnabled = AutomationConfig.isThroughputOverWifiEnabled();
        serverResponseTestOverWifiEnabled = AutomationConfig.isServerResponseTestOverWifiEnabled();
        exportErrorLogsWithData = AutomationConfig.isExportingLogsWithData();
        ssidTestFilter = AutomationConfig.getSSIDTestFilter();
        mccmncTestFilter = AutomationConfig.getMCCMNCTestFilter();
        mccCountryTestFilter = AutomationConfig.getMCCCountryTestFilter();
        locationFilter = AutomationConfig.getLocationFilter();
        qosTestOnConnectivityChangeEnabled =
                AutomationConfig.isQoSTestOnConnectivityChangeEnabled();
        qosTestOnLocationChange = AutomationConfig.isQoSTestOnLocationChange();
        passiveModeEnabled = AutomationConfig.isPassiveModeEnabled();
        minPassiveTestDelta = AutomationConfig.getMinPassiveTestDelta();
        minResponseTestDelta = AutomationConfig.getMinResponseTestDelta();
        minThroughputTestDelta = AutomationConfig.getMinThroughputTestDelta();
        locationUpdateDistance = LocationSettings.getLocationUpdateDistance();
        locationActiveUpdateTime = LocationSettings.getLocationActiveUpdateTime();
        locationPassiveUpdateTime = LocationSettings.getLocationPassiveUpdateTime();
        locationBackgroundUpdateTime = LocationSettings.getLocationBackgroundUpdateTime();
        locationRequestType = LocationSettings.getLocationRequestType();
        locationServerResponseTestDelta = LocationSettings.getLocationServerResponseTestDelta();
        locationThroughputTestDelta = LocationSettings.getLocationThroughputTestDelta();
        // The limits are read from SystemConfig and then pushed into DatabaseUtils. A TUException
        // is only printed; if it comes from the soft limit call, the hard limit call is skipped.
        softFileSizeLimit = SystemConfig.getSoftFileSizeLimitation();
        hardFileSizeLimit = SystemConfig.getHardFileSizeLimitation();
        try {
            DatabaseUtils.setSoftFileSizeLimitation(softFileSizeLimit);
            DatabaseUtils.setHardFileSizeLimitation(hardFileSizeLimit);
        } catch (TUException e) {
            e.printStackTrace();
        }
    }

    /**
     * re-enqueue Dsc process based on current configuration. Called once a new configuration is
     * applied to allow update to happen
     */
    static void rescheduleDscRefresh() {
        // Uses the shared ConfigState without refreshing or broadcasting, and creates and caches
        // it in SdkState if none exists yet.
        ConfigState configState = // get update manager for download
                getConfigStore(SdkState.getContext(), false, false);
        // When updates are enabled, the pending refresh is cancelled before the interval is set
        // and the refresh is started again, so the new refresh runs with the current
        // updateFrequency.
        if (updateEnabled) {
            configState.cancelRefresh();

            configState.setDownloadTimeMillis(ConfigurationContainer.updateFrequency);
            configState.startRefresh();

        } else {
            // With updates disabled, the download time is set to zero and the refresh cancelled,
            // so nothing new is scheduled here.
            configState.setDownloadTimeMillis(0);
            configState.cancelRefresh();
        }
    }

    /**
     * cancel current refresh
     */
    static void refreshConfigNow() {
        // Only cancels the pending refresh on the shared ConfigState; this method starts no
        // download itself.
        ConfigState configState = // get update manager for download
                getConfigStore(SdkState.getContext(), false, false);
        configState.cancelRefresh();

    }

    /**
     * this applies the configuration which is parsed from the configuration package json.
     */
    static boolean applyConfiguration(
            String SREnabled, // If server response test should happen
            String TPEnabled, // If throughput test should happen
            String ConChangeQoSTest, // If qos test should happen on connectivity change
            String MobileTPEnabled, // if throughput test should happen for mobile
            String MobileSREnabled, // if server response test should happen for mobile
            String ScanForWifi, // if the system should scan for wifis
            String exportFrequency, // Export frequency
            String exportOnCell, // Should cellular payload be exported
            String exportOnWifi, // Should WiFi payload be exported
            String collectApplicationDataUsage,
            String LocDist, // minimum distance for location updates
            String LocTimeActive, // minimum time for location updates when active
            String LocTimePassive, // minimum time for location updates when passive
            String LocTimeBackground, String LocType,
            String locationServerResponseTestDelta, String locationThroughputTestDelta,
            String SRFreq, // Server Response Frequency
            String TPFreq, // Throughput Frequency
            String SoftFileLimit, // soft file size limitation
            String HardFileLimit, // hard file size limitation
            String sRPackets, // how many packets are in the The server response test
            String sRPacketSize, // How big are these packets in The server response test
            String SRTimeout, // How long to test the server response test before timeout
            String DLTPTimeout, // Download Throughput Timeout
            String tSize, // throughput test size
            String ULTPTimeout, // UPload Throughput Timeout
            String sRURL, // URL endpoint for The server response test
            String dlTPURL, String ulTPURL, // URL endpoints for download and upload throughput
            JSONArray qtServersJson, //List of servers for testing
            String passiveModeEnabled, String qosTestOnLocChange,
            String exportErrorLogsWithData,
            JSONArray networkSSIDTestFilter,
            JSONArray networkMCCMNCTestFilter,
            JSONArray networkMCCCountryTestFilter,
            JSONArray locationFilter,
            String minPassiveTestDelta,
            String minResponseTestDelta,
            String minThroughputTestDelta,
            String numberOfApplicationToTrack,
            String includeSystemApps,
            JSONArray systemAppsToInclude,
            String WiFiTPEnabled,
            String WifiSREnabled,
            String sRPacketDelay,
            String dynamicTest) {


        // Every String argument is raw text from parseNatConfiguration, and null means the key was
        // absent and selects the fallback. Boolean.parseBoolean reads any text other than "true"
        // (in any letter case), such as "yes" or "1", as false. A malformed number throws
        // NumberFormatException, which is caught at the bottom: settings written before it stay
        // applied, later ones keep their previous values, and the method returns false.
        try {

            // Marked before any value is parsed, so a failure further down still leaves the flag
            // set.
            configApplied = true;

            // Each block below writes either the parsed server value or a fixed fallback. A
            // missing key therefore resets the setting rather than keeping what an earlier
            // configuration set.
            if (passiveModeEnabled != null) {
                AutomationConfig.enablePassiveMode(Boolean.parseBoolean(passiveModeEnabled));
            } else {
                AutomationConfig.enablePassiveMode(TestConfigDefaults.defaultPassiveModeEnabled);
            }

            if (qosTestOnLocChange != null) {
                AutomationConfig.enableQoSTestOnLocationChange(Boolean.parseBoolean(qosTestOnLocChange));
            } else {
                AutomationConfig.enableQoSTestOnLocationChange(TestConfigDefaults.defaultQosTestOnLocationChange);
            }

            // Periodic server response and throughput tests, and QoS on connectivity change,
            // default to enabled when the server omits them.
            if (SREnabled != null) {
                AutomationConfig.enablePeriodicServerResponseTest(Boolean.parseBoolean(SREnabled));
            } else {
                AutomationConfig.enablePeriodicServerResponseTest(true);
            }


            if (TPEnabled != null) {
                AutomationConfig.enablePeriodicThroughputTest(Boolean.parseBoolean(TPEnabled));
            } else {
                AutomationConfig.enablePeriodicThroughputTest(true);
            }


            if (ConChangeQoSTest != null) {
                AutomationConfig.enableQoSTestOnConnectivityChange(
                        Boolean.parseBoolean(ConChangeQoSTest));
            } else {
                AutomationConfig.enableQoSTestOnConnectivityChange(true);
            }


            // Throughput over cellular and both Wi-Fi test flags default to disabled, while server
            // response over cellular defaults to enabled.
            if (MobileTPEnabled != null) {
                AutomationConfig.enableThroughputTestOverCellular(Boolean.parseBoolean(MobileTPEnabled));
            } else {
                AutomationConfig.enableThroughputTestOverCellular(false);
            }

            if (MobileSREnabled != null) {
                AutomationConfig.enableServerResponseTestOverCellular(
                        Boolean.parseBoolean(MobileSREnabled));
            } else {
                AutomationConfig.enableServerResponseTestOverCellular(true);
            }

            if (WiFiTPEnabled != null) {
                AutomationConfig.enableThroughputTestOverWifi(Boolean.parseBoolean(WiFiTPEnabled));
            } else {
                AutomationConfig.enableThroughputTestOverWifi(false);
            }

            if (WifiSREnabled != null) {
                AutomationConfig.enableServerResponseTestOverWifi(Boolean.parseBoolean(WifiSREnabled));
            } else {
                AutomationConfig.enableServerResponseTestOverWifi(false);
            }

            if (exportErrorLogsWithData != null) {
                AutomationConfig.enableExportingLogsWithData(Boolean.parseBoolean(exportErrorLogsWithData));
            } else {
                AutomationConfig.enableExportingLogsWithData(TestConfigDefaults.defaultExportLogsWithData);
            }

            // Wi-Fi scan collection is off unless the server sends "true".
            if (ScanForWifi != null) {
                AutomationConfig.enableCollectingWifiScans(Boolean.parseBoolean(ScanForWifi));
            } else {
                AutomationConfig.enableCollectingWifiScans(false);
            }


            // Only the exact text "0" disables periodic export; any other value enables it, and
            // the parsed number is then stored as the timer frequency. For example, "720" enables
            // export at 720, and "0" disables it and stores 0. When the key is absent, only the
            // frequency is reset to 1440 and the enabled flag keeps its current value.
            if (exportFrequency != null) {
                if (exportFrequency.equals("0")) {
                    AutomationConfig.enablePeriodicExport(false);
                } else {
                    AutomationConfig.enablePeriodicExport(true);
                }
                AutomationConfig.setPeriodicExportTimerFrequency(Integer.parseInt(exportFrequency));
            } else {
                AutomationConfig.setPeriodicExportTimerFrequency(1440);
            }


            if (exportOnCell != null) {
                AutomationConfig.enableExportingOnCellular(Boolean.parseBoolean(exportOnCell));
            } else {
                AutomationConfig.enableExportingOnCellular(TestConfigDefaults.defaultExportOnCellular);
            }

            if (exportOnWifi != null) {
                AutomationConfig.enableExportingOnWifi(Boolean.parseBoolean(exportOnWifi));
            } else {
                AutomationConfig.enableExportingOnWifi(TestConfigDefaults.defaultExportOnWifi);
            }

            // App data usage collection follows the server flag. isAppDataUsageAllowed still
            // applies its own API level and consent checks on top of it.
            if (collectApplicationDataUsage != null) {
                AutomationConfig.enableCollectingAppDataUsage(
                        Boolean.parseBoolean(collectApplicationDataUsage));
            } else {
                AutomationConfig.enableCollectingAppDataUsage(TestConfigDefaults.defaultAppDataUsageEnabled);
            }

            // Parsed with Integer.parseInt, so non-numeric text aborts the rest of the
            // configuration through the catch below.
            if (numberOfApplicationToTrack != null) {
                AutomationConfig.setNumberOfApplicationsToTrack(
                        Integer.parseInt(numberOfApplicationToTrack));
            } else {
                AutomationConfig.setNumberOfApplicationsToTrack(TestConfigDefaults.defaultApplicationsToTrackCount);
            }

            if (includeSystemApps != null) {
                AutomationConfig.enableIncludingSystemApps(Boolean.parseBoolean(includeSystemApps));
            } else {
                AutomationConfig.enableIncludingSystemApps(TestConfigDefaults.defaultIncludeSystemApps);
            }

            // Unlike the network filters below, a present array that is empty or starts with JSON
            // null yields an empty list rather than the defaults; only a missing array falls back
            // to the defaults. isNull(0) is true for an empty array as well as for a leading JSON
            // null. For example, [] gives an empty list and ["a","b"] gives both entries.
            if(systemAppsToInclude != null) {
                ArrayList<String> newFilterArray = new ArrayList<>();
                if (!systemAppsToInclude.isNull(0) && systemAppsToInclude.length() != 0) {
                    newFilterArray = jsonArrayToList(systemAppsToInclude);
                }
                AutomationConfig.setSystemAppsToInclude(newFilterArray);
            } else {
                AutomationConfig.setSystemAppsToInclude(TestConfigDefaults.defaultSystemAppsToInclude);
            }

            // Each network filter resolves the same way: a null array, an empty array, or a JSON
            // null first entry gives the default list, and anything else is converted entry by
            // entry. The resolved lists are kept in locals because defaultTest is built from them
            // further down.
            ArrayList<String> SSIDFilterArrayForObject;
            if(networkSSIDTestFilter != null) {
                if (networkSSIDTestFilter.isNull(0)||networkSSIDTestFilter.length()==0) {
                    SSIDFilterArrayForObject = TestConfigDefaults.defaultSsidTestFilter;
                }
                else{
                    SSIDFilterArrayForObject = jsonArrayToList(networkSSIDTestFilter);
                }
            }else{
                SSIDFilterArrayForObject = TestConfigDefaults.defaultSsidTestFilter;
            }
            AutomationConfig.setSSIDTestFilter(SSIDFilterArrayForObject);

            ArrayList<String> MCCMNCFilterArrayForObject;
            if(networkMCCMNCTestFilter != null) {
                if (networkMCCMNCTestFilter.isNull(0)||networkMCCMNCTestFilter.length()==0) {
                    MCCMNCFilterArrayForObject = TestConfigDefaults.defaultMccMncTestFilter;
                }
                else{
                    MCCMNCFilterArrayForObject = jsonArrayToList(networkMCCMNCTestFilter);
                }
            }else{
                MCCMNCFilterArrayForObject = TestConfigDefaults.defaultMccMncTestFilter;
            }
            AutomationConfig.setMCCMNCTestFilter(MCCMNCFilterArrayForObject);

            ArrayList<String> MCCCountryFilterArrayForObject;
            if(networkMCCCountryTestFilter != null) {
                if (networkMCCCountryTestFilter.isNull(0)
                        || networkMCCCountryTestFilter.length()
                        == 0) {
                    MCCCountryFilterArrayForObject =  TestConfigDefaults.defaultMccCountryTestFilter;
                } else {
                    MCCCountryFilterArrayForObject =
                            jsonArrayToList(networkMCCCountryTestFilter);
                }
            }else{
                MCCCountryFilterArrayForObject = TestConfigDefaults.defaultMccCountryTestFilter;
            }
            AutomationConfig.setMCCCountryTestFilter(MCCCountryFilterArrayForObject);

            // Location filter entries go through AppInfo2.parseLocationFilter instead of
            // jsonArrayToList, because the stored filter holds Double arrays rather than strings.
            ArrayList<Double[]> LocationFilterArrayForObject;
            if(locationFilter != null) {
                if (locationFilter.isNull(0)||locationFilter.length()==0) {
                    LocationFilterArrayForObject = TestConfigDefaults.defaultLocationFilter;
                }
                else{
                    LocationFilterArrayForObject = AppInfo2.parseLocationFilter(locationFilter);
                }
            }else{
                LocationFilterArrayForObject = TestConfigDefaults.defaultLocationFilter;
            }
            AutomationConfig.setLocationFilter(LocationFilterArrayForObject);

            // The passive and response deltas use Long.parseLong, so values beyond the int range
            // are accepted here.
            if (minPassiveTestDelta != null) {
                long passiveDelta = Long.parseLong(minPassiveTestDelta);
                AutomationConfig.setMinPassiveTestDelta(passiveDelta);
            } else {
                AutomationConfig.setMinPassiveTestDelta(TestConfigDefaults.defaultMinPassiveTestDelta);
            }

            if (minResponseTestDelta != null) {
                long responseTestDelta = Long.parseLong(minResponseTestDelta);
                AutomationConfig.setMinResponseTestDelta(responseTestDelta);
            } else {
                AutomationConfig.setMinResponseTestDelta(TestConfigDefaults.defaultMinResponseTestDelta);
            }

            // The throughput delta is kept in a local as well, because defaultTest also carries it
            // as text.
            long throughputTestDeltaForObject;
            if (minThroughputTestDelta != null) {
                throughputTestDeltaForObject = Long.parseLong(minThroughputTestDelta);
            } else {
                throughputTestDeltaForObject = TestConfigDefaults.defaultMinThroughputTestDelta;
            }
            AutomationConfig.setMinThroughputTestDelta(throughputTestDeltaForObject);

            // The fallbacks of 300 and 60 match the field initializers for the throughput and
            // server response frequencies.
            if (TPFreq != null) {
                AutomationConfig.setPeriodicThroughputFrequency(Integer.parseInt(TPFreq));
            } else {
                AutomationConfig.setPeriodicThroughputFrequency(300);
            }


            if (SRFreq != null) {
                AutomationConfig.setServerResponseTestFrequency(Integer.parseInt(SRFreq));
            } else {
                AutomationConfig.setServerResponseTestFrequency(60);
            }


            // Location update distance and times are written to LocationSettings, which is where
            // the constructor reads them back.
            if (LocDist != null) {
                LocationSettings.setLocationUpdateDistance(Integer.parseInt(LocDist));
            } else {
                LocationSettings.setLocationUpdateDistance(30);
            }

            if (LocTimeActive != null) {
                LocationSettings.setLocationActiveUpdateTime(Integer.parseInt(LocTimeActive));
            } else {
                LocationSettings.setLocationActiveUpdateTime(20);
            }

            if (LocTimePassive != null) {
                LocationSettings.setLocationPassiveUpdateTime(Integer.parseInt(LocTimePassive));
            } else {
                LocationSettings.setLocationPassiveUpdateTime(10);
            }

            if (LocTimeBackground != null) {
                LocationSettings.setLocationBackgroundUpdateTime(
                        Integer.parseInt(LocTimeBackground));
            } else {
                LocationSettings.setLocationBackgroundUpdateTime(900);
            }


            // The server sends the request type as an integer priority. The fallback converts the
            // default LocationPriority with getPriority(), so both branches hand LocationSettings
            // an int.
            if (LocType != null) {
                LocationSettings.setLocationRequestType(Integer.parseInt(LocType));
            } else {
                LocationSettings.setLocationRequestType(
                        TestConfigDefaults.DEFAULT_LOCATION_PRIORITY.getPriority());
            }

            if (locationServerResponseTestDelta != null) {
                LocationSettings.setLocationServerResponseTestDelta(
                        Integer.parseInt(locationServerResponseTestDelta));
            } else {
                LocationSettings.setLocationServerResponseTestDelta(1);
            }

            if (locationThroughputTestDelta != null) {
                LocationSettings.setLocationThroughputTestDelta(
                        Integer.parseInt(locationThroughputTestDelta));
            } else {
                LocationSettings.setLocationThroughputTestDelta(1);
            }


            // Integer.parseInt limits the size limits to the int range, at most 2147483647. Larger
            // text throws NumberFormatException and aborts the rest of this call.
            if (SoftFileLimit != null) {
                SystemConfig.setSoftFileSizeLimitation(Integer.parseInt(SoftFileLimit));
            } else {
                SystemConfig.setSoftFileSizeLimitation(TestConfigDefaults.DEFAULT_STORAGE_LIMIT_BYTES); // 5 mBytes
            }


            if (HardFileLimit != null) {
                SystemConfig.setHardFileSizeLimitation(Integer.parseInt(HardFileLimit));
            } else {
                SystemConfig.setHardFileSizeLimitation(TestConfigDefaults.MAX_STORAGE_LIMIT_BYTES); // 8 mBytes
            }

            // From here on, the QoS test parameters are resolved into locals before being set,
            // because the same values are reused below to build defaultTest.
            int sRPacketsForObject;
            if (sRPackets != null) {
                sRPacketsForObject = Integer.parseInt(sRPackets);
            } else {
                sRPacketsForObject = TestConfigDefaults.getDefaultJitterSamples();
            }
            TestConfig.setNumberOfServerResponseTestPackets(sRPacketsForObject);


            int sRPacketSizeForObject;
            if (sRPacketSize != null) {
                sRPacketSizeForObject = Integer.parseInt(sRPacketSize);
            } else {
                sRPacketSizeForObject = TestConfigDefaults.getMinSampleCount();
            }
            TestConfig.setServerResponseTestPacketSize(sRPacketSizeForObject);

            int SRTimeoutForObject;
            if (SRTimeout != null) {
                SRTimeoutForObject = Integer.parseInt(SRTimeout);
            } else {
                SRTimeoutForObject = TestConfigDefaults.smallTestSeconds;
            }
            TestConfig.setServerResponseTestTimeOut(SRTimeoutForObject);

            int sRPacketDelayForObject;
            if (sRPacketDelay != null) {
                sRPacketDelayForObject = Integer.parseInt(sRPacketDelay);
            } else {
                sRPacketDelayForObject = TestConfigDefaults.getDefaultLatencySamples();
            }
            TestConfig.setServerResponseTestDelayBetweenPackets(sRPacketDelayForObject);

            int DLTPTimeoutForObject;
            if (DLTPTimeout != null) {
                DLTPTimeoutForObject = Integer.parseInt(DLTPTimeout);
            } else {
                DLTPTimeoutForObject = TestConfigDefaults.largeTestSeconds;
            }
            TestConfig.setThroughputTestDownloadTimeOut(DLTPTimeoutForObject);

            int ULTPTimeoutForObject;
            if (ULTPTimeout != null) {
                ULTPTimeoutForObject = Integer.parseInt(ULTPTimeout);
            } else {
                ULTPTimeoutForObject = TestConfigDefaults.mediumTestSeconds;
            }
            TestConfig.setThroughputTestUploadTimeOut(ULTPTimeoutForObject);

            // The numeric test size is mapped through TestType.fromValue. defaultTest later stores
            // getValue() of the result as text, and buildTestMap uses that text as a key.
            TestType tSizeForObject;
            if (tSize != null) {
                tSizeForObject = TestType.fromValue(Integer.parseInt(tSize));
            } else {
                tSizeForObject = TestConfigDefaults.getTestSizeTier();
            }
            TestConfig.setThroughputTestSize(tSizeForObject);

            // The three test endpoints are persisted as string preferences under "DownloadURL",
            // "UploadURL" and "ServerResponseURL". getDefaultTest reads them back from there.
            String dlTPURLForObject;
            if (dlTPURL != null) {
                dlTPURLForObject=dlTPURL;
            } else {
                dlTPURLForObject = TestConfigDefaults.getDownloadUrl();
            }
            SdkSettings.setStringPref(SdkState.getContext(), "DownloadURL", dlTPURLForObject);

            String ulTPURLForObject;
            if (ulTPURL != null) {
                ulTPURLForObject=ulTPURL;

            } else {
                ulTPURLForObject = TestConfigDefaults.getUploadUrl();
            }
            SdkSettings.setStringPref(SdkState.getContext(), "UploadURL", ulTPURLForObject);

            String srURLForObject;
            if (sRURL != null) {
                srURLForObject = sRURL;
            } else {
                srURLForObject = TestConfigDefaults.getServerHostname();
            }
            SdkSettings.setStringPref(SdkState.getContext(), "ServerResponseURL", srURLForObject);

            // Servers are wrapped as {"qtServers": [...]}. Without servers an empty object is
            // stored, which getDefaultTest then parses back to an empty object.
            JSONObject qtServersJsonForObject = new JSONObject();
            if (qtServersJson != null) {
                qtServersJsonForObject = qtServersJsonForObject.put("qtServers",qtServersJson);
            }
            SdkSettings.setStringPref(SdkState.getContext(), "QTServers", qtServersJsonForObject.toString());


            // The baseline test built from the values just applied. "0" fills the monthly quota
            // slot and "default" fills the unique id slot, following the same argument order
            // parseDynamicTest uses. Every field that a dynamic entry omits is copied from this
            // object.
            TestConfig2 defaultTest = new TestConfig2(

                    new JSONArray(MCCMNCFilterArrayForObject),
                    new JSONArray(MCCCountryFilterArrayForObject),
                    new JSONArray(SSIDFilterArrayForObject),
                    new JSONArray(LocationFilterArrayForObject),
                    String.valueOf(tSizeForObject.getValue()),
                    String.valueOf(DLTPTimeoutForObject),
                    String.valueOf(ULTPTimeoutForObject),
                    String.valueOf(throughputTestDeltaForObject),
                    "0",
                    "default",
                    qtServersJsonForObject,
                    dlTPURLForObject,
                    ulTPURLForObject,
                    srURLForObject,
                    String.valueOf(sRPacketSizeForObject),
                    String.valueOf(sRPacketsForObject),
                    String.valueOf(SRTimeoutForObject),
                    String.valueOf(sRPacketDelayForObject));


            // With no dynamic configuration, quota preferences are cleared and the traffic map
            // holds only the default test under its size key.
            if (dynamicTest == null || dynamicTest.length() == 0){
                QuotaPreferences.clearPreferences(SdkState.getContext());
                Map<String, List<TestConfig2>> testMap =
                        buildTestMap("",defaultTest);
                SdkState.setTrafficMap(testMap);
            } else {
                // Quota preferences are cleared only when the dynamic text differs from the text
                // saved by the last saveFullConfig. An unchanged dynamic configuration therefore
                // keeps its existing quota preferences.
                if (!QuotaPreferences.getFullConfig(SdkState.getContext(),"")
                        .equals(
                                dynamicTest)) {
                    QuotaPreferences.clearPreferences(SdkState.getContext());
                }

                QuotaPreferences.saveFullConfig(SdkState.getContext(), dynamicTest);
                Map<String, List<TestConfig2>> testMap =
                        buildTestMap(dynamicTest,defaultTest);
                SdkState.setTrafficMap(testMap);
            }

        } catch (Exception e) {
            // Any failure in the steps above, including a bad number, is logged, and the caller
            // sees false.
            ErrorReporter.logThrowableError(TAG, "Input configuration  error   ", e);
            return false;
        }
        return true;
    }


    /**
     * Gets the configuration of a given deployment as a map.
     *
     * @param configState Used to resolve the deployment configuration
     * @param deployment The deployment name
     * @return configuration for the deployment
     */
    static Map<String, String> getDeploymentConfig(ConfigState configState, String deployment) {
        // Returns null when the deployment value is missing, empty or not valid JSON; otherwise
        // returns its top-level fields as strings from jsonToMap.
        try {
            String deploy = configState.resolveConfigValue(deployment);

            if (deploy == null || deploy.equals("")) {
                return null;
            }

            JSONObject jsonObject = new JSONObject(deploy);
            return jsonToMap(jsonObject);
        } catch (JSONException e) {
            ErrorReporter.logThrowableError(TAG, "get configuration for deployment  error   ", e);
            return null;
        }
    }

    /**
     * Grabs the ConfigStore stored in SDKState if it exists, otherwise create one.
     *
     * @param cont The application context
     * @param shouldRefresh check and attempt refresh if set to true
     * @param shouldBroadcast dispatch local broadcast events if set to true
     * @return the ConfigStore
     */
    static ConfigState getConfigStore(
            Context cont, boolean shouldRefresh, boolean shouldBroadcast) {
        // The store is created lazily and cached in SdkState, so every caller works on the same
        // ConfigState instance.
        ConfigState configState = SdkState.getUpdateManager();

        if (configState == null) {
            configState = ConfigStateFactory.create(cont);
            SdkState.setUpdateManager(configState);
        }

        // Refreshes only when asked to and when the current time is after the store's last update
        // date. shouldBroadcast is passed through to the refresh.
        if (shouldRefresh && new Date().after(configState.getLastUpdateDate())) {
            configState.refresh(shouldBroadcast);
        }

        return configState;
    }

    /**
     * Converts any JSON object to a Map by converting all values to a string representation.
     *
     * @param jsonObject Any JSON object
     * @return String representation in a Map
     * @throws JSONException
     */
    static Map<String, String> jsonToMap(JSONObject jsonObject) throws JSONException {
        // getString renders non-string values as text. For example, 30 becomes "30", true becomes
        // "true", and a nested object becomes its JSON text. This is why callers parse "qos",
        // "conditions" and "config" again from the map's strings.
        Map<String, String> map = new HashMap<String, String>();

        Iterator<String> keys = jsonObject.keys();

        while (keys.hasNext()) {
            String key = keys.next();

            map.put(key, jsonObject.getString(key));
        }

        return map;
    }

    /**
     * @return a hash of the current configuration
     */
    static String getConfigSignature() {
        // Reads the hash without refreshing. updateConfiguration compares this value before and
        // after a refresh, and either value may be null.
        return getConfigStore(SdkState.getContext(),false, false).getConfigHash();
    }

    /**
     * Gets the config store and, unless it has expired, applies its meta configuration.
     *
     * @param cont application context
     * @return the config store
     */
    static ConfigState loadNatConfiguration(Context cont) {
        // Only the meta part is applied here, always with the refresh restart allowed; nat
        // settings are left untouched. An expired store is returned without applying anything.
        ConfigState configState = getConfigStore(cont, false, false);

        if (configState.isExpired()) {
            return configState;
        }

        Map<String, String> meta = getDeploymentConfig(configState, "meta");

        try {
            // Process meta configuration
            if (meta != null) {
                applyMetaConfiguration(meta, configState, true);
            }
        } catch (JSONException e) {
            // A JSON failure is logged with error code 121 and the same message as in
            // applyNatConfiguration.
            ErrorReporter.logCodedError(
                    121,
                    TAG,
                    "Error in setUpNATConfiguration()",
                    e);
        } catch (TUException e) {
            ErrorReporter.logErrorStackTrace(TAG, e.getMessage(), e.getException());
        }

        return configState;
    }

    /**
     * Applies the NAT configuration and the meta configuration.
     *
     * @param configState the config store
     * @param meta meta configuration
     * @param nat NAT configuration
     */
    private static void applyNatConfiguration(
            ConfigState configState, Map<String, String> meta, Map<String, String> nat, boolean restartDSCRefresh) {
        // Apply NAT configuration and meta configuration
        try {
            // Nat settings are applied before meta, so the settings are written before the refresh
            // is rescheduled. JSONException and TUException are logged here, but a
            // RuntimeException rethrown by parseNatConfiguration reaches the caller.
            if (nat != null) {
                parseNatConfiguration(nat);
            }

            if (meta != null) {
                applyMetaConfiguration(meta, configState, restartDSCRefresh);
            }
        } catch (JSONException e) {
            ErrorReporter.logCodedError(
                    121,
                    TAG,
                    "Error in setUpNATConfiguration()",
                    e);
        } catch (TUException e) {
            ErrorReporter.logErrorStackTrace(TAG, e.getMessage(), e.getException());
        }
    }

    /**
     * Enqueues a configuration download, or updates the configuration directly.
     *
     * @param shouldRefresh check and attempt refresh if set to true
     * @param shouldBroadcast dispatch local broadcast events if set to true
     * @return true if a download was enqueued or a new configuration is present, false if not.
     */
    static boolean refreshConfiguration(
            Context cont, boolean shouldRefresh, boolean shouldBroadcast, boolean shouldblock) {
        // In the non-blocking refresh case, a ConfigRefreshTask is queued under "DOWNLOAD_NEW_DSC"
        // unless an equal task is already queued. The method returns true at once, whether or not
        // a new configuration eventually arrives. All other cases update synchronously.
        if (shouldRefresh && !shouldblock) {
            NetworkQueueController.enqueueIfNotDuplicate(new ConfigRefreshTask(cont, true, shouldBroadcast), "DOWNLOAD_NEW_DSC");
            return true;
        } else {
            return updateConfiguration(cont, shouldRefresh, shouldBroadcast, false);
        }
    }

    /**
     * Applies the stored configuration and broadcasts the result. sameSigs only decides whether
     * the refresh schedule may be restarted.
     */
    private static boolean updateConfiguration(
            Context cont, boolean shouldRefresh, boolean shouldBroadcast, boolean sameSigs) {
        ConfigState configState;
        // With a refresh, the hash is compared before and after it: "a" then "a" gives false, "a"
        // then null gives false, null then null gives false, while "a" then "b" or null then "b"
        // applies the configuration. Without a refresh, the stored configuration is always applied
        // and true is broadcast.
        if (shouldRefresh) {
            String oldSignature = getConfigSignature();
            configState = getConfigStore(cont, true, shouldBroadcast);
            String newSignature = getConfigSignature();

            if (oldSignature != null) {
                if (newSignature == null || oldSignature.equals(newSignature)) {
                    broadcastConfigUpdate(false);
                    return false;
                }

            } else if (newSignature == null) {
                broadcastConfigUpdate(false);
                return false;
            }
        } else {
            configState = getConfigStore(cont, false, shouldBroadcast);
        }

        // Get the current NAT and meta configuration
        Map<String, String> meta = getDeploymentConfig(configState, "meta");
        // Either map may be null when its deployment entry is missing or malformed, and
        // applyNatConfiguration then skips that part.
        Map<String, String> nat = getDeploymentConfig(configState, "nat");

        // Passing !sameSigs means a call where the signatures are known to match does not restart
        // the refresh schedule.
        applyNatConfiguration(configState, meta, nat, !sameSigs);
        broadcastConfigUpdate(true);
        return true;
    }

    /**
     * Applies the stored configuration and resets the test schedules if the signature has changed
     * or a DSC was requested.
     *
     * @param cont application context
     */
    static void applyConfigurationChange(Context cont, boolean sameSigs) {
        // Applies the stored configuration without downloading or broadcasting a refresh.
        updateConfiguration(cont, false, false, sameSigs);

        // Test schedules restart when the signature changed or a DSC was requested, even if the
        // configuration itself is the same.
        if (!sameSigs || AutomatedCollector.dscRequested) {

            resetTestSchedules();
        }

    }


    static void resetTestSchedules() {
        try {
            // Clears the pending DSC request before restarting collection. An exception from
            // either step is only logged.
            AutomatedCollector.setDscRequested(false);
            AutomatedCollector.startCollection(false);
        } catch (Exception e) {
            ErrorReporter.logThrowableError(TAG, "Error: " + e.getMessage(), e);
        }
    }

    /**
     * Parses the deployment configuration and sets the boolean flags
     *
     * @param natConfig nat key value pairs
     * @return true if conf parsed properly
     */
    static boolean parseNatConfiguration(Map<String, String> natConfig) {
        // Declared outside the try block so that both error logs below can include the raw
        // configuration text.
        String configString = "";
        try {
            // Everything is read from the "default" entry. Without that entry, nothing is applied
            // and the method returns false.
            configString = natConfig.get("default");
            if (configString == null) {
                return false;
            }

            JSONObject jObject = new JSONObject(configString);
            Map<String, String> map = jsonToMap(jObject);

            // Read in the configuration options from the device config map

            String enablePeriodicServerResponseTest = map.get("enablePeriodicServerResponseTest");
            String enablePeriodicThroughputTest = map.get("enablePeriodicThroughputTest");
            String enableQoSTestOnConnectivityChange =
                    map.get("enableQoSTestOnConnectivityChange");
            String enableQoSTestOnLocationChange =
                    map.get("enableQoSTestOnLocationChange");
            String enableThroughputTestOverCellular =
                    map.get("enableThroughputTestOverCellular");
            String enableServerResponseTestOverCellular =
                    map.get("enableServerResponseTestOverCellular");
            String enableThroughputTestOverWifi =
                    map.get("enableThroughputTestOverWifi");
            String enableServerResponseTestOverWifi =
                    map.get("enableServerResponseTestOverWifi");

            // Some server keys differ from the setting names. "enablePassiveTest" feeds passive
            // mode, "exportOnWiFi" feeds Wi-Fi export, "locationUpdateTime" feeds the active
            // update time, and "mccTestFilter" feeds the country filter.
            String enablePassiveTesting = map.get("enablePassiveTest");
            String enableCollectingWifiScans = map.get("enableCollectingWifiScans");
            String exportOnCellular = map.get("exportOnCellular");
            String exportOnWifi = map.get("exportOnWiFi");
            String exportFrequency = map.get("exportFrequency");
            String exportErrorLogsWithData = map.get("exportErrorLogsWithData");

            // Arrays are taken from the parsed object because the flat map holds them only as
            // text. A missing key gives an empty array, which applyConfiguration treats as "use
            // the default filter".
            JSONArray ssidTestFilterJSON = new JSONArray();
            if(jObject.has("ssidTestFilter"))
                ssidTestFilterJSON = jObject.getJSONArray("ssidTestFilter");

            JSONArray mccmncTestFilterJSON = new JSONArray();
            if(jObject.has("mccmncTestFilter"))
                mccmncTestFilterJSON = jObject.getJSONArray("mccmncTestFilter");

            JSONArray mccCountryTestFilterJSON = new JSONArray();
            if(jObject.has("mccTestFilter"))
                mccCountryTestFilterJSON = jObject.getJSONArray("mccTestFilter");

            JSONArray locationFilterJSON = new JSONArray();
            if(jObject.has("locationFilter"))
                locationFilterJSON = jObject.getJSONArray("locationFilter");

            String locationUpdateDistance = map.get("locationUpdateDistance");
            String locationActiveUpdateTime = map.get("locationUpdateTime");
            String locationPassiveUpdateTime = map.get("locationPassiveUpdateTime");
            String locationUpdateTimeBackground = map.get("locationBackgroundUpdateTime");
            String locationRequestType = map.get("locationRequestType");
            String locationServerResponseTestDelta = map.get("locationServerResponseTestDelta");
            String locationThroughputTestDelta = map.get("locationThroughputTestDelta");

            String minPassiveTestDelta = map.get("minPassiveTestDelta");
            String minResponseTestDelta = map.get("minResponseTestDelta");
            String minThroughputTestDelta = map.get("minThroughputTestDelta");

            String periodicServerResponseTestFrequency =
                    map.get("periodicServerResponseTestFrequency");
            String periodicThroughputTestFrequency = map.get("periodicThroughputTestFrequency");
            String softFileSizeLimitation = map.get("softFileSizeLimitation");
            String hardFileSizeLimitation = map.get("hardFileSizeLimitation");

            String collectApplicationDataUsage = map.get("enableApplicationDataUsage");
            String numberOfApplicationsToTrack = map.get("numberOfApplicationsToTrack");
            String includeSystemApps = map.get("includeSystemApps");

            // A missing key gives an empty array here, which applyConfiguration turns into an
            // empty list of system apps rather than the defaults.
            JSONArray systemAppsToInclude = new JSONArray();
            if(jObject.has("systemAppsToInclude"))
                systemAppsToInclude = jObject.getJSONArray("systemAppsToInclude");

            // QoS parameters arrive as one nested object, rendered as text by jsonToMap. Each
            // value stays null when the object or its key is absent, which selects
            // applyConfiguration's fallback.
            String qosString = map.get("qos");

            String numberOfServerResponseTestPackets = null;
            String serverResponseTestPacketSize = null;
            String serverResponseTestTimeout = null;
            String throughputTestDownloadTimeout = null;
            String throughputTestSize = null;
            String throughputTestUploadTimeout = null;
            String qosServerResponseTestUrl = null;
            String downloadThroughputTestUrl = null;
            String uploadThroughputTestUrl = null;
            String sRPacketDelay = null;

            JSONArray qtServersJson = null;

            if (qosString != null) {
                JSONObject jsonObject = new JSONObject(qosString);
                Map<String, String> qoSParams = jsonToMap(jsonObject);

                numberOfServerResponseTestPackets =
                        qoSParams.get("numberOfServerResponseTestPackets");
                serverResponseTestPacketSize = qoSParams.get("serverResponseTestPacketSize");
                serverResponseTestTimeout = qoSParams.get("serverResponseTestTimeout");
                throughputTestDownloadTimeout = qoSParams.get("throughputTestDownloadTimeout");
                throughputTestSize = qoSParams.get("throughputTestSize");
                throughputTestUploadTimeout = qoSParams.get("throughputTestUploadTimeout");

                qosServerResponseTestUrl = qoSParams.get("qosServerResponseTestUrl");
                downloadThroughputTestUrl = qoSParams.get("downloadThroughputTestUrl");
                uploadThroughputTestUrl = qoSParams.get("uploadThroughputTestUrl");
                sRPacketDelay =
                        qoSParams.get("serverResponseTestPacketDelay");


                // qtServers is read from the parsed object because it is an array; the flat map
                // would hold it only as text.
                if(jsonObject.has("qtServers"))
                    qtServersJson = jsonObject.getJSONArray("qtServers");


            }

            // Raw text of the dynamic test array, which is passed on unparsed for
            // applyConfiguration and buildTestMap.
            String dynamicString = natConfig.get("dynamic");

            // The arguments are positional and mostly Strings, so their order must follow
            // applyConfiguration's parameter list exactly; a swap would still compile.
            return applyConfiguration(
                    enablePeriodicServerResponseTest,
                    enablePeriodicThroughputTest,
                    enableQoSTestOnConnectivityChange,
                    enableThroughputTestOverCellular,
                    enableServerResponseTestOverCellular,
                    enableCollectingWifiScans,
                    exportFrequency,
                    exportOnCellular,
                    exportOnWifi,
                    collectApplicationDataUsage,
                    locationUpdateDistance,
                    locationActiveUpdateTime,
                    locationPassiveUpdateTime,
                    locationUpdateTimeBackground,
                    locationRequestType,
                    locationServerResponseTestDelta,
                    locationThroughputTestDelta,
                    periodicServerResponseTestFrequency,
                    periodicThroughputTestFrequency,
                    softFileSizeLimitation,
                    hardFileSizeLimitation,
                    numberOfServerResponseTestPackets,
                    serverResponseTestPacketSize,
                    serverResponseTestTimeout,
                    throughputTestDownloadTimeout,
                    throughputTestSize,
                    throughputTestUploadTimeout,
                    qosServerResponseTestUrl,
                    downloadThroughputTestUrl,
                    uploadThroughputTestUrl,
                    qtServersJson,
                    enablePassiveTesting,
                    enableQoSTestOnLocationChange,
                    exportErrorLogsWithData,
                    ssidTestFilterJSON,
                    mccmncTestFilterJSON,
                    mccCountryTestFilterJSON,
                    locationFilterJSON,
                    minPassiveTestDelta,
                    minResponseTestDelta,
                    minThroughputTestDelta,
                    numberOfApplicationsToTrack,
                    includeSystemApps,
                    systemAppsToInclude,
                    enableThroughputTestOverWifi,
                    enableServerResponseTestOverWifi,
                    sRPacketDelay,
                    dynamicString);

        } catch (RuntimeException e) {
            // A RuntimeException is logged and rethrown to the caller. Checked exceptions such as
            // JSONException are only logged, and the method returns false.
            ErrorReporter.logThrowableError(
                    TAG, "Error in parsing configuration in parse:" + configString, e);
            throw e;
        } catch (Exception e) {
            ErrorReporter.logThrowableError(
                    TAG, "Error in parsing configuration" + configString, e);
        }
        return false;
    }

    /**
     * Counts, for each hash text, the highest suffix createUniqueId has issued. buildTestMap
     * clears it for each dynamic array it parses.
     */
    private static Map<String, Integer> uniqueIdCounts = new HashMap<>();


    /**
     * Rebuilds the same default test that applyConfiguration creates, but from the preferences it
     * persisted and the current global settings.
     */
    static TestConfig2 getDefaultTest() {
        JSONObject qtServer = new JSONObject();
        String qtServers = SdkSettings.getStringPref(SdkState.getContext(), "QTServers");
        // A missing, empty or unparsable "QTServers" preference yields an empty object.
        if (qtServers == null || qtServers.equals("")) {
            qtServer = new JSONObject();
        } else {
            try {
                qtServer = new JSONObject(qtServers);
            } catch (JSONException e) {
               qtServer = new JSONObject();
            }
        }

        String DLURL = SdkSettings.getStringPref(SdkState.getContext(), "DownloadURL");
        // Only a missing preference falls back to the default endpoint; a stored empty string is
        // used as it is.
        if (DLURL == null)
            DLURL = TestConfigDefaults.getDownloadUrl();

        String ULURL = SdkSettings.getStringPref(SdkState.getContext(), "UploadURL");
        if (ULURL == null)
            ULURL = TestConfigDefaults.getUploadUrl();

        String SRURL = SdkSettings.getStringPref(SdkState.getContext(), "ServerResponseURL");
        if (SRURL == null)
            SRURL = TestConfigDefaults.getServerHostname();

        return new TestConfig2(
                new JSONArray(AutomationConfig.getMCCMNCTestFilter()),
                new JSONArray(AutomationConfig.getMCCCountryTestFilter()),
                new JSONArray(AutomationConfig.getSSIDTestFilter()),
                new JSONArray(AutomationConfig.getLocationFilter()),
                String.valueOf(TestConfig.getThroughputTestSize().getValue()),
                String.valueOf(TestConfig.getThroughputTestDownloadTimeOut()),
                String.valueOf(TestConfig.getThroughputTestUploadTimeOut()),
                String.valueOf(AutomationConfig.getMinThroughputTestDelta()),
                "0",
                "default",
                qtServer,
                DLURL,
                ULURL,
                SRURL,
                String.valueOf(TestConfig.getServerResponseTestPacketSize()),
                String.valueOf(TestConfig.getNumberOfServerResponseTestPackets()),
                String.valueOf(TestConfig.getServerResponseTestTimeOut()),
                String.valueOf(TestConfig.getServerResponseTestDelayBetweenPackets())
        );
    }

    /**
     * Groups test configurations by throughput test size, with the default test placed first in
     * its own size's list. For example, a default of size "2" and dynamic entries of sizes "2" and
     * "3" give {"2": [default, entry1], "3": [entry2]}.
     */
    static Map<String, List<TestConfig2>> buildTestMap(String dynamicString, TestConfig2 defaultObject) {
        Map<String, List<TestConfig2>> returnMap = new HashMap<>();
        List<TestConfig2> tempList = new ArrayList<>();

        tempList.add(defaultObject);
        returnMap.put(defaultObject.getThroughputTestSize(), tempList);

        // Text equal to the default configuration JSON is treated like no dynamic configuration at
        // all.
        if (dynamicString == null || dynamicString.equals("") ||
                dynamicString.equals(TestConfigDefaults.getDefaultConfigJson())) {
            return returnMap;
        }

        try {
            JSONArray dynamicObject = new JSONArray(dynamicString);
            if(dynamicObject.length() == 0) return returnMap;

            // Cleared here so that suffixes restart for each build and depend only on the entries
            // in this array.
            uniqueIdCounts.clear();

            for(int i = 0; i < dynamicObject.length(); i++) {
                JSONObject configuration = dynamicObject.getJSONObject(i);

                // Ids come from the hash of each entry's JSON text. Two identical entries hashing
                // to 12345 receive "12345" and "12345_1".
                TestConfig2 dynamicTest =
                        parseDynamicTest(configuration,
                                createUniqueId(configuration.toString().hashCode()),
                                defaultObject);

                // For a size that already has a list, a copy of that list is extended and put back
                // under the same key.
                if (returnMap.keySet().contains(dynamicTest.getThroughputTestSize())) {
                    List<TestConfig2> listForTestSize =
                            new ArrayList<>(returnMap.get(dynamicTest.getThroughputTestSize()));
                    listForTestSize.add(dynamicTest);
                    returnMap.put(dynamicTest.getThroughputTestSize(),listForTestSize);
                } else {
                    tempList = new ArrayList<>();
                    tempList.add(dynamicTest);
                    returnMap.put(dynamicTest.getThroughputTestSize(), tempList);
                }
            }
        } catch (Exception e) {
            // Any exception, including a null returned by parseDynamicTest, ends the loop; entries
            // added before it stay in the returned map.
            ErrorReporter.logThrowableError(TAG,
                    "Error in parsing configuration in package" + dynamicString, e);
        }

        return returnMap;
    }

    /**
     * The first use of a hash returns it unchanged, and each repeat adds an increasing suffix. For
     * hash -7, the calls give "-7", "-7_1" and then "-7_2".
     */
    protected static String createUniqueId(int hashcode) {
        String hash = String.valueOf(hashcode);
        String uniqueID = hash;

        if(uniqueIdCounts.keySet().contains(hash)) {
            int count = uniqueIdCounts.get(hash) + 1;
            uniqueIdCounts.put(hash, count);
            uniqueID = hash + "_" + count;
        } else {
            uniqueIdCounts.put(hash, 0);
        }

        return uniqueID;
    }

    /**
     * Each entry may carry a "conditions" object and a "config" object, both held as text by
     * jsonToMap. Any field either object omits is copied from defaultConfig. Any exception during
     * parsing makes the method return null.
     */
    private static TestConfig2 parseDynamicTest(JSONObject configuration,
                                                String uniqueID,
                                                TestConfig2 defaultConfig) {
        try {
            Map<String, String> dynamicMap = jsonToMap(configuration);

            JSONArray dynamicMCCMNCFilter;
            JSONArray dynamicMCCCountryFilter;
            JSONArray dynamicSSIDFilter;
            JSONArray dynamicLocationFilter;
            String dynamicMinThroughputTestDelta;
            String dynamicTutMonthlyQuota;

            // Without conditions, every filter, the delta and the quota are taken from the default
            // test.
            String dynamicConditionsString = dynamicMap.get("conditions");

            if (dynamicConditionsString == null) {
                dynamicMCCMNCFilter = defaultConfig.getMccMncFilter();
                dynamicMCCCountryFilter = defaultConfig.getMccCountryFilter();
                dynamicSSIDFilter = defaultConfig.getSsidTestFilter();
                dynamicLocationFilter = defaultConfig.getLocationFilter();
                dynamicMinThroughputTestDelta = defaultConfig.getMinThroughputTestDelta();
                dynamicTutMonthlyQuota = String.valueOf(defaultConfig.getTutMonthlyQuota());
            } else {

                JSONObject conditionsObject = new JSONObject(dynamicConditionsString);

                if (conditionsObject.has("mccmncTestFilter")) {
                    dynamicMCCMNCFilter = conditionsObject.getJSONArray("mccmncTestFilter");
                } else {
                    dynamicMCCMNCFilter = defaultConfig.getMccMncFilter();
                }

                if (conditionsObject.has("mccTestFilter")) {
                    dynamicMCCCountryFilter = conditionsObject.getJSONArray("mccTestFilter");
                } else {
                    dynamicMCCCountryFilter = defaultConfig.getMccCountryFilter();
                }

                if (conditionsObject.has("ssidTestFilter")) {
                    dynamicSSIDFilter = conditionsObject.getJSONArray("ssidTestFilter");
                } else {
                    dynamicSSIDFilter = defaultConfig.getSsidTestFilter();
                }

                if (conditionsObject.has("locationFilter")) {
                    dynamicLocationFilter = conditionsObject.getJSONArray("locationFilter");
                } else {
                    dynamicLocationFilter = defaultConfig.getLocationFilter();
                }

                // getString renders numeric values as text, so {"minThroughputTestDelta": 60}
                // yields "60".
                if (conditionsObject.has("minThroughputTestDelta")) {
                    dynamicMinThroughputTestDelta =
                            conditionsObject.getString("minThroughputTestDelta");
                } else {
                    dynamicMinThroughputTestDelta =
                            defaultConfig.getMinThroughputTestDelta();
                }

                if (conditionsObject.has("tutMonthlyQuota")) {
                    dynamicTutMonthlyQuota = conditionsObject.getString("tutMonthlyQuota");
                } else {
                    dynamicTutMonthlyQuota =
                            String.valueOf(defaultConfig.getTutMonthlyQuota());
                }
            }

            String dynamicThroughputTestSize;
            String dynamicThroughputTestDownloadTimeout;
            String dynamicThroughputTestUploadTimeout;
            JSONObject qtServers;
            String downloadThroughputURL;
            String uploadThroughputURL;
            String qosServerResponseTestUrl;
            String serverResponseTestPacketSize;
            String numberOfServerResponseTestPackets;
            String serverResponseTestTimeout;
            String serverResponseTestPacketDelay;

            // Without a config object, every test parameter and endpoint is taken from the default
            // test.
            String dynamicConfigString = dynamicMap.get("config");

            if( dynamicConfigString == null) {
                dynamicThroughputTestSize = defaultConfig.getThroughputTestSize();
                dynamicThroughputTestDownloadTimeout =
                        defaultConfig.getThroughputTestDownloadTimeout();
                dynamicThroughputTestUploadTimeout =
                        defaultConfig.getThroughputTestUploadTimeout();
                qtServers = defaultConfig.getQtServers();
                downloadThroughputURL = defaultConfig.getDownloadThroughputUrl();
                uploadThroughputURL = defaultConfig.getUploadThroughputUrl();
                qosServerResponseTestUrl = defaultConfig.getQosServerResponseTestUrl();
                serverResponseTestPacketSize = defaultConfig.getServerResponseTestPacketSize();
                numberOfServerResponseTestPackets = defaultConfig
                        .getNumberOfServerResponsePackets();
                serverResponseTestTimeout = defaultConfig
                        .getServerResponseTestTimeout();
                serverResponseTestPacketDelay = defaultConfig
                        .getServerResponsePacketDelay();
            } else {
                JSONObject dynamicConfigObject = new JSONObject(dynamicConfigString);
                // For example, a config of {"throughputTestSize": 3} changes only the size key;
                // timeouts, URLs and packet settings stay those of the default.
                if(dynamicConfigObject.has("throughputTestSize")) {
                    dynamicThroughputTestSize = dynamicConfigObject.getString("throughputTestSize");
                } else {
                    dynamicThroughputTestSize = defaultConfig.getThroughputTestSize();
                }

                if(dynamicConfigObject.has("throughputTestDownloadTimeout")) {
                    dynamicThroughputTestDownloadTimeout =
                            dynamicConfigObject.getString("throughputTestDownloadTimeout");
                } else {
                    dynamicThroughputTestDownloadTimeout = defaultConfig
                            .getThroughputTestDownloadTimeout();
                }

                if (dynamicConfigObject.has("throughputTestUploadTimeout")) {
                    dynamicThroughputTestUploadTimeout =
                            dynamicConfigObject.getString("throughputTestUploadTimeout");
                } else {
                    dynamicThroughputTestUploadTimeout = defaultConfig
                            .getThroughputTestUploadTimeout();
                }

                // The servers are wrapped the same way applyConfiguration does, as {"qtServers":
                // [...]}.
                JSONArray qtServersJsonArray = null;
                if (dynamicConfigObject.has("qtServers"))
                    qtServersJsonArray = dynamicConfigObject.getJSONArray("qtServers");

                if(qtServersJsonArray != null) {
                    qtServers = new JSONObject();
                    qtServers = qtServers.put("qtServers", qtServersJsonArray);
                } else {
                    qtServers = defaultConfig.getQtServers();
                }

                if (dynamicConfigObject.has("downloadThroughputTestUrl")) {
                    downloadThroughputURL =
                            dynamicConfigObject.getString("downloadThroughputTestUrl");
                } else {
                    downloadThroughputURL = defaultConfig.getDownloadThroughputUrl();
                }

                if (dynamicConfigObject.has("uploadThroughputTestUrl")) {
                    uploadThroughputURL = dynamicConfigObject.getString("uploadThroughputTestUrl");
                } else {
                    uploadThroughputURL = defaultConfig.getUploadThroughputUrl();
                }

                if (dynamicConfigObject.has("qosServerResponseTestUrl")) {
                    qosServerResponseTestUrl =
                            dynamicConfigObject.getString("qosServerResponseTestUrl");
                } else {
                    qosServerResponseTestUrl = defaultConfig.getQosServerResponseTestUrl();
                }

                if (dynamicConfigObject.has("serverResponseTestPacketSize")) {
                    serverResponseTestPacketSize =
                            dynamicConfigObject.getString("serverResponseTestPacketSize");
                } else {
                    serverResponseTestPacketSize = defaultConfig
                            .getServerResponseTestPacketSize();
                }

                if (dynamicConfigObject.has("numberOfServerResponseTestPackets")) {
                    numberOfServerResponseTestPackets =
                            dynamicConfigObject.getString("numberOfServerResponseTestPackets");
                } else {
                    numberOfServerResponseTestPackets = defaultConfig
                            .getNumberOfServerResponsePackets();
                }

                if (dynamicConfigObject.has("serverResponseTestTimeout")) {
                    serverResponseTestTimeout =
                            dynamicConfigObject.getString("serverResponseTestTimeout");
                } else {
                    serverResponseTestTimeout = defaultConfig
                            .getServerResponseTestTimeout();
                }

                if (dynamicConfigObject.has("serverResponseTestPacketDelay")) {
                    serverResponseTestPacketDelay =
                            dynamicConfigObject.getString("serverResponseTestPacketDelay");
                } else {
                    serverResponseTestPacketDelay = defaultConfig
                            .getServerResponsePacketDelay();
                }
            }

            // The argument order matches the default test built in applyConfiguration, with the
            // quota and the unique id in the ninth and tenth positions.
            return new TestConfig2(
                    dynamicMCCMNCFilter,
                    dynamicMCCCountryFilter,
                    dynamicSSIDFilter,
                    dynamicLocationFilter,
                    dynamicThroughputTestSize,
                    dynamicThroughputTestDownloadTimeout,
                    dynamicThroughputTestUploadTimeout,
                    dynamicMinThroughputTestDelta,
                    dynamicTutMonthlyQuota,
                    uniqueID,
                    qtServers,
                    downloadThroughputURL,
                    uploadThroughputURL,
                    qosServerResponseTestUrl,
                    serverResponseTestPacketSize,
                    numberOfServerResponseTestPackets,
                    serverResponseTestTimeout,
                    serverResponseTestPacketDelay
            );

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Parses out the additional meta configuration and changes global settings. Also updates the
     * existing configuration.
     *
     * @param metaConfig Meta configuration from server
     * @param configState manager to execute configuration reload
     * @throws JSONException
     * @throws TUException
     */
    private static void applyMetaConfiguration(Map<String, String> metaConfig,
                                               ConfigState configState, boolean restartDSCRefresh)
            throws JSONException, TUException {

        // Any exception inside this block, such as a non-numeric frequency, is logged and disables
        // updates, so none of the declared checked exceptions escape from it.
        try {
            // Parse out the update frequency
            String updateFreq = metaConfig.get("updateFrequency");

            if (updateFreq != null && !updateFreq.equals("")) {

                long freqAsLong = Long.parseLong(updateFreq);

                // A frequency of "0" cancels refreshing, disables updates and stores zero.
                if (freqAsLong == 0) {
                    configState.cancelRefresh();
                    updateEnabled = false;
                    ConfigurationContainer.updateFrequency = 0;
                } else {
                    ConfigurationContainer.updateEnabled = true;
                    ConfigurationContainer.updateFrequency = freqAsLong;
                    ConfigurationContainer.setUpdateFrequency(freqAsLong);

                    // Rescheduling happens only while the SDK is running and the caller allows a
                    // restart. The first refresh waits for AutomatedCollector.timeUntilDscUpdate,
                    // and later downloads use the new frequency.
                    if (SdkState.isRunning() && restartDSCRefresh) {
                        configState.cancelRefresh();
                        long timeUntilDscUpdate =
                                AutomatedCollector.timeUntilDscUpdate(SdkState.getContext());
                        configState.setRefreshTimeMillis(timeUntilDscUpdate);
                        configState.setDownloadTimeMillis(freqAsLong);

                        configState.startRefresh();
                    }
                }
            } else {
                // A missing or empty frequency disables updates but leaves updateFrequency at its
                // previous value.
                configState.cancelRefresh();
                updateEnabled = false;
            }
        } catch (Exception e) {
            // For example, "abc" fails in Long.parseLong and ends up here, with refreshing
            // cancelled and updates disabled.
            ErrorReporter.logThrowableError(TAG, "Parse out meta data  error", e);
            configState.cancelRefresh();
            updateEnabled = false;
        }
    }

    /**
     * Returns the current DSC update frequency
     *
     * @return frequency of DSC update
     */
    static long getUpdateFrequency() {
        return updateFrequency;
    }

    /**
     * Sets the static value for the DSC update frequency
     *
     * @param updateFrequency frequency of DSC update
     */
    private static void setUpdateFrequency(long updateFrequency) {
        ConfigurationContainer.updateFrequency = updateFrequency;
    }

    /**
     * Broadcasts that a configuration was processed
     *
     * @param isNew true if there is a new configuration
     */
    static void broadcastConfigUpdate(boolean isNew) {
        Intent intent = new Intent();

        // The action and extra keys come from TestConfigDefaults, so receivers must register for
        // the same action. isNew is false when a refresh brought no new signature.
        String Action = TestConfigDefaults.getDscProcessedActionKey();

        intent.setAction(Action);
        intent.putExtra(TestConfigDefaults.getDscIsNewExtraKey(), isNew);

        LocalBroadcastManager.getInstance(SdkState.getContext()).sendBroadcast(intent);
    }

    /**
     * Converts each entry with optString, so numbers become text; for example, [42, "x"] gives
     * ["42", "x"]. A null array gives an empty list, and an exception is logged and returns the
     * entries collected so far.
     */
    static ArrayList<String> jsonArrayToList(JSONArray array) {
        ArrayList<String> returnArray = new ArrayList<>();

        try {
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    returnArray.add(array.optString(i));
                }
            }
        } catch (Exception e) {
            ErrorReporter.logThrowableError(
                    TAG, " Exception getting Network Test Filter: ", e);
        }
        return returnArray;
    }

    /**
     * Picks a random value within 50 percent either side of freq, excluding freq itself; 0 is
     * returned unchanged. For 1440, min is 720 and max is 2160, so nextInt(1440) + 720 gives 720
     * to 2159. For 1, min is 1 and max is 2, the only draw is 1, and the result becomes 2.
     */
    static int randomizeFrequency(int freq) {
        if(freq == 0) {
            return freq;
        }
        int min = (int) Math.round(freq - (freq * 0.5));
        int max = (int) Math.round(freq + (freq * 0.5));
        // nextInt needs a positive bound, so this widens the range by one whenever the rounded
        // bounds coincide.
        if (max == min) {
            max++;
        }
        Random r = new Random();
        int random = r.nextInt(max - min) + min;
        // A draw equal to freq is moved to freq + 1, which makes freq + 1 twice as likely as any
        // other value in the range.
        if (random == freq) {
            random++;
        }
        return random;
    }
}
