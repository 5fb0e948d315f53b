/*
 * Holds one lazily created SQLiteOpenHelper for the "TNData" database and serializes inserts.
 * getInstance and closeInstance guard the instance with instanceLock. closeInstance and insertRow
 * both hold writeLock, so the helper cannot be closed by closeInstance while an insert runs.
 * closeInstance takes writeLock before instanceLock; other code taking both should use that order.
 * onCreate builds the tables, while open, upgrade and downgrade only log.
 */
package com.pritavex.sdk.framework;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The single open helper for the "TNData" database, with its version taken from SystemConfig.
 */
class DbHelper extends SQLiteOpenHelper {

    private static DbHelper instance = null;
    static final String LOG_TAG = "TNAT_DB_Helper";

    static Object instanceLock = new Object();
    static Object writeLock = new Object();

    /**
     * Stores the application context, so the long-lived singleton does not keep a shorter-lived
     * context alive.
     */
    protected static DbHelper getInstance(Context context) {
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new DbHelper(context.getApplicationContext());
            }

            return instance;
        }

    }

    /**
     * Returns true only after the close succeeds and the instance is cleared. With no instance,
     * close throws NullPointerException, which is caught, and the method returns false.
     */
    protected static boolean closeInstance() {
        synchronized (writeLock) {
            synchronized (instanceLock) {
                try {
                    instance.close();
                    instance = null;
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return false;
            }
        }
    }

    private DbHelper(Context context) {
        // The database version comes from SystemConfig.getVersionMinor. A change calls onUpgrade
        // or onDowngrade, which only log, so existing tables are kept as they are.
        super(context, "TNData", null, SystemConfig.getVersionMinor());
    }

    /**
     * Inserts are serialized on writeLock. The result is the new row id, -1 when isDatabaseEmpty
     * reports -1 or -2, and 0 when an exception was thrown.
     */
    static long insertRow(ContentValues initialValues, String DBTable, String logTag) {
        synchronized (writeLock) {
            long passOrFail = 0;
            try {
                SQLiteDatabase db = DbUtility.getDatabase();
                int isEmpty = DatabaseUtils.isDatabaseEmpty(db);
                // Other isDatabaseEmpty results let the insert go ahead; -1 and -2 skip it and
                // return -1.
                if (isEmpty == -2 || isEmpty == -1) {
                    String error = "Error during obtaining DB tables! isEmpty = " + isEmpty;
                    ErrorReporter.logWarning(logTag, error);
                    passOrFail = -1;
                } else {
                    passOrFail = db.insertOrThrow(DBTable, null, initialValues);
                    if (passOrFail == -1) {
                        String error = "Error inserting row in DB table - (db.insertOrThrow)";
                        ErrorReporter.logWarning(logTag, error);
                    }
                }
            } catch (SQLException e) {
                // Both catch blocks log and leave passOrFail at 0, so callers can tell an
                // exception from a refused insert.
                ErrorReporter.logThrowableError(logTag,"Exception during inserting row in DB table1 " + logTag, e);
            } catch (Exception e) {
                ErrorReporter.logThrowableError(logTag, "Exception during inserting row in DB table2 " + logTag, e);
            }
            return passOrFail;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper calls this only when the database file has no version yet, for example
        // after the files are deleted, so tables are rebuilt on the next open.
        DatabaseTableNames.createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        ErrorReporter.logInfo(LOG_TAG, "SQLITE DB upgraded");
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        ErrorReporter.logInfo(LOG_TAG, "SQLITE DB opened");
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        ErrorReporter.logInfo(LOG_TAG, "SQLITE DB downgraded");
    }
}
