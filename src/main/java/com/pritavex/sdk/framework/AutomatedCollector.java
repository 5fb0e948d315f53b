/*
 * Drives the SDK's automated network-quality collection from start to stop, using static state
 * shared by broadcast receivers, timer tasks and executor runnables. Startup first checks the
 * deployment key: startSdkInternal registers initReceiver, and the validation result (or a skipped
 * check) leads to StartupRunnable, which opens the databases and sends an init-complete broadcast.
 * StartRunnable then loads configuration, registers the connectivity, export, QoS and idle
 * receivers, and inserts device and connection rows. Connectivity changes, timer ticks and
 * location triggers pass through processConnection and runQosTests, which run active tests or
 * write passive rows. Export and archive runnables close the open connection and empty the tables,
 * and StopRunnable unregisters everything and cancels both timers.
 */
package com.pritavex.sdk.framework;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.CellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

class AutomatedCollector {


    private static final String TAG = "AutomatedCollection";
    /**
     * Set by pauseQos and cleared by resumeQos. QosResultRunnable drops any result that arrives
     * while it is true. It is volatile because it is written on executor threads and read on
     * others.
     */
    private static volatile boolean qosPaused = false;
    /**
     * Seconds counter for the data collection loop. scheduleDataCollectionLoop seeds it from the
     * start delay, resetTimers sets it to zero, and each tick tests it modulo the configured test
     * frequencies.
     */
    private static volatile int timerTick = 0;
    /**
     * Set when a failed validation result is handled. While it is true, a later result that does
     * not come from a create call still takes the full startup or shutdown branch in initReceiver.
     */
    static boolean initPending = false;

    /**
     * Guards setupReceivers and stopReceivers. registerReceivers sets it at its end and
     * stopReceivers clears it at its end, so a second setup does nothing and a stop without a
     * setup does nothing.
     */
    private static boolean receiversRegistered = false;
    /**
     * Each of these flags records whether one receiver is registered, so the register and
     * unregister helpers can be called repeatedly without registering a receiver twice. They are
     * plain static fields, read and written without a lock.
     */
    private static boolean initReceiverRegistered = false;
    private static boolean dscRefreshRegistered = false;
    private static boolean archiveReceiverRegistered = false;
    private static boolean idleReceiverRegistered = false;
    private static boolean exportReceiverRegistered = false;
    /**
     * Read by the export TimerTask at its first run. scheduleExportTimer sets them, and the task
     * clears them after its first exportDb2 call, so later periodic runs are neither "from start"
     * nor forced.
     */
    private static boolean exportFromStart = true;
    private static boolean exportForced = false;
    private static boolean qosReceiverRegistered = false;
    private static boolean unregisterListenerRegistered = false;
    private static boolean repairReceiverRegistered = false;
    private static boolean connectivityRegistered = false;

    /**
     * Millisecond timestamp of the newest passive test accepted by insertPassiveTest. Any older
     * request is dropped, so passive rows are only written in time order. It is only touched under
     * passiveTestLock.
     */
    private static long lastPassiveTestTime = 0;
    /**
     * Makes the first connectivity change after a start only record the connection and schedule
     * the export timer. StopRunnable resets it so the next start behaves the same way.
     */
    private static volatile boolean firstConnectionHandled = false;
    /**
     * Identity of the last QoS Intent processed, compared with == so that the same Intent object
     * is not processed twice.
     */
    private static volatile Intent lastQosIntent;

    /**
     * Bundle keys for the result of checkKeyValidity; resumeOnForeground reads both keys, and
     * startSdkInternal and initReceiver read shouldCheckKey.
     */
    static String shouldCheckKey = "TNAT: SHOULD_CHECK";
    private static String shouldShutdownKey = "TNAT: SHOULD_SHUTDOWN";
    private static final String exportPendingKey = "TNAT: EXPORT_IS_PENDING";

    /**
     * True while a configuration refresh requested during startup is outstanding. StartRunnable
     * returns at once while it is set. initReceiver and StopRunnable clear it, and StartupRunnable
     * sets it from the refresh call's result.
     */
    static volatile boolean dscRequested = false;

    protected static void setDscRequested(boolean isDSCRequested) {
        dscRequested = isDSCRequested;
    }

    /**
     * 15 minutes, which is 900000 ms: the minimum gap between two connection checks triggered by
     * screen-on events.
     */
    private static int screenCheckIntervalMs = 15 * 60 * 1000;
    private static String screenCheckPrefKey = "SCREEN_CHECK_TIME_PREF";
    /**
     * Each lock serializes one area. They also nest: runQosTestSynced holds startLock,
     * processConnection then takes qosLock, runQosTests takes testLock, and a passive insert
     * reached from there takes passiveTestLock inside all three.
     */
    private static final Object connectionInfoLock = new Object();
    private static final Object deviceInfoLock = new Object();
    private static final Object exportLock = new Object();
    private static final Object archiveLock = new Object();
    private static final Object exportTimerLock = new Object();
    private static final Object passiveTestLock = new Object();
    private static final Object qosLock = new Object();
    private static final Object connectionIdLock = new Object();
    private static final Object testLock = new Object();
    private static final Object startLock = new Object();


    private static BroadcastReceiver qosUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each QoS result broadcast is handed to the general executor, so the database work
            // does not run in onReceive. resumeQos registers this receiver and pauseQos
            // unregisters it.
            SdkState.getGeneralExecutor().execute(new QosResultRunnable(intent));
        }
    };
    /**
     * Identity of the last export-complete Intent processed; ExportCompleteRunnable uses it to
     * skip a repeat of the same Intent object.
     */
    private static volatile Intent lastExportIntent;

    /**
     * Inserts the QoS results received by broadcast into the database.
     */
    private static class QosResultRunnable implements Runnable {

        private Intent intent;

        protected QosResultRunnable(Intent intent) {
            this.intent = intent;
        }

        @Override
        public void run() {
            try {
                // The filters run in order: paused state, repeated Intent, empty connection table,
                // and shouldRunQosTest after the extras are parsed. Any one of them ends the run
                // without writing a row.
                if (AutomatedCollector.qosPaused) {
                    return;
                }
                if (lastQosIntent == intent) {
                    lastQosIntent = intent;
                    return;
                } else {
                    // The new Intent is remembered before the later filters run, so a result
                    // rejected further down is still treated as already seen.
                    lastQosIntent = intent;
                }
                // A QoS row must belong to a connection row, so results are discarded while the
                // connection table has no rows.
                if (DbUtility.isTableEmpty(ConnectionTable.connectionTable)) {
                    return;
                }
                ErrorReporter.logInfo(TAG, "QoS results in, attempting to insert.");

                // Bundle getters return 0, 0.0, false or null for missing keys, so a sparse
                // broadcast still builds a result with default values.
                Bundle function = intent.getExtras();
                boolean ThroughputTestOccurred = function.getBoolean(TestConfigDefaults.getThroughputTestOccurredAction());
                ErrorReporter.logInfo("NATSDK", "ReceivedData hasThroughput=" + ThroughputTestOccurred + ", at Time: " + System.currentTimeMillis());
                long QoSStartTime = function.getLong(TestConfigDefaults.getStartTimeKey());
                long QoSEndTime = function.getLong(TestConfigDefaults.getEndTimeKey());
                boolean testPassed = function.getBoolean(TestConfigDefaults.getPassedKey());
                long QoSTxBytes = function.getLong(TestConfigDefaults.getEndTxByteCountAction());
                long QoSRxBytes = function.getLong(TestConfigDefaults.getEndRxByteCountAction());
                long QoSTxPackets = function.getLong(TestConfigDefaults.getEndTxPacketCountAction());
                long QoSRxPackets = function.getLong(TestConfigDefaults.getEndRxPacketCountAction());

                // The start time is rounded to seconds into a new variable, and the end time is
                // overwritten in place. Both are then in the seconds unit that shouldRunQosTest
                // and the database compare against.
                long QoSStartTimeSeconds = AppInfo2.roundMillisToSeconds(QoSStartTime);
                QoSEndTime = AppInfo2.roundMillisToSeconds(QoSEndTime);

                double AvgJitt = function.getDouble(TestConfigDefaults.getAvgJitterKey());
                double MaxJitt = function.getDouble(TestConfigDefaults.getMaxJitterKey());
                double MinJitt = function.getDouble(TestConfigDefaults.getMinJitterKey());
                double AvgLat = function.getDouble(TestConfigDefaults.getAvgLatencyKey());
                double MaxLat = function.getDouble(TestConfigDefaults.getMaxLatencyKey());
                double MinLat = function.getDouble(TestConfigDefaults.getMinLatencyKey());

                int PacketsSent = function.getInt(TestConfigDefaults.getPacketsSentKey());
                // Packet counts arrive as doubles and are truncated by longValue, so 3.9 lost
                // packets are stored as 3.
                long PacketsLost = Double.valueOf(function.getDouble(TestConfigDefaults.getPacketsLostKey())).longValue();
                double PacketsLostPercent = function.getDouble(TestConfigDefaults.getPacketLostPercentKey());
                long PacketsOutOfSeq = Double.valueOf(function.getDouble(TestConfigDefaults.getPacketsOutOfSeqKey())).longValue();
                long PacketsDiscarded = Double.valueOf(function.getDouble(TestConfigDefaults.getPacketsDiscardedKey())).longValue();
                double DiscardPercent = function.getDouble(TestConfigDefaults.getPacketsDiscardPercentKey());


                double DlTp = function.getDouble(TestConfigDefaults.getDownloadThroughputKey());
                double UlTp = function.getDouble(TestConfigDefaults.getUploadThroughputKey());

                long DLTP_TestSize = Double.valueOf(function.getDouble(TestConfigDefaults.getDlTpTestSizeKey())).longValue();
                long ULTP_TestSize = Double.valueOf(function.getDouble(TestConfigDefaults.getUlTpTestSizeKey())).longValue();

                int Test_Trigger = function.getInt(TestConfigDefaults.getTestTriggerKey());

                String downloadThroughputDNS = function.getString(TestConfigDefaults.getDlTpDnsKey());
                String downloadThroughputIP = function.getString(TestConfigDefaults.getDlTpIpKey());
                String uploadThroughputDNS = function.getString(TestConfigDefaults.getUlTpDnsKey());
                String uploadThroughputIP = function.getString(TestConfigDefaults.getUlTpIpKey());
                String serverResponseDNS = function.getString(TestConfigDefaults.getServerResponseDnsKey());
                String serverResponseIP = function.getString(TestConfigDefaults.getServerResponseIpKey());

                // The host name and address are joined as "[dns,ip]", for example host a and
                // address b give "[a,b]". A missing string is concatenated as "null".
                String formattedDL = "[" + downloadThroughputDNS + "," + downloadThroughputIP + "]";
                String formattedUL = "[" + uploadThroughputDNS + "," + uploadThroughputIP + "]";
                String formattedSR = "[" + serverResponseDNS + "," + serverResponseIP + "]";

                // Runs only after parsing, because it needs the start time in seconds and the
                // trigger number from the extras.
                if (!shouldRunQosTest(QoSStartTimeSeconds, Test_Trigger)) {
                    return;
                }
                // The connection id comes from the test's own broadcast, not from the current
                // connection state.
                int connID = function.getInt(TestConfigDefaults.getConnectionIdKey());
                ThroughputTestResult qosCont = new ThroughputTestResult(connID, ThroughputTestOccurred, QoSStartTimeSeconds,
                        QoSEndTime, testPassed, QoSTxBytes, QoSRxBytes, QoSTxPackets, QoSRxPackets, DLTP_TestSize, ULTP_TestSize,
                        Test_Trigger, AvgJitt, MaxJitt, MinJitt, AvgLat, MaxLat, MinLat, PacketsSent, PacketsLost, PacketsLostPercent,
                        PacketsOutOfSeq, PacketsDiscarded, DiscardPercent, DlTp, UlTp, formattedDL, formattedUL, formattedSR,
                        function.getInt(BroadcastActionNames.getLinkSpeed()),
                        function.getInt(BroadcastActionNames.getRssi()),
                        function.getInt(BroadcastActionNames.getRsrp()),
                        function.getInt(BroadcastActionNames.getRsrq()),
                        function.getInt(BroadcastActionNames.getRssnr()),
                        function.getInt(BroadcastActionNames.getCqi()),
                        function.getInt(BroadcastActionNames.getTa())
                );

                // The passive-mode flag from the current config is passed through to the insert.
                // The third argument is true here, while insertPassiveTest passes its own
                // fromMainThread value.
                boolean inPassiveMode = SdkState.getConfig().passiveModeEnabled;
                InsertDataHelper.insertQos(qosCont, inPassiveMode, true);

                // App data usage needs both config permission and a location inside the location
                // filter.
                if (SdkState.getConfig().isAppDataUsageAllowed() && AppInfo2.isInLocationFilter(SdkState.getContext())) {

                    // Connection-change, start and export triggers get no usage row here.
                    // insertPassiveTest applies the same exclusion to passive rows.
                    if (Test_Trigger != TriggerType.ConnectionChange.getRepNumber() &&
                            Test_Trigger != TriggerType.OnStart.getRepNumber() &&
                            Test_Trigger != TriggerType.OnExport.getRepNumber()) {

                        InsertDataHelper.insertAdu(0, connID, true, inPassiveMode, Test_Trigger);
                    }
                }

            } catch (Exception e) {
                // Any failure, such as missing extras making getExtras return null, is logged with
                // code 190 and the result is lost.
                ErrorReporter.logCodedError(190, TAG, "Error in QoS Update Receiver", e);
            }
        }
    }

    private static BroadcastReceiver exportCompleteReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context thisContext, Intent intent) {
            // Export results are handled on the general executor, in the same way as QoS results.
            SdkState.getGeneralExecutor().execute(new ExportCompleteRunnable(intent));
        }
    };
    private static volatile Intent lastConnectivityIntent;

    private static class ExportCompleteRunnable implements Runnable {
        private Intent intent;

        protected ExportCompleteRunnable(Intent intent) {
            this.intent = intent;
        }

        @Override
        public void run() {
            try {

                // Compared by identity, so the same Intent delivered twice is processed once.
                if (intent == lastExportIntent) {
                    return;
                } else {
                    lastExportIntent = intent;
                }

                String msg = "Export Complete broadcast received";
                ErrorReporter.logInfo(TAG, msg);
                // Both extras default to false, so a broadcast without them is handled as a failed
                // export that did not come from start.
                boolean success = intent.getBooleanExtra(BroadcastActionNames.getExportCompleteSuccess_Extra(), false);
                // fromStart marks an export queued by StartRunnable with shouldExport set. That
                // path skipped setupReceivers, so the branches below finish the setup once the
                // export ends.
                boolean fromStart = intent.getBooleanExtra(BroadcastActionNames.getExportFromStart(), false);
                if (success) {
                    ErrorReporter.logInfo(TAG, "receiver: Export successful");
                    //handle successful export outcome
                    if (SdkState.getConfig().exportErrorLogsWithData) {
                        // When error logs go out with the data, logging is restarted only while
                        // the SDK is running and stopped otherwise.
                        if (SdkState.isRunning()) {
                            Logger.startLogging();
                        } else {
                            Logger.stopLogging();
                        }
                    }
                    // A successful export clears the pending flag that shouldExport or
                    // processConnection set.
                    PreferenceStore.setPendingExport(SdkState.getContext(), false);

                    // Only set up receivers and resume QoS if the export came from start.
                    if (fromStart) {
                        // Configuration is reloaded before setupReceivers because StartRunnable's
                        // export branch never loaded it. Any failure is logged at debug level and
                        // QoS is still resumed.
                        try {
                            ConfigurationContainer.loadNatConfiguration(SdkState.getContext());
                            setupReceivers();
                        } catch (Exception e1) {
                            ErrorReporter.logDebug(TAG, "Exception: " + e1.toString());
                        }
                        resumeQos();
                    }

                } else {
                    ErrorReporter.logInfo(TAG, "receiver: Export failed");
                    // Handle failure outcome
                    if (fromStart) {
                        // The failure path repeats the start-up registration for a from-start
                        // export, so a failed first export still leaves collection running.
                        try {
                            ConfigurationContainer.loadNatConfiguration(SdkState.getContext());
                            setupReceivers();
                        } catch (Exception e1) {
                            ErrorReporter.logDebug(TAG, "Exception: " + e1.toString());
                        }
                    }
                    // After a failure QoS always resumes. After a success it resumes only for a
                    // from-start export.
                    resumeQos();
                }

                // For an export that did not come from start, an empty database after export gets
                // a fresh connection row at the current time, so later results have a connection
                // to attach to.
                if (!fromStart) {
                    boolean dbIsEmpty = intent.getBooleanExtra(BroadcastActionNames.getExportDbEmpty(), false);
                    if (dbIsEmpty) {
                        shouldInsertConnectionInfo(System.currentTimeMillis(), true, null, false, true);
                    }
                }
                BaseLogger natSdkLogger = Logger.getLogger("TNATLogs");
                natSdkLogger.setLogging(true, true);
            } catch (Exception e1) {
                ErrorReporter.logThrowableError(TAG, "Error export receiver.", e1);
            }
        }
    }

    private static BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context thisContext, Intent intent) {

            // isTimeValid stops the SDK when the clock is out of range, so a broadcast arriving
            // then is ignored.
            if (!isTimeValid()) {
                return;
            }
            ConnectionInfoContainer connData = connDataFromBundle(intent.getExtras());
            // Events are ordered by connection timestamp. With a last value of 1000, an event
            // stamped 900 is dropped and one stamped 1000 is accepted, because the comparison is
            // strictly greater-than.
            if (SdkState.getLastScts() > connData.getTimestamp()) {
                return;
            } else {
                SdkState.setLastScts(connData.getTimestamp());
            }

            // The timestamp check and update happen in onReceive before the hand-off, so ordering
            // is decided in delivery order rather than executor order.
            SdkState.getGeneralExecutor().execute(new ConnectivityChangeRunnable(intent, connData));
        }
    };

    private static class ConnectivityChangeRunnable implements Runnable {
        private Intent intent;
        private ConnectionInfoContainer connData;

        protected ConnectivityChangeRunnable(Intent intent, ConnectionInfoContainer connData) {

            this.intent = intent;
            this.connData = connData;
        }

        @Override
        public void run() {
            // pauseQos runs first so that queued throughput and server-response tests are removed
            // before the connection is recorded. Within this method, only the repeated-Intent
            // branch calls resumeQos.
            try {
                pauseQos();
                // The first connection change only records the connection and schedules the export timer.
                if (!firstConnectionHandled) {
                    // The first change after a start inserts the connection with fromStart true
                    // and schedules the export timer without forcing it, and it returns before the
                    // duplicate check.
                    firstConnectionHandled = true;

                    shouldInsertConnectionInfo(connData.getTimestamp(), true, connData, true, false);
                    scheduleExportTimer(false, false);
                    return;
                } else {
                    // A repeated Intent object only resumes QoS and records nothing.
                    if (lastConnectivityIntent == intent) {
                        lastConnectivityIntent = intent;
                        resumeQos();
                        return;
                    } else {
                        lastConnectivityIntent = intent;
                    }
                }

                ErrorReporter.logInfo(TAG, "Connectivity Change being processed in NAT Conn Receiver");
                // A None connection is only recorded. Any other type goes through
                // handleLiveConnection, which may also force the export timer on Wi-Fi.
                if (connData.getConnectionState() == NetworkType.None) {
                    shouldInsertConnectionInfo(connData.getTimestamp(), true, connData, false, false);
                } else {
                    handleLiveConnection(connData);
                }
            } catch (Exception e) {
                ErrorReporter.logCodedError(190, TAG, "Error in Connectivity Receiver onReceive", e);
            }
        }
    }

    private static ConnectionInfoContainer connDataFromBundle(Bundle bundle) {
        // A missing type defaults to 0 before the lookup in fromRepNumber, and other missing ints
        // default to 0 through Bundle.getInt, so an empty bundle still builds a container.
        int ConnType = bundle.getInt(BroadcastActionNames.getConnectivityChangedType_Extra(), 0);
        NetworkType connState = NetworkType.fromRepNumber(ConnType);
        int tech = bundle.getInt(BroadcastActionNames.getTech());
        String sp = bundle.getString(BroadcastActionNames.getServiceProvider());
        long connectTimeInMilliSeconds = bundle.getLong(BroadcastActionNames.getConnectivityChangedTime_Extra(), 0);
        int cid = bundle.getInt(BroadcastActionNames.getCid());
        int lac = bundle.getInt(BroadcastActionNames.getLac());
        String bssid = bundle.getString(BroadcastActionNames.getBssid());
        String ssid = bundle.getString(BroadcastActionNames.getSsid());
        long DHCPRespTime = bundle.getLong(BroadcastActionNames.getDhcpResponseTime(), 0);
        long AuthTime = bundle.getLong(BroadcastActionNames.getAuthenticationTime(), 0);
        int mcc = bundle.getInt(BroadcastActionNames.getMcc());
        int mnc = bundle.getInt(BroadcastActionNames.getMnc());
        int TZone = bundle.getInt(BroadcastActionNames.getTzone());
        int pci = bundle.getInt(BroadcastActionNames.getPci());
        int mobileChan = bundle.getInt(BroadcastActionNames.getMobileChannel());
        int wifiFreq = bundle.getInt(BroadcastActionNames.getWifiFreq());
        int bsic = bundle.getInt(BroadcastActionNames.getBsic());

        ConnectionInfoContainer connData = new ConnectionInfoContainer(connState, tech,
                sp, connectTimeInMilliSeconds, cid, lac, bssid, ssid, DHCPRespTime,
                AuthTime, mcc, mnc, TZone, pci, mobileChan, wifiFreq, bsic);
        return connData;

    }

    private static BroadcastReceiver dscRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Errors, including a null extras bundle, are logged and the refresh is ignored.
            try {
                ErrorReporter.logInfo(TAG, "New DSC received, sync to new prefs and restart functionality");
                Bundle extras = intent.getExtras();
                boolean ableToDownload = extras.getBoolean("TU: DOWNLOAD_DSC_SUCCESS");
                boolean sameSigs = extras.getBoolean("TU: UNCHANGED_CONFIGURATION");
                // Nothing changes unless dynamic configuration is enabled. A failed download
                // resets the test schedules only when the SDK is not running. A successful one
                // applies the change, passing whether the configuration was reported unchanged.
                if (SdkState.getConfig().dynamicConfigurationEnabled) {
                    if (!ableToDownload) {
                        if (!SdkState.isRunning()) {
                            ConfigurationContainer.resetTestSchedules();
                        }
                    } else {
                        ConfigurationContainer.applyConfigurationChange(SdkState.getContext(), sameSigs);
                    }
                }
            } catch (Exception e) {
                ErrorReporter.logThrowableError(TAG, "Error receiving DSC", e);
            }
        }
    };

    private static BroadcastReceiver initReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context cont, Intent intent) {
            // Work uses the application context so that the receiver does not keep the caller's
            // context.
            Context context = cont.getApplicationContext();
            setDscRequested(false);
            // When no Application has been stored, the context is filled from this broadcast so
            // that the later SdkState calls have one.
            if (SdkState.getApplication() == null) {
                SdkState.setContext(cont.getApplicationContext());
            }
            try {

                Bundle initExtras = intent.getExtras();

                AppSession tutInit = (AppSession) initExtras.getSerializable(BroadcastActionNames.getDkValidationSuccessful());
                // A missing validation result clears the initializing SDK id and ends the
                // handling, leaving the receiver registered.
                if (tutInit == null) {
                    SdkSettings.setInitializingSdkId(SdkState.getApplication(), -1);
                    return;
                }
                // A failed validation is checked again with checkKeyValidity. If a recheck is
                // warranted and retries remain, another check is started and the receiver stays
                // registered for its result. With a delay array of length 3, attempts 0 to 2
                // retry; the fourth failure resets the counter and falls through.
                if (!tutInit.getSuccessful()) {
                    Bundle check = checkKeyValidity(SdkState.getApplication(), tutInit.getDepKey());
                    if (check.getBoolean(shouldCheckKey)) {

                        if (TokenCheck.getRetryAttempts(tutInit.getApplication().getApplicationContext()) < TokenCheck.getRetryDelays().length) {
                            TokenCheck.startTokenCheck(tutInit);
                            return;
                        }
                        TokenCheck.resetRetryAttempts(tutInit.getApplication().getApplicationContext());
                        SdkSettings.setInitializingSdkId(SdkState.getApplication(), -1);
                        InsertDataHelper.setDkCheckAlreadyRequested(false);
                    }
                }

                // Stop the initBroadcastReceiver until we need it again
                unregisterInitReceiver();
                // A result that is not from a create call and has no earlier failure pending only
                // acts on failure. It marks init as pending, stops or uninitializes, and
                // broadcasts failure; a success here returns without starting up.
                if (!tutInit.isFromCreate() && !initPending) {
                    if (!tutInit.getSuccessful()) {
                        initPending = true;
                        // A running SDK is stopped asynchronously with a passive test and stays
                        // initialized. An uninitialized one is shut down and a stop broadcast is
                        // sent directly.
                        if (SdkState.isInitialized()) {
                            stopCollectionAsync(true, false, false);
                        } else {
                            AutomatedCollector.uninitialize();
                            LocalBroadcastManager.getInstance(SdkState.getContext()).sendBroadcast(new Intent(TestConfigDefaults.getNatStopActionKey()));
                        }
                        sendInitBroadcast(context, tutInit.getSuccessful().booleanValue(), false);
                    }
                    return;
                } else if (tutInit.isFromCreate() || initPending) {
                    // This branch handles create-time results, or any result after an earlier
                    // failure. Success clears the pending flag and runs the full startup with a
                    // configuration download attempt.
                    if (tutInit.getSuccessful()) {
                        initPending = false;
                        SdkState.setUpdateManager(ConfigStateFactory.create(SdkState.getContext()));
                        long currentTimeMs = System.currentTimeMillis();
                        // Export times never stored read as 0 and are seeded with now, so the
                        // first export is measured from this startup.
                        if (PreferenceStore.getLastExportTime(SdkState.getContext()) == 0) {
                            PreferenceStore.setLastExportTime(SdkState.getContext(), currentTimeMs);
                        }
                        if (PreferenceStore.getLastExportAttempt(SdkState.getContext()) == 0) {
                            PreferenceStore.setLastExportAttempt(SdkState.getContext(), currentTimeMs);
                        }
                        runStartupTask(context, true);
                        TokenCheck.resetRetryAttempts(tutInit.getApplication().getApplicationContext());
                        // Background monitoring starts only after the startup task has been
                        // queued.
                        ActivityBackgroundCheck.startBackgroundCheck(tutInit.getApplication(), SdkState.getStateHolder());
                    } else {
                        // A failure here uses stopSdk with uninitialize set, unlike the branch
                        // above, which keeps the SDK initialized.
                        initPending = true;

                        if (SdkState.isInitialized()) {
                            stopSdk(false, true);
                        } else {
                            uninitialize();
                            LocalBroadcastManager.getInstance(SdkState.getContext()).sendBroadcast(new Intent(TestConfigDefaults.getNatStopActionKey()));
                        }
                        sendInitBroadcast(context, tutInit.getSuccessful().booleanValue(), false);
                    }
                }
            } catch (Exception e) {
                Logger.log(LogLevel.ERROR.maxCode, TAG, "Exception in DKcheck receiver. " + e.getMessage(), e);
            }
        }
    };

    private static void runStartupTask(Context context, boolean shouldAttemptDSCDownload) {
        // Runs on the main executor, the same one used by StartRunnable and StopRunnable.
        SdkState.getMainExecutor().execute(new StartupRunnable(context, shouldAttemptDSCDownload));
    }


    /**
     * Carries out startup after validation: it initializes the framework and logging, opens or
     * resets the databases, clears stale flags, and may request a configuration refresh. Every
     * exit sends an init-complete broadcast carrying the outcome.
     */
    static class StartupRunnable implements Runnable {
        private Context context;
        private boolean shouldAttemptDscDownload;

        protected StartupRunnable(Context context, boolean shouldAttemptDSCDownload) {
            this.context = context;
            this.shouldAttemptDscDownload = shouldAttemptDSCDownload;
        }

        @Override
        public void run() {

            try {
                // The framework is initialized only if it is not already, and the SDK is marked
                // initialized before any database work.
                if (!FrameworkInitializer.isInitialized()) {
                    FrameworkInitializer.initialize(context);
                }

                SdkState.setInitialized(true);
                SdkState.setDeploymentToken(SdkSettings.getDeploymentKey(context));
                initLogging();
                setupNatManagers();
                // Telephony and the location list are set up before the databases are opened.
                LocationTracker.ensureLocationListExists();

                boolean shouldExit = false;
                // A database failure flagged by an earlier run triggers a full reset, and a failed
                // reset aborts startup. Otherwise the databases are opened, and a null database
                // also aborts.
                if (PreferenceStore.isDbFailure(context)) {
                    PreferenceStore.setDbFailure(context, false);
                    shouldExit = !DbUtility.resetDatabases();
                } else {
                    DbUtility.initDatabases();
                    shouldExit = SdkState.getDatabase() == null;
                }
                // Aborting sends a failed init broadcast with no configuration refresh flagged.
                if (shouldExit) {
                    AutomatedCollector.sendInitBroadcast(context, false, false);
                    return;
                }

                // An archive that did not finish leaves its flag set, so the half-archived tables
                // are cleared before collection resumes.
                if (PreferenceStore.isArchivingInProgress(context)) {
                    ErrorReporter.logInfo(TAG, "Clearing DB tables due to pending archive flag.");
                    DatabaseUtils.clearDatabase(SdkState.getDatabase(), true);
                    PreferenceStore.setArchivingInProgress(context, false);
                }
                // No export can be running at startup, so the in-progress and failure flags are
                // reset.
                PreferenceStore.setExportInProgress(context, false);
                PreferenceStore.setLastExportFailed(context, false);
                PreferenceStore.setFirstSuccessExportAfterFail(context, false);
                // The network queue is resumed and any connection left open by a previous run is
                // closed before new rows arrive.
                NetworkQueueController.resumeQueue();
                AutomatedCollector.fixLastConnectionEnd();
                AppInfo2.resetPermissionCache(context);

                // A configuration download is only attempted when requested and dynamic
                // configuration is enabled. The refresh receiver is registered first so that the
                // result broadcast is not missed.
                if (shouldAttemptDscDownload) {
                    if (SdkState.getConfig().dynamicConfigurationEnabled) {
                        registerDscRefreshReceiver();
                        // A DSC download is only attempted when the DSC is due for an update
                        if (isDscUpdateDue()) {
                            // The stored expiry is zeroed before the refresh is requested.
                            SdkSettings.setStringPref(context, "LastDSCExpiryTime", String.valueOf(0));
                            // dscRequested takes the refresh call's result. It travels in the init
                            // broadcast, and StartRunnable returns early while it is true.
                            setDscRequested(ConfigurationContainer.refreshConfiguration(SdkState.getContext(), true, true, false));
                        }
                    }
                }
                AutomatedCollector.sendInitBroadcast(context, true, dscRequested);
            } catch (Exception e1) {
                e1.printStackTrace();
                // The failure broadcast carries whatever refresh state was reached before the
                // exception.
                AutomatedCollector.sendInitBroadcast(context, false, dscRequested);
            }

        }
    }

    /**
     * Determines from the stored DSC download time (see {@link #timeUntilDscUpdate(Context)}) whether a DSC update is
     * due. If the update is not yet due, or the time cannot be determined, false is returned.
     *
     * @return true iff DSC update is determined to be due at this time.
     */
    private static boolean isDscUpdateDue() {
        try {
            // Any exception while reading the config store counts as not due.
            long time = timeUntilDscUpdate(SdkState.getContext());
            return time == 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Calculates the time remaining until the next DSC update is due.
     *
     * @return the remaining time, or 0 if the update is already due
     */
    static long timeUntilDscUpdate(Context cont) {
        ConfigState um = ConfigurationContainer.getConfigStore(cont, false, false);
        // Elapsed time is rounded to seconds before being subtracted from the update frequency.
        // For example, with a frequency of 3600 and a pull 600 s ago the result is 3000, and 7200
        // s ago gives -3600, which is clamped to 0.
        long dscPullTime = um.getLastUpdateDate().getTime();
        long dscUpdateFreq = ConfigurationContainer.getUpdateFrequency();
        long timeElapsed = AppInfo2.roundMillisToSeconds(System.currentTimeMillis() - dscPullTime);
        long timeRemaining = dscUpdateFreq - timeElapsed;
        if (timeRemaining < 0) {
            return 0;
        } else {
            return timeRemaining;
        }
    }

    static void checkInitialized() throws TUException {

        String msg = "Initialization Check: ";
        // Only both flags false throws. If the SDK is marked initialized but the framework is not,
        // the framework is initialized again.
        if (SdkState.isInitialized() && FrameworkInitializer.isInitialized()) {
            // Good
        } else if (SdkState.isInitialized() && !FrameworkInitializer.isInitialized()) {
            // Restart the runtime
            FrameworkInitializer.initialize(SdkState.getContext());
            msg += "passed";
        } else if (!SdkState.isInitialized() && FrameworkInitializer.isInitialized()) {

        } else {
            TUException test = new TUException("Initialization Exception. Please initialize the SDK.");
            test.getException();
            throw new TUException("Initialization Exception");
        }
        ErrorReporter.logInfo(TAG, msg);
    }


    static void startSdk(String deploymentKey, Application application) throws TUException {
        // Both public entry points pass fromCreate as true.
        startSdkInternal(deploymentKey, application, true);
    }

    static void initializeRunningInService(String deploymentKey, Application application) throws TUException {
        startSdkInternal(deploymentKey, application, true);
    }

    private static void startSdkInternal(String deploymentKey, Application application, boolean fromCreate) throws TUException {
        // The Application is stored first because every later step reads it from SdkState.
        SdkState.setApplication(application);
        ErrorReporter.resetErrorsIfExpired(System.currentTimeMillis());

        // With the kill switch on, a failed init and a stop are broadcast and nothing is
        // registered.
        if (PreferenceStore.isKillSwitchActivated(SdkState.getApplication().getApplicationContext())) {
            sendInitBroadcast(application.getApplicationContext(), false, false);
            LocalBroadcastManager.getInstance(application.getApplicationContext())
                    .sendBroadcast(new Intent(TestConfigDefaults.getNatStopActionKey()));
            return;
        }


        // The required permissions are checked before key validation starts.
        AppInfo2.checkPermissions(SdkState.getApplication().getApplicationContext(),
                SystemConfig.getRequiredPermissions());


        boolean isBackground = false;
        // Above API 22, the first running process's importance decides the background state: 100
        // means foreground and 125 a foreground service, and anything else counts as background. A
        // null or empty list also counts as background. At API 22 or below the state stays
        // foreground.
        if (android.os.Build.VERSION.SDK_INT > 22) {
            ActivityManager activityManager = (ActivityManager) application.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processList = activityManager.getRunningAppProcesses();
            if (processList == null || processList.size() == 0) {
                isBackground = true;
            } else {
                int processImportance = processList.get(0).importance;

                //importance of 125 means that process is a foreground service, and 100 means foreground
                if (processImportance != 100 && processImportance != 125) {
                    isBackground = true;
                }
            }
        }

        ActivityBackgroundCheck.updateBackgroundState(isBackground, true);
        // initReceiver is registered before the key check starts, so the validation result
        // broadcast can be received.
        registerInitReceiver(SdkState.getApplication().getApplicationContext());
        Bundle check = checkKeyValidity(SdkState.getApplication(), deploymentKey);
        if (check.getBoolean(shouldCheckKey)) {
            // When the key must be validated, startup continues in initReceiver once the result
            // arrives.
            DeploymentKeyRegistrar.startDeploymentKeyCheck(application, deploymentKey, fromCreate, true);
        } else {
            // Without a check, the init receiver is removed again and startup runs directly, with
            // no configuration download attempt.
            unregisterInitReceiver();
            runStartupTask(SdkState.getApplication(), false);
        }
    }

    /**
     * Checks to see if a validation of the Deployment Key is necessary for the SDK initialization.
     * We check each time the SDK starts whether this deployment key is the same as what was validated previously.
     *
     * @param cont
     * @return a bundle holding whether the key should be checked and whether the SDK should shut down
     */
    static Bundle checkKeyValidity(Context cont, String key) {
        // The key is checked by default. Only a matching key that is neither expired nor failed,
        // or a matching key whose last check is recent, skips the check.
        boolean shouldCheck = true;
        boolean shouldShutDown = false;
        // After an app update or an SDK downgrade the key is always checked, and the stored
        // expired flag is reset to false.
        if (isAppUpdated(cont) || isSdkDowngraded(cont)) {

            try {
                SdkSettings.setStringPref(cont, "GetDKExpired", String.valueOf(false));
            } catch (Exception e) {
                Logger.log(LogLevel.WARNING.maxCode, TAG, "Failed to reset DK expired flag:" + e.getMessage(), e);
            }
        } else {
            boolean keyFailedLastValidation = DeploymentKeyRegistrar.isTokenExpired(cont);
            boolean keyReportedAsExpired = isKeyExpired(cont, System.currentTimeMillis());

            // With the same key: neither expired nor failed means no check; exactly one of them
            // means a check; both mean a check only when the last check is over a day old,
            // otherwise the SDK stops and the bundle asks for shutdown. A different key keeps the
            // default of checking.
            String lastCheckedKey = SdkSettings.getDeploymentKey(cont);

            // A missing stored key is replaced with a placeholder so that the comparisons below
            // still run.
            if (lastCheckedKey == null) {
                lastCheckedKey = "First Insert";
            }

            //Evaluate validity
            if (lastCheckedKey.equals(key) && !keyReportedAsExpired && !keyFailedLastValidation) {
                shouldCheck = false;
            } else if (lastCheckedKey.equals(key) && keyReportedAsExpired && !keyFailedLastValidation) {
                shouldCheck = true;
            } else if (lastCheckedKey.equals(key) && !keyReportedAsExpired && keyFailedLastValidation) {
                shouldCheck = true;
            } else if (lastCheckedKey.equals(key) && keyReportedAsExpired && keyFailedLastValidation) {
                if (isDkCheckStale(cont)) {
                    shouldCheck = true;
                } else {
                    try {
                        // A stop failure is logged, and the shutdown result is returned anyway.
                        stopSdk(true, false);
                    } catch (TUException e) {
                        Logger.log(LogLevel.WARNING.maxCode, TAG, "Performing fullStop() failed: " + e.getMessage(), e);
                    }
                    shouldCheck = false;
                    shouldShutDown = true;
                }
            }
        }
        // Recording the time whenever a check is made lets isDkCheckStale measure from the latest
        // check.
        if (shouldCheck) {
            PreferenceStore.setLastDkCheckTime(cont, System.currentTimeMillis());
        }

        // Both flags are always written, so callers can read either key.
        Bundle returnBund = new Bundle();
        returnBund.putBoolean(shouldCheckKey, shouldCheck);
        returnBund.putBoolean(shouldShutdownKey, shouldShutDown);

        return returnBund;
    }


    /**
     * 86400000 ms is 24 hours. A time never recorded (0) counts as stale, so the first
     * both-expired case still checks.
     */
    private static boolean isDkCheckStale(Context cont) {
        long lastCheckTime = PreferenceStore.getLastDkCheckTime(cont);
        return (lastCheckTime == 0) || ((System.currentTimeMillis() - lastCheckTime) >= 86400000L);

    }

    /**
     * The comparison is strictly greater-than, so a key is not yet expired at its exact expiration
     * millisecond.
     */
    private static boolean isKeyExpired(Context cont, long currentTime) {
        long expirationTime = getExpirationMillis(cont);

        return currentTime > expirationTime;
    }

    /**
     * Retrieves the key expiration time in milliseconds.
     *
     * @param cont
     * @return the expiration time in milliseconds
     */
    static long getExpirationMillis(Context cont) {
        // The stored expiration is in seconds and is scaled to milliseconds; for example, 1000 s
        // becomes 1,000,000 ms.
        long expirationTime = DeploymentKeyRegistrar.getExpirationTime(cont);
        expirationTime *= 1000L;
        return expirationTime;
    }


    /**
     * A local broadcast reports whether init succeeded and whether a configuration refresh is
     * incoming.
     */
    private static void sendInitBroadcast(Context cont, boolean success, boolean DSCrequested) {
        Intent initBroadcast = new Intent(TestConfigDefaults.getInitCompleteKey());
        initBroadcast.putExtra(TestConfigDefaults.getInitSuccessKey(), success);
        initBroadcast.putExtra(TestConfigDefaults.getInitIncomingDscKey(), DSCrequested);
        LocalBroadcastManager.getInstance(cont).sendBroadcast(initBroadcast);
    }

    /**
     * Registers the receiver for the deployment key validation results.
     *
     * @param cont
     */
    protected static void registerInitReceiver(Context cont) {
        //Register receiver to be able to process results from request
        if (!initReceiverRegistered) {
            // Listens for the deployment key validation result on the local broadcast manager.
            IntentFilter initBroadcast = new IntentFilter(BroadcastActionNames.getDkValidationComplete());
            LocalBroadcastManager.getInstance(cont).registerReceiver(initReceiver, initBroadcast);
            initReceiverRegistered = true;
        }
    }

    /**
     * Unregister errors are swallowed. If the call throws, the flag stays true.
     */
    private static void unregisterInitReceiver() {
        try {
            if (initReceiverRegistered) {
                LocalBroadcastManager.getInstance(SdkState.getContext()).unregisterReceiver(initReceiver);
                initReceiverRegistered = false;
            }
        } catch (Exception e1) {

        }
    }

    /********************** START NAT METHODS  ********************************/

    private static boolean hasFilters(Context cont) {
        // A null, empty or unreadable location filter list returns false, so canStartCollection
        // refuses to start.
        try {
            ArrayList<Double[]> filterlist = ConfigAccessor.getInstance(cont).getLocationFilter();
            if (filterlist == null || filterlist.isEmpty()) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Start conditions are checked in order: location filters, kill switch, the OS-stopped flag
     * above API 25, clock validity and data storage. The OS-stopped case and an invalid clock both
     * also stop the SDK.
     */
    private static boolean canStartCollection() {
        if (!hasFilters(SdkState.getContext())) {
            return false;
        }
        if (PreferenceStore.isKillSwitchActivated(SdkState.getContext())) {
            return false;
        }
        if (Build.VERSION.SDK_INT > 25) {
            if (SdkState.isAndroidOStopped()) {
                try {
                    stopSdk(true, false);
                } catch (TUException e) {
                    ErrorReporter.logThrowableError(TAG, "Attempt to stop SDK failed: " + e.getMessage(), e);
                }
                return false;
            }
        }
        if (!isTimeValid()) {
            return false;
        }
        if (!DeviceMetrics.checkDataStorage(true, System.currentTimeMillis())) {
            return false;
        }
        return true;
    }


    /**
     * Stops a running collection and starts it again on the main executor.
     */
    protected static void startCollection(boolean shouldExport) {
        // A running collection is stopped first. Both the stop and the new start go to the main
        // executor, with the stop submitted first.
        try {
            if (SdkState.isRunning()) {
                stopCollectionAsync(false, false, false);
            }
            SdkState.getMainExecutor().execute(new AutomatedCollector.StartRunnable(shouldExport));
        } catch (Exception e) {
            ErrorReporter.logThrowableError(TAG, "Error during SDK start.", e);
        }
    }

    static class StartRunnable implements Runnable {

        private boolean shouldExport = false;

        protected StartRunnable(boolean shouldExport) {
            this.shouldExport = shouldExport;
        }

        @Override
        public void run() {
            // Start-up steps: early exits, the pending cleanup, the config snapshot and usage
            // rules, the running flag, the version check, the device row, and then either an
            // immediate export or receiver setup.
            try {
                // While a configuration refresh requested at startup is outstanding, this start
                // returns without doing anything.
                if (dscRequested) {
                    return;
                }
                // When collection cannot start, a stop broadcast is sent so that listeners see the
                // refusal.
                if (!canStartCollection()) {
                    LocalBroadcastManager.getInstance(SdkState.getContext()).sendBroadcast(new Intent(TestConfigDefaults.getNatStopActionKey()));
                    return;
                }
                // The version patch and this class's name are stored as the last running SDK.
                SdkSettings.setLastRunningSdkId(SdkState.getContext(), SystemConfig.getVersionPatch());
                SdkSettings.setLastRunningSdkName(SdkState.getContext(), AutomatedCollector.class.getName());
                ErrorReporter.logInfo(TAG, "Attempting to start NAT");

                // A cleanup left by an earlier export is done here: the tables and stray files are
                // cleared, and both flags are reset even when clearing fails.
                if (PreferenceStore.isDbCleanupPending(SdkState.getContext())) {
                    try {
                        DatabaseUtils.clearDatabase(SdkState.getDatabase(), true);
                        AppInfo2.deleteGarbageFiles(SdkState.getContext(), null);
                    } catch (Exception e) {
                        ErrorReporter.logThrowableError(TAG, "Cannot clear DB on START. Last Export didn't clear DB!", e);
                    }
                    PreferenceStore.setDbCleanupPending(SdkState.getContext(), false);
                    PreferenceStore.setPendingExport(SdkState.getContext(), false);
                }


                if (!SdkState.isRegistered()) {
                    ActivityBackgroundCheck.startBackgroundCheck(SdkState.getApplication(), SdkState.getStateHolder());
                }

                // A new configuration snapshot replaces the old one before any config-dependent
                // step below.
                SdkState.setConfig(new ConfigurationContainer());
                // When app data usage is not allowed, its rows are deleted, and device identifiers
                // are cleared as well without user consent.
                if (!SdkState.getConfig().isAppDataUsageAllowed()) {
                    AppDataUsageTable.deleteAll(false);
                    if (!SdkState.getConfig().hasUserConsent()) {
                        DeviceInfo.clearDeviceIdentifiers(SdkState.getContext());
                    }
                } else if (!AppInfo2.isInLocationFilter(SdkState.getContext())
                        && (LocationService.isLocationFresh(SdkState.getLastScts()) || !SdkState.getConfig().hasUserConsent())) {
                    // Usage is allowed but no fresh fix lies in the location filter, and the location
                    // is fresh or consent is missing, so usage rows and identifiers are removed.
                    AppDataUsageTable.deleteAll(false);
                    DeviceInfo.clearDeviceIdentifiers(SdkState.getContext());
                }

                // The running flag is set before the version check and the device insert.
                SdkState.setRunning(true);

                // checkAppVersionUpdate returns false only when resetting the databases fails
                // after an update or downgrade.
                if (!checkAppVersionUpdate()) {
                    return;
                }
                long currentTimeMs = System.currentTimeMillis();
                // The device row is written with the start time in seconds.
                insertDeviceInfo(AppInfo2.roundMillisToSeconds(currentTimeMs), false);

                // The QoS, export-complete and idle receivers are registered on both branches
                // below.
                resumeQos();
                registerExportCompleteReceiver();
                registerIdleReceivers();

                // Export immediately when requested, otherwise set up collection.
                if (shouldExport) {
                    // An export from start. Because the SDK is running, exportDb2 either queues it
                    // or rejects it. Both outcomes end in an export-complete broadcast whose
                    // from-start flag leads ExportCompleteRunnable to load configuration and call
                    // setupReceivers.
                    exportDb2(false, true, false);
                } else {
                    ConfigurationContainer.loadNatConfiguration(SdkState.getContext());
                    setupReceivers();
                    // With no active connection at start, a connection row is inserted with the
                    // current kind.
                    if (ConnectionInformation.getConnectionKind(SdkState.getContext()) == NetworkType.None) {
                        shouldInsertConnectionInfo(currentTimeMs, true, null, false, false);
                    }
                }
            } catch (Exception e) {
                ErrorReporter.logThrowableError(TAG, "Cannot start SDK!", e);
            }
        }
    }

    /**
     * Listens for the local configuration-refresh broadcast that dscRefreshReceiver handles.
     */
    private static void registerDscRefreshReceiver() {
        if (!dscRefreshRegistered) {
            IntentFilter dscRefresh = new IntentFilter("TU: Configuration_Refreshed");
            LocalBroadcastManager.getInstance(SdkState.getContext()).registerReceiver(dscRefreshReceiver, dscRefresh);
            dscRefreshRegistered = true;
        }
    }

    private static void unregisterDscRefreshReceiver() {
        if (dscRefreshRegistered) {
            if (dscRefreshReceiver != null) {
                LocalBroadcastManager.getInstance(SdkState.getContext()).unregisterReceiver(dscRefreshReceiver);
                dscRefreshRegistered = false;
            }
        }
    }

    /**
     * Only the telephony manager is set up here, during StartupRunnable.
     */
    private static void setupNatManagers() {
        ErrorReporter.logInfo(TAG, "Setting NAT Managers");
        setupTelephony2();
    }

    /**
     * Registers Broadcast and Listener receivers necessary for Network Metric Collection.
     *
     * @throws TUException
     */
    private static void setupReceivers() throws TUException {
        // Set-up runs once per start. registerReceivers sets the flag even when single
        // registrations fail, so a failed part is not retried until the next stop.
        ErrorReporter.logInfo(TAG, "Setting up receivers and listeners");
        if (!receiversRegistered) {
            registerReceivers();
            registerUnregisterListener();
            setupTelephony();
            LocationTracker.connectLocationServices(ActivityBackgroundCheck.isInBackground());
        }
    }

    /**
     * Listens for export-complete broadcasts; StartRunnable registers it on each start.
     */
    private static void registerExportCompleteReceiver() {
        if (!exportReceiverRegistered) {
            ErrorReporter.logInfo(TAG, "register Export Complete Receiver");
            IntentFilter exportResultsIn = new IntentFilter(BroadcastActionNames.getExportComplete_Action());
            LocalBroadcastManager.getInstance(SdkState.getContext()).registerReceiver(exportCompleteReceiver, exportResultsIn);
            exportReceiverRegistered = true;
        }
    }

    private static void unregisterExportCompleteReceiver() {

        if (exportReceiverRegistered) {
            if (exportCompleteReceiver != null) {
                ErrorReporter.logInfo(TAG, "unregister Export Complete Receiver");
                LocalBroadcastManager.getInstance(SdkState.getContext()).unregisterReceiver(exportCompleteReceiver);
                exportReceiverRegistered = false;
            }
        }
    }

    /**
     * Needs a non-null context, because this receiver was registered on the Context itself.
     */
    private static void unregisterUnregisterListener() {
        if (unregisterListenerRegistered) {
            if (unregisterListenerReceiver != null) {
                if (SdkState.getContext() != null) {
                    ErrorReporter.logInfo(TAG, "Listener for unregistration request unRegistered");
                    SdkState.getContext().unregisterReceiver(unregisterListenerReceiver);
                    unregisterListenerRegistered = false;
                }
            }
        }
    }

    /**
     * Registers the receiver for uninstall requests and clears the initializing SDK id. Failures
     * are logged with code 190.
     */
    private static void registerUnregisterListener() {
        try {
            ErrorReporter.logInfo(TAG, "Listener for unregistration request registering");
            IntentFilter unregisterFilter = new IntentFilter(BroadcastActionNames.getUninstallAlternateSdkRequest());
            // This receiver uses the Context directly, unlike most receivers here, which go
            // through LocalBroadcastManager; its response below is also sent with Context.sendBroadcast.
            SdkState.getContext().registerReceiver(unregisterListenerReceiver, unregisterFilter);
            SdkSettings.setInitializingSdkId(SdkState.getContext(), -1);
        } catch (Exception e) {
            ErrorReporter.logCodedError(190, TAG, "Error in registering unregistration receiver", e);
        }
    }

    private static BroadcastReceiver unregisterListenerReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context thisContext, Intent intentExtras) {

            // A null package extra makes equals throw; the catch logs it and no reply is sent.
            try {
                String packageName = intentExtras.getStringExtra(BroadcastActionNames.getUninstallAlternateSdkPackage());
                // Requests naming another package are ignored.
                if (!packageName.equals(thisContext.getPackageName())) {
                    return;
                }
                // Collection stops without a passive test and the SDK is uninitialized, with no
                // stop broadcast sent.
                if (SdkState.isInitialized()) {
                    // Stop getting data before unregistering
                    stopCollectionAsync(false, true, false);
                }
                String key = intentExtras.getStringExtra(BroadcastActionNames.getUninstallAlternateSdkKey());
                String referrer = intentExtras.getStringExtra(BroadcastActionNames.getUninstallAlternateSdkReferrer());
                Boolean isDK = intentExtras.getBooleanExtra(BroadcastActionNames.getUninstallAlternateSdkIsDk(), false);

                broadcastUnregister(key, referrer, isDK.booleanValue(), thisContext);
            } catch (Exception e) {
                ErrorReporter.logThrowableError(TAG, "Error during in onReceive of unregisterSDK.", e);
            }
        }
    };

    /**
     * The reply echoes the key, referrer and deployment-key flag together with this package name,
     * and is sent as a system-wide broadcast rather than a local one.
     */
    private static void broadcastUnregister(String key, String referrer, boolean isDK, Context cont) {
        // Send broadcast back to requesting SDK
        Intent intent = new Intent(BroadcastActionNames.getUninstallAlternateSdkResponse());
        intent.putExtra(TestConfigDefaults.getNatUninitCompleteKeyExtra(), key);
        intent.putExtra(TestConfigDefaults.getUninitCompleteReferrerExtra(), referrer);
        intent.putExtra(TestConfigDefaults.getUninitCompleteIsDkExtra(), isDK);
        intent.putExtra(BroadcastActionNames.getUninstallAlternateSdkPackage(), cont.getPackageName());
        cont.sendBroadcast(intent);
    }

    /**
     * Each registration has its own try block, so one failure does not skip the others.
     */
    private static void registerReceivers() {
        try {
            ErrorReporter.logInfo(TAG, "register receivers ");

            if (SdkState.getConfig().wifiScansEnabled) {
                // Wifi Scan Receiver
                IntentFilter WifiScanFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
                // The Wi-Fi scan results go to SdkState's connectivity receiver, and stopReceivers
                // unregisters it only under the same config flag.
                SdkState.getContext().registerReceiver(SdkState.getConnectivityReceiver(), WifiScanFilter);
            }
        } catch (Exception e) {
            ErrorReporter.logCodedError(190, TAG, "Error in registering wifi scan receiver", e);
        }
        try {
            // The connectivity receiver is told whether user consent is present.
            ConnectivityReceiver.register(SdkState.getContext(), SdkState.getConfig().hasUserConsent());
        } catch (Exception e) {
            ErrorReporter.logCodedError(190, TAG, "Error in registering Utilities connectivity receiver", e);
        }
        try {
            if (!connectivityRegistered) {
                IntentFilter connectivityReceiverFilter = new IntentFilter(BroadcastActionNames.getConnectivityChanged_Action());
                // This local receiver takes the connectivity broadcasts that connectivityReceiver
                // orders by timestamp.
                LocalBroadcastManager.getInstance(SdkState.getContext()).registerReceiver(connectivityReceiver, connectivityReceiverFilter);
                connectivityRegistered = true;
            }

        } catch (Exception e) {
            ErrorReporter.logCodedError(190, TAG, "Error in registering app level connectivity change receiver", e);
        }

        try {
            BatteryUtils.register(SdkState.getContext());
        } catch (Exception e) {
            ErrorReporter.logCodedError(190, TAG, "Error in registering battery receiver", e);
        }

        try {
            registerDscRefreshReceiver();
        } catch (Exception e) {
            ErrorReporter.logCodedError(190, TAG, "Error in dsc refresh receiver", e);
        }
        receiversRegistered = true;
    }


    /**
     * The connection info listener starts only after the telephony manager exists.
     */
    private static void setupTelephony() {
        ErrorReporter.logInfo(TAG, "setup Telephony manager  ");
        setupTelephony2();
        SdkState.getConnectionInfo().startListening(SdkState.getContext());
    }

    /**
     * The manager is created only once; later calls keep the stored instance.
     */
    private static void setupTelephony2() {
        if (SdkState.getTelephonyManager() == null) {
            ErrorReporter.logInfo(TAG, "enable  Telephony manager  ");
            CellStateListener.initTelephonyManager(SdkState.getContext());
            SdkState.setTelephonyManager(CellStateListener.getTelephonyManager());
        }
    }

    static void enableWifiManager() {
        ErrorReporter.logInfo(TAG, "enable  wifi  manager  ");
        SdkState.setWifiManager((WifiManager) SdkState.getContext().getSystemService(Context.WIFI_SERVICE));
    }

    /*********************  END NAT METHODS *******************************/

    static void initLogging() {
        // When the in-memory token is empty and a key is stored, the stored key is used. A null
        // token leaves logging uninitialized.
        try {
            Context contextIn = SdkState.getContext();
            if (SdkState.getDeploymentToken().equals("")
                    && SdkSettings.getDeploymentKey(contextIn) != null) {
                SdkState.setDeploymentToken(SdkSettings.getDeploymentKey(contextIn));
            }

            String deploymentKeyIn = SdkState.getDeploymentToken();
            if (deploymentKeyIn == null) {
                return;
            }
            String sdkReportingNameIn = "TNATLogs";
            String sdkVerIn = String.valueOf(SystemConfig.getVersion());
            String dbVerIn = String.valueOf(SystemConfig.getVersionMinor());
            String gps_version = String.valueOf(LocationService.getPlayServicesVersion(contextIn));

            LogSessionConfig initWith = new LogSessionConfig(contextIn, deploymentKeyIn, sdkReportingNameIn,
                    sdkVerIn, dbVerIn, gps_version);

            ErrorReporter.setLogger(Logger.init(initWith));
            SdkState.setLoggerInitialized(true);
        } catch (Exception e) {
            e.printStackTrace();
            SdkState.setLoggerInitialized(false);
        }

    }

    /**
     * startLock serializes whole test runs: a CPU reading is started, and then the connection is
     * processed.
     */
    private static void runQosTestSynced(boolean doTP, long connectTime, TriggerType trigger) {
        synchronized (startLock) {
            startCpuWarmup();
            processConnection(doTP, connectTime, trigger);
        }
    }

    /**
     * Schedules the export timer, which periodically runs {@link #exportDb2(boolean, boolean, boolean)}
     * at the configured export frequency.
     */
    static void scheduleExportTimer(boolean fromFailedExport, boolean forceStart) {
        // Under exportTimerLock the old timer is cancelled and replaced, so only one export
        // schedule exists at a time. Nothing is scheduled unless dynamic tests are enabled.
        synchronized (exportTimerLock) {
            try {
                cancelExportTimer();
                if (SdkState.getConfig().dynamicTestsEnabled) {
                    // The export frequency is in minutes; for example, 60 gives a period of
                    // 3,600,000 ms.
                    int delay = SdkState.getConfig().exportFrequency * 60 * 1000;
                    long startDelay = getExportDelay(fromFailedExport, forceStart);

                    ErrorReporter.logInfo(TAG, "Start export timer in " + String.valueOf(startDelay / 1000) + "s");

                    // A forced start is not treated as a start: exportFromStart is true only when
                    // forceStart is false.
                    exportFromStart = true & !forceStart;
                    exportForced = forceStart;
                    // java.util.Timer runs the task after startDelay and then repeats it with the
                    // fixed delay between runs.
                    SdkState.getEventTimer().schedule(new TimerTask() {
                        @Override
                        public void run() {

                            try {
                                // The first run passes exportFromStart as the isFirstTimer
                                // argument, which selects the jittered frequency in isExportDue.
                                // Both flags are then cleared.
                                exportDb2(exportForced, false, exportFromStart);
                                if (exportFromStart) {
                                    exportFromStart = false;
                                }
                                if (exportForced) {
                                    exportForced = false;
                                }

                            } catch (Exception e) {
                                ErrorReporter.logThrowableError(TAG, "Error starting Export Timer", e);
                            }
                        }

                    }, startDelay, delay);
                }
            } catch (IllegalStateException e) {
                // Timer.schedule throws IllegalStateException on a cancelled timer; that case is
                // logged separately.
                ErrorReporter.logThrowableError(TAG, "Can't schedule Export Timer", e);
            } catch (Exception ex) {
                ErrorReporter.logThrowableError(TAG, "Can't schedule Export Timer: " + ex.getMessage(), ex);
            }
        }
    }

    /**
     * Schedules a loop ticking once per second that runs the throughput and server response
     * tests whenever the tick count reaches their configured frequency.
     */
    private static void scheduleDataCollectionLoop(final boolean shouldDoTPTest, final boolean shouldDoSRTest, long delay) {
        // time stamp incrementer
        timerTick = (int) (delay / 1000);
        // The task runs every 1000 ms. For example, with a delay of 60000 the tick starts at 60,
        // and a throughput frequency of 60 runs the throughput test on the first tick. With a
        // server-response frequency of 30, tick 90 runs the server-response test, and tick 120
        // runs only the throughput test.
        SdkState.getTimer().schedule(new TimerTask() {
            @Override
            public void run() {

                try {
                    // Ensure the tick will eventually be reset

                    if (timerTick == Integer.MAX_VALUE - 1) {
                        // The count wraps to 0 before it can overflow.
                        timerTick = 0;
                    }

                    if (shouldDoTPTest) {
                        // server response should only run through this method if
                        // both are true.
                        if (timerTick % SdkState.getConfig().periodicThroughputTestFrequency == 0) {
                            // When both tests are due on the same tick, only the throughput test
                            // runs.
                            runQosTestSynced(true, 0, TriggerType.OnThroughputTimer);
                        } else if (shouldDoSRTest && (timerTick % SdkState.getConfig().serverResponseTestFrequency == 0)) {
                            runQosTestSynced(false, 0, TriggerType.OnServerResponseTimer);
                        }
                    } else if (shouldDoSRTest && (timerTick % SdkState.getConfig().serverResponseTestFrequency == 0)) {
                        //SR Test Only.
                        runQosTestSynced(false, 0, TriggerType.OnServerResponseTimer);
                    }
                    //Increase the ticks.
                    timerTick++;
                } catch (Exception e) {
                    String error = "Error inside data collection loop";
                    ErrorReporter.logThrowableError(TAG, error, e);
                }
            }
        }, delay, 1000);
    }

    /**
     * Only runs while the SDK is running; it clears the tick and the timer before starting new
     * tests.
     */
    static void resetAndRestart(TriggerType trigger, long connectTime) {
        try {
            if (!SdkState.isRunning()) {
                return;
            }
            ErrorReporter.logInfo(TAG, "Resetting timers and execution loop. Likely from connection change.");
            resetTimers();
            startTests(trigger, connectTime);
        } catch (Exception e) {
            ErrorReporter.logCodedError(190, TAG, "Error in resetandRestart()", e);
        }
    }

    /**
     * Tests never start with an invalid clock, and isTimeValid also stops the SDK in that case.
     */
    static void startTests(TriggerType trigger, long connectTime) {
        if (!isTimeValid()) {
            return;
        }
        boolean testRunning = false;
        // Start, export, connection and location triggers run a throughput-enabled test at once.
        if (trigger.equals(TriggerType.OnStart)
                || trigger.equals(TriggerType.OnExport)
                || trigger.equals(TriggerType.ConnectionChange)
                || trigger.equals(TriggerType.LocationChange)) {
            runQosTestSynced(true, connectTime, trigger);
            testRunning = true;
        }

        // The periodic loop is scheduled when either periodic test is enabled.
        boolean TP = SdkState.getConfig().periodicThroughputTestEnabled;
        boolean SR = SdkState.getConfig().periodicServerResponseTestEnabled;

        if (TP || SR) {
            long delay = 0;
            if (testRunning) {
                // After an immediate test, the loop waits for the smaller enabled frequency so
                // that it does not fire again at once. For example, throughput 300 and server
                // response 60 give a delay of 60 s.
                if (TP && SR) {
                    if (SdkState.getConfig().serverResponseTestFrequency < SdkState.getConfig().periodicThroughputTestFrequency) {
                        delay = SdkState.getConfig().serverResponseTestFrequency;
                    } else {
                        delay = SdkState.getConfig().periodicThroughputTestFrequency;
                    }
                } else if (TP) {
                    delay = SdkState.getConfig().periodicThroughputTestFrequency;
                } else {
                    delay = SdkState.getConfig().serverResponseTestFrequency;
                }
                // Seconds are converted to ms for Timer. Without an immediate test the delay is 0,
                // the tick starts at 0, and 0 modulo any frequency triggers a test on the first
                // tick.
                delay *= 1000L;
            }
            scheduleDataCollectionLoop(TP, SR, delay);
        }
    }


    /**
     * Reset all of the current tests
     */
    private static void resetTimers() {
        // Reset all the ticks
        timerTick = 0;
        // Reset together with the timer, so the new loop counts from its own delay.
        cancelDataTimer();
    }

    /**
     * Cancels the data collection timer and replaces it with a new one.
     */
    static void cancelDataTimer() {

        // A cancelled java.util.Timer cannot schedule again, so a fresh Timer replaces it.
        if (SdkState.getTimer() != null) {
            SdkState.getTimer().cancel();
            SdkState.getTimer().purge();
            SdkState.setTimer(new Timer());
        }
    }

    /**
     * Same replacement for the export timer, so scheduleExportTimer can schedule right after
     * cancelling.
     */
    static void cancelExportTimer() {
        if (SdkState.getEventTimer() != null) {
            SdkState.getEventTimer().cancel();
            SdkState.getEventTimer().purge();
            SdkState.setEventTimer(new Timer());
        }
    }

    /**
     * Checks the preconditions for a QoS test and runs it.
     */
    private static void processConnection(boolean doTpTest, long requestQOSTimestamp, TriggerType trigger) {

        // On a mobile connection with several SIMs, nothing runs unless default data and voice use
        // the same SIM.
        if (SdkState.getLastConnType() == NetworkType.Mobile.getRepNumber() ||
                SdkState.getLastConnType() == NetworkType.MobileRoaming.getRepNumber()) {
            // before doing the test, make sure we are on the data sim
            if (SdkSettings.hasMultipleSims(SdkState.getContext())) {
                if (!SdkSettings.getSdkConfig(SdkState.getContext()).isDefaultDataAndVoiceSame()) {
                    return;
                }
            }
        }

        ErrorReporter.logInfo("Processing Connection", "Do TP: " + doTpTest + ", Trigger: " + trigger.toString());

        try {
            // No test runs during an export or an archive. A failure while reading the flags is
            // logged and the test goes ahead.
            boolean midExport = PreferenceStore.isExportInProgress(SdkState.getContext());
            boolean midArchive = PreferenceStore.isArchivingInProgress(SdkState.getContext());
            if (midExport || midArchive) {
                ErrorReporter.logWarning(TAG, "Exit because of: midExport= " + midExport
                        + " midArchive= " + midArchive);
                return;
            }
        } catch (Exception e) {
            ErrorReporter.logWarning(TAG, "Unexpected error in preQoSTestCheck while " +
                    "checking export/archive flags");
        }

        // qosLock serializes the database checks and the test run.
        synchronized (qosLock) {
            try {
                ErrorReporter.logInfo(TAG, "Processing QOS request");

                // Validate there is space in the database
                if (DatabaseUtils.checkDatabaseSize(SdkState.getContext(), "TNData")) {
                    // When the size check returns true, an export is flagged as pending and the
                    // test is skipped.
                    PreferenceStore.setPendingExport(SdkState.getContext(), true);
                    return;
                }
                long unixTimeStamp = System.currentTimeMillis();

                // When the storage check fails, the SDK stops with no passive test.
                if (!DeviceMetrics.checkDataStorage(false, unixTimeStamp)) {
                    stopSdk(false, false);
                    return;
                }

                // A 0 timestamp, as sent by the periodic loop, means now.
                if (requestQOSTimestamp == 0) {
                    requestQOSTimestamp = unixTimeStamp;
                }
                insertDeviceInfo(AppInfo2.roundMillisToSeconds(requestQOSTimestamp), false);
                // A changed connection is recorded instead of being tested; the test waits for a
                // later trigger.
                boolean connSame = isConnectionSame();
                if (!connSame) {

                    insertCurrentConnection();
                    return;
                }
                // A new InsertDataHelper is created for each run.
                runQosTests(new InsertDataHelper(), doTpTest, trigger, requestQOSTimestamp);

                String msg;
                if (ConnectionInformation.isOnWifi(SdkState.getContext())) {
                    msg = "Wifi AP";
                } else if (ConnectionInformation.isOnMobile(SdkState.getContext())) {
                    msg = "Mobile AP";
                } else {
                    msg = "Unknown Connection";
                }
                msg += " : connection processed";
                ErrorReporter.logInfo(TAG, msg);

            } catch (Exception e) {
                ErrorReporter.logCodedError(190, TAG, "Error in preQoSTestCheck()" + e.getMessage(), e);
            }
        }
    }

    private static void insertCurrentConnection() {
        // The current connection is built with the current time and passed through the same
        // handling as a broadcast connection change.
        ConnectionInfoContainer currentConnectionData = ConnectivityReceiver.createConnectionInfo(SdkState.getContext(), System.currentTimeMillis(),
                ConnectionInformation.getConnectionKind(SdkState.getContext()));
        ConnectivityReceiver.handleConnectionChange(SdkState.getContext(), currentConnectionData);
    }

    /**
     * Inserts information about the device into database
     */
    static void insertDeviceInfo(long timeStamp, boolean forceNewRow) {
        // The device row is inserted once, unless forceNewRow is set. When a row already exists,
        // its id is checked instead.
        synchronized (deviceInfoLock) {
            ErrorReporter.logInfo(TAG, "check if should insert device info   ");
            // Insert information about the phone - if never inserted before
            if (!DbUtility.isTableEmpty(DeviceTable.deviceTable) && !forceNewRow) {
                // A failure to repair the id is only logged.
                if (!ensureDeviceId()) {
                    ErrorReporter.logInfo("AutomatedCollection exportDb()", "Device Id Could not be updated properly.");

                }
                return;
            } else {
                // getDeviceId may itself archive or clear the database when the id has changed.
                String devID = getDeviceId(SdkState.getContext(), timeStamp);
                InsertDataHelper.insertDevice(devID, timeStamp);
            }
        }
    }

    /**
     * Checks whether or not connection table requires update and inserts the connection if so.
     *
     * @return true if the connection was inserted
     */
    private static boolean shouldInsertConnectionInfo(final long unixTimeStampInMilliSeconds, final boolean FromConnectionChange,
                                                      ConnectionInfoContainer conninfo, boolean fromStart, boolean fromConnReceiver) {
        // Serialized by connectionInfoLock. Java locks are reentrant, so the nested call reached
        // through getDeviceId on this thread does not block.
        synchronized (connectionInfoLock) {
            // getDeviceId stores the new id before it returns, so a change is seen only once. That
            // call has already archived or cleared and inserted a connection, and this call
            // inserts nothing.
            if (hasDeviceIdChanged(SdkState.getContext(), AppInfo2.roundMillisToSeconds(unixTimeStampInMilliSeconds))) {
                return false;
            }

            // A data SIM change also handles its own archive and insert, and returns false here.
            if (archiveOnDataSimChange(SdkState.getContext(), unixTimeStampInMilliSeconds)) {
                return false;
            }

            ErrorReporter.logInfo(TAG, "In checkIfShouldInsertConnectionInfo(): "
                    + "FromConnectionChange - " + FromConnectionChange);
            boolean isConnTableEmpty = DbUtility.isTableEmpty(ConnectionTable.connectionTable);

            // A row is inserted only for a connection change or an empty table, and only when no
            // entry is already pending.
            if (FromConnectionChange || isConnTableEmpty) {
                if (SdkState.isConnectionEntryPending()) {
                    return false;
                }
                // Prevents two rows of the same connection info from being inserted.
                if (isConnTableEmpty) {
                    // With an empty table the pending flag is set, so a concurrent first insert is
                    // refused above.
                    SdkState.setConnectionEntryPending(true);
                }

                // The last connection timestamp only moves forward.
                if (SdkState.getLastScts() <= unixTimeStampInMilliSeconds) {
                    SdkState.setLastScts(unixTimeStampInMilliSeconds);
                }
                // Without given data, the container is built from the current connection kind at
                // this timestamp.
                if (conninfo == null) {
                    NetworkType connState = ConnectionInformation.getConnectionKind(SdkState.getContext());
                    SdkState.setConnContainer(ConnectivityReceiver.createConnectionInfo(SdkState.getContext(), unixTimeStampInMilliSeconds, connState));
                } else {
                    SdkState.setConnContainer(conninfo);
                }

                if ((FromConnectionChange || isConnTableEmpty || SdkState.isConnectionEntryPending())) {
                    // The last-change record is updated only when this timestamp is newer than the
                    // stored one.
                    if (ConnectivityReceiver.getLastChangeTimestamp() < unixTimeStampInMilliSeconds) {
                        ConnectivityReceiver.updateLastConnection(unixTimeStampInMilliSeconds, SdkState.getConnContainer().getCid(),
                                SdkState.getConnContainer().getLac(), SdkState.getConnContainer().getTechnology(),
                                SdkState.getConnContainer().getPci(), SdkState.getConnContainer().getBssid(),
                                SdkState.getConnContainer().getConnectionState());
                    }
                    // Returns true after the insert; every other path returns false.
                    InsertDataHelper.insertConnection(SdkState.getConnContainer(), unixTimeStampInMilliSeconds, fromStart, fromConnReceiver);
                    return true;
                }
            }
            return false;
        }
    }

    static void pauseQos() {
        // Sets the paused flag, pauses the queue, signals running tests to stop, removes queued
        // throughput and server-response tests, and unregisters the result receiver, so that
        // results sent while paused are not received.
        qosPaused = true;
        NetworkQueueController.pauseQueue();
        StopSignal.setStopRequested(true);
        NetworkQueueController.removeFromQueue("THROUGHPUT_TEST");
        NetworkQueueController.removeFromQueue("SERVER_RESPONSE_TEST");
        if (qosReceiverRegistered) {
            if (qosUpdateReceiver != null) {
                LocalBroadcastManager.getInstance(SdkState.getContext()).unregisterReceiver(qosUpdateReceiver);
                qosReceiverRegistered = false;
            }
        }
    }

    static void resumeQos() {
        // Reverses pauseQos; the result receiver is registered only when it is not already.
        qosPaused = false;
        StopSignal.setStopRequested(false);
        NetworkQueueController.resumeQueue();
        if (!qosReceiverRegistered) {
            IntentFilter NewQoSUpdatesIn = new IntentFilter(TestConfigDefaults.getQosTpAction());
            LocalBroadcastManager.getInstance(SdkState.getContext()).registerReceiver(qosUpdateReceiver, NewQoSUpdatesIn);
            qosReceiverRegistered = true;
        }
    }

    private static void runQosTests(InsertDataHelper insertInto, boolean DoTpTest, TriggerType trigger, long requestTestTimestamp) {

        // testLock serializes the choice between an active test and a passive row.
        synchronized (testLock) {
            if (!isLocationAvailable()) {
                return;
            }

            if (!isTimeValid()) {
                return;
            }
            // Signal information is read once and passed to whichever test or passive row follows.
            Bundle signalStrenghtInfo = ConnectionInformation.getSignalInfo(SdkState.getContext(), SdkState.getWifiManager(), SdkState.getTech());

            boolean inPassiveMode = SdkState.getConfig().passiveModeEnabled;
            ErrorReporter.logInfo(TAG, "run actual QOS tests:  inPassiveMode " + inPassiveMode + "Trigger: " +
                    trigger.toString() + " Do TP: " + DoTpTest);
            // For a location trigger, NetworkFilter decides from its test count whether to run;
            // false skips the whole run.
            if (trigger.equals(TriggerType.LocationChange) && !NetworkFilter.checkAndResetTestCount(SdkState.getContext(), DoTpTest)) {
                return;
            }

            // The connection id is read before branching and used by the passive inserts.
            int connid = getConnectionId();

            // Choice of test: passive mode writes a passive row; Wi-Fi without a captive portal
            // runs the enabled test; mobile uses runMobileTest; anything else writes a passive
            // row.
            if (!inPassiveMode) {
                if (ConnectionInformation.isOnWifi(SdkState.getContext())) {
                    // A captive portal gets a passive row instead of a test.
                    if (!AppInfo2.isOnCaptivePortal(SdkState.getContext(), false)) {

                        // Check to see if logs need to be sent off
                        if (trigger.equals(TriggerType.ConnectionChange)) {
                            // Pending export logs start logging on a Wi-Fi connection change.
                            if (Logger.hasPendingExportLogs(SdkState.getContext())) {
                                Logger.startLogging();
                            }
                        }
                        if (DoTpTest) {
                            // When throughput is disabled over Wi-Fi, the server-response test
                            // runs if it is enabled, and a passive row is written otherwise.
                            if (SdkState.getConfig().throughputTestOverWifiEnabled) {
                                insertInto.runQosTest(true, trigger.getRepNumber(), requestTestTimestamp, signalStrenghtInfo);
                            } else {
                                if (SdkState.getConfig().serverResponseTestOverWifiEnabled) {
                                    insertInto.runQosTest(false, trigger.getRepNumber(), requestTestTimestamp, signalStrenghtInfo);
                                } else {
                                    insertPassiveTestFromMain(requestTestTimestamp, false, false, trigger, connid, signalStrenghtInfo);
                                }
                            }
                        } else {
                            // Server Response
                            if (SdkState.getConfig().serverResponseTestOverWifiEnabled) {
                                insertInto.runQosTest(false, trigger.getRepNumber(), requestTestTimestamp, signalStrenghtInfo);
                            } else {
                                // Record the connection as a passive test
                                insertPassiveTestFromMain(requestTestTimestamp, false, false, trigger, connid, signalStrenghtInfo);
                            }
                        }
                    } else {
                        // Record the connection as a passive test
                        insertPassiveTestFromMain(requestTestTimestamp, false, false, trigger, connid, signalStrenghtInfo);
                    }
                } else if (ConnectionInformation.isOnMobile(SdkState.getContext())) {
                    // On mobile, a connection-change or location-change trigger whose config flag
                    // is off writes nothing at all, not even a passive row.
                    if (trigger.equals(TriggerType.ConnectionChange)) {
                        if (SdkState.getConfig().qosTestOnConnectivityChangeEnabled) {

                            runMobileTest(insertInto, DoTpTest, trigger, requestTestTimestamp, signalStrenghtInfo);

                        }
                    } else if (trigger.equals(TriggerType.LocationChange)) {
                        if (SdkState.getConfig().qosTestOnLocationChange) {

                            runMobileTest(insertInto, DoTpTest, trigger, requestTestTimestamp, signalStrenghtInfo);
                        }
                    } else {

                        runMobileTest(insertInto, DoTpTest, trigger, requestTestTimestamp, signalStrenghtInfo);

                    }

                } else {
                    // Neither Wi-Fi nor mobile, so a passive row is written.
                    insertPassiveTestFromMain(requestTestTimestamp, false, false, trigger, connid, signalStrenghtInfo);
                }
            } else {
                insertPassiveTestFromMain(requestTestTimestamp, false, false, trigger, connid, signalStrenghtInfo);
            }
        }
    }

    /**
     * run Mobile test
     *
     * @return false if test not done
     */
    private static boolean runMobileTest(InsertDataHelper insertInto, boolean DoTpTest, TriggerType Trigger,
                                         long requestTestTimestamp, Bundle signalStrenghtInfo) {
        // Returns true only when a started test reports success; a passive insert returns false.
        boolean success = false;

        ErrorReporter.logInfo(TAG, "run mobile test  doTP  " + DoTpTest);
        // Throughput on mobile is gated by throughputTestOverCellularEnabled together with
        // DoTpTest. Otherwise a server response test runs if enabled, else a passive row is
        // written.
        if (SdkState.getConfig().throughputTestOverCellularEnabled
                && DoTpTest) {

            // run tp test since DoTP is true
            success = insertInto.runQosTest(true, Trigger.getRepNumber(), requestTestTimestamp, signalStrenghtInfo);
        } else {
            // if mobile server response is allowed
            if (SdkState.getConfig().serverResponseTestOverCellularEnabled) {
                // The server-response test also covers a throughput request when cellular
                // throughput is disabled.
                success = insertInto.runQosTest(false, Trigger.getRepNumber(), requestTestTimestamp, signalStrenghtInfo);
            } else {
                // mobile server response not enabled
                int connid = getConnectionId();
                insertPassiveTestFromMain(requestTestTimestamp, false, false, Trigger, connid, signalStrenghtInfo);
            }
        }
        return success;
    }

    private static void insertPassiveTestFromMain(long currentTimeInMillis, boolean TPOccurred, boolean testPassed, TriggerType trig, int connid, Bundle signalStrenghtInfo) {
        // Passive rows from the test path pass fromMainThread as true, which pauses QoS around the
        // insert.
        insertPassiveTest(currentTimeInMillis, TPOccurred, testPassed, trig, true, connid, signalStrenghtInfo);
    }

    /**
     * Inserts a passive test record
     */
    static void insertPassiveTest(long currentTimeInMillis, boolean TPOccurred, boolean testPassed, TriggerType trig, boolean fromMainThread, int conndata, Bundle signalStrenghtInfo) {

        // Serialized by passiveTestLock. A row is written only when SIM, location, connection
        // table, network filter, ordering and trigger-timestamp checks all pass.
        synchronized (passiveTestLock) {
            // before doing the test, make sure we are on the data sim
            if (SdkState.getLastConnType() == NetworkType.Mobile.getRepNumber() ||
                    SdkState.getLastConnType() == NetworkType.MobileRoaming.getRepNumber()) {
                if (SdkSettings.hasMultipleSims(SdkState.getContext())) {
                    if (!SdkSettings.getSdkConfig(SdkState.getContext()).isDefaultDataAndVoiceSame()) {
                        return;
                    }
                }
            }

            ErrorReporter.logInfo(TAG, "Processing passive insert: " + trig.name());
            // Nothing is paused yet, so this early return needs no resume.
            if (!isLocationAvailable()) {
                return;
            }

            // From then on, each exit resumes QoS when it was paused here.
            if (fromMainThread) {
                pauseQos();
            }

            // An empty connection table drops the row. NetworkFilter.isPassiveTestDue is checked
            // next, against the current second, not the requested time.
            if (DbUtility.isTableEmpty(ConnectionTable.connectionTable)) {
                // there are no connections in the table so we don't write anything
                ErrorReporter.logInfo(TAG, "PassiveTest Dropped - Conn table is empty and therefore the test is abandoned.");
                if (fromMainThread) {
                    resumeQos();
                }
                return;
            }

            // network test
            if (!NetworkFilter.isPassiveTestDue(SdkState.getContext(), AppInfo2.roundMillisToSeconds(System.currentTimeMillis()))) {
                // not passed, then abandon
                ErrorReporter.logInfo(TAG, "PassiveTest NOT passed network test and is therefore abandoned.");
                if (fromMainThread) {
                    resumeQos();
                }
                return;
            }

            // this passive test is older than what has been already run and saved to the db
            if (currentTimeInMillis < lastPassiveTestTime) {
                // Requests older than the last accepted one are dropped, keeping passive rows in
                // time order.
                ErrorReporter.logInfo(TAG, "PassiveTest NOT passed due to wrong ordering of passive tests and therefore it is abandoned");
                if (fromMainThread) {
                    resumeQos();
                }
                return;
            }

            // The ordering mark is recorded before the trigger timestamp check below, so a row
            // dropped there still advances it.
            lastPassiveTestTime = currentTimeInMillis;

            // TrafficStats totals are device-wide counters, so the row stores cumulative counts,
            // not per-test deltas.
            long QoSTxBytes = TrafficStats.getTotalTxBytes();
            long QoSRxBytes = TrafficStats.getTotalRxBytes();
            long QoSTxPackets = TrafficStats.getTotalTxPackets();
            long QoSRxPackets = TrafficStats.getTotalRxPackets();
            // Start and end are the same second for a passive row.
            long currentTimeInSeconds = AppInfo2.roundMillisToSeconds(currentTimeInMillis);

            // Callers such as StopRunnable and ArchiveDbRunnable pass null, and the signal is then
            // read now.
            if (signalStrenghtInfo == null) {
                signalStrenghtInfo = ConnectionInformation.getSignalInfo(SdkState.getContext(), SdkState.getWifiManager(), SdkState.getTech());
            }

            ThroughputTestResult qosCont = new ThroughputTestResult(conndata, TPOccurred,
                    currentTimeInSeconds, currentTimeInSeconds, testPassed,
                    QoSTxBytes, QoSRxBytes, QoSTxPackets, QoSRxPackets, trig.getRepNumber(),
                    signalStrenghtInfo.getInt(BroadcastActionNames.getLinkSpeed()),
                    signalStrenghtInfo.getInt(BroadcastActionNames.getRssi()),
                    signalStrenghtInfo.getInt(BroadcastActionNames.getRsrp()),
                    signalStrenghtInfo.getInt(BroadcastActionNames.getRsrq()),
                    signalStrenghtInfo.getInt(BroadcastActionNames.getRssnr()),
                    signalStrenghtInfo.getInt(BroadcastActionNames.getCqi()),
                    signalStrenghtInfo.getInt(BroadcastActionNames.getTa())
            );

            // ensure that passive test doesn't get logged while there is a latest connection change to handle
            if (trig == TriggerType.ConnectionChange
                    || trig == TriggerType.OnStart
                    || trig == TriggerType.OnExport) {
                // For connection, start and export triggers the timestamp must equal the last
                // connection timestamp exactly. With a last value of 5000, a request at 4999 is
                // dropped.
                if (SdkState.getLastScts() != currentTimeInMillis) {
                    ErrorReporter.logWarning(TAG, "Dropping passsive test" +
                            " - QOS ts: " + String.valueOf(currentTimeInMillis) +
                            " Conn SCTS: " + String.valueOf(SdkState.getLastScts()));

                    if (fromMainThread) {
                        resumeQos();
                    }
                    return;
                }
            } else if (trig == TriggerType.LocationChange) {
                // A location trigger is dropped only when a newer connection timestamp exists.
                if (SdkState.getLastScts() > currentTimeInMillis) {
                    ErrorReporter.logWarning(TAG, "Dropping passsive QOS location test" +
                            " - QOS ts: " + String.valueOf(currentTimeInMillis) +
                            " Conn SCTS: " + String.valueOf(SdkState.getLastScts()));
                    if (fromMainThread) {
                        resumeQos();
                    }
                    return;
                }
            }

            ErrorReporter.logInfo(TAG, "About to insert a passive QOS test triggered by: " + trig.name());
            // With a CPU reading of 0 or more, the row is inserted now and a new reading is
            // started for the next insert.
            if (SdkState.getCpuUsage() >= 0) {
                InsertDataHelper.insertQos(qosCont, true, fromMainThread);
                startCpuWarmup();
            } else {
                // Without a reading, ConnectionEnd and ExportStart rows and all rows above API 25
                // are inserted at once. Otherwise a thread measures CPU usage first and then
                // inserts, and this method goes on without waiting.
                if (trig == TriggerType.ConnectionEnd || trig == TriggerType.ExportStart || android.os.Build.VERSION.SDK_INT > 25) {
                    InsertDataHelper.insertQos(qosCont, true, fromMainThread);
                } else {

                    Thread t;
                    // qosCont and fromMainThread are never reassigned, so the anonymous Runnable
                    // can capture them.
                    t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            SdkState.setCpuUsage(DeviceMetrics.getCpuUsage());
                            InsertDataHelper.insertQos(qosCont, true, fromMainThread);
                        }
                    });
                    t.setName("TUCpu-t-1");
                    t.start();
                }
            }
            // App data usage is inserted separately for triggers other than connection, start and export.
            if (SdkState.getConfig().isAppDataUsageAllowed() && AppInfo2.isInLocationFilter(SdkState.getContext())) {
                // Connection, start and export triggers get no usage row here; other triggers
                // insert one with the passive flag set.
                if (trig != TriggerType.ConnectionChange && trig != TriggerType.OnStart && trig != TriggerType.OnExport) {
                    ErrorReporter.logInfo(TAG, "About to insert ADU triggered by: " + trig.name());
                    InsertDataHelper.insertAdu(currentTimeInSeconds, conndata, fromMainThread, true, trig.getRepNumber());
                }
            }

            // The test time is saved for NetworkFilter's passive-test check.
            NetworkFilter.saveTestTime(SdkState.getContext(), currentTimeInSeconds);
            // Resume QoS from after this insert
            if (fromMainThread) {
                if (trig != TriggerType.OnStop || trig != TriggerType.ExportStart) {
                    resumeQos();
                }
            }
        }
    }

    static int getConnectionId() {
        synchronized (connectionIdLock) {
            // Combines the cached id with the latest table id. Cached -1 gives the table id (or
            // -1); cached 5 and table 7 give 5; cached 7 and table 5 give 5; cached 5 and table -1
            // give -1.
            int conndata = SdkState.getLastConnectionId();
            int conndata2 = ConnectionTable.getLastConnectionId();

            if (conndata == -1) {
                if (conndata2 == -1) {
                    return -1;
                } else {
                    return conndata2;
                }
            } else if (conndata < conndata2) {
                return conndata;
            } else {
                if (conndata2 == -1) {
                    return -1;
                } else {
                    return conndata2;
                }

            }
        }
    }

    protected static boolean checkAppVersionUpdate() {
        // Runs on each start. After an app update or SDK downgrade the databases are reset, the
        // new version is stored, the logger is turned off and the device creation date preference
        // is set to "0".
        ErrorReporter.logInfo(TAG, "Checking to see if app version has updated.");
        String msg = "";
        if (isAppUpdated(SdkState.getContext())) {
            msg = "Updating app version.";
        } else if (isSdkDowngraded(SdkState.getContext())) {
            msg = "Handling SDK downgrade.";
        }

        if (!msg.equals("")) {
            ErrorReporter.logDebug(TAG, msg);
            // A failed reset returns false, and StartRunnable then stops its start-up steps.
            if (!DbUtility.resetDatabases()) {
                return false;
            }
            AppInfo2.setSdkVersion(SdkState.getContext(), SystemConfig.getVersion());

            //Reset the logger if it exists.
            BaseLogger natSdkLogger = Logger.getLogger("TNATLogs");
            if (natSdkLogger != null) {
                natSdkLogger.setLogging(false, false);
            }
            SdkSettings.setStringPref(SdkState.getContext(), "DeviceCreationDate", "0");

            return true;
        }
        // Unchanged or not yet stored: storing it lets a later upgrade or downgrade be seen.
        AppInfo2.setSdkVersion(SdkState.getContext(), SystemConfig.getVersion());
        // Otherwise the current version is stored anyway, so that a later upgrade or downgrade can
        // be detected.
        return true;
    }

    static void stopSdk(boolean doPassiveTest, boolean uninitializeSDK) throws TUException {
        // Background monitoring stops at once; the rest of the stop is queued.
        ActivityBackgroundCheck.stopBackgroundCheck(SdkState.getApplication(), SdkState.getStateHolder());
        boolean insertPassive = false;
        // A passive stop row is requested only when running, and the stop is always broadcast.
        if (SdkState.isRunning() && doPassiveTest) {
            insertPassive = true;
        }
        stopCollectionAsync(insertPassive, uninitializeSDK, true);
    }


    /**
     * Unregisters all receivers and disables all tasks
     *
     * @param insertPassiveTest
     */
    protected static void stopCollectionAsync(boolean insertPassiveTest, boolean uninitializeSDK, boolean broadcastStop) {

        try {
            // Only queues the stop; exceptions from execute are logged and the stop is lost.
            SdkState.getMainExecutor().execute(new AutomatedCollector.StopRunnable(insertPassiveTest, uninitializeSDK, broadcastStop));
        } catch (Exception e) {
            ErrorReporter.logThrowableError(TAG, "Error in executing stop.", e);
        }
    }


    /**
     * Runs a stop on the main executor with three options: write an OnStop passive row,
     * uninitialize, and broadcast the stop.
     */
    static class StopRunnable implements Runnable {
        private boolean insertPassiveTest;
        private boolean uninitializeSdk;
        private boolean broadcastStop;


        protected StopRunnable(boolean insertPassiveTest, boolean uninitializeSDK, boolean broadcastStop) {
            this.insertPassiveTest = insertPassiveTest;
            this.uninitializeSdk = uninitializeSDK;
            this.broadcastStop = broadcastStop;
        }

        @Override
        public void run() {

            try {
                // With neither flag initialized, checkInitialized throws and the whole stop block
                // is skipped, but the uninitialize and broadcast steps below still run.
                checkInitialized();
                ErrorReporter.logInfo(TAG, "Attempting to stop NAT");
                // Running and first-connection state are cleared first, then receivers, both
                // timers and QoS are stopped.
                SdkState.setRunning(false);
                firstConnectionHandled = false;
                setDscRequested(false);
                stopReceivers();
                resetTimers();
                cancelExportTimer();
                long time = System.currentTimeMillis();
                pauseQos();
                DbUtility.getDatabase();
                // The open connection is ended at the current second, and its id is given to the
                // passive OnStop row.
                int lastConnid = DbUtility.endOpenConnection(AppInfo2.roundMillisToSeconds(time));
                if (insertPassiveTest) {
                    // fromMainThread is false, so this insert neither pauses nor resumes QoS.
                    insertPassiveTest(time, false, true, TriggerType.OnStop, false, lastConnid, null);
                }
                BatteryUtils.unregister(SdkState.getContext());
                LocationTracker.disconnectLocationServices();
                PreferenceStore.setExportInProgress(SdkState.getContext(), false);
                ConfigurationContainer.refreshConfigNow();
            } catch (Exception e) {
                ErrorReporter.logCodedError(LogLevel.WARNING.minCode, TAG, "Error in stop(): ", e);
            }

            // Uninitialize and the broadcast happen after the try block, so they run even when
            // stopping failed.
            if (uninitializeSdk) {
                uninitialize();
            }

            if (broadcastStop) {
                LocalBroadcastManager.getInstance(SdkState.getContext()).sendBroadcast(new Intent(TestConfigDefaults.getNatStopActionKey()));
            }
        }
    }

    private static void stopListeners() {
        try {
            ErrorReporter.logInfo(TAG, "stop listener ");
            if (SdkState.getTelephonyManager() != null) {
                // LISTEN_NONE removes the connection info listener from telephony updates.
                SdkState.getTelephonyManager().listen(SdkState.getConnectionInfo(), PhoneStateListener.LISTEN_NONE);
            }
        } catch (Exception e) {
            String error = "Error stopping listeners";
            ErrorReporter.logThrowableError(TAG, error, e);
        }
    }

    private static void stopReceivers() {
        // Nothing happens unless receivers were set up. Listeners are stopped and the flag is
        // cleared even when an unregister throws part way through the list.
        if (receiversRegistered) {
            try {
                ErrorReporter.logInfo(TAG, "stop receivers  ");
                unregisterInitReceiver();
                unregisterExportCompleteReceiver();
                unregisterIdleReceivers();
                unregisterUnregisterListener();
                // The scan receiver is removed only when scans are enabled in the current config,
                // mirroring how registerReceivers added it.
                if (SdkState.getConfig().wifiScansEnabled && SdkState.getConnectivityReceiver() != null) {

                    SdkState.getContext().unregisterReceiver(SdkState.getConnectivityReceiver());
                }

                ConnectivityReceiver.unregister(SdkState.getContext());
                if (connectivityRegistered) {
                    if (connectivityReceiver != null) {
                        LocalBroadcastManager.getInstance(SdkState.getContext()).unregisterReceiver(connectivityReceiver);
                        connectivityRegistered = false;
                    }
                }

                unregisterDscRefreshReceiver();
                unregisterArchiveCompleteReceiver();
            } catch (Exception e) {
                String error = "Error stopping receivers";
                ErrorReporter.logWarning(TAG, error);
            }
            stopListeners();
            receiversRegistered = false;
        }
    }

    /**
     * Determines whether data should be exported: the export must be due (or forced), data must be
     * available and the current connection type must allow exports.
     *
     * @return true if an export should be performed
     */
    static boolean shouldExport(boolean force, boolean fromStart, boolean isFirstTimer) {
        // archiveLock keeps this check from overlapping archive work.
        synchronized (archiveLock) {
            boolean validateExport = isExportDue(fromStart, isFirstTimer);
            // A forced export skips the due check but still needs data.
            if (validateExport || force) {
                boolean isQoSDBEmpty = DbUtility.isTableEmpty(QosTable.tableName);
                // A stored archive file, TEMPZIP.zip in the files directory, counts as data when
                // it is non-empty.
                File archive = new File(SdkState.getContext().getFilesDir() + "/TEMPZIP.zip");
                boolean dataAvailable = false;
                boolean performExport = false;
                boolean isWifi = ConnectionInformation.isOnWifi(SdkState.getContext());
                boolean isMobile = ConnectionInformation.isOnMobile(SdkState.getContext());
                ErrorReporter.logInfo(TAG + "-shouldExport", "isQoSEmpty: " + String.valueOf(isQoSDBEmpty)
                        + ", Wifi:" + String.valueOf(isWifi) + ", Mobile: " + String.valueOf(isMobile));
                if (!isQoSDBEmpty) {
                    ErrorReporter.logInfo(TAG + "-shouldExport", "QOS for export are available.");
                    dataAvailable = true;
                } else if (archive.exists() && archive.isFile() && archive.length() > 0) {
                    ErrorReporter.logInfo(TAG + "-shouldExport", "Archive available for export.");
                    dataAvailable = true;
                }

                if (dataAvailable) {
                    // An export is marked pending whenever data exists, even when the network type
                    // then forbids exporting.
                    PreferenceStore.setPendingExport(SdkState.getContext(), true);
                    // Forced exports ignore the network type; otherwise the Wi-Fi or cellular
                    // export flag must allow it.
                    if (force) {
                        performExport = true;
                    } else if (isWifi && SdkState.getConfig().exportOnWifi) {
                        performExport = true;
                    } else if (isMobile && SdkState.getConfig().exportOnCellular) {
                        performExport = true;
                    } else {
                        String msg = "Export not allowed. Wifi/Export:" + isWifi + "/" + SdkState.getConfig().exportOnWifi
                                + " Cell/Export:" + isMobile + "/" + SdkState.getConfig().exportOnCellular;
                        ErrorReporter.logInfo(TAG + "- shouldExport", msg);
                    }
                }

                return performExport;
            } else {
                return false;
            }
        }
    }

    /**
     * Determines whether the time since the last successful export is at least the export
     * frequency (with a percentage buffer applied).
     *
     * @return true if an export is due
     */
    static boolean isExportDue(boolean fromStart, boolean isFirstTimer) {

        // Measured from the last successful export, not the last attempt.
        long timeDuration = timeSinceLastExport(true);
        long delayInMilliseconds;

        boolean fromFail = PreferenceStore.isLastExportFailed(SdkState.getContext());
        boolean fromFirstSuccessfulExportAfterFail = PreferenceStore.isFirstSuccessExportAfterFail(SdkState.getContext());

        //Determining what frequency, exportFrequency vs jittered
        if (!fromFail && !fromStart && !fromFirstSuccessfulExportAfterFail && !isFirstTimer) {
            // The plain frequency applies only when no failure, start, first success after failure
            // or first timer run is involved; any of these uses the jittered frequency.
            delayInMilliseconds = SdkState.getConfig().exportFrequency * 60 * 1000L;
        } else {
            delayInMilliseconds = (SdkState.getConfig().exportFrequencyJittered) * 60 * 1000L;
        }

        // A zero frequency makes every export due.
        if (delayInMilliseconds == 0) {
            return true;
        }
        // The delay is scaled by the QoS threshold. With 60 minutes (3,600,000 ms) and a factor f,
        // an export is due once 3,600,000 × f ms have passed.
        double delayWithPercentBuffer = delayInMilliseconds * TestConfigDefaults.getQosThreshold();

        if (timeDuration >= delayWithPercentBuffer) {
            return true;
        } else {
            return false;
        }
    }

    private static long timeSinceLastExport(boolean lastSuccessfulExport) {
        long lastExportTime;

        if (lastSuccessfulExport) {
            lastExportTime = PreferenceStore.getLastExportTime(SdkState.getContext());
        } else {
            lastExportTime = PreferenceStore.getLastExportAttempt(SdkState.getContext());
        }
        // A stored value of 0 makes the elapsed time equal to the current time, so the export
        // counts as long overdue.
        return System.currentTimeMillis() - lastExportTime;
    }

    private static long getExportDelay(boolean fromFailedExport, boolean forceStart) {
        // A forced start schedules the first run at once.
        if (forceStart) {
            return 0;
        }
        long delayInMilliseconds = (SdkState.getConfig().exportFrequencyJittered) * 60 * 1000L;

        // After a failed export, the full jittered interval is waited.
        if (fromFailedExport) {
            return delayInMilliseconds;
        }
        // Otherwise only the rest of the jittered interval since the last attempt is waited. With
        // 30 minutes (1,800,000 ms) and an attempt 600,000 ms ago, the delay is 1,200,000 ms; past
        // the interval it is 0.
        long timeDuration = timeSinceLastExport(false);

        if (timeDuration < delayInMilliseconds) {
            return delayInMilliseconds - timeDuration;
        }
        return 0;
    }

    /**
     * Exports the database if an export should be performed; while running, the export is queued.
     */
    static boolean exportDb2(boolean force, boolean fromStart, boolean isFirstTimer) {
        // exportLock serializes export requests.
        synchronized (exportLock) {
            try {
                if (shouldExport(force, fromStart, isFirstTimer)) {
                    ErrorReporter.logInfo("AutomatedCollection exportDb()", "shouldExport: true");
                    // Without a valid device id, no export is attempted.
                    if (!ensureDeviceId()) {
                        return false;
                    }
                    // Record that an export is going to be attempted at this time.
                    long CurrentUnixTS = System.currentTimeMillis();

                    // The attempt time is stored before the export, and getExportDelay measures
                    // from it.
                    PreferenceStore.setLastExportAttempt(SdkState.getContext(), CurrentUnixTS);

                    // While running, the export goes to the network queue as an ExportTask, and a
                    // duplicate under the same name is not added.
                    if (SdkState.isRunning()) {
                        ErrorReporter.logInfo(TAG, "Adding to Queue: Export Database at time: " + CurrentUnixTS);
                        ExportTask exportRunnable = new ExportTask(force, fromStart, isFirstTimer);
                        NetworkQueueController.enqueueIfNotDuplicate(exportRunnable, "EXPORT_DATABASE_DATA");
                        return true;
                    } else {

                        // When not running, the export runs here: QoS is paused, the upload time
                        // is set, the open connection is closed and consent is updated before the
                        // asynchronous export starts.
                        PreferenceStore.setExportInProgress(SdkState.getContext(), true);

                        pauseQos();
                        DbUtility.updateUploadTimestamp(AppInfo2.roundMillisToSeconds(CurrentUnixTS));

                        // Ensure Connection is closed if active
                        if (ConnectionTable.isConnectionActive()) {
                            int connid = ConnectionTable.endConnection(AppInfo2.roundMillisToSeconds(CurrentUnixTS));
                            // When closing the connection fails, a failed from-start-aware
                            // completion is sent and the in-progress flag is cleared.
                            if (connid == TUException.getDefaultErrorCode()) {
                                PreferenceStore.setExportInProgress(SdkState.getContext(), false);
                                ExportTask.sendExportComplete(false, fromStart, false);
                                return false;
                            }
                        }

                        DbUtility.updateConsentState(SdkState.getContext());
                        DbExporter.startExportAsync(SdkState.getContext(), "TNData", SdkState.getDatabase(), SdkState.getDeploymentToken(), fromStart);
                        // The flag is cleared right after the asynchronous export is started, not
                        // when it finishes.
                        PreferenceStore.setExportInProgress(SdkState.getContext(), false);
                        return true;
                    }
                } else {
                    // A rejected request still sends a failed completion, so
                    // ExportCompleteRunnable resumes QoS and, for a start export, registers the
                    // receivers.
                    ExportTask.sendExportComplete(false, fromStart, false);
                    ErrorReporter.logInfo("AutomatedCollection exportDb()", "Export request was rejected");
                    return false;
                }
            } catch (Exception e1) {
                ErrorReporter.logThrowableError("AutomatedCollection exportDb()", "Exception happened during export request", e1);
                // On any exception, the in-progress flag is cleared and false is returned.
                PreferenceStore.setExportInProgress(SdkState.getContext(), false);
                return false;
            }
        }
    }

    static boolean ensureDeviceId() {
        // Repairs in two stages. An id equal to the default error code as text causes the device
        // rows to be deleted and reinserted; if the id is still null, empty or that code, a fresh
        // id is saved. The table is then trimmed to one row.
        String getDevIDFromDB = DeviceTable.getDeviceId();

        if (getDevIDFromDB.equals(String.valueOf(TUException.getDefaultErrorCode()))) {
            ErrorReporter.logWarning(TAG, "Device id is error code");
            long timeStamp = AppInfo2.roundMillisToSeconds(System.currentTimeMillis());
            DatabaseUtils.deleteTableRows(SdkState.getDatabase(), DatabaseTableNames.deviceTableName);
            String devID = getDeviceId(SdkState.getContext(), timeStamp);
            InsertDataHelper.insertDevice(devID, timeStamp);
            getDevIDFromDB = DeviceTable.getDeviceId();
        }
        // The second stage also covers an id that was null or empty from the start.
        if (getDevIDFromDB == null || getDevIDFromDB.equals("") || getDevIDFromDB.equals(String.valueOf(TUException.getDefaultErrorCode()))) {
            ErrorReporter.logWarning(TAG, "Device id has wrong format2");
            String devID = getDeviceId(SdkState.getContext(), AppInfo2.roundMillisToSeconds(System.currentTimeMillis()));

            boolean updateSuccessful = DeviceTable.saveDeviceId(devID);
            // Returns whether saving succeeded, and the table is trimmed either way.
            cleanDeviceTable();
            return updateSuccessful;
        } else {
            cleanDeviceTable();
            return true;
        }
    }

    private static void cleanDeviceTable() {
        SQLiteDatabase db = DbUtility.getDatabase();
        // Deletes the last row by _id while more than one row remains, and stops as soon as a
        // delete fails.
        while (DatabaseUtils.getRowCount(db, DatabaseTableNames.deviceTableName) > 1 && DbUtility.deleteLastTableRow(DeviceTable.deviceTable, "_id")) {

        }

    }

    static boolean shouldRunQosTest(long QoSTestStartTimeInSeconds, int Test_Trigger) {
        // Rules in order: no connection means no; older than the last connection start means no;
        // no earlier QoS means yes; older than the last QoS means no; a different or invalid
        // earlier trigger means yes; the same periodic or location trigger needs its period to
        // have passed.
        long lastConnectionTime = ConnectionTable.getStartTimestamp();
        if (lastConnectionTime == TUException.getDefaultErrorCode()) {
            // there are no connections in the db
            return false;
        }
        if (QoSTestStartTimeInSeconds < lastConnectionTime) {
            // the test that wants to run is older than the last connection
            return false;
        }

        long lastQoSTime = QosTable.getLastQosStartTime();
        if (lastQoSTime == TUException.getDefaultErrorCode()) {
            // there are no qos tests in the db yet
            return true;
        }
        if (QoSTestStartTimeInSeconds < lastQoSTime) {
            // the test that wants to run is older than the last test
            return false;
        }

        int oldTrig = QosTable.getLastQosTrigger();
        if (oldTrig == -1) {
            // trigger in the last test is invalid
            return true;
        }
        TriggerType oldTrigEnum = TriggerType.fromRepNumber(oldTrig);
        TriggerType trig = TriggerType.fromRepNumber(Test_Trigger);

        if (oldTrigEnum == null
                || !oldTrigEnum.equals(trig)) {
            // new trigger is definitely ok to run
            return true;
        }

        // Triggers are the same, check to see if schedules have been met
        int period;

        switch (trig) {
            case OnThroughputTimer:
                period = SdkState.getConfig().periodicThroughputTestFrequency;
                break;
            case OnServerResponseTimer:
                period = SdkState.getConfig().serverResponseTestFrequency;
                break;
            case LocationChange:
                period = SdkState.getConfig().locationActiveUpdateTime;
                break;
            default:
                return true;
        }

        // Times are in seconds. With a throughput frequency of 300 and the last test at 1000, a
        // test at 1200 gives 200, which is refused, and a test at 1300 is allowed.
        long deltaQoSTime = QoSTestStartTimeInSeconds - lastQoSTime;
        if (deltaQoSTime < period || deltaQoSTime == 0) { // time between tests hasn't been met
            return false;
        } else { // time between tests has been met
            return true;
        }
    }

    protected static boolean isConnectionSame() {

        try {
            // Compares the last stored connection with the current one. An unreadable row, an
            // exception or an unmatched type all count as the same, so no new connection is
            // inserted.
            Bundle bund = ConnectionTable.getLastConnectionInfo();

            boolean success = bund.getBoolean("SUCCESS");
            if (!success) {
                return true;
            }
            String BSSID = bund.getString("BSSID");
            String CID = bund.getString("CID");
            String cellTech = bund.getString("TECH");
            String LAC = bund.getString("LAC");
            String PCI = bund.getString("PCI");

            String connTypeFromDB = bund.getString("CONN_TYPE");

            boolean asleep = false;
            NetworkType currentNetworkState = ConnectionInformation.getConnectionKind(SdkState.getContext());
            // Wi-Fi with neither a BSSID nor an SSID is treated as Unknown, which never matches a
            // stored Wi-Fi type.
            if (currentNetworkState.equals(NetworkType.Wifi)
                    || currentNetworkState.equals(NetworkType.WifiRoaming)) {
                // on wifi there should be a BSSID or SSID, otherwise the state is treated as unknown
                if (ConnectionInformation.getBssid(SdkState.getContext()).equals("")
                        && ConnectionInformation.getSsid(SdkState.getContext()).equals("")) {
                    currentNetworkState = NetworkType.Unknown;
                    asleep = true;
                }
            }

            // A non-numeric stored type throws here, and the catch returns true.
            int connTypeInt = Integer.parseInt(connTypeFromDB);
            if (connTypeInt == currentNetworkState.getRepNumber()) {
                switch (currentNetworkState) {
                    case Wifi:
                    case WifiRoaming:
                        // Wi-Fi matches on the BSSID only.
                        if (ConnectionInformation.getBssid(SdkState.getContext()).equals(BSSID)) {
                            return true;
                        } else {
                            return false;
                        }
                    case Mobile:
                    case MobileRoaming:

                        // Mobile and None both compare the stored cell identity with the current
                        // tower.
                        return isCellConnectionSame(currentNetworkState, CID, LAC, cellTech, PCI, BSSID);
                    case Unknown:
                        return true;
                    case None:

                        // A None connection may change to a cell tower without any other record,
                        // so the cell info is compared as well.
                        return isCellConnectionSame(currentNetworkState, CID, LAC, cellTech, PCI, BSSID);
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            ErrorReporter.logThrowableError(TAG, "ERROR in isConnectionTheSame.", e);
            return true;
        }
        return true;
    }

    @SuppressLint("MissingPermission")
    private static boolean isCellConnectionSame(NetworkType connState, String CID, String LAC, String cellTech, String PCI, String BSSID) {


        // Cell info is read only with location permission; getAllCellInfo may throw, and the
        // result then stays null.
        boolean hasPermission = AppInfo2.hasLocationPermission(SdkState.getContext());

        List<CellInfo> cellInfos = null;
        TelephonyManager telephonyManager = (TelephonyManager) SdkState.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (hasPermission) {

            try {
                cellInfos = telephonyManager.getAllCellInfo();
            } catch (Exception e) {

                // Some devices throw here even with the permission granted
                ErrorReporter.logCodedError(LogLevel.INFO.minCode, TAG, "TelephonyManager.getAllCellInfo() threw exception: ", e);
            }
        }

        // Without multiple SIMs, the telephony manager's network type and MCC/MNC are used.
        int networkType = telephonyManager.getNetworkType();


        int[] mccmnc;
        if (SdkSettings.hasMultipleSims(SdkState.getContext())) {

            // With several SIMs and data on a different SIM than voice, the connection counts as
            // unchanged.
            if (!SdkSettings.getSdkConfig(SdkState.getContext()).isDefaultDataAndVoiceSame()) {
                return true;
            }
            SimConfig dataSIM = SdkSettings.getSimConfig(SdkState.getContext());

            ConnectivityManager cn = (ConnectivityManager) SdkState.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cn.getActiveNetworkInfo();

            // The subtype of the active network is used first; when it is 0 or there is no
            // network, the type is read for the data SIM.
            if (networkInfo != null) {
                networkType = networkInfo.getSubtype();
            } else {
                networkType = 0;
            }

            if (networkType == 0) {
                networkType = ConnectionInformation.getNetworkTypeForSim(telephonyManager, dataSIM);
            }
            mccmnc = ConnectionInformation.getNetworkMccMnc(telephonyManager, hasPermission, dataSIM);
        } else {
            mccmnc = ConnectionInformation.getMccMnc(telephonyManager, cellInfos, hasPermission);
        }

        CellInfo2 cell_tower = ConnectionInformation.buildCellTower(cellInfos, telephonyManager,
                hasPermission, mccmnc[0], mccmnc[1]);
        // The technology comes from the tower's class, filtered against the network type.
        int TECH = ConnectionInformation.filterTechnologyByClass(cell_tower.getTechClass(),
                ConnectionInformation.getTechnology(networkType).getRepNumber());

        // For LTE, a PCI equal to the half error code is set to the default error code before the
        // comparison.
        if (RadioTechnology.fromRepNumber(TECH) == RadioTechnology.LTE) {
            if (cell_tower.getPci() == TUException.getHalfErrorCode()) {
                cell_tower.setPci(TUException.getDefaultErrorCode());
            }
        }

        String actualCID = String.valueOf(cell_tower.getCid());
        String actualLAC = String.valueOf(cell_tower.getLac());
        String actualPCI = String.valueOf(cell_tower.getPci());
        String actualCellTech = String.valueOf(TECH);

        // All cell values are compared as strings, and the stored BSSID must be empty for a cell
        // match.
        if (CID.equals(actualCID) &&
                cellTech.equals(actualCellTech) &&
                BSSID.equals("") &&
                PCI.equals(actualPCI) &&
                LAC.equals(actualLAC)) {
            return true;
        }
        return false;
    }

    /**
     * This finds the connection data set assigned with a given connection id within the window of the qos test controlled by this id
     *
     * @param qosStartTime
     * @param connID
     * @return -1 if drop, otherwise returns conn data to be used with this qos
     */
    static int findConnectionForQos(long qosStartTime, int connID, boolean inPassive) {
        // Scans connection rows from the newest down to the given id for one whose window contains
        // the test start. For rows 3 [100,200] and 4 [200, open], a test at 250 with id 3 checks
        // id 4 first and returns 4.
        long SCTS = -1;
        long ECTS = -1;


        // An id of -1 or 0 is treated as 1.
        if (connID == -1 || connID == 0) {
            connID = 1;
        }

        int lastDBConnId = connID;

        // In passive mode only the given id is checked; otherwise the scan starts from the newest
        // id in the table.
        if (!inPassive) {
            lastDBConnId = ConnectionTable.getLastConnectionId();
        }

        for (int id = lastDBConnId; id >= connID; id--) {
            SCTS = ConnectionTable.getTimestamp(id, "C4");
            ECTS = ConnectionTable.getTimestamp(id, "C5");

            // A row with either timestamp missing ends the search with -1.
            if (SCTS == TUException.getDefaultErrorCode() || ECTS == TUException.getDefaultErrorCode()) {
                ErrorReporter.logInfo(TAG, "QOS or ADU - no record in DB for connID: " + connID);
                return -1;
            }

            // An end of 0 marks an open connection, which contains any later start.
            if (SCTS <= qosStartTime) {
                if (ECTS >= qosStartTime || ECTS == 0) {
                    // the qos test happened in this connection
                    return id;
                }
            }
        }

        // if the connection was not found then drop the qos
        ErrorReporter.logInfo(TAG, "QOS or ADU DROPPED - qosStartTime: " + (new Date(qosStartTime * 1000)).toString()
                + " SCTS:" + (new Date(SCTS * 1000)).toString()
                + " ECTS:" + (new Date(ECTS * 1000)).toString());

        return -1;
    }

    private static void handleLiveConnection(ConnectionInfoContainer connData) {

        try {
            // On Wi-Fi, a pending export that did not fail last time forces the export timer to
            // start at once.
            if (connData.getConnectionState() == NetworkType.Wifi
                    || connData.getConnectionState() == NetworkType.WifiRoaming) {
                // On WiFi with a pending export that did not fail last time, start the export timer immediately
                if (PreferenceStore.isPendingExport(SdkState.getContext())
                        && !PreferenceStore.isLastExportFailed(SdkState.getContext())) {
                    scheduleExportTimer(false, true);
                }
            }
            // The connection row is inserted as coming from the connection receiver.
            shouldInsertConnectionInfo(connData.getTimestamp(), true, connData, false, true);
        } catch (Exception e) {
            ErrorReporter.logThrowableError(TAG, "Error in handleLiveDataConnection", e);
        }
    }


    /**
     * Clear the database (only the data -  the database structure is intact)
     */
    static void clearLogs() {
        ErrorReporter.logInfo(TAG, "Clearing db.");
        // First stop QoS test execution
        if (!qosPaused) {
            // QoS is paused only when it is not already paused and its receiver is registered.
            if (qosReceiverRegistered) {
                pauseQos();
            }
        }
        DatabaseUtils.clearDatabase(SdkState.getDatabase(), true);
        ErrorReporter.logInfo(TAG, "DB tables cleared.");

        long unixTimeStamp = AppInfo2.roundMillisToSeconds(System.currentTimeMillis());
        // A device row is written again right after the tables are cleared.
        insertDeviceInfo(unixTimeStamp, false);
    }


    static void resumeOnForeground(Context mainApplicationContext, String deploymentKey) throws TUException {
        // Don't waste time if not in the background
        if (ActivityBackgroundCheck.isInBackground()) {
            // Only acts after a stay in the background and marks the app as foreground first.
            ErrorReporter.logInfo(TAG, "resuming SDK on foreground re-entry");

            ActivityBackgroundCheck.updateBackgroundState(false, false);
            boolean isInitialized;
            try {
                checkInitialized();
                isInitialized = true;
            } catch (TUException e) {
                isInitialized = false;
            }

            // When not initialized, the full start runs; otherwise only the key is checked again.
            if (!isInitialized) {
                startSdkInternal(deploymentKey, SdkState.getApplication(), true);
            } else {
                Bundle check = checkKeyValidity(SdkState.getApplication(), deploymentKey);
                if (check.getBoolean(shouldCheckKey)) {
                    registerInitReceiver(mainApplicationContext);
                    DeploymentKeyRegistrar.startDeploymentKeyCheck(SdkState.getApplication(), deploymentKey, false, true);
                } else if (check.getBoolean(shouldShutdownKey)) {
                    // A shutdown verdict stops and uninitializes the SDK and reports failed init.
                    stopSdk(false, true);
                    AutomatedCollector.sendInitBroadcast(mainApplicationContext, false, false);
                }
            }
        }
    }

    static void uninitialize() {
        // The framework shuts down before the SDK is marked uninitialized.
        FrameworkInitializer.shutdown();
        SdkState.setInitialized(false);
    }

    static void fixLastConnectionEnd() {
        int lastConnectionID = ConnectionTable.getLastConnectionId();
        long ECTS = ConnectionTable.getTimestamp(lastConnectionID, "C5");
        // An end timestamp of 0 means the last connection was never closed.
        if (ECTS == 0) {
            Bundle bundle = QosTable.getLastConnectionInfo();
            // The QoS lookup defaults to -1 for missing values.
            int qosConnID = bundle.getInt("CID", -1);
            long qosEndTS = bundle.getLong("CD", -1);
            if (qosConnID != lastConnectionID) {
                // Use the last connection's start timestamp as its end timestamp.
                long SCTS = ConnectionTable.getTimestamp(lastConnectionID, "C4");
                // When the last QoS row belongs to another connection, the connection is ended at
                // its own start time, giving a zero-length connection.
                ConnectionTable.endConnection(SCTS);
            } else {
                // Otherwise it ends at the last QoS row's "CD" value.
                ConnectionTable.endConnection(qosEndTS);
            }
        }
    }

    private static void startCpuWarmup() {
        // The reading is set to the half error code. Above API 25 no measurement thread runs, so
        // it keeps that value.
        SdkState.setCpuUsage(TUException.getHalfErrorCode());
        if (Build.VERSION.SDK_INT > 25) return;

        // The thread replaces the reading when it finishes; insertPassiveTest checks the reading
        // for a value of 0 or more.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                SdkState.setCpuUsage(DeviceMetrics.getCpuUsage());
            }
        });
        thread.setName("TUCpu-t-0");
        thread.start();
    }

    protected static boolean isLocationAvailable() {
        boolean locationPermissionAvailable = false;
        boolean locationAvailable = false;


        // Without location permission, location is unavailable.
        locationPermissionAvailable = AppInfo2.hasLocationPermission(SdkState.getContext());

        if (locationPermissionAvailable) {
            // Freshness is judged against the last connection timestamp.
            locationAvailable = LocationService.isLocationFresh(SdkState.getLastScts());
            if (locationAvailable) {
                // A fresh fix whose latitude or longitude holds the default error code still
                // counts as unavailable.
                if (LocationTracker.getLatitude() == TUException.getDefaultErrorCode()
                        || LocationTracker.getLongitude() == TUException.getDefaultErrorCode()) {
                    locationAvailable = false;
                }
            } else {
                // A stale fix with disconnected services triggers a reconnect, but this call still
                // returns false.
                if (!LocationService.isConnected()) {
                    refreshLocation();
                }
            }
        }
        if (!locationAvailable) {
            ErrorReporter.logInfo(TAG, "Location issue! GPS connected:" + LocationService.isConnected()
                    + "Lat:" + LocationTracker.getLatitude() + " Long:" + LocationTracker.getLongitude());

        }

        return locationAvailable;
    }

    protected static void refreshLocation() {
        // Reconnects only when Play Services meets the minimum version.
        boolean minVersionReqPassed = LocationService.isPlayServicesUpToDate(SdkState.getContext());
        if (minVersionReqPassed) {
            LocationTracker.connectLocationServices(ActivityBackgroundCheck.isInBackground());
        }
    }

    private static boolean isAppUpdated(Context cont) {
        // The stored SDK version defaults to the current one when none is stored.
        return AppInfo2.isVersionNewer(SystemConfig.getVersion(), AppInfo2.getSdkVersion(cont, SystemConfig.getVersion()));
    }

    private static void registerArchiveCompleteReceiver() {
        // Listens for the archive-complete broadcast that ArchiveDbRunnable sends.
        if (!archiveReceiverRegistered) {
            IntentFilter dscRefresh = new IntentFilter(TestConfigDefaults.getNatArchiveCompleteAction());
            LocalBroadcastManager.getInstance(SdkState.getContext()).registerReceiver(archiveCompleteReceiver, dscRefresh);
            archiveReceiverRegistered = true;
        }
    }

    private static void registerIdleReceivers() {
        if (!idleReceiverRegistered) {

            // Below Android M the receiver listens for screen-on; from M on it listens for idle
            // mode changes. Both are registered on the Context.
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                IntentFilter idleChecker = new IntentFilter(Intent.ACTION_SCREEN_ON);
                SdkState.getContext().registerReceiver(screenOnReceiver, idleChecker);
            } else {
                IntentFilter idleChecker = new IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
                SdkState.getContext().registerReceiver(idleModeReceiver, idleChecker);
            }

            idleReceiverRegistered = true;
        }
    }

    private static void unregisterIdleReceivers() {
        // The same version test selects which receiver to remove.
        if (idleReceiverRegistered) {
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                SdkState.getContext().unregisterReceiver(screenOnReceiver);
            } else {
                SdkState.getContext().unregisterReceiver(idleModeReceiver);
            }
            idleReceiverRegistered = false;
        }
    }

    private static void unregisterArchiveCompleteReceiver() {
        if (archiveReceiverRegistered) {
            if (archiveCompleteReceiver != null) {
                LocalBroadcastManager.getInstance(SdkState.getContext()).unregisterReceiver(archiveCompleteReceiver);
                archiveReceiverRegistered = false;
            }
        }
    }

    private static void sendArchiveComplete(Context context, boolean exportInProgress) {
        // The broadcast tells the receiver whether an export was in progress during the archive.
        Intent archiveCompleteBC = new Intent(TestConfigDefaults.getNatArchiveCompleteAction());
        archiveCompleteBC.putExtra(exportPendingKey, exportInProgress);
        LocalBroadcastManager.getInstance(context).sendBroadcast(archiveCompleteBC);
    }

    private static BroadcastReceiver archiveCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                ErrorReporter.logInfo(TAG, "Archiving completed BC received");
                // The receiver removes itself on first delivery; ArchiveDbRunnable registers it
                // again for each archive.
                unregisterArchiveCompleteReceiver();
                // When no export was in progress the tables were cleared, so device and connection
                // rows are inserted again.
                if (!intent.getBooleanExtra(exportPendingKey, false)) {
                    SdkState.getGeneralExecutor().execute(new ArchiveCompleteRunnable());
                }
            } catch (Exception e) {
                ErrorReporter.logThrowableError(TAG, "Error in archive complete receiver.", e);
            }
        }
    };

    private static class ArchiveCompleteRunnable implements Runnable {
        @Override
        public void run() {

            try {
                long unixTimeStampInMilliSeconds = System.currentTimeMillis();
                insertDeviceInfo(AppInfo2.roundMillisToSeconds(unixTimeStampInMilliSeconds), false);
                // The connection row is rebuilt from the current state at this time.
                shouldInsertConnectionInfo(unixTimeStampInMilliSeconds, true, null, false, true);
            } catch (Exception e) {
                ErrorReporter.logThrowableError(TAG, "Error in archive complete receiver.", e);
            }
        }
    }


    /**
     * Screen-on checks run on the general executor.
     */
    private static BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                SdkState.getGeneralExecutor().execute(new ScreenOnRunnable());
            } catch (Exception e) {
                ErrorReporter.logThrowableError(TAG, "Error spwaning thread:screenOnDetectionReceiver.", e);
            }
        }
    };

    static class ScreenOnRunnable implements Runnable {
        @Override
        public void run() {

            try {
                // Runs at most once per interval, and the check time is saved before comparing
                // connections.
                if (isScreenCheckDue()) {
                    saveScreenCheck(System.currentTimeMillis());
                    boolean connSame = isConnectionSame();
                    if (!connSame) {
                        insertCurrentConnection();
                    }
                }
            } catch (Exception e) {
                ErrorReporter.logThrowableError(TAG, "Error in screenOnDetectionReceiver.", e);
            }
        }
    }

    /**
     * Used on Android M and later in place of the screen-on receiver.
     */
    protected static BroadcastReceiver idleModeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                SdkState.getGeneralExecutor().execute(new DeviceIdleRunnable());
            } catch (Exception e) {
                ErrorReporter.logThrowableError(TAG, "Error in deviceIdleModeDetectorReceiver.", e);
            }
        }
    };

    static class DeviceIdleRunnable implements Runnable {
        @Override
        public void run() {
            try {
                // Unlike the screen-on path, every idle mode change checks the connection.
                boolean connSame = isConnectionSame();
                if (!connSame) {
                    insertCurrentConnection();
                }
            } catch (Exception e) {
                ErrorReporter.logThrowableError(TAG, "Error in DeviceIdleDetectorRunnable.", e);
            }
        }
    }

    private static boolean isScreenCheckDue() {
        // With the last check at T, the next is due at T + 900000 ms.
        return System.currentTimeMillis() >= (getLastScreenCheck() + screenCheckIntervalMs);
    }

    private static long getLastScreenCheck() {
        return PreferenceStore.getLong(SdkState.getContext(), screenCheckPrefKey);
    }

    private static void saveScreenCheck(long checkedTime) {
        PreferenceStore.putLong(SdkState.getContext(), screenCheckPrefKey, checkedTime);
    }

    private static boolean isSdkDowngraded(Context cont) {
        return AppInfo2.isVersionOlder(SystemConfig.getVersion(), AppInfo2.getSdkVersion(cont, SystemConfig.getVersion()));
    }

    /**
     * Determine if Data SIM has changed; if so, the database is archived or cleared.
     *
     * @return True if Data SIM has changed False Data SIM has not changed
     */
    public static boolean archiveOnDataSimChange(Context context, long currentTimeInMillis) {
        // Below API 21 the SIM is never compared.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            SimConfig dataSIM = SdkSettings.getSimConfig(context);
            // A SIM whose MCC and MNC both hold the half error code, or both the default error
            // code, is treated as unreadable and not as a change.
            if (
                    ((dataSIM.getMcc() == TUException.getHalfErrorCode()
                            && dataSIM.getMnc() == TUException.getHalfErrorCode())
                            ||
                            (dataSIM.getMcc() == TUException.getDefaultErrorCode()
                                    && dataSIM.getMnc() == TUException.getDefaultErrorCode()))
            ) {
                return false;
            } else {
                Bundle deviceRow = DeviceTable.getSimInfo();
                // Without a stored device row there is nothing to compare with.
                if (!deviceRow.getBoolean("SUCCESS", false)) {
                    return false;
                } else {
                    // The stored "TD20" and "TD19" values are compared with the current MNC and
                    // MCC values; both must match for the SIM to count as unchanged.
                    if (deviceRow.getInt("TD20") == dataSIM.getMnc()
                            && deviceRow.getInt("TD19") == dataSIM.getMcc()) {
                        return false;
                    } else {
                        // Without a valid device id or any QoS rows, the database is cleared and a
                        // new connection row is inserted; otherwise an archive is queued unless an
                        // export is pending.
                        if (!ensureDeviceId()
                                ||
                                DbUtility.isTableEmpty(QosTable.tableName)) {
                            clearLogs();
                            shouldInsertConnectionInfo(currentTimeInMillis, true, null, false, true);
                            ErrorReporter.logDebug(TAG, "Cannot archive - no QOS - db cleared. Reason: Data SIM has changed");
                        } else {
                            if (NetworkQueueController.isExportDatabasePending()) {
                                ErrorReporter.logDebug(TAG, "Export in progress - skipping archiving Reason: Data SIM has changed");
                            } else {
                                // QoS is resumed before the archive is queued; the archive task
                                // pauses it again when it runs.
                                resumeQos();
                                ArchiveDbRunnable archiveDBRunnable = new ArchiveDbRunnable(context, AppInfo2.roundMillisToSeconds(currentTimeInMillis));
                                boolean added = NetworkQueueController.submitOperation(archiveDBRunnable, "ARCHIVE_DATABASE_DATA");
                                if (added) {
                                    ErrorReporter.logInfo(TAG, "Adding to Queue: Archive Database at time: " + currentTimeInMillis + " Reason: Data SIM has changed");
                                }
                            }
                        }
                        // Any handled change returns true, so shouldInsertConnectionInfo inserts
                        // nothing itself.
                        return true;
                    }
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Determines if the device id has changed.
     *
     * @return true if the device id has changed false otherwise
     */
    static boolean hasDeviceIdChanged(Context context, long currentTime) {
        // The stored id is read before getDeviceId, which may overwrite it.
        String lastID = PreferenceStore.getDeviceId(context);
        String newID = getDeviceId(context, currentTime);
        // On first use nothing is stored, so no change is reported.
        if (lastID == null) {
            lastID = newID;
        }
        return !newID.equals(lastID);
    }

    static String getDeviceId(Context cont, long currentTimeInSeconds) {
        // Reads the current id, stores it and handles a change by archiving or clearing the data.
        String lastID = PreferenceStore.getDeviceId(cont);

        // With a stored id and a true size check, the stored id is returned without reading the
        // current one.
        if (lastID != null) {
            if (DatabaseUtils.checkDatabaseSize(SdkState.getContext(), "TNData")) {
                return lastID;
            }
        }

        String currentID = DeviceInfo.getDeviceId(cont);

        // The first id is stored.
        if (lastID == null) {
            PreferenceStore.setDeviceId(cont, currentID);
        } else {
            if (!lastID.equals(currentID)) {
                PreferenceStore.setDeviceId(cont, currentID);
                // With an empty database or device table, nothing is archived after an id change.
                if (DatabaseUtils.isDatabaseEmpty(SdkState.getDatabase()) == 1
                        || DbUtility.isTableEmpty(DeviceTable.deviceTable)) {
                    return currentID;
                }
                // Same handling as a data SIM change: without a valid id or QoS rows the database
                // is cleared, otherwise an archive is queued unless an export is pending.
                if (!ensureDeviceId()
                        || DbUtility.isTableEmpty(QosTable.tableName)) {
                    clearLogs();
                    // The timestamp is in seconds and is scaled back to milliseconds for the
                    // connection insert.
                    shouldInsertConnectionInfo(currentTimeInSeconds * 1000, true, null, false, true);
                    ErrorReporter.logDebug(TAG, "Cannot archive - no QOS - db cleared.");
                } else {
                    if (NetworkQueueController.isExportDatabasePending()) {
                        ErrorReporter.logDebug(TAG, "Export in progress - skipping archiving");
                    } else {
                        resumeQos();
                        ArchiveDbRunnable archiveDBRunnable = new ArchiveDbRunnable(cont, currentTimeInSeconds);
                        boolean added = NetworkQueueController.submitOperation(archiveDBRunnable, "ARCHIVE_DATABASE_DATA");
                        if (added) {
                            ErrorReporter.logInfo(TAG, "Adding to Queue: Archive Database at time: " + currentTimeInSeconds);
                        }
                    }
                }
            }
        }
        return currentID;
    }

    /**
     * Archives the database file and clears the database afterwards.
     */
    private static class ArchiveDbRunnable implements Runnable {

        /**
         * The archive time is in seconds; it is used for the upload time and connection end and is
         * scaled to ms for the passive row.
         */
        long archiveTimeSeconds = 0;
        Context context = null;

        ArchiveDbRunnable(Context context, long currentTimeInSeconds) {

            this.archiveTimeSeconds = currentTimeInSeconds;
            this.context = context;
        }

        /**
         * Archives a db and clears the db file after it happens.
         */
        @Override
        public void run() {

            // The receiver is registered before the flags change, so the completion sent at the
            // end is received.
            try {
                registerArchiveCompleteReceiver();
            } catch (Exception e) {
                ErrorReporter.logWarning(TAG, "Registering Archive Complete Receiver has failed:" + e.getMessage());
            }
            // The archiving flag is set for the whole run, so processConnection skips tests
            // meanwhile and an interrupted archive leaves the flag set for StartupRunnable to
            // clean up.
            PreferenceStore.setArchivingInProgress(context, true);
            boolean exportInProgress = PreferenceStore.isExportInProgress(SdkState.getContext());
            // When an export is in progress the data is left alone; the flag is cleared and
            // completion is reported with the export flag set.
            if (!exportInProgress) {

                pauseQos();
                ErrorReporter.logInfo(TAG, "About to archive db file");
                // If there is any data, close the connection first and then archive
                boolean isQoSDBEmpty = DbUtility.isTableEmpty(QosTable.tableName);
                // With no QoS rows nothing is archived, but the tables are still cleared below.
                if (!isQoSDBEmpty) {
                    DbUtility.updateUploadTimestamp(archiveTimeSeconds);
                    // Find the last connection
                    int connectionID = DbUtility.endOpenConnection(archiveTimeSeconds);

                    // If a connection was found, insert a connection end for it
                    if (connectionID != -1) {
                        // The open connection is ended and a ConnectionEnd passive row is written
                        // before the file is archived.
                        ErrorReporter.logDebug(TAG, "Connection closed: Inserting ConnectionEnd before ARCHIVE!");
                        insertPassiveTest(archiveTimeSeconds * 1000, false, true, TriggerType.ConnectionEnd, false, connectionID, null);
                    }


                    boolean success = AppInfo2.archiveDatabase(context, "TNData");
                    if (!success) {
                        ErrorReporter.logWarning(TAG, "ArchiveExistingDBFile failed");
                    }
                }

                BaseLogger natSdkLogger = Logger.getLogger("TNATLogs");
                if (natSdkLogger != null) {
                    natSdkLogger.setLogging(true, true);
                }
                // The tables are cleared after archiving, even when archiving failed.
                DatabaseUtils.clearDatabase(SdkState.getDatabase(), true);
            }

            PreferenceStore.setArchivingInProgress(SdkState.getContext(), false);
            // The archive flag is cleared before completion is reported.
            sendArchiveComplete(context, exportInProgress);
            try {
                // Waits 500 ms after the broadcast before returning.
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Validates the system time; if it is not valid, the SDK is stopped.
     *
     * @return boolean
     */
    static boolean isTimeValid() {
        // An invalid clock also stops the SDK, so a false result leaves collection stopped.
        if (!AppInfo2.isTimeInValidRange()) {
            try {
                stopSdk(false, false);
            } catch (Exception e) {
                ErrorReporter.logThrowableError(TAG, "Couldnt stop SDK after failed time validation " + e.getMessage(), e);

            }
            ErrorReporter.logWarning(TAG, "Could not get valid system time: " + System.currentTimeMillis());
            return false;
        }
        return true;
    }

    protected static void startDbRepair(DbErrorType error) {

        // The pending flag allows only one repair at a time; repairDbReceiver clears it.
        if (!SdkState.isDbErrorPending()) {
            SdkState.setDbErrorPending(true);
            try {

                // A running collection is stopped before the repair starts.
                if (SdkState.isRunning()) {
                    stopCollectionAsync(false, false, false);
                }
                // The result receiver is registered before the repair task is queued, so its
                // broadcast is not missed.
                registerRepairReceiver();
                SdkState.getMainExecutor().execute(new DbErrorHandler.RepairRunnable(SdkState.getContext(), error));
            } catch (Exception e) {
                ErrorReporter.logThrowableError(TAG, "Exception while attempting to start DBAutoRepair thread.", e);
            }
        }
    }

    private static void unregisterRepairReceiver() {
        if (repairReceiverRegistered) {
            if (repairDbReceiver != null) {
                ErrorReporter.logInfo(TAG, "RepairDB receiver is being unRegistered");
                LocalBroadcastManager.getInstance(SdkState.getContext()).unregisterReceiver(repairDbReceiver);
                repairReceiverRegistered = false;
            }
        }
    }

    private static void registerRepairReceiver() {
        try {
            ErrorReporter.logInfo(TAG, "Registering RepairDB Receiver");
            IntentFilter repairDBFilter = new IntentFilter(BroadcastActionNames.getAutoRepairDbAction());
            LocalBroadcastManager.getInstance(SdkState.getContext()).registerReceiver(repairDbReceiver, repairDBFilter);
            repairReceiverRegistered = true;

        } catch (Exception e) {
            ErrorReporter.logCodedError(190, TAG, "Error in registering DB repair receiver", e);
        }
    }

    private static BroadcastReceiver repairDbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context thisContext, Intent intentExtras) {

            // The receiver handles one result and then removes itself.
            unregisterRepairReceiver();


            // Collection is stopped again if it restarted during the repair.
            if (SdkState.isRunning()) {
                AutomatedCollector.stopCollectionAsync(false, false, false);
            }

            boolean success = intentExtras.getBooleanExtra(BroadcastActionNames.getAutoRepairDbActionAlt(), false);
            ErrorReporter.logInfo(TAG, "repairDBReciever received - DB fixed:" + success);
            // Only a successful repair restarts collection, without an immediate export.
            if (success) {

                AutomatedCollector.startCollection(false);
            }

            // The pending flag is cleared whatever the outcome, so a later error can start a new
            // repair.
            SdkState.setDbErrorPending(false);
        }
    };

}
