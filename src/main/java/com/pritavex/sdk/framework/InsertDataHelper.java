package com.pritavex.sdk.framework;

import android.content.ContentValues;
import android.content.Context;
import android.net.TrafficStats;
import android.net.wifi.ScanResult;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds the insert bundles that DbInsertRunnable reads (their keys are the column names) and
 * writes the rows it asks for. Also starts the QoS tests that runQosTests chooses.
 */
class InsertDataHelper {

    private static final String logTag = "TNAT_DB_InsertHelper";

    private static boolean dkCheckAlreadyRequested = false;

    static void setDkCheckAlreadyRequested(boolean requested) {
        dkCheckAlreadyRequested = requested;
    }

    /**
     * Runs the insert on the single database thread, so inserts keep their order.
     */
    static void dispatchInsert(DbInsertRunnable insert) {
        SdkState.getDbExecutor().execute(insert);
    }

    static void insertConnection(ConnectionInfoContainer conn, long timeMillis, boolean fromStart, boolean fromConnReceiver) {
        Bundle b = new Bundle();
        b.putString("Function", "ConnectionData");
        b.putInt(ConnectionTable.connectionType, conn.getConnectionState().getRepNumber());
        b.putInt(ConnectionTable.technology, conn.getTechnology());
        b.putString(ConnectionTable.serviceProvider, conn.getNetworkOperator());
        b.putLong(ConnectionTable.startTimestamp, AppInfo2.roundMillisToSeconds(timeMillis));
        b.putInt(ConnectionTable.cellId, conn.getCid());
        b.putInt(ConnectionTable.lac, conn.getLac());
        b.putString(ConnectionTable.bssid, conn.getBssid());
        b.putString(ConnectionTable.ssid, conn.getSsid());
        b.putLong(ConnectionTable.dhcpResponseTime, conn.getDhcpResponseTime());
        b.putLong(ConnectionTable.authenticationTime, conn.getAuthTime());
        b.putInt(ConnectionTable.mcc, conn.getMcc());
        b.putInt(ConnectionTable.mnc, conn.getMnc());
        b.putInt(ConnectionTable.timezone, conn.getTimeZone());
        b.putInt(ConnectionTable.pci, conn.getPci());
        b.putInt(ConnectionTable.mobileChannel, conn.getMobileChannel());
        b.putInt(ConnectionTable.wifiFrequency, conn.getWifiFreq());
        b.putInt(ConnectionTable.bsic, conn.getBsic());
        b.putLong(ConnectionTable.sctsMillisecondsKey, timeMillis);
        b.putBoolean(ConnectionTable.fromStartConn, fromStart);
        b.putBoolean(ConnectionTable.fromConnectivityReceiver, fromConnReceiver);
        dispatchInsert(new DbInsertRunnable(b));
    }

    /**
     * Runs on the calling thread: callers read the device id back right after.
     */
    static void insertDevice(String deviceId, long timeSeconds) {
        Context context = SdkState.getContext();
        SimConfig sim = SdkSettings.getSimConfig(context);
        Bundle b = new Bundle();
        b.putString("Function", "DeviceData");
        b.putString(DeviceTable.deviceId, deviceId);
        b.putString(DeviceTable.manufacturer, DeviceInfo.getManufacturer());
        b.putString(DeviceTable.model, DeviceInfo.getModel());
        b.putString(DeviceTable.osVersion, DeviceInfo.getAndroidVersion());
        b.putString(DeviceTable.appVersion, AppInfo.getVersionNameAndCode(context));
        b.putInt(DeviceTable.dbVersion, SystemConfig.getVersionMinor());
        b.putLong(DeviceTable.uploadTimestamp, 0);
        b.putLong(DeviceTable.createdDate, timeSeconds);
        b.putString(DeviceTable.screenResolution, AppInfo2.getScreenResolution(context));
        b.putLong(DeviceTable.totalMemory, DeviceMetrics.getTotalMemory());
        b.putLong(DeviceTable.totalStorage, DeviceMetrics.getStorageInfo(context).getLong(DeviceMetrics.DISK_TOTAL_KEY));
        b.putString(DeviceTable.packageName, context.getPackageName());
        b.putString(DeviceTable.buildVersion, DeviceInfo.getDisplayBuild());
        b.putString(DeviceTable.language, DeviceInfo.getLanguage());
        b.putString(DeviceTable.countryLocale, Locale.getDefault().getCountry());
        b.putString(DeviceTable.simServiceProvider, sim.getSimOperatorName());
        b.putInt(DeviceTable.simMcc, sim.getMcc());
        b.putInt(DeviceTable.simMnc, sim.getMnc());
        new DbInsertRunnable(b).run();
    }

    /**
     * From the main thread the insert is queued; otherwise it runs here, so a passive row for an
     * export or archive is stored before the database is zipped.
     */
    static void insertQos(ThroughputTestResult r, boolean inPassiveMode, boolean fromMainThread) {
        Context context = SdkState.getContext();
        Bundle battery = BatteryUtils.getBatteryInfo();
        Bundle b = new Bundle();
        b.putString("Function", "QoSData");
        b.putInt(QosTable.connectionIdColumn, r.getConnId());
        b.putLong(QosTable.qosTimestampColumn, r.getStartTime());
        b.putDouble(QosTable.ulThroughputColumn, r.getUlTp());
        b.putDouble(QosTable.dlThroughputColumn, r.getDlTp());
        b.putString(QosTable.latitudeColumn, AppInfo2.arrayToString(new double[]{r.getAvgLatency(), r.getMaxLatency(), r.getMinLatency()}));
        b.putInt(QosTable.linkColumn, r.getLinkSpeed());
        b.putInt(QosTable.rssiColumn, r.getRssi());
        b.putString(QosTable.locationColumn, LocationTracker.getLocationString());
        b.putString(QosTable.jitterColumn, AppInfo2.arrayToString(new double[]{r.getAvgJitter(), r.getMaxJitter(), r.getMinJitter()}));
        b.putString(QosTable.packetDiscardColumn, AppInfo2.arrayToString(new double[]{r.getPacketsDiscarded(), r.getDiscardPercent()}));
        b.putLong(QosTable.txBytesColumn, r.getTxBytes());
        b.putLong(QosTable.txPacketsColumn, r.getTxPackets());
        b.putLong(QosTable.rxBytesColumn, r.getRxBytes());
        b.putLong(QosTable.rxPacketsColumn, r.getRxPackets());
        b.putString(QosTable.packetLossColumn, AppInfo2.arrayToString(new double[]{r.getPacketsSent(), r.getPacketsLost(),
                r.getPacketsLostPercent(), r.getPacketsOutOfSeq()}));
        b.putString(QosTable.velocityColumn, LocationService.getSpeedAndBearingText());
        b.putLong(QosTable.devFreeMemColumn, DeviceMetrics.getMemoryInfo(context).getLong(DeviceMetrics.MEMORY_FREE_KEY));
        b.putDouble(QosTable.devCpuColumn, SdkState.getCpuUsage());
        b.putDouble(QosTable.batteryLevelColumn, battery.getDouble(BatteryUtils.BATTERY_LEVEL_KEY));
        b.putInt(QosTable.batteryStateColumn, (int) battery.getLong(BatteryUtils.BATTERY_STATE_KEY));
        b.putLong(QosTable.devFreeStorageColumn, DeviceMetrics.getStorageInfo(context).getLong(DeviceMetrics.DISK_FREE_KEY));
        b.putLong(QosTable.deltaTxBytesColumn, TrafficStats.getTotalTxBytes() - SdkState.getInitialTxBytes());
        b.putLong(QosTable.deltaRxBytesColumn, TrafficStats.getTotalRxBytes() - SdkState.getInitialRxBytes());
        b.putInt(QosTable.rsrpColumn, r.getRsrp());
        b.putInt(QosTable.rsrqColumn, r.getRsrq());
        b.putInt(QosTable.rssnrColumn, r.getRssnr());
        b.putInt(QosTable.cqiColumn, r.getCqi());
        b.putInt(QosTable.taColumn, r.getTa());
        b.putLong(QosTable.dlTpSizeColumn, r.getDlTpSize());
        b.putLong(QosTable.ulTpSizeColumn, r.getUlTpSize());
        b.putInt(QosTable.qosTriggerColumn, r.getTrigger());
        b.putLong(QosTable.sysUpTimeColumn, DeviceInfo.getElapsedRealtime());
        b.putString(QosTable.dltpServerColumn, r.getDlTpServer());
        b.putString(QosTable.ultpServerColumn, r.getUlTpServer());
        b.putString(QosTable.srServerColumn, r.getSrServer());
        b.putBoolean("IN_PASSIVE_MODE", inPassiveMode);
        // The broadcast after the insert reports the test window in milliseconds, as TestRunner
        // sends it.
        b.putLong(TestConfigDefaults.getStartTimeKey(), r.getStartTime() * 1000);
        b.putLong(TestConfigDefaults.getEndTimeKey(), r.getEndTime() * 1000);
        b.putBoolean(TestConfigDefaults.getThroughputTestOccurredAction(), r.isThroughputOccurred());
        b.putBoolean(TestConfigDefaults.getPassedKey(), r.isPassed());
        insert(new DbInsertRunnable(b), fromMainThread);
    }

    /**
     * A time of 0 means now.
     */
    static void insertAdu(long timeSeconds, int connId, boolean fromMainThread, boolean inPassiveMode, int trigger) {
        Bundle b = new Bundle();
        b.putString("Function", "ApplicationDataUsage");
        b.putLong(AppDataUsageTable.createdDate, timeSeconds == 0 ? AppInfo2.roundMillisToSeconds(System.currentTimeMillis()) : timeSeconds);
        b.putInt(AppDataUsageTable.connectionId, connId);
        b.putBoolean("IN_PASSIVE_MODE", inPassiveMode);
        b.putInt(QosTable.qosTriggerColumn, trigger);
        insert(new DbInsertRunnable(b), fromMainThread);
    }

    private static void insert(DbInsertRunnable insert, boolean fromMainThread) {
        if (fromMainThread) {
            dispatchInsert(insert);
        } else {
            insert.run();
        }
    }

    /*-----------------------------------------------------
     * Row inserts called by DbInsertRunnable
     * -----------------------------------------------------*/

    static Bundle insertWifi(Bundle bundle, String location, long timeStamp) {
        boolean success = true;
        ArrayList<ScanResult> scanResults = bundle.getParcelableArrayList("ScanResults");
        if (scanResults != null) {
            for (ScanResult ap : scanResults) {
                ContentValues values = WifiVisibilityTable.createValues(timeStamp, ap.BSSID, ap.SSID, ap.level, ap.frequency,
                        location, ap.capabilities);
                success &= DbWriter.insertRow(values, WifiVisibilityTable.WIFI_TABLE, WifiVisibilityTable.LOG_TAG) > 0;
            }
        }
        return result(success, "Wi-Fi scan results");
    }

    static Bundle insertDeviceRow(String id, String manufacturer, String model, String os, String appVersion, int dbVersion,
                                  long uploadTimestamp, long createdDate, String screenResolution, long totalMemory,
                                  long totalStorage, String packageName, String buildVersion, String language,
                                  String countryLocale, String simServiceProvider, int simMcc, int simMnc) {
        ContentValues values = DeviceTable.buildContentValues(id, manufacturer, model, os, appVersion, dbVersion,
                uploadTimestamp, createdDate, screenResolution, totalMemory, totalStorage, packageName, buildVersion,
                language, countryLocale, simServiceProvider, simMcc, simMnc);
        return result(DbWriter.insertRow(values, DeviceTable.deviceTable, DeviceTable.deviceTableName) > 0, "device");
    }

    /**
     * CONN_ID is the new row's id, or -1 when the insert failed.
     */
    static Bundle insertConnectionRow(int connectionType, int technology, String serviceProvider, long startTimestamp,
                                      long endTimestamp, int cellId, int lac, String bssid, String ssid, long dhcpResponse,
                                      long authenticationTime, int mcc, int mnc, int timezone, int pci, int mobileChannel,
                                      int wifiFrequency, int bsic) {
        ContentValues values = ConnectionTable.buildContentValues(connectionType, technology, serviceProvider,
                startTimestamp, endTimestamp, cellId, lac, bssid, ssid, dhcpResponse, authenticationTime, mcc, mnc,
                timezone, pci, mobileChannel, wifiFrequency, bsic);
        long rowId = DbWriter.insertRow(values, ConnectionTable.connectionTable, ConnectionTable.connectionTableName);
        Bundle result = result(rowId > 0, "connection");
        result.putInt("CONN_ID", rowId > 0 ? (int) rowId : -1);
        return result;
    }

    /**
     * There is no column for the passive mode, so it is not stored.
     */
    static Bundle insertQosRow(int connId, long qosTimestamp, double ulThroughput, double dlThroughput, String latency,
                               int link, int rssi, String location, String jitter, String packetDiscard, long txBytes,
                               long txPackets, long rxBytes, long rxPackets, String packetLoss, long createdDate,
                               String velocity, long devFreeMem, double devCpu, double batteryLevel, int batteryState,
                               long devFreeStorage, long deltaTxBytes, long deltaRxBytes, int rsrp, int rsrq, int rssnr,
                               int cqi, int ta, long dlTpSize, long ulTpSize, int trigger, long sysUpTime,
                               String dltpServer, String ultpServer, String srServer, boolean inPassiveMode) {
        ContentValues values = QosTable.buildQosValues(connId, qosTimestamp, ulThroughput, dlThroughput, latency, link,
                rssi, location, jitter, packetDiscard, txBytes, txPackets, rxBytes, rxPackets, packetLoss, createdDate,
                velocity, devFreeMem, devCpu, batteryLevel, batteryState, devFreeStorage, deltaTxBytes, deltaRxBytes,
                rsrp, rsrq, rssnr, cqi, ta, dlTpSize, ulTpSize, trigger, sysUpTime, dltpServer, ultpServer, srServer);
        return result(DbWriter.insertRow(values, QosTable.tableName, QosTable.logTag) > 0, "QoS");
    }

    /**
     * An app that already has a row for this connection gets that row updated; others get a new
     * row.
     */
    static Bundle insertApplicationData(long timeStamp, int connId, boolean inPassiveMode, int trigger) {
        ConfigurationContainer config = SdkState.getConfig();
        List<Object> apps = AppDataUsage.getTopApplications(SdkState.getContext(), config.includeSystemApps,
                config.systemAppsToInclude, config.applicationsToTrackCount);
        boolean success = true;
        if (apps != null) {
            Bundle rowIds = AppDataUsageTable.getRowIdsByPackage(connId);
            for (Object app : apps) {
                AppUsage usage = (AppUsage) app;
                ContentValues values = AppDataUsageTable.buildContentValues(timeStamp, connId, usage.getAppName(),
                        usage.getPackageName(), usage.getUploadDelta(), usage.getDownloadDelta(),
                        usage.getLastUploadBytes(), usage.getLastDownloadBytes(), usage.getForegroundUptime(),
                        usage.getTotalUptime(), usage.getFirstInstallTime(), usage.getLastUpdateTimeValue());
                if (rowIds.containsKey(usage.getPackageName())) {
                    // true means the connection table is empty, so the usage counts start again.
                    if (AppDataUsageTable.updateRecord(values, rowIds.getInt(usage.getPackageName()))) {
                        AppDataUsage.reset();
                    }
                } else {
                    success &= DbWriter.insertRow(values, AppDataUsageTable.appUsageTable, AppDataUsageTable.appUsageTableName) > 0;
                }
            }
        }
        return result(success, "application data usage");
    }

    private static Bundle result(boolean success, String what) {
        Bundle result = new Bundle();
        result.putBoolean("Success", success);
        result.putString("MESSAGE", (success ? "Inserted " : "Could not insert ") + what);
        return result;
    }

    /*-----------------------------------------------------
     * QoS tests
     * -----------------------------------------------------*/

    /**
     * Queues a throughput (full) or server response (quick) test for the first configured test
     * that is due and allowed; otherwise records a passive row.
     *
     * @return true if a test was queued
     */
    boolean runQosTest(final boolean doTp, final int trigger, long requestTimestamp, final Bundle signalInfo) {
        final Context context = SdkState.getContext();
        List<TestConfig2> tests = new ArrayList<TestConfig2>();
        Map<String, List<TestConfig2>> trafficMap = SdkState.getTrafficMap();
        if (trafficMap != null) {
            for (List<TestConfig2> sameSize : trafficMap.values()) {
                tests.addAll(sameSize);
            }
        } else {
            tests.add(ConfigurationContainer.getDefaultTest());
        }

        final long now = AppInfo2.roundMillisToSeconds(System.currentTimeMillis());
        for (final TestConfig2 test : tests) {
            if (!NetworkFilter.shouldRunTest(context, doTp ? NetworkTag.ThroughputTAG : NetworkTag.ResponseTAG, test)) {
                continue;
            }
            // Dynamic tests carry their own throughput interval and monthly quota.
            final boolean quotaTest = doTp && !"default".equals(test.getId());
            if (quotaTest && !(DataQuota.isTestIntervalElapsed(context, now, test) && DataQuota.isQuotaAvailable(context, test))) {
                continue;
            }
            boolean allowed = doTp
                    ? NetworkTestRunner.runThroughputTest(context, TestType.fromValue(Integer.parseInt(test.getThroughputTestSize())))
                    : NetworkTestRunner.runServerResponseTests(context, Integer.parseInt(test.getNumberOfServerResponsePackets()),
                    Integer.parseInt(test.getServerResponseTestPacketSize()));
            if (!allowed) {
                if (quotaTest) {
                    DataQuota.releaseQuotaForTest(context, test);
                }
                continue;
            }

            NetworkQueueController.enqueueIfNotDuplicate(new Runnable() {
                @Override
                public void run() {
                    boolean passed = false;
                    try {
                        int connId = AutomatedCollector.getConnectionId();
                        passed = doTp ? TestRunner.runFullTest(test, connId, trigger, signalInfo)
                                : TestRunner.runQuickTest(test, connId, trigger, signalInfo);
                    } catch (Exception e) {
                        ErrorReporter.logThrowableError(logTag, "QoS test failed", e);
                    }
                    if (quotaTest) {
                        if (passed) {
                            QuotaPreferences.saveLastTestTime(context, test.getId(), now);
                        } else {
                            DataQuota.releaseQuotaForTest(context, test);
                        }
                    }
                }
            }, doTp ? "THROUGHPUT_TEST" : "SERVER_RESPONSE_TEST");
            return true;
        }

        AutomatedCollector.insertPassiveTest(requestTimestamp, false, false, TriggerType.fromRepNumber(trigger), true,
                AutomatedCollector.getConnectionId(), signalInfo);
        return false;
    }
}
