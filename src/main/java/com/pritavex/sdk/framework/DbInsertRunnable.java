/*
 * Writes one record described by a Bundle into the SDK database and then drives follow-up
 * collection. run reads the "Function" string to pick a record kind (wifi scan, device,
 * connection, QoS or application data usage), pulls that kind's keyed fields out of the bundle and
 * passes them to InsertDataHelper, whose result Bundle then goes to finishInsert. Before any
 * insert, the export and archive flags held in PreferenceStore can cause the record to be dropped.
 * finishInsert copies a successful connection's fields into SdkState and may restart
 * AutomatedCollector with a trigger chosen from flags carried in the result; QoS inserts are also
 * announced through a local broadcast.
 */
package com.pritavex.sdk.framework;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.content.Intent;
import android.os.Bundle;

/**
 * run reads only the bundle given to the constructor, so each instance stands for one record.
 */
final class DbInsertRunnable implements Runnable {
    private static final String logTag = "TNAT_DB_InsertRunnable";

    /**
     * Input record; its "Function" string selects the branch, and a missing string falls through
     * to the unknown-kind branch. run reads it but never writes to it.
     */
    Bundle bundle;

    protected DbInsertRunnable(Bundle insertBundle) {
        this.bundle = insertBundle;
    }

    @Override
    public void run() {
        try {
            // Branches match with contains, so any name that includes a kind's word is treated as
            // that kind; the checks run in the order wifi, device, connection, QoS, application
            // usage.
            String function = bundle.getString("Function");
            // Starts empty so the unknown-kind branch has a bundle to mark as failed; the matching
            // branches replace it with the helper's result.
            Bundle results = new Bundle();

            // Check for mid-export. If in mid-export, do not insert into the db.
            boolean midExport = PreferenceStore.isExportInProgress(SdkState.getContext());
            // Archiving has no exemption, unlike the export flag below.
            boolean midArchive = PreferenceStore.isArchivingInProgress(SdkState.getContext());
            // A QoS record whose TQ27 trigger is ExportStart is still stored while the export flag
            // is set; the archive flag still blocks it.
            if (function != null && function.contains("QoSData")) {
                int trigger = bundle.getInt("TQ27");
                // Start of the mid-export run
                if (trigger == TriggerType.ExportStart.getRepNumber()) {
                    // Do not consider midExport true for this run
                    midExport = false;
                }
            }

            // Dropped records get no result, so finishInsert(null) returns at once, with no done
            // log and no collector restart.
            if (midExport || midArchive ) {
                String msg = "Mid export, not inserting " + function + " record " +
                        "because of: midExport= " + midExport + " midArchive= " + midArchive;
                // A dropped connection record clears the pending-connection flag so that it does
                // not stay set for a row that was never written.
                if (function != null && function.contains("ConnectionData")) {
                    SdkState.setConnectionEntryPending(false);
                }
                ErrorReporter.logWarning(logTag , msg);
                finishInsert(null);
                return;
            }

            // When the size check returns true, any open connection is ended at this record's
            // normalized "C4" time, a pending export is flagged, QoS collection resumes and
            // finishInsert runs on the still-empty results; execution then continues into the kind
            // branches below.
            if (DatabaseUtils.checkDatabaseSize(SdkState.getContext(), "TNData")) {
                if (function != null && function.contains("ConnectionData")) {
                    DbUtility.endOpenConnection(AppInfo2.normalizeTimestamp(bundle.getLong("C4")));
                }
                SdkState.setConnectionEntryPending(false);
                // resume the normal qos.
                PreferenceStore.setPendingExport(SdkState.getContext(), true);
                AutomatedCollector.resumeQos();
                finishInsert(results);
            }

            if (function != null && function.contains("ScanResultReceiver")) {
                String msg = "*** DB INSERT - wifi AP ***";
                ErrorReporter.logInfo(logTag , msg);

                String locInfo = bundle.getString("Location");
                long unixTimeStamp = bundle.getLong("TimeStamp");
                // The location arrives as one string and the timestamp as a long; both are passed
                // to the helper together with the full bundle.
                results = InsertDataHelper.insertWifi(bundle, locInfo, unixTimeStamp);
            } else if (function != null && function.contains("DeviceData")) {
                String msg = "*** DB INSERT - DEV data ***";
                ErrorReporter.logInfo(logTag , msg);
                // get parameters for device data
                String uid = bundle.getString("UID");
                String deviceField0 = bundle.getString("D0");
                String deviceField1 = bundle.getString("D1");
                String deviceField3 = bundle.getString("D3");
                String carrier_name = bundle.getString("T7");
                int isTablet = bundle.getInt("T8");
                long device_uptime = bundle.getLong("T9");
                long creationDate = bundle.getLong("CD");
                String deviceField10 = bundle.getString("TD10");
                long deviceField11 = bundle.getLong("TD11");
                long deviceField12 = bundle.getLong("TD12");
                String deviceField13 = bundle.getString("TD13");
                String deviceField14 = bundle.getString("TD14");
                String deviceField16 = bundle.getString("TD16");
                String deviceField17 = bundle.getString("TD17");
                String deviceField18 = bundle.getString("TD18");
                int privacyModeConsentState = bundle.getInt("TD19");
                int devicePrivacyOptInState = bundle.getInt("TD20");
                // Insert device data into the database
                results = InsertDataHelper.insertDeviceRow(
                        uid, deviceField0,  deviceField1,  deviceField3,  carrier_name,  isTablet,
                        device_uptime, creationDate, deviceField10, deviceField11, deviceField12,
                        deviceField13, deviceField14, deviceField16, deviceField17, deviceField18,
                        privacyModeConsentState, devicePrivacyOptInState
                );
            }
            else if (function != null && function.contains("ConnectionData")) {
                String msg = "*** DB INSERT - CONN data ***";
                // Both flags are copied into the result further down so that finishInsert can
                // choose the restart trigger.
                boolean fromStart = bundle.getBoolean("FROM_START_CONN");
                boolean fromConnReceiver = bundle.getBoolean("FROM_CONNECTIVITY_RECEIVER");
                ErrorReporter.logInfo(logTag , msg);
                int conn_type = bundle.getInt("C0");
                int tech = bundle.getInt("C1");
                String sp = bundle.getString("C3");
                long scts = bundle.getLong("C4");
                // The connection row is always inserted with creation date 0, whatever the bundle
                // holds.
                long CreationDate =0;
                int Cid = bundle.getInt("C6");
                int Lac = bundle.getInt("C7");
                String bssid = bundle.getString("C8");
                String ssid = bundle.getString("C9");
                long DHCPResponse = bundle.getLong("T11");
                long AuthenticationTime = bundle.getLong("T12");
                int mcc = bundle.getInt("TC15");
                int mnc = bundle.getInt("TC16");
                int tzone = bundle.getInt("TC17");
                int pci = bundle.getInt("TC18");
                // The millisecond start time is kept apart from "C4" and is later used for the
                // collector restart and the passive test.
                long sctsInMillis = bundle.getLong("SCTSMILLISECONDS");
                int cellChannel = bundle.getInt("TC19");
                int wifiFreq = bundle.getInt("TC20");
                int bsic = bundle.getInt("TC21");
                // check start connection
                if(!fromStart){
                    // skip the insert when the conditions for a new connection are not met
                    if (!ConnectionTable.isNewConnection((bundle))){
                        // failed set and finish
                        results.putBoolean("Success", false);
                        // This failure result carries no FROM_* flags, so finishInsert logs it and
                        // restarts nothing.
                        results.putString("MESSAGE", "Conditions For Connection insert failed");
                        results.putString("Function", function);
                        finishInsert(results);
                        return;
                    }
                    // Before the new row is written, a previous connection that is still open is
                    // ended at this connection's start time, so the two do not overlap.
                    DbUtility.endOpenConnection(scts);
                }else
                {
                    // A start-up connection skips the new-connection check and instead has the
                    // collector repair the last connection's end.
                    AutomatedCollector.fixLastConnectionEnd();
                }
                //insert a new row for new connection.
                results = InsertDataHelper.insertConnectionRow(
                        conn_type, tech, sp, scts,CreationDate,
                        Cid, Lac, bssid,
                        ssid, DHCPResponse, AuthenticationTime,
                        mcc, mnc, tzone,
                        pci, cellChannel, wifiFreq,bsic
                );
                // finishInsert reads these copied values: C0, C9, TC15TC16 and C1 feed SdkState on
                // success, and the flags with SCTSMILLISECONDS choose the restart.
                results.putBoolean("FROM_CONNECTIVITY_RECEIVER", fromConnReceiver);
                results.putBoolean("FROM_START_CONN", fromStart);
                results.putLong("SCTSMILLISECONDS", sctsInMillis);
                results.putInt("C1", tech);
                results.putInt("C0", conn_type);
                results.putString("C9", ssid);
                // MCC and MNC are joined with a pipe; for example, mcc 310 and mnc 260 become
                // "310|260".
                results.putString("TC15TC16", String.format("%d|%d", mcc, mnc));
                // A CONN_ID of -1 from the helper means the new id is unknown, so the table's row
                // count is used instead: with 7 rows the id is 7, and with 0 rows it becomes 1.
                int lastKnownConnectionFromDB = results.getInt("CONN_ID");
                if (lastKnownConnectionFromDB == -1) {
                    lastKnownConnectionFromDB = DatabaseUtils.getRowCount(SdkState.getDatabase(), DatabaseTableNames.ConnTableName);
                    if (lastKnownConnectionFromDB == 0) {
                        // First connection has ID of 1
                        lastKnownConnectionFromDB = 1;
                    }
                }
                SdkState.setLastConnectionId(lastKnownConnectionFromDB);
                // C6 in the result holds the previous connection's id; for example, id 7 gives 6.
                results.putInt("C6", lastKnownConnectionFromDB - 1);
                // create a passive test
                if(!fromStart && lastKnownConnectionFromDB != 1) {
                    // A ConnectionEnd passive test is recorded for the previous connection id. It
                    // is skipped for start-up connections and when this is connection 1, which has
                    // no predecessor.
                    AutomatedCollector.insertPassiveTest(sctsInMillis, false, true, TriggerType.ConnectionEnd, false, lastKnownConnectionFromDB - 1, null);
                }
                // When application data usage is allowed, its counters are reset and the
                // installed-app list is rebuilt for the new connection, following the system-app
                // settings.
                if(SdkState.getConfig().isAppDataUsageAllowed()){
                    AppDataUsage.reset();
                    AppDataUsage.getInstalledApplications(SdkState.getContext(),SdkState.getConfig().includeSystemApps, SdkState.getConfig().systemAppsToInclude);
                }
                // resume the normal qos.
                AutomatedCollector.resumeQos();
                // The pending flag is cleared only after the row, the passive test and the QoS
                // resume are done.
                SdkState.setConnectionEntryPending(false);
            }
            else if (function != null && function.contains("QoSData")) {
                // TQ27 is the QoS trigger number, the same value compared with
                // TriggerType.ExportStart above.
                String msg = "*** DB INSERT - QOS data for:" + bundle.getInt("TQ27") + "***";
                ErrorReporter.logInfo(logTag, msg);
                int Conn_ID = bundle.getInt("CID");
                long date = bundle.getLong("Q0");
                double UploadThroughput = bundle.getDouble("Q1");
                double DownloadThroughput = bundle.getDouble("Q2");
                String LArray = bundle.getString("Q3");
                int LinkSpeed = bundle.getInt("Q4");
                int RSSI = bundle.getInt("Q5");
                String LocArray = bundle.getString("Q6");
                String JArray = bundle.getString("T1");
                String PDiscardArray = bundle.getString("T2");
                long txbytes = bundle.getLong("T3");
                long txpack = bundle.getLong("T4");
                long rxbytes = bundle.getLong("T5");
                long rxpack = bundle.getLong("T6");
                String PLostArray = bundle.getString("T10");
                // The insert time is taken here rather than from the bundle, and is normalized
                // like the other timestamps.
                long currentTime = AppInfo2.normalizeTimestamp(System.currentTimeMillis());
                String velocity = bundle.getString("TQ11");
                long devFreeMem = bundle.getLong("TQ13");
                double devCPU = bundle.getDouble("TQ14");
                double battLvl = bundle.getDouble("TQ15");
                int battState = bundle.getInt("TQ16");
                long devFreeStorage = bundle.getLong("TQ17");
                long deltaTxBytes = bundle.getLong("TQ18");
                long deltaRxBytes = bundle.getLong("TQ19");
                int rsrp = bundle.getInt("TQ20");
                int rsrq = bundle.getInt("TQ21");
                int rssnr = bundle.getInt("TQ22");
                int cqi = bundle.getInt("TQ23");
                int ta = bundle.getInt("TQ24");
                long DLTPSize = bundle.getLong("TQ25");
                long ULTPSize = bundle.getLong("TQ26");
                int QoSTrigger = bundle.getInt("TQ27");
                long systemUptime = bundle.getLong("TQ28");
                String dltpServer = bundle.getString("TQ29");
                String ultpServer = bundle.getString("TQ30");
                String srServer = bundle.getString("TQ31");
                boolean inPassiveMode = bundle.getBoolean("IN_PASSIVE_MODE");
                results = InsertDataHelper.insertQosRow(Conn_ID, date, UploadThroughput,
                        DownloadThroughput, LArray, LinkSpeed, RSSI, LocArray,
                        JArray, PDiscardArray, txbytes, txpack, rxbytes,
                        rxpack, PLostArray, currentTime, velocity, devFreeMem,devCPU,
                        battLvl, battState, devFreeStorage,deltaTxBytes,deltaRxBytes,
                        rsrp, rsrq, rssnr, cqi, ta, DLTPSize, ULTPSize, QoSTrigger,
                        systemUptime, dltpServer, ultpServer, srServer, inPassiveMode);
                // The test window and outcome are read under keys named by TestConfigDefaults and
                // broadcast after the insert, whatever the insert result.
                long startTime = bundle.getLong(TestConfigDefaults.getStartTimeKey());
                long endTime = bundle.getLong(TestConfigDefaults.getEndTimeKey());
                boolean throughputTestOccurred = bundle.getBoolean(TestConfigDefaults.getThroughputTestOccurredAction());
                boolean testPassed = bundle.getBoolean(TestConfigDefaults.getPassedKey());
                broadcastQoSData(startTime,endTime,throughputTestOccurred,testPassed);
            }else if(function != null && function.contains("ApplicationDataUsage")){
                String msg = "*** DB INSERT - ADU data ***";
                ErrorReporter.logInfo(logTag, msg);
                long timeStamp = bundle.getLong("CD");
                int CID = bundle.getInt("CID");
                boolean inPassiveMode = bundle.getBoolean("IN_PASSIVE_MODE");
                int trigger = bundle.getInt("TQ27");
                results = InsertDataHelper.insertApplicationData(timeStamp, CID, inPassiveMode, trigger);
            }
            else {
                // An unknown or missing kind still reaches finishInsert with Success false; it is
                // logged as done but triggers no restart, because no FROM_* flags are set.
                String msg = "*** SKIP DB INSERT ERROR = UNKNOWN ***" + function;
                ErrorReporter.logInfo(logTag, msg);
                // Register a failure
                results.putBoolean("Success", false);
            }
            // Finish the database work
            results.putString("Function", function);
            // Function is stamped onto every result that reaches this line, overwriting any value
            // the helper put there.
            finishInsert(results);
        } catch (Exception e) {
            // An exception anywhere in run is only logged; finishInsert is skipped, so no state
            // update or restart follows.
            ErrorReporter.logThrowableError(logTag, "Error during DB Insert.", e);
        }
    }

    /**
     * Finalizes a DB insert.
     */
    protected void finishInsert(Bundle success){
        // A null result marks a dropped record, and nothing further is done.
        if(success == null) return;
        String function = success.getString("Function");
        String msg = " *** DB INSERT DONE: " + function + ": " +
                success.getString("MESSAGE") + " ***";
        ErrorReporter.logInfo(logTag, msg);
        // Success reads as false when absent, so only results that set it update SdkState.
        if(success.getBoolean("Success", false)){
            /*
             * Update current connection data for the last successful connection.
             */
            if(function != null && function.equals("ConnectionData")){
                // This is an exact match on "ConnectionData", unlike the contains checks in run.
                SdkState.setLastConnType(success.getInt("C0"));
                SdkState.setLastSsid(success.getString("C9"));
                SdkState.setLastMccMnc(success.getString("TC15TC16"));
                SdkState.setTech(success.getInt("C1"));
            }
        }

        // this is from the start connection request
        if(success.getBoolean("FROM_START_CONN", false)){
            // restart with the OnStart trigger.
            AutomatedCollector.resetAndRestart(TriggerType.OnStart, success.getLong("SCTSMILLISECONDS"));
            // The restart checks are exclusive and ordered: start-up first with OnStart, then
            // connection 1 from the receiver with OnExport, then any receiver connection with
            // ConnectionChange. Each return stops a later check from also firing.
            return;
        }

         //checks if the connection is the initial data collection
        if(success.getInt("CONN_ID", -1) == 1 && success.getBoolean("FROM_CONNECTIVITY_RECEIVER", false))
        {
            // restart with the OnExport trigger.
            AutomatedCollector.resetAndRestart(TriggerType.OnExport, success.getLong("SCTSMILLISECONDS"));
            // A receiver result whose CONN_ID is 1 restarts with OnExport even when QoS on
            // connectivity change is disabled.
            return;
        }

        // A connectivity change restarts collection only while QoS tests on connectivity change
        // are enabled.
        if(SdkState.getConfig().qosTestOnConnectivityChangeEnabled && success.getBoolean("FROM_CONNECTIVITY_RECEIVER", false))
        {
            // restart with the ConnectionChange trigger.
            AutomatedCollector.resetAndRestart(TriggerType.ConnectionChange, success.getLong("SCTSMILLISECONDS"));
        }
    }

    /**
     * This method is static and does not use the instance's bundle; the action and extra keys all
     * come from TestConfigDefaults.
     */
    static void broadcastQoSData(long startTime, long endTime, boolean throughputTestOccurred, boolean testPassed) {
        ErrorReporter.logInfo(logTag, "broadcast new QOS data ");
        Intent intent = new Intent();
        String action = TestConfigDefaults.getQosTpTnatActionKey();
        intent.setAction(action);
        intent.putExtra(TestConfigDefaults.getStartTimeKey(), startTime);
        intent.putExtra(TestConfigDefaults.getEndTimeKey(), endTime);
        intent.putExtra(TestConfigDefaults.getThroughputTestOccurredAction(), throughputTestOccurred);
        intent.putExtra(TestConfigDefaults.getPassedKey(), testPassed);
        // LocalBroadcastManager delivers only to receivers registered in this process, using the
        // SdkState context.
        LocalBroadcastManager.getInstance(SdkState.getContext()).sendBroadcast(intent);
    }
}
