package com.pritavex.sdk.framework;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import java.util.Map;

/**
 * Static facade over the SDK internals. Most calls run AutomatedCollector.checkInitialized before
 * any other work, so an exception from it stops the call before anything changes. Location,
 * permission, connection and measurement queries, broadcast names and minimum values skip that
 * check and can be called at any time.
 */
class TNAT_SDK {

    protected static void initializeRunningInService(String deploymentKey, Application application)
            throws TUException {
        AutomatedCollector.initializeRunningInService(deploymentKey, application);
    }

    protected static boolean isInitialized() {
        return SdkState.isInitialized();
    }

    protected static String getDK(Context context) {
        return SdkSettings.getDeploymentKey(context);
    }

    /**
     * Writes the initialized flag directly. No initialization work runs here.
     */
    protected static void setVar(boolean truefalse) {
        SdkState.setInitialized(truefalse);
    }

    /**
     * This method is used to stop the SDK process. <br>
     * <br>
     * 
     * @throws TUException
     */
    protected static void stop() throws TUException {
        AutomatedCollector.stopSdk(true, false);
    }

    /**
     * Set the soft file size limitation (in bytes) for the local database.
     * 
     * @param byteLimit
     *            - sets the soft limitation for file size. Default value is 5242880 AKA 5.24 MB
     * @throws TUException 
     */
    protected static void setSoftFileSizeLimitation(long byteLimit) throws TUException {
        // Stored as given. Nothing here checks the range or compares the value with the hard
        // limit.
        AutomatedCollector.checkInitialized();
        SystemConfig.setSoftFileSizeLimitation(byteLimit);
    }

    /**
     * Set the hard file size limitation (in bytes) for the local database.
     * 
     * <br>
     * The default value for the hard limitation is 8388608 bytes, that's about 8.38 MB.
     * 
     * @throws TUException
     */
    protected static void setHardFileSizeLimitation(long byteLimit) throws TUException {
        // Stored as given. Nothing here checks that it is at least the soft limit.
        AutomatedCollector.checkInitialized();
        SystemConfig.setHardFileSizeLimitation(byteLimit);
    }

    /**
     * Resets the NAT settings for the SDK to be set to default values.
     * 
     * @throws TUException
     */
    protected static void resetNATSettingsToDefaultValues() throws TUException {

        // Each setter below checks initialization first, and several check a minimum. A
        // TUException partway through leaves the earlier values already applied. The literals must
        // stay within the setters' bounds: 60 is at least 30 for server response, and 300 is at
        // least 120 for throughput.
        enablePassiveMode(TestConfigDefaults.defaultPassiveModeEnabled);
        enablePeriodicServerResponseTest(true);
        setPeriodicServerResponseTestFrequency(60);
        enablePeriodicThroughputTest(true);
        setPeriodicThroughputTestFrequency(300);
        enableQoSTestOnConnectivityChange(true);
        enableQoSTestOnLocationChange(TestConfigDefaults.defaultQosTestOnLocationChange);
        enableServerResponseTestOverCellular(true);
        enableThroughputTestOverCellular(false);
        enablePeriodicExporting(true);
        // 1440 minutes is 24 hours. Any nonzero value also turns periodic export back on.
        setPeriodicExportFrequency(1440);
        enableExportOverCellular(TestConfigDefaults.defaultExportOnCellular);
        enableExportOverWiFi(TestConfigDefaults.defaultExportOnWifi);
        // 5242880 bytes is 5 × 1024 × 1024, or 5 MiB. The hard limit of 8388608 bytes is 8 MiB.
        setSoftFileSizeLimitation(TestConfigDefaults.DEFAULT_STORAGE_LIMIT_BYTES);
        setHardFileSizeLimitation(TestConfigDefaults.MAX_STORAGE_LIMIT_BYTES);
        // These location values must not fall below the minimums in LocationSettings. Otherwise
        // the call throws OUT_OF_RANGE and the remaining defaults are not applied.
        setLocationUpdateDistance(30);
        setLocationUpdateTime(20);
        setLocationActiveUpdateTime(10);
        // 900 seconds is 15 minutes.
        setLocationTimeout(900);
        setLocationRequestType(TestConfigDefaults.DEFAULT_LOCATION_PRIORITY.getPriority());
        enableCollectingWifiScans(false);
        enableCollectingAppDataUsage(TestConfigDefaults.defaultAppDataUsageEnabled);
        applyMinPassiveDelta(TestConfigDefaults.defaultMinPassiveTestDelta);
        applyMinResponseDelta(TestConfigDefaults.defaultMinResponseTestDelta);
        applyMinThroughputDelta(TestConfigDefaults.defaultMinThroughputTestDelta);
        enableDynamicConfiguration(true);
    }

    /**
     * This method is used to throttle activated minimum Throughput time in seconds.
     * 
     * @param minThroughputTestDeltaInSeconds
     *            - the time in seconds the SDK will wait until activating the minimum throughput test.
     * @throws TUException
     */
    private static void applyMinThroughputDelta(long minThroughputTestDeltaInSeconds) throws TUException {
        AutomatedCollector.checkInitialized();
        AutomationConfig.setMinThroughputTestDelta(minThroughputTestDeltaInSeconds);
    }

    /**
     * This method is used to throttle activated server response testing in seconds.
     * 
     * @param minResponseTestDeltaInSeconds
     *            - the time in seconds the SDK will wait until activating the minimum response test.
     * @throws TUException
     */
    private static void applyMinResponseDelta(long minResponseTestDeltaInSeconds) throws TUException {
        AutomatedCollector.checkInitialized();
        AutomationConfig.setMinResponseTestDelta(minResponseTestDeltaInSeconds);
    }

    /**
     * This method is used to throttle activated minimum passive time in seconds.
     * 
     * @param minPassiveTestDeltaInSeconds
     *            - the time in seconds the SDK will wait until activating the minimum passive test.
     * @throws TUException
     */
    private static void applyMinPassiveDelta(long minPassiveTestDeltaInSeconds) throws TUException {
        AutomatedCollector.checkInitialized();
        AutomationConfig.setMinPassiveTestDelta(minPassiveTestDeltaInSeconds);
    }

    /**
     * This call is used to check whether Passive mode is enabled.
     * 
     * @throws TUException
     */
    protected static boolean isPassiveModeEnabled() throws TUException {
        AutomatedCollector.checkInitialized();
        return (AutomationConfig.isPassiveModeEnabled());
    }

    /**
     * Configures the SDK to run in passive mode.
     * 
     * @param passiveModeEnabled
     *            true or false.
     * @throws TUException
     */
    protected static void enablePassiveMode(boolean passiveModeEnabled) throws TUException {
        AutomatedCollector.checkInitialized();
        AutomationConfig.enablePassiveMode(passiveModeEnabled);
    }

    /**
     * Needs only a Context. There is no initialization check, so it answers before the SDK starts.
     */
    protected static boolean isLocationAvailable(Context context) {
        return AppInfo2.isInLocationFilter(context);
    }

    protected static boolean isPermissionAvailable(Context context, String permission) {
        return AppInfo2.hasPermission(context, permission);
    }

    /**
     * This method is used to query whether testing on location change is enabled or not.
     * 
     * @throws TUException
     */
    protected static boolean isQoSTestOnLocationChange() throws TUException {
        AutomatedCollector.checkInitialized();
        return (AutomationConfig.isQoSTestOnLocationChange());
    }

    /**
     * This method enables or disables testing whenever the user changes locations.
     * 
     * @param qoSTestOnLocationChange
     *            true or false.
     * @throws TUException
     */
    protected static void enableQoSTestOnLocationChange(boolean qoSTestOnLocationChange) throws TUException {
        AutomatedCollector.checkInitialized();
        AutomationConfig.enableQoSTestOnLocationChange(qoSTestOnLocationChange);
    }

    protected static void enablePeriodicExporting(boolean exportTimerEnabled) throws TUException {
        AutomatedCollector.checkInitialized();
        AutomationConfig.enablePeriodicExport(exportTimerEnabled);
    }

    protected static int getPeriodicExportFrequency() throws TUException {
        AutomatedCollector.checkInitialized();
        return AutomationConfig.getPeriodicExportTimerFrequency();
    }

    /**
     * User can specify how often the data captured should be exported.
     * 
     * <br>
     * If a user sets the time period to 0 periodic export is disabled.
     * 
     * @param frequencyInMinutes
     *            - the frequency in minutes in which to export
     * @throws TUException
     */
    protected static void setPeriodicExportFrequency(int frequencyInMinutes) throws TUException {
        AutomatedCollector.checkInitialized();
        // Zero disables periodic export. Any other value, negative included, enables it. The
        // frequency is stored in both cases.
        if (frequencyInMinutes == 0) {
            AutomationConfig.enablePeriodicExport(false);
        } else {
            AutomationConfig.enablePeriodicExport(true);
        }
        AutomationConfig.setPeriodicExportTimerFrequency(frequencyInMinutes);
    }

    protected static void enablePeriodicServerResponseTest(boolean enabled) throws TUException {
        AutomatedCollector.checkInitialized();
        AutomationConfig.enablePeriodicServerResponseTest(enabled);
    }

    protected static void enableServerResponseTestOverCellular(boolean enable) throws TUException {
        AutomatedCollector.checkInitialized();
        AutomationConfig.enableServerResponseTestOverCellular(enable);
    }

    protected static void enableThroughputTestOverCellular(boolean enable) throws TUException {
        AutomatedCollector.checkInitialized();
        AutomationConfig.enableThroughputTestOverCellular(enable);
    }

    protected static void enableServerResponseTestOverWifi(boolean enable) throws TUException {
        AutomatedCollector.checkInitialized();
        AutomationConfig.enableServerResponseTestOverWifi(enable);
    }

    protected static void enableThroughputTestOverWifi(boolean enable) throws TUException {
        AutomatedCollector.checkInitialized();
        AutomationConfig.enableThroughputTestOverWifi(enable);
    }

    protected static void setPeriodicServerResponseTestFrequency(int frequencyInSeconds) throws TUException {
        AutomatedCollector.checkInitialized();
        // Values under 30 seconds are rejected. 30 itself is accepted.
        if (frequencyInSeconds < 30) {
            throw new TUException(TUException.OUT_OF_RANGE);
        } else {
            AutomationConfig.setServerResponseTestFrequency(frequencyInSeconds);
        }
    }

    protected static void enableExportOverCellular(boolean enable) throws TUException {
        AutomatedCollector.checkInitialized();
        AutomationConfig.enableExportingOnCellular(enable);
    }

    protected static boolean isExportingOnCellular() throws TUException {
        AutomatedCollector.checkInitialized();
        return (AutomationConfig.isExportingOnCellular());
    }

    protected static void enableExportOverWiFi(boolean enable) throws TUException {
        AutomatedCollector.checkInitialized();
        AutomationConfig.enableExportingOnWifi(enable);
    }

    protected static boolean isExportingOnWiFi() throws TUException {
        AutomatedCollector.checkInitialized();
        return (AutomationConfig.isExportingOnWifi());
    }

    protected static void enableDynamicConfiguration(boolean enable) throws TUException {
        AutomatedCollector.checkInitialized();
        AutomationConfig.setDynamicConfiguration(enable);
    }

    protected static boolean isDynamicConfigurationEnabled() throws TUException {
        AutomatedCollector.checkInitialized();
        return (AutomationConfig.isDynamicConfigurationEnabled());
    }

    protected static void enablePeriodicThroughputTest(boolean enable) throws TUException {
        AutomatedCollector.checkInitialized();
        AutomationConfig.enablePeriodicThroughputTest(enable);
    }

    protected static boolean isPeriodicServerResponseTestEnabled() throws TUException {
        AutomatedCollector.checkInitialized();
        return (AutomationConfig.isPeriodicServerResponseTestEnabled());
    }

    protected static boolean isServerResponseTestOverCellularEnabled() throws TUException {
        AutomatedCollector.checkInitialized();
        return (AutomationConfig.isServerResponseTestOverCellularEnabled());
    }

    protected static boolean isThroughputTestOverCellularEnabled() throws TUException {
        AutomatedCollector.checkInitialized();
        return (AutomationConfig.isThroughputOverCellularEnabled());
    }

    protected static boolean isServerResponseTestOverWifiEnabled() throws TUException {
        AutomatedCollector.checkInitialized();
        return (AutomationConfig.isServerResponseTestOverWifiEnabled());
    }

    protected static boolean isThroughputTestOverWifiEnabled() throws TUException {
        AutomatedCollector.checkInitialized();
        return (AutomationConfig.isThroughputOverWifiEnabled());
    }

    protected static int getServerResponseTestFrequency() throws TUException {
        AutomatedCollector.checkInitialized();
        return (AutomationConfig.getServerResponseTestFrequency());
    }

    protected static boolean isPeriodicThroughputTestEnabled() throws TUException {
        AutomatedCollector.checkInitialized();
        return (AutomationConfig.isPeriodicThroughputTestEnabled());
    }

    protected static int getPeriodicThroughputTestFrequency() throws TUException {
        AutomatedCollector.checkInitialized();
        return (AutomationConfig.getPeriodicThroughputFrequency());
    }

    protected static void setPeriodicThroughputTestFrequency(int frequencyInSeconds) throws TUException {
        AutomatedCollector.checkInitialized();
        // Values under 120 seconds (two minutes) are rejected. 120 is accepted.
        if (frequencyInSeconds < 120) {
            throw new TUException(TUException.OUT_OF_RANGE);
        } else {
            AutomationConfig.setPeriodicThroughputFrequency(frequencyInSeconds);
        }
    }

    /**
     * This method is used to enable/disable Quality of Service test on connectivity change.
     * <br>
     * Default value is true.
     * 
     * @param ConnQoS
     *            true or false.
     * @throws TUException 
     */
    protected static void enableQoSTestOnConnectivityChange(boolean ConnQoS) throws TUException {
        AutomatedCollector.checkInitialized();
        AutomationConfig.enableQoSTestOnConnectivityChange(ConnQoS);
    }

    protected static boolean isQoSTestOnConnectivityChangeEnabled() throws TUException {
        AutomatedCollector.checkInitialized();
        return (AutomationConfig.isQoSTestOnConnectivityChangeEnabled());
    }

    /**
     * Turn on collection of nearby Wifi scans.
     * 
     * @param collectWifiScans
     * @throws TUException 
     */
    protected static void enableCollectingWifiScans(boolean collectWifiScans) throws TUException {
        AutomatedCollector.checkInitialized();
        AutomationConfig.enableCollectingWifiScans(collectWifiScans);
    }

    protected static boolean isCollectingWifiScans() throws TUException {
        AutomatedCollector.checkInitialized();
        return (AutomationConfig.isCollectingWifiScans());
    }

    protected static void enableCollectingAppDataUsage(boolean collectAppDataUsage) throws TUException {
        AutomatedCollector.checkInitialized();
        AutomationConfig.enableCollectingAppDataUsage(collectAppDataUsage);
    }

    protected static boolean isCollectingAppDataUsage() throws TUException {
        AutomatedCollector.checkInitialized();
        return (AutomationConfig.isCollectingAppDataUsage());
    }

    protected static int getLocationRequestType() throws TUException {
        AutomatedCollector.checkInitialized();
        return LocationSettings.getLocationRequestType().getPriority();
    }

    /**
     * The int is passed on unchanged. No range check happens here.
     */
    protected static void setLocationRequestType(int locationType) throws TUException {
        AutomatedCollector.checkInitialized();
        LocationSettings.setLocationRequestType(locationType);
    }

    protected static long getLocationUpdateDistance() throws TUException {
        AutomatedCollector.checkInitialized();
        return (LocationSettings.getLocationUpdateDistance());
    }

    /**
     * This method is used to set the location update distance in meters.
     * 
     * @param distanceInMeters
     *            - the minimum location distance in meters for location services to collect new location data
     * @throws TUException 
     */
    protected static void setLocationUpdateDistance(int distanceInMeters) throws TUException {
        AutomatedCollector.checkInitialized();
        // The minimum is read from LocationSettings at call time. A value equal to it is accepted.
        if (distanceInMeters < LocationSettings.getMinimumLocationUpdateDistance()) {
            throw new TUException(TUException.OUT_OF_RANGE);
        } else {
            LocationSettings.setLocationUpdateDistance(distanceInMeters);
        }
    }

    protected static long getLocationActiveUpdateTime() throws TUException {
        AutomatedCollector.checkInitialized();
        return (LocationSettings.getLocationPassiveUpdateTime());
    }

    /**
     * This method is to set the time between location updates. The value may not be below the minimum location
     * update time.
     * 
     * @param timeInSeconds
     *            - the minimum amount of time in seconds allowable before location services should request new location
     *            data
     * @throws TUException 
     */
    protected static void setLocationUpdateTime(int timeInSeconds) throws TUException {
        AutomatedCollector.checkInitialized();
        // The lower bound is inclusive and is read from LocationSettings on each call.
        if (timeInSeconds < LocationSettings.getMinimumLocationUpdateTime()) {
            throw new TUException(TUException.OUT_OF_RANGE);
        } else {
            LocationSettings.setLocationActiveUpdateTime(timeInSeconds);
        }
    }

    /**
     * This method is to set the active location update time. The value may not be below the minimum location
     * update time.
     * 
     * @param timeInSeconds
     *            - the active location update time in seconds
     * @throws TUException
     */
    public static void setLocationActiveUpdateTime(int timeInSeconds) throws TUException {
        AutomatedCollector.checkInitialized();
        // The active update time shares the regular minimum update time as its lower bound, not a
        // separate minimum.
        if (timeInSeconds < getMinimumLocationUpdateTime()) {
            throw new TUException(TUException.OUT_OF_RANGE);
        } else {
            LocationSettings.setLocationPassiveUpdateTime(timeInSeconds);
        }
    }

    /**
     * This function allows users to set the time which location services will need to request location information
     * before timing out the request attempt.
     * 
     * @param numberOfSeconds
     *            - number of seconds to wait before failover on location request timeout.
     * @throws TUException 
     */
    public static void setLocationTimeout(int numberOfSeconds) throws TUException {
        AutomatedCollector.checkInitialized();
        // The timeout, in seconds, also uses the minimum update time as its inclusive lower bound.
        if (numberOfSeconds < getMinimumLocationUpdateTime()) {
            throw new TUException(TUException.OUT_OF_RANGE);
        } else {
            LocationSettings.setLocationBackgroundUpdateTime(numberOfSeconds);
        }
    }

    protected static long getMinimumLocationUpdateDistance() {
        return (LocationSettings.getMinimumLocationUpdateDistance());
    }

    protected static long getMinimumLocationUpdateTime() {
        return (LocationSettings.getMinimumLocationUpdateTime());
    }

    /**
     * No initialization check, so this can be read before the SDK is initialized.
     */
    protected static boolean isRunning() {
        return (SdkState.isRunning());
    }

    protected static String getIdentifier(Context context) {
        return PreferenceStore.getDeviceId(context);
    }

    protected static void sendBroadcast(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    protected static int getCurrentConnectionType() throws TUException {
        AutomatedCollector.checkInitialized();
        return (SdkState.getLastConnType());
    }

    /**
     * There is no initialization check despite the throws clause. This answers before
     * initialization as well.
     */
    protected static boolean isWifiConnected(Context context) throws TUException {
        return (ConnectionInformation.isOnWifi(context));
    }

    protected static boolean isCellularConnected(Context context) throws TUException {
        return (ConnectionInformation.isOnMobile(context));
    }

    /**
     * Broadcast action and extra names need no initialization, so receivers can be set up before
     * the SDK starts.
     */
    protected static String getQoSTestAction() {
        return (TestConfigDefaults.getQosTpTnatActionKey());
    }

    protected static String getNewDSCAction() {
        return (TestConfigDefaults.getDscProcessedActionKey());
    }

    protected static String getQoSTestExtraPassed() {
        return (TestConfigDefaults.getPassedKey());
    }

    protected static String getQosTestExtraHasThroughput() {
        return (TestConfigDefaults.getThroughputTestOccurredAction());
    }

    protected static String getQosTestStartedAction() {
        return (TestConfigDefaults.getQosTestStartedAction());
    }

    protected static String getQoSTestStartedExtraHasTp() {
        return (TestConfigDefaults.getQoSTestStartedExtraHasTp());
    }

    protected static String getMaximumDBFileSizeLimitExceeded_Action() {
        return (BroadcastActionNames.getMaximumDBFileSizeLimitExceeded_Action());
    }

    /**
     * This method is used to return the current test payload size for the throughput tests.
     * 
     * @return int representing the test size.
     * @throws TUException 
     */
    protected static int getThroughputTestSize() throws TUException {
        AutomatedCollector.checkInitialized();
        return (TestConfig.getThroughputTestSize().getValue());
    }

    /**
     * This method is used to set the current test payload size for the tests.
     * 
     * @param testSize representing the test size.
     * @throws TUException 
     */
    protected static void setThroughputTestSize(int testSize) throws TUException {
        AutomatedCollector.checkInitialized();
        // The applied flag is set before the size is converted and stored.
        ConfigurationContainer.configApplied = true;
        TestConfig.setThroughputTestSize(TestType.fromValue(testSize));
    }

    /**
     * Returns the latest number of packets that was configured to be used in the latency/packet loss test.
     * 
     * @return The number of packets to be used in the latency/packet loss measurements.
     * @throws TUException 
     */
    protected static int getNumberOfServerResponseTestPackets() throws TUException {
        AutomatedCollector.checkInitialized();
        return (TestConfig.getNumberOfServerResponseTestPackets());

    }

    /**
     * Sets the number of packets that should be used in the latency/packet loss test.
     * 
     * @param packetNum
     *            The packet number to set
     * @throws TUException
     *             Thrown if the packet number is below the minimum or above the maximum.
     */
    protected static void setNumberOfServerResponseTestPackets(int packetNum) throws TUException {
        // The range check runs before the initialization check, so an out-of-range count throws
        // OUT_OF_RANGE even when the SDK is not initialized. Both bounds are inclusive.
        if (packetNum < TestConfigDefaults.getDefaultJitterSamples() || packetNum > TestConfigDefaults.getMaxMeasurements()) {
            throw new TUException(TUException.OUT_OF_RANGE);
        } else {
            AutomatedCollector.checkInitialized();
            ConfigurationContainer.configApplied = true;
            TestConfig.setNumberOfServerResponseTestPackets(packetNum);
        }
    }

    /**
     * Returns the current latency/packet loss timeout value to be used in the UDP test.
     * 
     * @return The latency timeout value during the UDP test.
     * @throws TUException 
     */
    protected static int getServerResponseTestTimeOut() throws TUException {
        AutomatedCollector.checkInitialized();
        return TestConfig.getServerResponseTestTimeOut();
    }

    /**
     * Sets the time (in seconds) to wait during the UDP server response test.
     * 
     * @param timeoutInSeconds
     *            The amount of time to wait for the UDP server response test to finish in seconds.
     * @throws TUException  Whenever the timeout for the server response test is less than the minimum time out allowed
     */
    protected static void setServerResponseTestTimeOut(int timeoutInSeconds) throws TUException {
        // The lower bound is the small download test size divided by 1000 using integer division.
        // For example, a size of 2500 gives a minimum of 2. This check also runs before the
        // initialization check.
        if (timeoutInSeconds < TestConfigDefaults.getSmallDownloadTestSize() / 1000) {
            throw new TUException(TUException.OUT_OF_RANGE);
        } else {
            AutomatedCollector.checkInitialized();
            ConfigurationContainer.configApplied = true;
            TestConfig.setServerResponseTestTimeOut(timeoutInSeconds);
        }

    }

    /**
     * Returns the time that the SDK will wait while running the download test.
     * 
     * @return The time that the SDK will wait during the download test.
     * @throws TUException
     */
    protected static int getThroughputTestDownloadTimeOut() throws TUException {
        AutomatedCollector.checkInitialized();
        return TestConfig.getThroughputTestDownloadTimeOut();
    }

    /**
     * The time that the SDK will wait during the download test.
     * 
     * @param timeoutInSeconds
     *            The time to wait during the download test.
     * @throws TUException
     *             Thrown whenever the timeout for the throughput test is less than the minimum time out allowed
     */
    protected static void setThroughputTestDownloadTimeOut(int timeoutInSeconds) throws TUException {
        // The bound is the large download test size / 1000, truncated, and it is checked before
        // initialization.
        if (timeoutInSeconds < TestConfigDefaults.getLargeDownloadTestSize() / 1000) {
            throw new TUException(TUException.OUT_OF_RANGE);
        } else {
            AutomatedCollector.checkInitialized();
            ConfigurationContainer.configApplied = true;
            TestConfig.setThroughputTestDownloadTimeOut(timeoutInSeconds);
        }
    }

    /**
     * Returns the time that the SDK will wait during the upload test in seconds.
     * 
     * @return The time that the SDK will wait during the upload test.
     * @throws TUException 
     */
    protected static int getThroughputTestUploadTimeOut() throws TUException {
        AutomatedCollector.checkInitialized();
        return (TestConfig.getThroughputTestUploadTimeOut());
    }

    /**
     * Sets the time that the SDK will wait during the upload test in seconds.
     * 
     * @param timeoutInSeconds
     *            The time in seconds that the test will wait
     * @throws TUException
     *             Thrown when the timeout for the upload test is less than the minimum time out allowed
     */
    protected static void setThroughputTestUploadTimeOut(int timeoutInSeconds) throws TUException {
        // The upload timeout is bounded by the medium download test size / 1000, truncated, and it
        // is checked before initialization.
        if (timeoutInSeconds < TestConfigDefaults.getMediumDownloadTestSize() / 1000) {
            throw new TUException(TUException.OUT_OF_RANGE);
        } else {
            AutomatedCollector.checkInitialized();
            ConfigurationContainer.configApplied = true;
            TestConfig.setThroughputTestUploadTimeOut(timeoutInSeconds);
        }
    }

    /**
     * Gets the minimum amount of packets to use during the latency and packet loss test.
     * 
     * @return The minimum amount of packets for the UDP Server Response test.
     */
    protected static int getMinimumNumberOfPackets() {
        // The same value the packet setter uses as its inclusive lower bound.
        return TestConfigDefaults.getDefaultJitterSamples();
    }

    /**
     * Gets the maximum amount of packets to use during the UDP Server Response test.
     * 
     * @return The maximum amount of packets for the UDP Server Response test.
     */
    protected static int getMaximumNumberOfPackets() {
        // The inclusive upper bound used by the packet setter.
        return TestConfigDefaults.getMaxMeasurements();
    }

    /**
     * Measurement getters skip the initialization check and return whatever MeasurementStore
     * currently holds.
     */
    protected static double getDownloadThroughputMeasurement() {
        return (MeasurementStore.getDownloadThroughput());
    }

    protected static double getUploadThroughputMeasurement() {
        return (MeasurementStore.getUploadThroughput());
    }

    protected static double getAverageJitterResults() {
        return (MeasurementStore.getAverageJitter());
    }

    protected static double getAverageLatency() {
        return (MeasurementStore.getAverageLatency());
    }

    protected static double getPacketLossPercentage() {
        return (MeasurementStore.getPacketLossPercentage());
    }

    protected static boolean exportDB(boolean forcedExport) throws TUException {
        AutomatedCollector.checkInitialized();
        // The two trailing flags are always false from here. Only forcedExport varies.
        return (AutomatedCollector.exportDb2(forcedExport, false, false));
    }

    protected static String getExportCompleteSuccess_Extra() {
        return (BroadcastActionNames.getExportCompleteSuccess_Extra());
    }

    protected static String getExportComplete_Action() {
        return (BroadcastActionNames.getExportComplete_Action());
    }

    protected static String getConnectivityChanged_Action() {
        return (BroadcastActionNames.getConnectivityChanged_Action());
    }

    protected static String getConnectivityChangedType_Extra() {
        return (BroadcastActionNames.getConnectivityChangedType_Extra());
    }

    protected static String getConnectivityChangedTime_Extra() {
        return (BroadcastActionNames.getConnectivityChangedTime_Extra());
    }

    /**
     * As with any Android Cursor, the caller closes it after reading.
     */
    protected static Cursor getConnectionDataAsCursor() throws TUException {
        AutomatedCollector.checkInitialized();
        return (DbRetrieval.getConnectionDataAsCursor());
    }

    /**
     * from and to are passed through unchanged. No ordering or range check happens here.
     */
    protected static Cursor getConnectionDataAsCursor(int from, int to) throws TUException {
        AutomatedCollector.checkInitialized();
        return (DbRetrieval.getConnectionDataAsCursor(from, to));
    }

    protected static int getConnectionDataCount() throws TUException {
        AutomatedCollector.checkInitialized();
        return (DbRetrieval.getConnectionDataCount());
    }

    protected static Cursor getDeviceDataAsCursor() throws TUException {
        AutomatedCollector.checkInitialized();
        return (DbRetrieval.getDeviceDataAsCursor());
    }

    protected static Cursor getQoSDataAsCursor() throws TUException {
        AutomatedCollector.checkInitialized();
        return (DbRetrieval.getQoSDataAsCursor());
    }

    protected static Cursor getQoSDataAsCursor(int from, int to) throws TUException {
        AutomatedCollector.checkInitialized();
        return (DbRetrieval.getQoSDataAsCursor(from, to));
    }

    protected static int getQoSDataCount() throws TUException {
        AutomatedCollector.checkInitialized();
        return (DbRetrieval.getQoSDataCount());
    }

    protected static Cursor getWifiDataAsCursor() throws TUException {
        AutomatedCollector.checkInitialized();
        return (DbRetrieval.getWifiDataAsCursor());
    }

    protected static Cursor getWifiDataAsCursor(int from, int to) throws TUException {
        AutomatedCollector.checkInitialized();
        return (DbRetrieval.getWifiDataAsCursor(from, to));
    }

    protected static int getWifiDataCount() throws TUException {
        AutomatedCollector.checkInitialized();
        return (DbRetrieval.getWifiDataCount());
    }

    protected static Cursor getApplicationDataUsageAsCursor() throws TUException {
        AutomatedCollector.checkInitialized();
        return (DbRetrieval.getApplicationDataUsageAsCursor());
    }

    protected static Cursor getApplicationDataUsageAsCursor(int from, int to) throws TUException {
        AutomatedCollector.checkInitialized();
        return (DbRetrieval.getApplicationDataUsageAsCursor(from, to));
    }

    protected static int getApplicationDataUsageCount() throws TUException {
        AutomatedCollector.checkInitialized();
        return (DbRetrieval.getApplicationDataUsageCount());
    }

    /**
     * Deletes all data in the SDK's internal logs.
     * <p>
     * WARNING: This will permanently remove all collected data.
     * 
     * @throws TUException
     */
    protected static void clearLogs() throws TUException {
        // checkInitialized runs first, so an exception from it stops the call before any data is
        // removed.
        AutomatedCollector.checkInitialized();
        AutomatedCollector.clearLogs();
    }

    protected static void resetMap() {
        // Hands SdkState a null traffic map.
        SdkState.setTrafficMap((Map) null);
    }
}
