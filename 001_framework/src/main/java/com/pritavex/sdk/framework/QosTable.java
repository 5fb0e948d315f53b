/*
 * Writes and reads QoS measurement rows. createValues turns one measurement into ContentValues
 * keyed by the column constants. The three readers fetch fields of the row with the largest _id.
 * Each reader checks DBAccess.isTableEmpty, runs a one-row query, parses the stored text into a
 * number and closes the cursor in finally. On an empty table, missing column, blank value or
 * exception they return defaults: TUException defaults, or -1 for the trigger.
 */
package com.pritavex.sdk.framework;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

class QosTable {

    /**
     * Table name comes from DBSchema, so the queries here and the schema stay on one name.
     */
    static final String QOS_TABLE = DBSchema.TABLE_QoS_NAME;

    /**
     * Also the Bundle key for the connection id returned by getLastTestStartAndConnId.
     */
    static final String CONNECTION_ID_COLUMN = "CID";
    /**
     * Column read by getLastTestStartTime.
     */
    static final String QOS_TIMESTAMP_COLUMN = "Q0";
    static final String AVG_UL_THROUGHPUT_COLUMN = "Q1";
    static final String AVG_DL_THROUGHPUT_COLUMN = "Q2";
    static final String LATITUDE_COLUMN = "Q3";
    static final String LINK_TYPE_COLUMN = "Q4";
    static final String RSSI_COLUMN = "Q5";
    static final String LOCATION_COLUMN = "Q6";
    static final String JITTER_COLUMN = "T1";
    static final String PACKET_DISCARD_COLUMN = "T2";
    static final String TX_BYTES_COLUMN = "T3";
    static final String TX_PACKETS_COLUMN = "T4";
    static final String RX_BYTES_COLUMN = "T5";
    static final String RX_PACKETS_COLUMN = "T6";
    static final String PACKET_LOSS_COLUMN = "T10";
    /**
     * Also the Bundle key for the connection timestamp returned by getLastTestStartAndConnId.
     */
    static final String CONNECTION_TIMESTAMP_COLUMN = "CD";
    static final String VELOCITY_COLUMN = "TQ11";
    static final String DEVICE_FREE_MEMORY_COLUMN = "TQ13";
    static final String DEVICE_CPU_COLUMN = "TQ14";
    static final String BATTERY_LEVEL_COLUMN = "TQ15";
    static final String BATTERY_STATE_COLUMN = "TQ16";
    static final String DEVICE_FREE_STORAGE_COLUMN = "TQ17";
    static final String DELTA_TX_BYTES_COLUMN = "TQ18";
    static final String DELTA_RX_BYTES_COLUMN = "TQ19";
    static final String RSRP_COLUMN = "TQ20";
    static final String RSRQ_COLUMN = "TQ21";
    static final String RSSNR_COLUMN = "TQ22";
    static final String CQI_COLUMN = "TQ23";
    static final String TIMING_ADVANCE_COLUMN = "TQ24";
    static final String DL_TP_SIZE_COLUMN = "TQ25";
    static final String UL_TP_SIZE_COLUMN = "TQ26";
    /**
     * Column read by getLastTestTrigger.
     */
    static final String QOS_TRIGGER_COLUMN = "TQ27";
    static final String SYS_UPTIME_COLUMN = "TQ28";
    static final String DLTP_SERVER_COLUMN = "TQ29";
    static final String ULTP_SERVER_COLUMN = "TQ30";
    static final String SERVER_RESPONSE_COLUMN = "TQ31";
    static final String LOG_TAG = "TNAT_DBTABLE_QoS";

    /**
     * Puts each argument under its column key in parameter order, with no validation or
     * conversion. A null String is stored as a null value, which becomes SQL NULL on insert.
     * Latitude, location, jitter, packet discard, packet loss, velocity and the three server
     * fields are taken as strings and stored as given. The caller supplies the table, for example
     * DbHelper.insertRow with QOS_TABLE.
     */
    static ContentValues createValues(int Conn_ID, long qos_ts, double avg_ul_tp,
                                      double avg_dl_tp, String lat,
                                      int link, int rssi, String loc, String jitter,
                                      String packetDiscard, long txbyte,
                                      long txpack, long rxbyte, long rxpack, String packLoss,
                                      long cdts, String velocity, long devFreeMem, double devCPU,
                                      double battLvl, int battState, long devFreeStorage, long deltaTxBytes,
                                      long deltaRxBytes, int rsrp, int rsrq, int rssnr, int cqi,
                                      int ta, long DLTPSize, long ULTPSize, int QoSTrigger,
                                      long sysUpTime, String dltpServer, String ultpServer, String srServer) {

        ContentValues initialValues = new ContentValues();
        initialValues.put(CONNECTION_ID_COLUMN, Conn_ID);
        initialValues.put(QOS_TIMESTAMP_COLUMN, qos_ts);
        initialValues.put(AVG_UL_THROUGHPUT_COLUMN, avg_ul_tp);
        initialValues.put(AVG_DL_THROUGHPUT_COLUMN, avg_dl_tp);
        initialValues.put(LATITUDE_COLUMN, lat);
        initialValues.put(LINK_TYPE_COLUMN, link);
        initialValues.put(RSSI_COLUMN, rssi);
        initialValues.put(LOCATION_COLUMN, loc);
        initialValues.put(JITTER_COLUMN, jitter);
        initialValues.put(PACKET_DISCARD_COLUMN, packetDiscard);
        initialValues.put(TX_BYTES_COLUMN, txbyte);
        initialValues.put(TX_PACKETS_COLUMN, txpack);
        initialValues.put(RX_BYTES_COLUMN, rxbyte);
        initialValues.put(RX_PACKETS_COLUMN, rxpack);
        initialValues.put(PACKET_LOSS_COLUMN, packLoss);
        initialValues.put(CONNECTION_TIMESTAMP_COLUMN, cdts);
        initialValues.put(VELOCITY_COLUMN, velocity);
        initialValues.put(DEVICE_FREE_MEMORY_COLUMN, devFreeMem);
        initialValues.put(DEVICE_CPU_COLUMN, devCPU);
        initialValues.put(BATTERY_LEVEL_COLUMN, battLvl);
        initialValues.put(BATTERY_STATE_COLUMN, battState);
        initialValues.put(DEVICE_FREE_STORAGE_COLUMN, devFreeStorage);
        initialValues.put(DELTA_TX_BYTES_COLUMN, deltaTxBytes);
        initialValues.put(DELTA_RX_BYTES_COLUMN, deltaRxBytes);
        initialValues.put(RSRP_COLUMN, rsrp);
        initialValues.put(RSRQ_COLUMN, rsrq);
        initialValues.put(RSSNR_COLUMN, rssnr);
        initialValues.put(CQI_COLUMN, cqi);
        initialValues.put(TIMING_ADVANCE_COLUMN, ta);
        initialValues.put(DL_TP_SIZE_COLUMN, DLTPSize);
        initialValues.put(UL_TP_SIZE_COLUMN, ULTPSize);
        initialValues.put(QOS_TRIGGER_COLUMN, QoSTrigger);
        initialValues.put(SYS_UPTIME_COLUMN, sysUpTime);
        initialValues.put(DLTP_SERVER_COLUMN, dltpServer);
        initialValues.put(ULTP_SERVER_COLUMN, ultpServer);
        initialValues.put(SERVER_RESPONSE_COLUMN, srServer);
        return initialValues;
    }

    /**
     * Get the timestamp of the most recent Qos test
     *
     * @return long - the timestamp
     */
    static long getLastTestStartTime() {
        // Returned unchanged when the table is empty or no row is found.
        long TS = TUException.getDefaultLong();
        if (!DBAccess.isTableEmpty(QOS_TABLE)) {
            Cursor result = null;
            try {
                SQLiteDatabase db = DBAccess.getDatabase();
                // Selecting only the timestamp from the row with the largest _id, the LIMIT keeps
                // the cursor to a single row.
                result = db.rawQuery("Select " + QOS_TIMESTAMP_COLUMN + " FROM " + QOS_TABLE + " ORDER BY _id DESC LIMIT 1", new String[]{});

                if(result != null && result.moveToFirst()){
                    int tsIndex = result.getColumnIndex(QOS_TIMESTAMP_COLUMN);
                    // An index of -1 means the column is absent; the early return still runs
                    // finally, so the cursor is closed.
                    if (tsIndex == -1) {
                        return TS;
                    }
                    // The value is read as text and parsed, so both integer and text storage work
                    // when the text is a decimal long. Example: "12345" gives 12345, while "12.5"
                    // throws NumberFormatException, which the catch turns into the default.
                    String QOS_TS =  DBAccess.getString(result, tsIndex);
                    result.getString(0);
                    // A null or empty stored value yields the default rather than a parse failure.
                    if (QOS_TS == null || QOS_TS.equals("")) {
                        TS = TUException.getDefaultLong();
                    } else {
                        TS = Long.parseLong(QOS_TS);
                    }
                }
            } catch (Exception e) {
                String error = "Error retrieving start of last qos test";
                AppLog.logException(LOG_TAG, error, e);
                TS = TUException.getDefaultLong();
            } finally {
                DBAccess.closeCursor(result);
            }
        }
        return TS;
    }

    /**
     * Get the last test trigger
     *
     * @return the last test trigger
     */
    static int getLastTestTrigger() {
        // Uses -1 as its not-found value, not a TUException default, on every failure path.
        int trig = -1;
        if (!DBAccess.isTableEmpty(QOS_TABLE)) {
            Cursor result = null;
            try {
                SQLiteDatabase db = DBAccess.getDatabase();
                result = db.rawQuery("Select " + QOS_TRIGGER_COLUMN + " FROM " + QOS_TABLE + " ORDER BY _id DESC LIMIT 1", new String[]{});
                if(result != null && result.moveToFirst()){
                    int triggerIndex = result.getColumnIndex(QOS_TRIGGER_COLUMN);
                    if (triggerIndex == -1) {
                        return trig;
                    }
                    // Read directly from the cursor rather than through DBAccess.getString.
                    String triggerString = result.getString(triggerIndex);
                    if (triggerString == null || triggerString.equals("")) {
                        return trig;
                    }
                    // Example: "3" gives 3; a non-integer text such as "3.0" throws, and the catch
                    // sets -1.
                    trig = Integer.parseInt(triggerString);
                }
            } catch (Exception e) {
                String error = "Error retrieving the last qos test trigger";
                AppLog.logException(LOG_TAG, error , e);
                trig = -1;
            } finally {
                DBAccess.closeCursor(result);
            }
        }
        return trig;
    }

    /**
     * Get the timestamp and connectionId of the last test
     *
     * @return a bundle containing the timestamp and connectionId
     */
    static Bundle getLastTestStartAndConnId() {
        // Every return path puts both keys, an int under CID and a long under CD, so callers can
        // read them without checking.
        Bundle bundle = new Bundle();
        long timestamp = TUException.getDefaultLong();
        int connectionId = TUException.getDefaultInt();
        if (!DBAccess.isTableEmpty(QOS_TABLE)) {
            Cursor result = null;
            try {
                SQLiteDatabase db = DBAccess.getDatabase();
                result = db.rawQuery("Select " + CONNECTION_ID_COLUMN + ", " + CONNECTION_TIMESTAMP_COLUMN + " FROM " + QOS_TABLE + " ORDER BY _id DESC LIMIT 1", new String[]{});
                // With no row, the bundle is filled with defaults and returned; finally still
                // closes the cursor.
                if (!result.moveToFirst()) {
                    bundle.putInt(CONNECTION_ID_COLUMN, connectionId);
                    bundle.putLong(CONNECTION_TIMESTAMP_COLUMN, timestamp);
                    return bundle;
                }
                // Columns are read by position, matching the select order: 0 is CID and 1 is CD.
                // Reordering the select list would swap them.
                String qos_CONN = result.getString(0);
                String qos_TS = result.getString(1);
                if (qos_TS == null || qos_TS.equals("")) {
                    timestamp = TUException.getDefaultLong();
                } else {
                    // Parsed as long; a non-numeric value throws and falls to the catch, which
                    // leaves defaults.
                    timestamp = Long.parseLong(qos_TS);
                }
                if (qos_CONN == null || qos_CONN.equals("")) {
                    connectionId = TUException.getDefaultInt();
                } else {
                    // Parsed as int; a value outside int range or non-numeric text throws, so both
                    // fields fall back to defaults.
                    connectionId = Integer.parseInt(qos_CONN);
                }
                bundle.putInt(CONNECTION_ID_COLUMN, connectionId);
                bundle.putLong(CONNECTION_TIMESTAMP_COLUMN, timestamp);
                return bundle;
            } catch (Exception e) {
                String error = "Error retrieving start and connID of last qos test";
                AppLog.logException(LOG_TAG, error, e);
            } finally {
                DBAccess.closeCursor(result);
            }
        }
        // Reached when the table is empty or parsing threw; writes both defaults so the bundle is
        // never missing a key.
        bundle.putInt(CONNECTION_ID_COLUMN, TUException.getDefaultInt());
        bundle.putLong(CONNECTION_TIMESTAMP_COLUMN, TUException.getDefaultLong());
        return bundle;
    }
}
