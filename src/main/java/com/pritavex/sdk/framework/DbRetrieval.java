/*
 * Read-only access to the SDK's connection, device, QoS, wifi and application-usage tables,
 * through DatabaseUtils and the database held in SdkState. The whole-table readers first require
 * an initialized SDK and throw TUException otherwise; the offset-range and count readers skip that
 * check. Methods that return a Cursor leave closing it to the caller, while the string-array
 * methods convert the cursor and close it themselves.
 */
package com.pritavex.sdk.framework;

import android.database.Cursor;

/**
 * All members are static and keep no state of their own; every read goes through
 * SdkState.getDatabase().
 */
class DbRetrieval {

    private static final String logTag = "TNAT_DB_Retrieval";

    /**
     * A failure in the query is logged and yields null instead of an exception, so callers must
     * handle a null cursor.
     */
    static Cursor getConnectionDataAsCursor() throws TUException {

        Cursor conn = null;

        if (!SdkState.isInitialized()) {
            throw new TUException("Initialization Exception. Please initialize the SDK.");
        }

        try {
            conn = DatabaseUtils.getAllData(SdkState.getDatabase(), DatabaseTableNames.ConnTableName);

        } catch (Exception e) {
            ErrorReporter.logThrowableError(logTag, " get connection data error  ", e);
        }

        return conn;
    }

    static String[][] getConnectionDataAsStringArray() throws TUException {
        if (!SdkState.isInitialized()) {
            throw new TUException("Initialization Exception. Please initialize the SDK.");
        }

        Cursor conn = getConnectionDataAsCursor();

        if (conn == null) {
            // A null cursor means the query failed, and the null result passes that on to the
            // caller.
            return (String[][]) null;
        }

        // The cursor is closed only after conversion, since toStringArray reads from it.
        String[][] DatabaseItems = DatabaseUtils.toStringArray(conn);

        if (!conn.isClosed()) {
            conn.close();
        }

        return DatabaseItems;
    }

    /**
     * No cursor is opened here, so there is nothing to close.
     */
    static String[] getConnectionDataColumnNames() throws TUException {
        if (!SdkState.isInitialized()) {
            throw new TUException("Initialization Exception. Please initialize the SDK.");
        }

        return DatabaseUtils.getColumnNames(SdkState.getDatabase(), DatabaseTableNames.ConnTableName);
    }

    /**
     * This follows the connection-cursor pattern: query errors are logged and null is returned.
     */
    static Cursor getDeviceDataAsCursor() throws TUException {
        Cursor conn = null;

        if (!SdkState.isInitialized()) {
            throw new TUException("Initialization Exception. Please initialize the SDK.");
        }

        try {
            conn = DatabaseUtils.getAllData(SdkState.getDatabase(), DatabaseTableNames.deviceTableName);
        } catch (Exception e) {
            ErrorReporter.logThrowableError(logTag, " get device  data error  ", e);
        }

        return conn;
    }

    static String[][] getDeviceDataAsStringArray() throws TUException {
        if (!SdkState.isInitialized()) {
            throw new TUException("Initialization Exception. Please initialize the SDK.");
        }

        Cursor conn = getDeviceDataAsCursor();
        String[][] DatabaseItems = DatabaseUtils.toStringArray(conn);

        if (conn != null && !conn.isClosed()) {
            conn.close();
        }

        return DatabaseItems;
    }

    static String[] getDeviceDataColumnNames() throws TUException {
        if (!SdkState.isInitialized()) {
            throw new TUException("Initialization Exception. Please initialize the SDK.");
        }

        return DatabaseUtils.getColumnNames(SdkState.getDatabase(), DatabaseTableNames.deviceTableName);
    }

    /**
     * There is no try/catch here, so a query failure reaches the caller.
     */
    static Cursor getQoSDataAsCursor() throws TUException {

        if (!SdkState.isInitialized()) {
            throw new TUException("Initialization Exception. Please initialize the SDK.");
        }

        return DatabaseUtils.getAllData(SdkState.getDatabase(), DatabaseTableNames.QOSTableName);
    }

    static String[][] getQoSDataAsStringArray() throws TUException {
        if (!SdkState.isInitialized()) {
            throw new TUException("Initialization Exception. Please initialize the SDK.");
        }

        Cursor conn = getQoSDataAsCursor();
        String[][] DatabaseItems = DatabaseUtils.toStringArray(conn);

        if (conn != null && !conn.isClosed()) {
            conn.close();
        }

        return DatabaseItems;
    }

    static String[] getQoSDataColumnNames() throws TUException {
        if (!SdkState.isInitialized()) {
            throw new TUException("Initialization Exception. Please initialize the SDK.");
        }

        return DatabaseUtils.getColumnNames(SdkState.getDatabase(), DatabaseTableNames.QOSTableName);
    }

    static Cursor getWifiDataAsCursor() throws TUException {

        if (!SdkState.isInitialized()) {
            throw new TUException("Initialization Exception. Please initialize the SDK.");
        }

        return DatabaseUtils.getAllData(SdkState.getDatabase(), DatabaseTableNames.WIFITableName);
    }

    /**
     * Returns DatabaseUtils' range cursor for the given offset and lastSignalId. There is no
     * initialization check, so the SdkState database must already be set, and the caller must
     * close the cursor.
     */
    static Cursor getConnectionDataAsCursor(int offset, int lastSignalId) throws TUException {

        return DatabaseUtils.getRangeCursor(SdkState.getDatabase(), DatabaseTableNames.ConnTableName, offset, lastSignalId);
    }

    static Cursor getQoSDataAsCursor(int offset, int lastSignalId) throws TUException {

        return DatabaseUtils.getRangeCursor(SdkState.getDatabase(), DatabaseTableNames.QOSTableName, offset, lastSignalId);
    }

    static Cursor getWifiDataAsCursor(int offset, int lastSignalId) throws TUException {

        return DatabaseUtils.getRangeCursor(SdkState.getDatabase(), DatabaseTableNames.WIFITableName, offset, lastSignalId);
    }

    static Cursor getApplicationDataUsageAsCursor(int offset, int lastSignalId) throws TUException {

        return DatabaseUtils.getRangeCursor(SdkState.getDatabase(), DatabaseTableNames.AppUsageTableName, offset, lastSignalId);
    }

    /**
     * Returns DatabaseUtils.getMaxId for the table rather than getRowCount; the other count
     * methods below do the same.
     */
    static int getConnectionDataCount() {

        return DatabaseUtils.getMaxId(SdkState.getDatabase(), DatabaseTableNames.ConnTableName);
    }

    static int getQoSDataCount() {

        return DatabaseUtils.getMaxId(SdkState.getDatabase(), DatabaseTableNames.QOSTableName);
    }

    static int getWifiDataCount() {

        return DatabaseUtils.getMaxId(SdkState.getDatabase(), DatabaseTableNames.WIFITableName);
    }

    static int getApplicationDataUsageCount() {

        return DatabaseUtils.getMaxId(SdkState.getDatabase(), DatabaseTableNames.AppUsageTableName);
    }

    static String[][] getWifiDataAsStringArray() throws TUException {
        if (!SdkState.isInitialized()) {
            throw new TUException("Initialization Exception. Please initialize the SDK.");
        }

        Cursor conn = getWifiDataAsCursor();
        String[][] DatabaseItems = DatabaseUtils.toStringArray(conn);

        if (conn != null && !conn.isClosed()) {
            conn.close();
        }

        return DatabaseItems;
    }

    static String[] getWifiDataColumnNames() throws TUException {
        if (!SdkState.isInitialized()) {
            throw new TUException("Initialization Exception. Please initialize the SDK.");
        }

        return DatabaseUtils.getColumnNames(SdkState.getDatabase(), DatabaseTableNames.WIFITableName);
    }

    /**
     * Query errors are logged and null is returned; the caller owns any cursor returned.
     */
    static Cursor getApplicationDataUsageAsCursor() throws TUException {
        Cursor conn = null;

        if (!SdkState.isInitialized()) {
            throw new TUException("Initialization Exception. Please initialize the SDK.");
        }

        try {
            conn = DatabaseUtils.getAllData(SdkState.getDatabase(), DatabaseTableNames.AppUsageTableName);

        } catch (Exception e) {
            ErrorReporter.logThrowableError(logTag, " get connection data error  ", e);
        }

        return conn;
    }

    /**
     * Any exception during the query or the conversion is logged at debug level and yields null;
     * the finally block closes the cursor in both cases.
     */
    static String[][] getApplicationDataUsageAsStringArray() throws TUException {
        if (!SdkState.isInitialized()) {
            throw new TUException("Initialization Exception. Please initialize the SDK.");
        }
        Cursor appDU = null;
        String[][] DatabaseItems = null;
        try {
            appDU = getApplicationDataUsageAsCursor();
            DatabaseItems = DatabaseUtils.toStringArray(appDU);
        } catch (Exception e) {
            ErrorReporter.logDebug(logTag, "getApplicationDataUsageAsStringArray error: " + e.getMessage());
        } finally {
            if (appDU != null && !appDU.isClosed()) {
                appDU.close();
            }
        }

        return DatabaseItems;
    }

    static String[] getApplicationDataUsageColumnNames() throws TUException {
        if (!SdkState.isInitialized()) {
            throw new TUException("Initialization Exception. Please initialize the SDK.");
        }

        return DatabaseUtils.getColumnNames(SdkState.getDatabase(), DatabaseTableNames.AppUsageTableName);
    }
}
