/*
 * Repairs the local SQLite store after a classified database error and reports the outcome through
 * a local broadcast. RepairTask runs repairDatabase and then sendRepairBroadcast, so a repair can
 * be handed to a thread as one Runnable. repairDatabase marks the store as repairing and clears
 * the held helper and database. It then picks a recovery for the error: rebuild the tables, delete
 * the files, or wait for a lock. Most paths end in a shared table and integrity check.
 * diskFullRetries is static state shared across repair runs.
 */
package com.pritavex.sdk.framework;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

class DbErrorHandler {

    private static final String LOG_TAG = "TNAT_DB_ErrorHandler";
    /**
     * Upper bound for the DB_LOCKED wait, polled every 500 ms, so about 60 polls at most.
     */
    private static final int REPAIR_TIMEOUT_MS = 30000;
    /**
     * Counts in-place drop-and-recreate attempts for DB_DISK_FULL since the last file deletion;
     * once it reaches 2, the next disk-full error deletes the files and resets it to 0.
     */
    protected static short diskFullRetries = 0;

    static class RepairTask implements Runnable {

        Context context;
        DbError error;

        RepairTask(Context context, DbError TUDBError) {
            this.context =  context;
            this.error = TUDBError;
        }

        /**
         * The result is broadcast whether it is true or false, so listeners also learn of failed
         * repairs.
         */
        public void run() {
            boolean success = repairDatabase(context, error);
            sendRepairBroadcast(context, success);
        }
    }

    private static boolean repairDatabase(Context context, DbError error) {
        try {
            DbState.setRepairing(context, true);
            // Both held references are cleared first, so each branch below sees only the database
            // that isDatabaseInitialized leaves in DbHolder.
            DbHolder.setHelper((DbHelper)null);
            DbHolder.setDatabase((SQLiteDatabase)null);

            boolean isDBInitialized = DBAccess.isDatabaseInitialized(false);
            switch (error) {
                case DB_DISK_FULL: {
                    AppLog.logDebug(LOG_TAG, "DB Disk is full:" + diskFullRetries);
                    // Example with an initialized store: the first and second disk-full errors
                    // (counter 0, then 1) rebuild the tables in place. The third (counter 2)
                    // deletes the files and resets the counter. A disk-full error on an
                    // uninitialized store always deletes.
                    if (diskFullRetries < 2 && isDBInitialized) {
                        diskFullRetries++;
                        SQLiteDatabase db = DbHolder.getDatabase();
                        DBAccess.dropTables(db);
                        DBSchema.createTables(db);
                    } else {
                        diskFullRetries = 0;
                        deleteDatabaseFiles(context);
                    }
                    break;
                }
                case DB_DISK_MALFORMED:
                case DB_DISK_IO_ERROR:
                // These errors treat the file as unusable, so the database and its temp files are
                // deleted; the shared check after the switch then decides the result.
                case DB_CANTOPEN: {
                    AppLog.logDebug(LOG_TAG, "DB error:" + error.name());
                    deleteDatabaseFiles(context);
                    break;
                }
                case DB_READ_ONLY: {
                    AppLog.logDebug(LOG_TAG, "DB Disk is READ ONLY");
                    // Read-only returns here and skips the table check; the repairing flag is
                    // cleared before either outcome, and success needs the reopened handle to be
                    // writable.
                    DbState.setRepairing(context, false);
                    if (!isDBInitialized) {
                        return false;
                    }
                    SQLiteDatabase db = DbHolder.getDatabase();
                    if (db.isReadOnly()) {
                        return false;
                    }
                    return true;
                }
                case DB_LOCKED: {
                    AppLog.logDebug(LOG_TAG, "DB is locked");
                    if (!isDBInitialized) {
                        return false;
                    }
                    SQLiteDatabase db = DbHolder.getDatabase();
                    DbState.setRepairing(context, false);
                    long timeout = System.currentTimeMillis() + REPAIR_TIMEOUT_MS;
                    // Waits only while another thread holds the lock and this one does not, for up
                    // to 30 s; an interrupt restores the thread's flag and ends the wait early.
                    while (!db.isDbLockedByCurrentThread() && db.isDbLockedByOtherThreads()
                            && System.currentTimeMillis() < timeout) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                    // Any lock still held, here or elsewhere, counts as failure and closes the
                    // handles; a cleared lock returns true without the integrity check.
                    if(db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads()) {
                        AppLog.logDebug(LOG_TAG, "DB is still locked");
                        closeDatabaseHandles();
                        return false;
                    }
                    return true;
                }
                case DB_SQL_EXCEPTION: {
                    AppLog.logDebug(LOG_TAG, "DB general error:" + error.name());
                    // For a general SQL error, only a store that failed to initialize is closed
                    // and initialized once more before the shared check.
                    if (!isDBInitialized) {
                        closeDatabaseHandles();
                        isDBInitialized = DBAccess.isDatabaseInitialized(false);
                    }
                    break;
                }
                case NOT_DB_ERROR:
                    return true;
            }
            // Shared tail for the disk-full, deletion and SQL-error branches. Success needs an
            // initialized store, a non-null handle, a non-negative checkTables result and a
            // passing SQLite integrity check; only then is the repairing flag cleared.
            if (!isDBInitialized) {
                return false;
            }
            SQLiteDatabase db = DbHolder.getDatabase();
            if (db == null) {
                return false;
            }
            int result = DbIntegrity.checkTables(db);
            if (result < 0 || !db.isDatabaseIntegrityOk()) {
                return false;
            }
            DbState.setRepairing(context, false);
            return true;
        } catch (Exception e) {
            AppLog.logErrorDetail(LOG_TAG, "Error during auto repair of DB.", "");
        }
        return false;
    }

    /**
     * Clears the held references, closes the helper singleton, then pauses 1 s before the caller
     * deletes or reopens. An interrupt during the pause is printed, not rethrown, and the
     * interrupt flag is not restored.
     */
    private static void closeDatabaseHandles() {
        DbHolder.setHelper((DbHelper)null);
        DbHolder.setDatabase((SQLiteDatabase)null);
        DbHelper.closeInstance();
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private static void deleteDatabaseFiles(Context context) {
        // Handles are closed first so the database is not held open while its file is removed.
        closeDatabaseHandles();
        boolean dbDeleted = context.deleteDatabase("TNData");
        boolean dbTempFiles = PhoneStateUtil.deleteTempFiles(context, null);
        if (!dbTempFiles) {
            AppLog.logError(LOG_TAG, "Temps not deleted.");
        }
        // Context.deleteDatabase is tried first; only if it reports false is the file at the
        // database path deleted directly, and only if it still exists. A failed temp-file cleanup
        // is only logged.
        if (!dbDeleted) {
            File dbFile = context.getDatabasePath("TNData");

            if (dbFile.exists()) {
                if (!dbFile.delete()) {
                    AppLog.logErrorDetail(LOG_TAG, "DB was not deleted.", "");
                }
            }
        }
    }

    private static void sendRepairBroadcast(Context cont, boolean success) {
        // The action and extra key come from RepairBroadcasts; the boolean extra carries the
        // repair result to local receivers only.
        Intent dbRepairBroadcast = new Intent(RepairBroadcasts.getRepairAction());
        dbRepairBroadcast.putExtra(RepairBroadcasts.getRepairResultExtra(), success);
        LocalBroadcaster.getInstance(cont).sendBroadcast(dbRepairBroadcast);
    }
}
