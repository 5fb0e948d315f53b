package com.pritavex.sdk.framework;

import android.database.sqlite.SQLiteDatabase;

/**
 * Names of the tables in the "TNData" database and their creation. The SDK, config and location
 * names belong to old versions: they are only dropped (DbUtility.dropAllTables), never created.
 */
final class DatabaseTableNames {

    static final String SDKTableName = "sdk";
    static final String ConnTableName = "connection";
    static final String deviceTableName = "device";
    static final String QOSTableName = "qos";
    static final String WIFITableName = "wifi";
    static final String AppUsageTableName = "appDataUsage";
    static final String ConfigTableName = "config";
    static final String LocationTableName = "location";

    private DatabaseTableNames() {
    }

    /**
     * Creates the five data tables. Each has an AUTOINCREMENT _id, so ids start again from 1
     * once sqlite_sequence is cleared.
     */
    static void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + ConnTableName + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " C0 INTEGER, C1 INTEGER, C3 TEXT, C4 INTEGER, C5 INTEGER, C6 INTEGER, C7 INTEGER, C8 TEXT, C9 TEXT,"
                + " T11 INTEGER, T12 INTEGER, TC15 INTEGER, TC16 INTEGER, TC17 INTEGER, TC18 INTEGER, TC19 INTEGER,"
                + " TC20 INTEGER, TC21 INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + deviceTableName + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " UID TEXT, D0 TEXT, D1 TEXT, D3 TEXT, T7 TEXT, T8 INTEGER, T9 INTEGER, CD INTEGER, TD10 TEXT,"
                + " TD11 INTEGER, TD12 INTEGER, TD13 TEXT, TD14 TEXT, TD16 TEXT, TD17 TEXT, TD18 TEXT, TD19 INTEGER,"
                + " TD20 INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + QOSTableName + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " CID INTEGER, Q0 INTEGER, Q1 REAL, Q2 REAL, Q3 TEXT, Q4 INTEGER, Q5 INTEGER, Q6 TEXT, T1 TEXT,"
                + " T2 TEXT, T3 INTEGER, T4 INTEGER, T5 INTEGER, T6 INTEGER, T10 TEXT, CD INTEGER, TQ11 TEXT,"
                + " TQ13 INTEGER, TQ14 REAL, TQ15 REAL, TQ16 INTEGER, TQ17 INTEGER, TQ18 INTEGER, TQ19 INTEGER,"
                + " TQ20 INTEGER, TQ21 INTEGER, TQ22 INTEGER, TQ23 INTEGER, TQ24 INTEGER, TQ25 INTEGER, TQ26 INTEGER,"
                + " TQ27 INTEGER, TQ28 INTEGER, TQ29 TEXT, TQ30 TEXT, TQ31 TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + WIFITableName + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " TIMESTAMP INTEGER, BSSID TEXT, SSID TEXT, RSSI INTEGER, FREQUENCY INTEGER, LOCATION TEXT,"
                + " CAPABILITIES TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + AppUsageTableName + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " CD INTEGER, CID INTEGER, TA0 TEXT, TA1 TEXT, TA2 INTEGER, TA3 INTEGER, TA4 INTEGER, TA5 INTEGER,"
                + " TA6 INTEGER, TA7 INTEGER, TA8 INTEGER, TA9 INTEGER)");
    }
}
