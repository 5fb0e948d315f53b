/*
 * Holds the SDK's fixed defaults and the string keys used for test results, broadcast actions and
 * intent extras, exposing most of them through static getters. A mutable group of package-visible
 * defaults at the end is seeded from those constants when the class loads. A static Context and an
 * initialized flag are stored through separate setters, and nothing ties one to the other, so
 * callers set both. The String and int literals are compile-time constants and are ready before
 * any other static initializer runs, which is why a getter may sit above the field it returns.
 */
package com.pritavex.sdk.framework;

import android.content.Context;

import java.util.ArrayList;

/**
 * Every member is static, so all callers share one copy of its state, including the stored context
 * and the mutable defaults.
 */
class TestConfigDefaults
{
    //Context for host application.
    private static Context context = null;
    //Flag indicating that TestConfigDefaults is initialized with context.
    private static boolean initialized = false;

    //Default configuration values.
    static final AutomationConfig.ConsentState DEFAULT_STATUS = AutomationConfig.ConsentState.UNKNOWN;
    /**
     * Throughput and server-response tests both default to enabled.
     */
    static final boolean DEFAULT_THROUGHPUT_ENABLED = true;
    static final boolean DEFAULT_SERVER_RESPONSE_ENABLED = true;
    /**
     * The long interval at the next field but one is five times this one: 60 × 5 = 300.
     */
    static final int DEFAULT_INTERVAL_SHORT = 60;
    static final boolean DEFAULT_PERIODIC_ENABLED = true;
    static final int DEFAULT_INTERVAL_LONG = 300;
    /**
     * Declared protected rather than package-private, so subclasses in other packages can also
     * read it.
     */
    protected static final boolean DEFAULT_EXPORT_ENABLED = true;
    static final boolean DEFAULT_STORAGE_ENABLED = true;
    /**
     * Verbose, roaming and restricted modes default to off, while location defaults to on.
     */
    static final boolean DEFAULT_VERBOSE_ENABLED = false;
    static final boolean DEFAULT_ROAMING_ENABLED = false;
    static final boolean DEFAULT_RESTRICTED_ENABLED = false;
    static final boolean DEFAULT_LOCATION_ENABLED = true;
    /**
     * 24 hours × 60 minutes = 1440.
     */
    static final int MINUTES_PER_DAY = 1440;
    /**
     * The upload and download fractions sum to 1.0, an even split: 0.5 + 0.5.
     */
    static final double DEFAULT_UPLOAD_FRACTION = 0.5;
    static final double DEFAULT_DOWNLOAD_FRACTION = 0.5;
    /**
     * 24 × 60 × 60 × 1000 = 86400000 milliseconds.
     */
    static final long ONE_DAY_MILLIS = 86400000L;
    /**
     * 5 × 1024 × 1024 = 5242880 bytes.
     */
    static final long DEFAULT_STORAGE_LIMIT_BYTES = 5242880L; // 5 MiB
    /**
     * 8 × 1024 × 1024 = 8388608 bytes, so the default limit of 5 MiB sits below this maximum.
     */
    static final long MAX_STORAGE_LIMIT_BYTES = 8388608L; // 8 MiB
    /**
     * The three thresholds descend in steps of 10: 30, 20, 10.
     */
    static final int DEFAULT_HIGH_THRESHOLD = 30;
    static final int DEFAULT_MEDIUM_THRESHOLD = 20;
    static final int DEFAULT_LOW_THRESHOLD = 10;
    /**
     * Three times DEFAULT_INTERVAL_LONG: 300 × 3 = 900.
     */
    static final int DEFAULT_LOCATION_INTERVAL = 900;
    static final LocationPriority DEFAULT_LOCATION_PRIORITY = LocationPriority.PRIORITY_BALANCED_POWER_ACCURACY;
    /**
     * Both the minimum count and the step count start at 1.
     */
    static final int DEFAULT_MIN_COUNT = 1;
    static final int DEFAULT_STEP_COUNT = 1;
    static final boolean DEFAULT_FOREGROUND_ONLY = false;
    /**
     * The maximum wait is four times the minimum: 30 × 4 = 120.
     */
    static final int DEFAULT_MAX_WAIT = 120;
    static final int DEFAULT_MIN_WAIT = 30;
    static final int DEFAULT_INITIAL_DELAY = 0;
    /**
     * The retry count and retry interval are set together: 5 retries, 10 apart.
     */
    static final int DEFAULT_RETRY_COUNT = 5;
    static final int DEFAULT_RETRY_INTERVAL = 10;

    //Keys for the time of the last throughput and server response tests.
    static final String LAST_THROUGHPUT_TEST_TIME_KEY = "TTQoS: LAST_THROUGHPUT_TEST_TIME";
    /**
     * These two keys carry the same "TTQoS: " prefix as the QoS test keys below.
     */
    static final String LAST_SERVER_RESPONSE_TEST_TIME_KEY = "TTQoS: LAST_SERVER_RESPONSE_TEST_TIME";

    //Base timeout and half of it.
    private static final int BASE_TIMEOUT = TUException.getDefaultErrorCode();
    /**
     * Both timeouts come from getDefaultErrorCode when the class loads. HALF_TIMEOUT uses integer
     * division, so an odd result such as 7 gives 3, not 3.5.
     */
    private static final int HALF_TIMEOUT = TUException.getDefaultErrorCode() / 2;
    //QoS throughput test action key.
    private static final String QOSTP_ACTION_KEY = "TTQoS: QoSTP_Action";
    /**
     * Holds the same string as THROUGHPUT_TEST_OCCURRED_EXTRA, but the two are separate fields, so
     * editing one leaves the other unchanged.
     */
    private static final String THROUGHPUT_TEST_OCCURRED_ACTION = "TTQoS: THROUGHPUT_TEST_OCCURRED";
    //Key for the test start time.
    private static final String START_TIME_KEY = "TTQoS: START_TIME";
    //Key of the test started action.
    private static final String TEST_STARTED_ACTION = "TTQoS: TEST_STARTED";
    //Key of the test result.
    private static final String PASSED_KEY = "TTQoS: PASSED";

    //Key telling whether a throughput test occurred.
    private static final String THROUGHPUT_TEST_OCCURRED_EXTRA = "TTQoS: THROUGHPUT_TEST_OCCURRED";

    //Keys for Tx and Rx end byte counts.
    private static final String END_TX_BYTE_COUNT_KEY = "TTQoS: END_TX_BYTE_COUNT";
    /**
     * Rx counterpart of the Tx byte-count key above, with the same prefix and naming.
     */
    private static final String END_RX_BYTE_COUNT_KEY = "TTQoS: END_RX_BYTE_COUNT";
    //Keys for Tx and Rx end packet counts.
    private static final String END_TX_PACKET_COUNT_KEY = "TTQoS: END_TX_PACKET_COUNT";
    /**
     * Tx and Rx packet-count keys follow the byte-count pattern above.
     */
    private static final String END_RX_PACKET_COUNT_KEY = "TTQoS: END_RX_PACKET_COUNT";
    // Key for stopping the qos test.
    private static final String QOS_TEST_STOPPED_KEY = "TTQoS: QOS_TEST_STOPPED";

    /**
     * Although these getters are named as actions, they return the *_KEY constants, so the same
     * string serves as both the action and the key.
     */
    static String getQosTestStoppedAction() {
        return QOS_TEST_STOPPED_KEY;
    }

    static String getEndTxByteCountAction() {
        return END_TX_BYTE_COUNT_KEY;
    }

    static String getEndRxByteCountAction() {
        return END_RX_BYTE_COUNT_KEY;
    }

    static String getEndTxPacketCountAction() {
        return END_TX_PACKET_COUNT_KEY;
    }

    static String getEndRxPacketCountAction() {
        return END_RX_PACKET_COUNT_KEY;
    }

    /**
     * The base timeout is protected, while the half timeout below is public and can therefore be
     * reached from outside the package.
     */
    protected static int getBaseTimeout() {
        return BASE_TIMEOUT;
    }

    public static int getHalfTimeout() {
        return HALF_TIMEOUT;
    }

    static String getQosTpAction() {
        return QOSTP_ACTION_KEY;
    }

    /**
     * Key under which a test's pass or fail result is stored.
     */
    static String getPassedKey() {
        return PASSED_KEY;
    }

    /**
     * Returns the same string as getQoSTestStartedExtraHasTp, though from a different field.
     */
    static String getThroughputTestOccurredAction() {
        return THROUGHPUT_TEST_OCCURRED_ACTION;
    }

    static String getStartTimeKey() {
        return START_TIME_KEY;
    }
    //Key for the test end time.
    private static final String END_TIME_KEY = "TTQoS: END_TIME";

    /**
     * END_TIME_KEY is declared just above and START_TIME_KEY earlier; as compile-time constants,
     * both are set before any getter can run.
     */
    static String getEndTimeKey() {
        return END_TIME_KEY;
    }

    static String getQosTestStartedAction() {
        return TEST_STARTED_ACTION;
    }
    //Key for the test trigger.
    private static final String TEST_TRIGGER_KEY = "TTQoS: TEST_TRIGGER";

    /**
     * Gets the key telling whether a throughput test occurred.
     * @return throughput test occurred key
     */

    static String getQoSTestStartedExtraHasTp() {
        // Returns a string equal to getThroughputTestOccurredAction's, so a receiver cannot tell
        // the action and the extra apart by value.
        return THROUGHPUT_TEST_OCCURRED_EXTRA;
    }

    /**
     * Sets only the flag. It neither checks nor sets the context, so isInitialized can be true
     * while getContext still returns null.
     */
    protected static void setInitialized(boolean isInit) {
        initialized = isInit;
    }
    /**
     * Gets the context object.
     * @return Context object.
     */

    protected static Context getContext() {
        // Returns null until setContext has been called, because the field starts as null.
        return context;
    }

    /**
     * Sets the context object.
     * @param context Context from application.
     */
    protected static void setContext(Context context) {
        // Overwrites any earlier context, so the last call wins. The reference stays in a static
        // field for as long as the class is loaded.
        TestConfigDefaults.context = context;
    }


    /**
     * Returns the TestConfigDefaults initialized state.
     * @return True if TestConfigDefaults is initialized; otherwise false.
     */
    protected static boolean isInitialized() {
        // Reflects only the last value passed to setInitialized; it never inspects the context.
        return initialized;
    }

    /**
     * Large download test size.
     * @return int size.
     */
    static int getLargeDownloadTestSize() {
        // Returns 25000; the three sizes rise from small to large: 10000 < 15000 < 25000.
        return DOWNLOAD_TEST_SIZE_LARGE;
    }
    //Size used for download tests of type medium.

    static int getMediumDownloadTestSize() {
        // Returns 15000, the middle of the three download test sizes.
        return DOWNLOAD_TEST_SIZE_MEDIUM;
    }
    //Default number of jitter samples.

    static int getDefaultJitterSamples() {
        // Returns 20, which lies within the sample range of MIN_SAMPLES (1) to MAX_SAMPLES (100).
        return DEFAULT_JITTER_SAMPLES;
    }
    //Min number of samples.

    static int getMinSampleCount() {
        // Returns 1, which also seeds defaultServerResponsePacketSize further down.
        return MIN_SAMPLES;
    }
    //Size used for download tests of type small.

    static int getSmallDownloadTestSize() {
        // Returns 10000, the smallest of the three download test sizes.
        return DOWNLOAD_TEST_SIZE_SMALL;
    }

    /**
     * Declared after their getters; as compile-time int constants, they are already set whenever a
     * getter runs.
     */
    private static final int DOWNLOAD_TEST_SIZE_LARGE = 25000; // 25k
    private static final int DOWNLOAD_TEST_SIZE_MEDIUM = 15000; //15k
    private static final int DOWNLOAD_TEST_SIZE_SMALL = 10000; //10k
    private static final int DEFAULT_JITTER_SAMPLES = 20;
    /**
     * The caps on samples, pings and measurements are all 100.
     */
    private static final int MAX_SAMPLES = 100;
    private static final int MIN_SAMPLES = 1;
    private static final int MAX_PINGS = 100;
    private static final int DEFAULT_DELAY = 0;
    private static final int DEFAULT_LATENCY_SAMPLES = 20;
    private static final int MAX_MEASUREMENTS = 100;
    /**
     * 5000 ms is 5 seconds between pings.
     */
    private static final int PING_INTERVAL_MS = 5000;

    static TestType getTestSizeTier() {
        // Returns the final tier constant; getTestSizeLevel returns the mutable copy made from it
        // at class load.
        return TEST_SIZE_TIER;
    }
    //Default test size tier.
    private final static TestType TEST_SIZE_TIER = TestType.MEDIUM_LARGE_TEST;

    static int getMaxMeasurements() {
        return MAX_MEASUREMENTS;
    }

    static int getDefaultDelay() {
        return DEFAULT_DELAY;
    }

    /**
     * Returns 20, the same count as the default jitter samples.
     */
    static int getDefaultLatencySamples() {
        return DEFAULT_LATENCY_SAMPLES;
    }

    static int getMaxSamples() {
        return MAX_SAMPLES;
    }

    static int getMaxPings() {
        return MAX_PINGS;
    }

    static int getPingIntervalMs() {
        return PING_INTERVAL_MS;
    }
    //QoS test trigger key.
    static String getTestTriggerKey() {
        // Key under which the trigger that started a QoS test is stored.
        return TEST_TRIGGER_KEY;
    }

    //Connection id key.
    private static final String CONNECTION_ID_KEY = "TTQoS: CONNECTION_ID";

    /**
     * Gets the connection ID key.
     * @return  Connection ID key.
     */
    static String getConnectionIdKey() {
        // Key for the connection identifier attached to test data.
        return CONNECTION_ID_KEY;
    }

    //Keys for latency test results.
    static String getAvgJitterKey() {
        // The jitter and latency getters each come in average, maximum and minimum forms, all with
        // the "TTQoS: " prefix.
        return AVG_JITT_KEY;
    }

    static String getMaxJitterKey() {
        return MAX_JITT_KEY;
    }

    static String getMinJitterKey() {
        return MIN_JITT_KEY;
    }

    static String getAvgLatencyKey() {
        return AVG_LAT_KEY;
    }

    static String getMaxLatencyKey() {
        return MAX_LAT_KEY;
    }

    static String getMinLatencyKey() {
        return MIN_LAT_KEY;
    }

    /**
     * The packet getters cover sent, lost, out-of-sequence and discarded counts, with separate
     * keys for the lost and discarded percentages.
     */
    static String getPacketsSentKey() {
        return PACKETS_SENT_KEY;
    }

    static String getPacketsLostKey() {
        return PACKETS_LOST_KEY;
    }

    static String getPacketLostPercentKey() {
        return PACKET_LOST_PERCENT_KEY;
    }

    static String getPacketsOutOfSeqKey() {
        return PACKETS_OUT_OF_SEQ_KEY;
    }

    static String getPacketsDiscardedKey() {
        return PACKETS_DISCARDED_KEY;
    }

    static String getPacketsDiscardPercentKey() {
        return PACKETS_DISCARD_PERCENT_KEY;
    }

    //Test size keys.
    static String getDlTpTestSizeKey() {
        // Keys recording the test size used for the download and upload throughput tests.
        return DLTP_TEST_SIZE_KEY;
    }

    static String getUlTpTestSizeKey() {
        return ULTP_TEST_SIZE_KEY;
    }

    //Keys for throughput test results.
    static String getDownloadThroughputKey() {
        // Throughput result keys exist in matching download and upload pairs, so a change to one
        // side usually has a twin on the other.
        return DOWNLOAD_THROUGHPUT_KEY;
    }

    static String getUploadThroughputKey() {
        return UPLOAD_THROUGHPUT_KEY;
    }

    static String getDownloadThroughputBytesKey() {
        return DOWNLOAD_THROUGHPUT_BYTES_KEY;
    }

    static String getUploadThroughputBytesKey() {
        return UPLOAD_THROUGHPUT_BYTES_KEY;
    }


    /**
     * The DNS and IP keys for the server response, download and upload tests follow the same
     * SUFFIX_DNS and SUFFIX_IP pattern.
     */
    static String getServerResponseDnsKey() {
        return SERVER_RESPONSE_DNS_KEY;
    }

    static String getServerResponseIpKey() {
        return SERVER_RESPONSE_IP_KEY;
    }

    static String getDlTpDnsKey() {
        return DLTP_DNS_KEY;
    }

    static String getDlTpIpKey() {
        return DLTP_IP_KEY;
    }

    static String getUlTpDnsKey() {
        return ULTP_DNS_KEY;
    }

    static String getUlTpIpKey() {
        return ULTP_IP_KEY;
    }

    /**
     * Each max and min key has a companion count key, and the average, byte count, list and
     * measurement-total keys complete each direction.
     */
    static String getDownloadThroughputMaxKey() {
        return DOWNLOAD_THROUGHPUT_MAX_KEY;
    }

    static String getDownloadThroughputMaxCountKey() {
        return DOWNLOAD_THROUGHPUT_MAX_COUNT_KEY;
    }

    static String getDownloadThroughputMinKey() {
        return DOWNLOAD_THROUGHPUT_MIN_KEY;
    }

    static String getDownloadThroughputMinCountKey() {
        return DOWNLOAD_THROUGHPUT_MIN_COUNT_KEY;
    }

    static String getDownloadThroughputAvgKey() {
        return DOWNLOAD_THROUGHPUT_AVG_KEY;
    }

    static String getDownloadThroughputBytecountKey() {
        return DOWNLOAD_THROUGHPUT_BYTECOUNT_KEY;
    }

    static String getDownloadThroughputListKey() {
        return DOWNLOAD_THROUGHPUT_LIST_KEY;
    }

    static String getDownloadThroughputTotalNumMeasurementsKey() {
        return DOWNLOAD_THROUGHPUT_TOTAL_NUM_MEASUREMENTS_KEY;
    }

    static String getUploadThroughputMaxKey() {
        return UPLOAD_THROUGHPUT_MAX_KEY;
    }

    static String getUploadThroughputMaxCountKey() {
        return UPLOAD_THROUGHPUT_MAX_COUNT_KEY;
    }

    static String getUploadThroughputMinKey() {
        return UPLOAD_THROUGHPUT_MIN_KEY;
    }

    static String getUploadThroughputMinCountKey() {
        return UPLOAD_THROUGHPUT_MIN_COUNT_KEY;
    }

    static String getUploadThroughputAvgKey() {
        return UPLOAD_THROUGHPUT_AVG_KEY;
    }

    static String getUploadThroughputBytecountKey() {
        return UPLOAD_THROUGHPUT_BYTECOUNT_KEY;
    }

    static String getUploadThroughputListKey() {
        return UPLOAD_THROUGHPUT_LIST_KEY;
    }

    static String getUploadThroughputTotalNumMeasurementsKey() {
        return UPLOAD_THROUGHPUT_TOTAL_NUM_MEASUREMENTS_KEY;
    }

    private static final String DOWNLOAD_THROUGHPUT_BYTES_KEY = "TTQoS: DOWNLOAD_THROUGHPUT_BYTES";

    private static final String AVG_JITT_KEY = "TTQoS: AVG_JITT";
    private static final String UPLOAD_THROUGHPUT_BYTES_KEY = "TTQoS: UPLOAD_THROUGHPUT_BYTES";
    private static final String MAX_JITT_KEY = "TTQoS: MAX_JITT";
    private static final String MIN_JITT_KEY = "TTQoS: MIN_JITT";

    private static final String AVG_LAT_KEY = "TTQoS: AVG_LAT";
    private static final String MAX_LAT_KEY = "TTQoS: MAX_LAT";

    private static final String MIN_LAT_KEY = "TTQoS: MIN_LAT";
    /**
     * A fraction rather than a percentage: 0.9 stands for 90%.
     */
    private static final double QOS_THRESHOLD = 0.9;

    static double getQosThreshold() {
        return QOS_THRESHOLD;
    }

    private static final String PACKETS_SENT_KEY = "TTQoS: PACKETS_SENT";

    private static final String PACKETS_LOST_KEY = "TTQoS: PACKETS_LOST";
    private static final String PACKET_LOST_PERCENT_KEY = "TTQoS: PACKET_LOST_PERCENT";

    private static final String PACKETS_OUT_OF_SEQ_KEY = "TTQoS: PACKETS_OUT_OF_SEQ";
    private static final String PACKETS_DISCARDED_KEY = "TTQoS: PACKETS_DISCARDED";


    private static final String PACKETS_DISCARD_PERCENT_KEY = "TTQoS: PACKETS_DISCARD_PERCENT";

    private static final String DOWNLOAD_THROUGHPUT_KEY = "TTQoS: DOWNLOAD_THROUGHPUT";


    private static final String UPLOAD_THROUGHPUT_KEY = "TTQoS: UPLOAD_THROUGHPUT";

    private static final String UPLOAD_THROUGHPUT_MAX_KEY = "TTQoS: UPLOAD_THROUGHPUT_MAX";

    private static final String DOWNLOAD_THROUGHPUT_MAX_KEY = "TTQoS: DOWNLOAD_THROUGHPUT_MAX";

    private static final String DOWNLOAD_THROUGHPUT_MAX_COUNT_KEY = "TTQoS: DOWNLOAD_THROUGHPUT_MAX_COUNT";

    private static final String DOWNLOAD_THROUGHPUT_MIN_KEY = "TTQoS: DOWNLOAD_THROUGHPUT_MIN";

    private static final String DOWNLOAD_THROUGHPUT_MIN_COUNT_KEY = "TTQoS: DOWNLOAD_THROUGHPUT_MIN_COUNT";

    private static final String DOWNLOAD_THROUGHPUT_AVG_KEY = "TTQoS: DOWNLOAD_THROUGHPUT_AVG";

    private static final String DOWNLOAD_THROUGHPUT_BYTECOUNT_KEY = "TTQoS: DOWNLOAD_THROUGHPUT_BYTECOUNT";

    private static final String DOWNLOAD_THROUGHPUT_LIST_KEY = "TTQoS: DOWNLOAD_THROUGHPUT_LIST";

    private static final String DOWNLOAD_THROUGHPUT_TOTAL_NUM_MEASUREMENTS_KEY = "TTQoS: DOWNLOAD_THROUGHPUT_TOTAL_NUM_MEASUREMENTS";
    //QoSTP TestSize Keys.
    private static final String DLTP_TEST_SIZE_KEY = "TTQoS: DLTP_TEST_SIZE";
    private static final String ULTP_TEST_SIZE_KEY = "TTQoS: ULTP_TEST_SIZE";

    private static final String UPLOAD_THROUGHPUT_MAX_COUNT_KEY = "TTQoS: UPLOAD_THROUGHPUT_MAX_COUNT";

    private static final String UPLOAD_THROUGHPUT_MIN_KEY = "TTQoS: UPLOAD_THROUGHPUT_MIN";

    private static final String UPLOAD_THROUGHPUT_MIN_COUNT_KEY = "TTQoS: UPLOAD_THROUGHPUT_MIN_COUNT";

    private static final String UPLOAD_THROUGHPUT_AVG_KEY = "TTQoS: UPLOAD_THROUGHPUT_AVG";

    private static final String UPLOAD_THROUGHPUT_BYTECOUNT_KEY = "TTQoS: UPLOAD_THROUGHPUT_BYTECOUNT";

    private static final String UPLOAD_THROUGHPUT_LIST_KEY = "TTQoS: UPLOAD_THROUGHPUT_LIST";

    private static final String UPLOAD_THROUGHPUT_TOTAL_NUM_MEASUREMENTS_KEY = "TTQoS: UPLOAD_THROUGHPUT_TOTAL_NUM_MEASUREMENTS";
    //QoSTP  ServerResponse Keys.


    private static final String SERVER_RESPONSE_DNS_KEY = "TTQoS: SERVER_RESPONSE_DNS";

    private static final String SERVER_RESPONSE_IP_KEY = "TTQoS: SERVER_RESPONSE_IP";
    //QoSTP Download DNS provider key.

    private static final String DLTP_DNS_KEY = "TTQoS: DLTP_DNS";
    //QoSTP Download IP provider key.

    private static final String DLTP_IP_KEY = "TTQoS: DLTP_IP";
    //QoSTP Upload DNS provider key.

    private static final String ULTP_DNS_KEY = "TTQoS: ULTP_DNS";
    //QoSTP Upload IP provider key.

    private static final String ULTP_IP_KEY = "TTQoS: ULTP_IP";

    //Initialization keys.
    private static final String INITIALIZATION_COMPLETE_KEY = "TNAT: INITIALIZATION_COMPLETE";
    /**
     * The initialization keys use the "TNAT: " prefix instead of "TTQoS: ".
     */
    private static final String INITIALIZATION_SUCCESS_KEY = "TNAT: INITIALIZATION_SUCCESS";
    private static final String INITIALIZATION_INCOMING_DSC_KEY = "TNAT: INITIALIZATION_INCOMING_DSC";

    static String getInitSuccessKey() {
        return INITIALIZATION_SUCCESS_KEY;
    }

    static String getInitIncomingDscKey() {
        return INITIALIZATION_INCOMING_DSC_KEY;
    }

    static String getInitCompleteKey() {
        return INITIALIZATION_COMPLETE_KEY;
    }

    /**
     * Unlike the keys around it, this value carries neither the "TNAT: " nor the "TTQoS: " prefix.
     */
    private static final String NAT_STOP_ACTION_KEY = "NAT_STOP_ACTION";

    static String getNatStopActionKey() {
        return NAT_STOP_ACTION_KEY;
    }

    /**
     * Shares the "QoSTP_Action" suffix with QOSTP_ACTION_KEY, but its "TNAT: " prefix makes it a
     * distinct string.
     */
    private static final String QOSTP_ACTION_TNAT_KEY = "TNAT: QoSTP_Action";

    static String getQosTpTnatActionKey() {
        return QOSTP_ACTION_TNAT_KEY;
    }
    //DSC Intent keys and values.

    private static final String DSC_PROCESSED_ACTION_KEY = "TNAT: DSC_PROCESSED_Action";

    static String getDscProcessedActionKey() {
        return DSC_PROCESSED_ACTION_KEY;
    }

    /**
     * Extra paired with the DSC processed action to tell whether the processed DSC is new.
     */
    private static final String DSC_IS_NEW_EXTRA_KEY = "TNAT: DSC_IS_NEW_EXTRA";

    static String getDscIsNewExtraKey() {
        return DSC_IS_NEW_EXTRA_KEY;
    }

    //Uninitialization and archive keys.
    private static final String NAT_ARCHIVE_COMPLETE_ACTION_KEY = "TNAT: NAT_ARCHIVE_COMPLETE_ACTION";
    /**
     * The archive action and the three uninitialization extras all share the "TNAT: " prefix.
     */
    private static final String NAT_UNINITIALIZATION_COMPLETE_KEY_EXTRA = "TNAT: NAT_UNINITIALIZATION_COMPLETE_KEY_EXTRA";
    private static final String UNINITIALIZATION_COMPLETE_REFERRER_EXTRA = "TNAT: UNINITIALIZATION_COMPLETE_REFERRER_EXTRA";
    private static final String UNINITIALIZATION_COMPLETE_IS_DK_EXTRA = "TNAT: UNINITIALIZATION_COMPLETE_IS_DK_EXTRA";

    static String getNatUninitCompleteKeyExtra() {
        return NAT_UNINITIALIZATION_COMPLETE_KEY_EXTRA;
    }

    static String getUninitCompleteReferrerExtra() {
        return UNINITIALIZATION_COMPLETE_REFERRER_EXTRA;
    }

    static String getUninitCompleteIsDkExtra() {
        return UNINITIALIZATION_COMPLETE_IS_DK_EXTRA;
    }

    static String getNatArchiveCompleteAction() {
        return NAT_ARCHIVE_COMPLETE_ACTION_KEY;
    }

    /**
     * These fields are private and not final, and nothing in this class reassigns them, so the
     * three getters return their initial literals.
     */
    static String getServerHostname() {
        return SERVER_HOSTNAME;
    }

    static String getUploadUrl() {
        return UPLOAD_URL;
    }

    static String getDownloadUrl() {
        return DOWNLOAD_URL;
    }

    /**
     * Returns the mutable field, which starts at 0 and holds whatever another class in the package
     * last assigned.
     */
    static long getDefaultMinThroughputTestDelta() {
        return defaultMinThroughputTestDelta;
    }

    /**
     * Starts equal to getTestSizeTier's MEDIUM_LARGE_TEST, but unlike that constant it can be
     * reassigned.
     */
    static TestType getTestSizeLevel() {
        return testSizeLevel;
    }

    /**
     * A boxed Integer copy of the constant 20 that callers within the package may replace.
     */
    static Integer getDefaultJitterSampleCount() {
        return defaultJitterSamples;
    }

    /**
     * Starts at 1, because it is seeded from getMinSampleCount.
     */
    static Integer getDefaultServerResponsePacketSize() {
        return defaultServerResponsePacketSize;
    }

    /**
     * Starts at 10, since 10000 / 1000 = 10.
     */
    static Integer getSmallTestSeconds() {
        return smallTestSeconds;
    }

    /**
     * Starts at 25, since 25000 / 1000 = 25.
     */
    static Integer getLargeTestSeconds() {
        return largeTestSeconds;
    }

    /**
     * Starts at 15, since 15000 / 1000 = 15.
     */
    static Integer getMediumTestSeconds() {
        return mediumTestSeconds;
    }

    static Integer getDefaultLatencySampleCount() {
        return defaultLatencySamples;
    }

    //Default config json.
    static String getDefaultConfigJson() {
        // The default is a one-element JSON array whose object holds empty "meta", "conditions"
        // and "config" objects.
        return DEFAULT_CONFIG_JSON;
    }

    private static final String DEFAULT_CONFIG_JSON = "[{\"meta\":{},\"conditions\":{},\"config\":{}}]";

    //Server host name.
    private static String SERVER_HOSTNAME = "qos.sdk.example";
    //Upload url.
    private static String UPLOAD_URL = "https://upload.sdk.example/uploadfile";

    //Download url.
    private static String DOWNLOAD_URL = "https://download.sdk.example/download/testfile";
    /**
     * The fields from here on are non-final and package-visible, so any class in the package can
     * reassign them, and every reader then sees the new value.
     */
    static boolean defaultPassiveModeEnabled = true;
    /**
     * Protected rather than package-private, unlike its neighbours.
     */
    protected static boolean defaultQosTestOnLocationChange = true;
    static boolean defaultExportOnCellular = true;
    static boolean defaultExportOnWifi = true;
    static boolean defaultDynamicConfigurationEnabled = true;
    static boolean defaultAppDataUsageEnabled = false;
    static boolean defaultExportLogsWithData = false;
    /**
     * A frequency of 0 pairs with updates being disabled by default.
     */
    static long defaultUpdateFrequency = 0;
    /**
     * A boxed Boolean, so unboxing it throws NullPointerException if it is ever set to null.
     */
    static Boolean defaultUpdateEnabled = false;
    /**
     * Each list is one shared instance that starts empty, so adding to it through any reference
     * changes it for every reader.
     */
    static ArrayList<String> defaultSsidTestFilter = new ArrayList<>();
    static ArrayList<String> defaultMccMncTestFilter = new ArrayList<>();
    static ArrayList<String> defaultMccCountryTestFilter = new ArrayList<>();
    /**
     * Each entry is a Double array rather than a single number.
     */
    static ArrayList<Double[]> defaultLocationFilter = new ArrayList<>();
    /**
     * The minimum deltas for the passive, response and throughput tests all start at 0.
     */
    static long defaultMinPassiveTestDelta = 0;
    static long defaultMinResponseTestDelta = 0;
    static long defaultMinThroughputTestDelta = 0;
    /**
     * Evaluated when this class loads. Read from the tier here rather than from StopSignal, which
     * reads this class when it loads itself.
     */
    static TestType testSizeLevel = getTestSizeTier();

    /**
     * These initializers run in textual order at class load, after every constant they read has
     * been set.
     */
    static Integer defaultJitterSamples = getDefaultJitterSamples();
    static Integer defaultServerResponsePacketSize = getMinSampleCount();
    /**
     * Integer division of the byte sizes by 1000 gives 10, 25 and 15. A size that is not a
     * multiple of 1000 would be truncated.
     */
    static Integer smallTestSeconds = getSmallDownloadTestSize() / 1000;
    static Integer largeTestSeconds = getLargeDownloadTestSize() / 1000;
    static Integer mediumTestSeconds = getMediumDownloadTestSize() / 1000;
    static Integer defaultLatencySamples = getDefaultLatencySamples();
    /**
     * Ten applications are tracked by default, and system apps are excluded unless listed in
     * defaultSystemAppsToInclude, which starts empty.
     */
    static int defaultApplicationsToTrackCount =10;
    static boolean defaultIncludeSystemApps = false;
    static ArrayList<String> defaultSystemAppsToInclude = new ArrayList<>();

}
