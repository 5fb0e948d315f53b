/*
 * Holds, as static members, the key strings that label QoS test results and NAT lifecycle events,
 * the fixed sizes, counts, timeouts and weights used for tests, and a few mutable fields for the
 * current test state. Every member is static, so one copy of each value is shared across the
 * process. Static fields are initialized top to bottom, and several of the mutable defaults near
 * the end are computed from constants declared above them. Most keys start with "TTQoS:" or
 * "TNAT:", but the two NAT stop keys have no prefix.
 */
package com.pritavex.sdk.framework;

import android.content.Context;

import java.util.ArrayList;

/**
 * QoSConfig is used to store and retrieve various configurable settings and values that the SDK uses across its processes and modules.
 */
class QoSConfig {

    // Results Keys
    static final String lastThroughputTestTime = "TTQoS: LAST_THROUGHPUT_TEST_TIME";
    /**
     * Like lastThroughputTestTime, this key is read directly as a field rather than through a
     * getter like most keys below.
     */
    static final String lastServerResponseTestTime = "TTQoS: LAST_SERVER_RESPONSE_TEST_TIME";

    // Result extrakeys
    static String getQosTestStoppedKey() {
        // This getter returns a literal rather than a field. The text equals qosTestStoppedKey,
        // which is declared further down, so both give the same key.
        return "TTQoS: QOS_TEST_STOPPED";
    }

    /**
     * These four getters also return literals that match the private endTx/endRx fields declared
     * later. Changing one spelling without the other would make the two disagree.
     */
    static String getEndTxByteCountKey() {
        return "TTQoS: END_TX_BYTE_COUNT";
    }

    static String getEndRxByteCountKey() {
        return "TTQoS: END_RX_BYTE_COUNT";
    }

    static String getEndTxPacketCountKey() {
        return "TTQoS: END_TX_PACKET_COUNT";
    }

    static String getEndRxPacketCountKey() {
        return "TTQoS: END_RX_PACKET_COUNT";
    }


    /**
     * Both thresholds are computed once at class load from TUException's default error code, so
     * changing that code changes both.
     */
    private static final int baseThreshold = TUException.getDefaultErrorCode();
    /**
     * Integer division truncates toward zero, so an odd code loses its remainder. For example, 7
     * gives 3 and -7 gives -3.
     */
    private static final int halfBaseThreshold = TUException.getDefaultErrorCode() / 2;

    protected static int getBaseThreshold() {
        return baseThreshold;
    }

    public static int getHalfBaseThreshold() {
        return halfBaseThreshold;
    }

    /**
     * This is the action key for QoS test events. The NAT side has its own TNAT-prefixed key in
     * natQoStpActionKey.
     */
    private static final String qoStpActionKey = "TTQoS: QoSTP_Action";

    static String getQoStpActionKey() {
        return qoStpActionKey;
    }

    private static final String passedKey = "TTQoS: PASSED";

    static String getPassedKey() {
        return passedKey;
    }

    private static final String throughputTestOccurredKey = "TTQoS: THROUGHPUT_TEST_OCCURRED";

    static String getThroughputTestOccurredKey() {
        return throughputTestOccurredKey;
    }

    private static final String startTimeKey = "TTQoS: START_TIME";

    static String getStartTimeKey() {
        return startTimeKey;
    }

    private static final String endTimeKey = "TTQoS: END_TIME";

    static String getEndTimeKey() {
        return endTimeKey;
    }

    private static final String testStartedKey = "TTQoS: TEST_STARTED";

    static String getTestStartedKey() {
        return testStartedKey;
    }

    /**
     * The text is identical to throughputTestOccurredKey, so getThroughputOccurredAltKey and
     * getThroughputTestOccurredKey address the same entry.
     */
    private static final String throughputTestOccurredDupKey = "TTQoS: THROUGHPUT_TEST_OCCURRED";

    static String getThroughputOccurredAltKey() {
        return throughputTestOccurredDupKey;
    }

    private static final String endTxByteCountKey = "TTQoS: END_TX_BYTE_COUNT";

    private static final String endRxByteCountKey = "TTQoS: END_RX_BYTE_COUNT";

    private static final String endTxPacketCountKey = "TTQoS: END_TX_PACKET_COUNT";

    private static final String endRxPacketCountKey = "TTQoS: END_RX_PACKET_COUNT";

    private static final String qosTestStoppedKey = "TTQoS: QOS_TEST_STOPPED";

    private static final String connectionIdKey = "TTQoS: CONNECTION_ID";

    static String getConnectionIdKey() {
        return connectionIdKey;
    }

    private static final String dltpTestSizeKey = "TTQoS: DLTP_TEST_SIZE";

    static String getDltpTestSizeKey() {
        return dltpTestSizeKey;
    }

    private static final String ultpTestSizeKey = "TTQoS: ULTP_TEST_SIZE";

    static String getUltpTestSizeKey() {
        return ultpTestSizeKey;
    }

    private static final String testTriggerKey = "TTQoS: TEST_TRIGGER";

    static String getTestTriggerKey() {
        return testTriggerKey;
    }

    /**
     * Server response, DLTP and ULTP each have a DNS key and an IP key, so a result can hold both
     * values for each of the three separately.
     */
    private static final String serverResponseDnsKey = "TTQoS: SERVER_RESPONSE_DNS";

    static String getServerResponseDnsKey() {
        return serverResponseDnsKey;
    }

    private static final String serverResponseIpKey = "TTQoS: SERVER_RESPONSE_IP";

    static String getServerResponseIpKey() {
        return serverResponseIpKey;
    }

    private static final String dltpDnsKey = "TTQoS: DLTP_DNS";

    static String getDltpDnsKey() {
        return dltpDnsKey;
    }

    private static final String dltpIpKey = "TTQoS: DLTP_IP";

    static String getDltpIpKey() {
        return dltpIpKey;
    }

    private static final String ultpDnsKey = "TTQoS: ULTP_DNS";

    static String getUltpDnsKey() {
        return ultpDnsKey;
    }

    private static final String ultpIpKey = "TTQoS: ULTP_IP";

    static String getUltpIpKey() {
        return ultpIpKey;
    }

    // Latency Results keys

    private static final String avgJitterKey = "TTQoS: AVG_JITT";

    /**
     * The jitter keys come as a max/min/avg trio, and the latency keys below follow the same
     * pattern.
     */
    static String getAvgJitterKey() {
        return avgJitterKey;
    }

    private static final String maxJitterKey = "TTQoS: MAX_JITT";

    static String getMaxJitterKey() {
        return maxJitterKey;
    }

    private static final String minJitterKey = "TTQoS: MIN_JITT";

    static String getMinJitterKey() {
        return minJitterKey;
    }

    private static final String avgLatencyKey = "TTQoS: AVG_LAT";

    static String getAvgLatencyKey() {
        return avgLatencyKey;
    }

    private static final String maxLatencyKey = "TTQoS: MAX_LAT";

    static String getMaxLatencyKey() {
        return maxLatencyKey;
    }

    private static final String minLatencyKey = "TTQoS: MIN_LAT";

    static String getMinLatencyKey() {
        return minLatencyKey;
    }

    /**
     * Packet results store raw counts, with percentage keys for loss and for discards.
     * Out-of-sequence packets have only a count.
     */
    private static final String packetsSentKey = "TTQoS: PACKETS_SENT";

    static String getPacketsSentKey() {
        return packetsSentKey;
    }

    private static final String packetsLostKey = "TTQoS: PACKETS_LOST";

    static String getPacketsLostKey() {
        return packetsLostKey;
    }

    private static final String packetLostPercentKey = "TTQoS: PACKET_LOST_PERCENT";

    static String getPacketLostPercentKey() {
        return packetLostPercentKey;
    }

    private static final String packetsOutOfSeqKey = "TTQoS: PACKETS_OUT_OF_SEQ";

    static String getPacketsOutOfSeqKey() {
        return packetsOutOfSeqKey;
    }

    private static final String packetsDiscardedKey = "TTQoS: PACKETS_DISCARDED";

    static String getPacketsDiscardedKey() {
        return packetsDiscardedKey;
    }

    private static final String packetsDiscardPercentKey = "TTQoS: PACKETS_DISCARD_PERCENT";

    static String getPacketsDiscardPercentKey() {
        return packetsDiscardPercentKey;
    }

    // Throughput Results keys

    private static final String downloadThroughputKey = "TTQoS: DOWNLOAD_THROUGHPUT";

    /**
     * Each direction has a rate key and a separate bytes key, followed by a fuller set: max and
     * min each with a count, avg, byte count, list and total measurement count.
     */
    static String getDownloadThroughputKey() {
        return downloadThroughputKey;
    }

    private static final String downloadThroughputBytesKey = "TTQoS: DOWNLOAD_THROUGHPUT_BYTES";

    static String getDownloadThroughputBytesKey() {
        return downloadThroughputBytesKey;
    }

    private static final String uploadThroughputKey = "TTQoS: UPLOAD_THROUGHPUT";

    static String getUploadThroughputKey() {
        return uploadThroughputKey;
    }

    private static final String uploadThroughputBytesKey = "TTQoS: UPLOAD_THROUGHPUT_BYTES";

    static String getUploadThroughputBytesKey() {
        return uploadThroughputBytesKey;
    }

    private static final String downloadMaxKey = "TTQoS: DOWNLOAD_THROUGHPUT_MAX";

    static String getDownloadMaxKey() {
        return downloadMaxKey;
    }

    private static final String downloadMaxCountKey = "TTQoS: DOWNLOAD_THROUGHPUT_MAX_COUNT";

    static String getDownloadMaxCountKey() {
        return downloadMaxCountKey;
    }

    private static final String downloadMinKey = "TTQoS: DOWNLOAD_THROUGHPUT_MIN";

    static String getDownloadMinKey() {
        return downloadMinKey;
    }

    private static final String downloadMinCountKey = "TTQoS: DOWNLOAD_THROUGHPUT_MIN_COUNT";

    static String getDownloadMinCountKey() {
        return downloadMinCountKey;
    }

    private static final String downloadAvgKey = "TTQoS: DOWNLOAD_THROUGHPUT_AVG";

    static String getDownloadAvgKey() {
        return downloadAvgKey;
    }

    private static final String downloadByteCountKey = "TTQoS: DOWNLOAD_THROUGHPUT_BYTECOUNT";

    static String getDownloadByteCountKey() {
        return downloadByteCountKey;
    }

    private static final String downloadListKey = "TTQoS: DOWNLOAD_THROUGHPUT_LIST";

    static String getDownloadListKey() {
        return downloadListKey;
    }

    private static final String downloadTotalMeasurementsKey = "TTQoS: DOWNLOAD_THROUGHPUT_TOTAL_NUM_MEASUREMENTS";

    static String getDownloadTotalMeasurementsKey() {
        return downloadTotalMeasurementsKey;
    }

    /**
     * The upload keys mirror the download keys one for one, with UPLOAD in place of DOWNLOAD.
     */
    private static final String uploadMaxKey = "TTQoS: UPLOAD_THROUGHPUT_MAX";

    static String getUploadMaxKey() {
        return uploadMaxKey;
    }

    private static final String uploadMaxCountKey = "TTQoS: UPLOAD_THROUGHPUT_MAX_COUNT";

    static String getUploadMaxCountKey() {
        return uploadMaxCountKey;
    }

    private static final String uploadMinKey = "TTQoS: UPLOAD_THROUGHPUT_MIN";

    static String getUploadMinKey() {
        return uploadMinKey;
    }

    private static final String uploadMinCountKey = "TTQoS: UPLOAD_THROUGHPUT_MIN_COUNT";

    static String getUploadMinCountKey() {
        return uploadMinCountKey;
    }

    private static final String uploadAvgKey = "TTQoS: UPLOAD_THROUGHPUT_AVG";

    static String getUploadAvgKey() {
        return uploadAvgKey;
    }

    private static final String uploadByteCountKey = "TTQoS: UPLOAD_THROUGHPUT_BYTECOUNT";

    static String getUploadByteCountKey() {
        return uploadByteCountKey;
    }

    private static final String uploadListKey = "TTQoS: UPLOAD_THROUGHPUT_LIST";

    static String getUploadListKey() {
        return uploadListKey;
    }

    private static final String uploadTotalMeasurementsKey = "TTQoS: UPLOAD_THROUGHPUT_TOTAL_NUM_MEASUREMENTS";

    static String getUploadTotalMeasurementsKey() {
        return uploadTotalMeasurementsKey;
    }

    /**
     * 25 * 1000 = 25000. The interval fields further down divide the three sizes by 1000 to get
     * 25, 15 and 10.
     */
    private static final int largeTestSize = 25 * 1000;

    static int getLargeTestSize() {
        return largeTestSize;
    }

    private static final int mediumTestSize = 15 * 1000;

    static int getMediumTestSize() {
        return mediumTestSize;
    }

    private static final int smallTestSize = 10 * 1000;

    static int getSmallTestSize() {
        return smallTestSize;
    }

    /**
     * The default is a TestSize constant, not one of the three int sizes above, and the testSize
     * field further down starts from it.
     */
    private static final TestSize defaultTestSize = TestSize.MEDIUM_LARGE_TEST;

    static TestSize getDefaultTestSize() {
        return defaultTestSize;
    }

    /**
     * minSampleCount and defaultSampleCount are both 20, and maxSampleCount and sampleCountLimit
     * are both 100. Each has its own getter, so callers using different getters see equal values
     * only while these literals stay in step.
     */
    private static final int minSampleCount = 20;

    static int getMinSampleCount() {
        return minSampleCount;
    }

    private static final int maxSampleCount = 100;

    static int getMaxSampleCountValue() {
        return maxSampleCount;
    }

    private static final int initialCount = 0;

    static int getInitialCount() {
        return initialCount;
    }

    private static final int defaultSampleCount = 20;

    static int getDefaultSampleCount() {
        return defaultSampleCount;
    }

    private static final int sampleCountLimit = 100;

    static int getSampleCountLimit() {
        return sampleCountLimit;
    }

    private static final int defaultThreadCount = 1;

    static int getDefaultThreadCount() {
        return defaultThreadCount;
    }

    private static final int maxMeasurementCount = 100;

    static int getMaxMeasurementCount() {
        return maxMeasurementCount;
    }

    /**
     * 5 * 1000 = 5000 milliseconds, or five seconds. The timeoutSeconds field below is a separate
     * 300-second value and is not derived from this one.
     */
    private static final int timeoutMillis = 5 * 1000;

    static int getTimeoutMillis() {
        return timeoutMillis;
    }

    /**
     * This is stored as a fraction, 0.9, not as a percentage.
     */
    private static final double passThreshold = .9;

    static double getPassThreshold() {
        return passThreshold;
    }

    /**
     * The network consent status starts as UNKNOWN.
     */
    static final AutomationConfig.ConsentState defaultNetworkStatus = AutomationConfig.ConsentState.UNKNOWN;
    static final boolean autoRefreshEnabled = true;
    static final boolean verboseLogging = true;
    /**
     * This value is in minutes, unlike the millisecond and second values elsewhere in this class;
     * 60 minutes is 3,600,000 ms.
     */
    static final int refreshIntervalMinutes = 60;
    static final boolean featureEnabled = true;

    static final int timeoutSeconds = 300;

    protected static final boolean debugMode = true;

    static final boolean fallbackEnabled = true;
    static final boolean retryOnFailure = false;

    static final boolean ignoreSimState = false;

    static final boolean forceUpload = false;
    static final boolean telemetryEnabled = true;

    static final int maxDailyRuns = 1440;

    /**
     * The two weights are each 0.5, so together they sum to 1.0.
     */
    static final double lowScoreWeight = 0.5;
    static final double highScoreWeight = 0.5;

    /**
     * 24 * 60 * 60 * 1000L = 86,400,000. The L suffix makes the last multiplication a long one,
     * although this product would also fit in an int.
     */
    static final long oneDayMillis = 24 * 60 * 60 * 1000L;

    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes.
     */
    static final long maxCacheBytes = 5 * 1024 * 1024L; // 5 MB

    /**
     * 8 * 1024 * 1024 = 8,388,608 bytes.
     */
    static final long maxUploadBytes = 8 * 1024 * 1024L; // 8 MB

    static final int sampleIntervalSeconds = 30;

    /**
     * This equals minSampleCount (20) but is a separate field, so changing one does not change the
     * other.
     */
    static final int minSamples = 20;

    static final int warmupSamples = 10;

    /**
     * 15 * 60 = 900 seconds.
     */
    static final int retryDelaySeconds = 15 * 60;

    static final LocationPriority locationPriority = LocationPriority.PRIORITY_BALANCED_POWER_ACCURACY;

    /**
     * The minimum and maximum SIM counts are both 1.
     */
    static final int minSimCount = 1;

    static final int maxSimCount = 1;

    static final boolean scheduledUploads = false;

    static final int testWindowSeconds = 120;

    static final int probeIntervalSeconds = 30;

    static final int baseOffset = 0;

    /**
     * retryLimit (5) and maxRetries (10) are separate values, and defaultRetries further down
     * copies maxRetries, not retryLimit.
     */
    static final int retryLimit = 5;

    static final int maxRetries = 10;

    /**
     * From here on the flags are not final, so any class in the package can change them at run
     * time. Because they are static, that change is visible to every reader of this class.
     */
    static boolean dataCollectionEnabled = true;

    protected static boolean networkTestingEnabled = true;

    static boolean wifiOnlyTests = true;

    static boolean backgroundTestsEnabled = true;

    static boolean roamingTestsEnabled = true;

    static boolean locationTracking = false;

    static boolean testRunning = false;

    static long lastTestTimeMillis = 0;

    /**
     * This field is a boxed Boolean, so it can be set to null, and unboxing it in a condition
     * would then throw NullPointerException.
     */
    static Boolean testPending = false;

    /**
     * The NAT initialization keys are returned as literals on each call, and their TNAT prefix
     * keeps them apart from the TTQoS result keys.
     */
    static String getNatInitializationSuccessKey() {
        return "TNAT: INITIALIZATION_SUCCESS";
    }

    static String getNatInitializationIncomingDscKey() {
        return "TNAT: INITIALIZATION_INCOMING_DSC";
    }

    static String getNatInitializationCompleteKey() {
        return "TNAT: INITIALIZATION_COMPLETE";
    }

    /**
     * These two keys lack the TNAT prefix used by the other NAT keys, so they must be matched
     * exactly as written.
     */
    static String getNatStopActionKey() {
        return "NAT_STOP_ACTION";
    }

    static String getNatStopActionReasonKey() {
        return "NAT_STOP_ACTION_REASON";
    }


    private static final String natQoStpActionKey = "TNAT: QoSTP_Action";

    static String getNatQoStpActionKey() {
        return natQoStpActionKey;
    }

    // Key for a DSC processing event
    private static final String natDscProcessedActionKey = "TNAT: DSC_PROCESSED_Action";

    static String getNatDscProcessedActionKey() {
        return natDscProcessedActionKey;
    }

    private static final String natDscIsNewExtraKey = "TNAT: DSC_IS_NEW_EXTRA";

    static String getNatDscIsNewExtraKey() {
        return natDscIsNewExtraKey;
    }

    // Keys for the uninitialization complete extras
    private static final String natUninitCompleteKeyExtra = "TNAT: NAT_UNINITIALIZATION_COMPLETE_KEY_EXTRA";

    static String getNatUninitCompleteKeyExtra() {
        return natUninitCompleteKeyExtra;
    }

    private static final String uninitCompleteReferrerExtra = "TNAT: UNINITIALIZATION_COMPLETE_REFERRER_EXTRA";

    static String getUninitCompleteReferrerExtra() {
        return uninitCompleteReferrerExtra;
    }

    private static final String uninitCompleteIsDkExtra = "TNAT: UNINITIALIZATION_COMPLETE_IS_DK_EXTRA";

    static String getUninitCompleteIsDkExtra() {
        return uninitCompleteIsDkExtra;
    }

    // Key for NAT archives processed
    private static final String natArchiveCompleteActionKey = "TNAT: NAT_ARCHIVE_COMPLETE_ACTION";

    static String getNatArchiveCompleteActionKey() {
        return natArchiveCompleteActionKey;
    }

    /**
     * This is static, so one context is shared process-wide. getAppContext returns null until
     * setAppContext has been called.
     */
    private static Context appContext = null;

    // lifecycle flag
    private static boolean initialized = false;

    /**
     * This only records the flag. It neither checks nor sets appContext, so callers must manage
     * the two separately.
     */
    protected static void setInitialized(boolean isInit) {
        QoSConfig.initialized = isInit;
    }

    protected static Context getAppContext() {
        return appContext;
    }

    protected static void setAppContext(Context cont) {
        QoSConfig.appContext = cont;
    }

    protected static boolean isInitialized() {
        return initialized;
    }

    /**
     * These mutable static lists are shared by every user of the class. No method here adds to,
     * clears or replaces them.
     */
    static ArrayList<String> connectionIds = new ArrayList<>();
    static ArrayList<String> throughputLabels = new ArrayList<>();
    static ArrayList<String> latencyLabels = new ArrayList<>();
    static ArrayList<Double[]> measurementPairs = new ArrayList<>();

    /**
     * The byte and duration counters start at 0 and have no setters here;
     * getLastTestDurationMillis reads the current value of the duration field.
     */
    static long lastUploadBytes = 0;
    static long lastDownloadBytes = 0;
    static long lastTestDurationMillis = 0;

    /**
     * These getters read fields declared lower in the class. No static initializer here calls
     * them, so they never observe the fields before assignment.
     */
    static String getServerHost() {
        return serverHost;
    }

    static String getUploadUrl() {
        return uploadUrl;
    }

    static String getDownloadUrl() {
        return downloadUrl;
    }

    // test configuration placeholders
    static TestSize testSize = getDefaultTestSize();
    /**
     * Static initializers run in textual order. testSize just above works only because
     * defaultTestSize is declared earlier; moved below it, testSize would start as null.
     * getMinSampleCount returns a compile-time constant, so sampleCount starts at 20.
     */
    static Integer sampleCount = getMinSampleCount();
    /**
     * This starts at 1, taken from the default thread count rather than from a constant of its
     * own.
     */
    static Integer minPingCount = getDefaultThreadCount();
    static Integer shortIntervalSeconds = getSmallTestSize() / 1000; // 10
    static Integer mediumIntervalSeconds = getMediumTestSize() / 1000; //15
    static Integer longIntervalSeconds = getLargeTestSize() / 1000; //25
    /**
     * This is taken from the default count, so it starts at 20, not at maxSampleCount (100).
     */
    static Integer maxSamples = getDefaultSampleCount(); // 20

    static long getLastTestDurationMillis() {
        return lastTestDurationMillis;
    }

    /**
     * These getters return the current field values, including any changes made elsewhere in the
     * package after class load.
     */
    static TestSize getTestSize() {
        return testSize;
    }

    static Integer getSampleCount() {
        return sampleCount;
    }

    static Integer getMinPingCount() {
        return minPingCount;
    }

    static Integer getShortIntervalSeconds() {
        return shortIntervalSeconds;
    }

    static Integer getMediumIntervalSeconds() {
        return mediumIntervalSeconds;
    }

    static Integer getLongIntervalSeconds() {
        return longIntervalSeconds;
    }

    static Integer getMaxSamples() {
        return maxSamples;
    }

    /**
     * This is copied from maxRetries once at class load, giving 10. Because it is not final, later
     * writes change only defaultRetries.
     */
    static int defaultRetries = maxRetries;

    // url configurations
    private static String serverHost = "qt.example";
    /**
     * These private fields have no setter, and no code in this class reassigns them, so the host
     * and both URLs keep these values for the life of the process.
     */
    private static String uploadUrl = "https://upload.example/uploadfile";
    private static String downloadUrl = "https://download.example/download/testfile";

    /**
     * This flag is separate from testRunning. Nothing links the two, so setting one leaves the
     * other unchanged.
     */
    static boolean testInProgress = false;
    static ArrayList<String> pendingTestNames = new ArrayList<>();

    static String getDefaultConfigJson() {
        return defaultConfigJson;
    }

    /**
     * This is a one-element JSON array whose object has empty meta, conditions and config objects.
     * As a compile-time constant, it is assigned before getDefaultConfigJson can be called.
     */
    private static final String defaultConfigJson = "[{\"meta\":{},\"conditions\":{},\"config\":{}}]";
}
