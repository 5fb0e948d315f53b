package com.pritavex.sdk.framework;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

/**
 * Setup, reset and small query helpers for the SDK database held in SdkState.
 */
class DbUtility {
    private static final String logTag = "TNAT_DB_UtilityFunctions";

    static void initDatabases() {
        try {
            ErrorReporter.logInfo(logTag, "Initialize databases ");
            // An existing helper is reused. Only the database handle is refreshed on each call.
            if (SdkState.getDbHelper() == null) {
                SdkState.setDbHelper(DbWriter.getInstance(SdkState.getContext()));
            }
            SdkState.setDatabase(SdkState.getDbHelper().getWritableDatabase());
        } catch (Exception e) {
            // Failures are only logged, so SdkState keeps whatever database handle it had before.
            String error = "Error initializing databases";
            ErrorReporter.logThrowableError(logTag, error, e);
        }
    }

    static SQLiteDatabase getDatabase(){
        return SdkState.getDatabase();
    }

    /**
     * Ends the open connection at the given timestamp.
     *
     * @param unixTS - timestamp of a connection end
     * @return -1 if no connection time window is open, otherwise the result of ending the connection
     */
    static int endOpenConnection(long unixTS){
        // Only a connection whose end time is still 0 is ended. Otherwise nothing is written.
        if(!isTimeWindowOpen()){
            return -1;
        }
        // set connection end as last connection end
        return ConnectionTable.endConnection(unixTS);
    }

    /**
     * Checks the status of the last connection's end time.
     *
     * @return true if connection_end_time == 0
     */
    static boolean isTimeWindowOpen() {
        Bundle bund = ConnectionTable.getLastConnectionTimes();
        boolean success = bund.getBoolean("SUCCESS");
        if (!success) {
            return false;
        }
        long SCTS = bund.getLong("SCTS", -1);
        long ECTS = bund.getLong("ECTS", -1);
        // Both times must be present (not the -1 default) and the end time exactly 0. A missing
        // ECTS reads -1 and counts as closed.
        if (SCTS != -1 && ECTS != -1 && ECTS == 0) {
            return true;
        } else {
            return false;
        }
    }

    static boolean updateUploadTimestamp(long unixTS) {
        return DeviceTable.updateUploadTimestamp(unixTS);
    }

    /**
     * Check if number of rows in the table are >0 , if not assume empty table.
     * @param TableName
     * @return true if empty db , false if not.
     */
    static boolean isTableEmpty(String TableName ){
       // A negative count is treated as empty, the same as zero.
       int count = DatabaseUtils.getRowCount(SdkState.getDatabase(), TableName);
        // assume table empty.
        return (count<=0) ? true : false;
    }

    static boolean deleteLastTableRow(String TableName, String tablePkey)
    {
        return DatabaseUtils.deleteLastTableRow(SdkState.getDatabase(), TableName, tablePkey);
    }

   /*
    * Clears the db helper and database, then drops and recreates all tables.
    */
    static boolean resetDatabases() {

        SdkState.setDbHelper(null);
        SdkState.setDatabase(null);
        SQLiteDatabase db = SdkState.getDatabase();
        if (db == null) {
            return false;
        }
        dropAllTables(db);
        // create tables
        DatabaseTableNames.createTables(SdkState.getDatabase());
        return true;
    }

    /*
     * Drops all tables related to SDK
     */
    protected static void dropAllTables(SQLiteDatabase db ){
        // drop tables
        db.execSQL("DROP TABLE IF EXISTS  "
                + DatabaseTableNames.SDKTableName);
        // Each drop uses IF EXISTS, so a table that was never created does not stop the rest.
        db.execSQL("DROP TABLE IF EXISTS  "
                + DatabaseTableNames.ConnTableName);
        db.execSQL("DROP TABLE IF EXISTS  "
                + DatabaseTableNames.deviceTableName);
        db.execSQL("DROP TABLE IF EXISTS  "
                + DatabaseTableNames.QOSTableName);
        db.execSQL("DROP TABLE IF EXISTS  "
                + DatabaseTableNames.WIFITableName);
        db.execSQL("DROP TABLE IF EXISTS  "
                + DatabaseTableNames.AppUsageTableName);
        db.execSQL("DROP TABLE IF EXISTS  "
                + DatabaseTableNames.ConfigTableName);
        db.execSQL("DROP TABLE IF EXISTS  "
                + DatabaseTableNames.LocationTableName);
        ErrorReporter.logInfo(logTag, "Hard Updating Old Tables.");
    }

    protected static void closeCursor(Cursor cursor) {
        try {
            // Close errors are logged at debug level and never rethrown.
            if (cursor != null && !cursor.isClosed()) cursor.close();
        } catch (Exception e) {
            Logger.log(LogLevel.DEBUG.minCode,  logTag, "Exception during cursor closure.", e);
        }
    }

    /**
     * Get a string value from a cursor. Returns null if the value is null or cannot be read.
     * @param cursor
     * @param column
     * @return
     */
    protected static String getStringOrNull(Cursor cursor, int column) {
        String result = null;
        try {
            // Checking isNull first returns null for SQL NULL. A read error such as a bad column
            // index also yields null.
            if (!cursor.isNull(column)) {
                result = cursor.getString(column);
            }
        } catch (Exception e) {
            // Return what was read so far
        }
        return result;
    }

    /**
     * Checks the user's consent state and clears stored data when collection continues.
     *
     * @param cont - context to use when checking if the user is blocked
     * @return false if the user has consent but is blocked, true otherwise
     */
    protected static boolean updateConsentState(Context cont) {
        boolean isUserConsent = SdkState.getConfig().hasUserConsent();

        // Must have consent in config and not be blocked
        if (isUserConsent && AppInfo2.isInLocationFilter(cont)) {
            // Consent given but blocked returns before anything is cleared. Past this point,
            // app-usage rows are always deleted.
            return false;
        }

        // Clear stored application data usage
        AppDataUsageTable.deleteAll(false);

        // Clear device identifiers
        if (!isUserConsent || LocationService.isLocationFresh(0L)) {
            // Identifiers are cleared when there is no consent, or when isLocationFresh(0L)
            // returns true.
            DeviceInfo.clearDeviceIdentifiers(SdkState.getContext());
        }
        return true;
    }
}
