package com.pritavex.sdk.framework;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * Handles processing of DB errors.<br/>
 * DB errors include corruption, space full, and other errors which can be self repaired.<br/><br/>
 * The repair runs via the RepairRunnable, which broadcasts the result of the repair
 * operation.
 */
class DbErrorHandler
{
	
	private static final String logTag = "TNAT_DB_ErrorHandler";
	private static final int lockWaitTimeoutMs = 30000;  // 30 seconds
	/**
	 * Static, so the count is shared by every repair in the process. It is reset only in the
	 * delete branch below.
	 */
	protected static short diskFullRetryCount = (short) 0;
	
	/**
	 * This is a method which will attempt to process the given DB error type and perform any
	 * necessary repair / recovery actions.<br/><br/>
	 * The method also will determine if the DB needs to be reopened and will perform that operation
	 * for callers.
	 * @param c A context reference.
	 * @param error The type of error that is occurring in the DB and for which a repair operation
	 * will be performed if necessary.
	 * @return A flag indicating whether the repair operation was successful (true if no repair
	 * necessary).
	 */
	private static boolean autoRepair(Context c, DbErrorType error)
	{
		// The failure flag is set first. It stays set unless a branch or the final check clears
		// it, and any exception returns false with it still set.
		try
		{
			// Flag a DB failure
			PreferenceStore.setDbFailure(c, true);
	    	
			// Make sure our local references to the DB are nulled out
	    	SdkState.setDbHelper(null);
	    	SdkState.setDatabase(null);
	    	
	    	// Reacquire the DB
	    	SQLiteDatabase db = null;
	    	try
	    	{
	    		// A failed reopen only logs and leaves db null. The branches below that use db
	    		// check it for null.
	    		db = SdkState.getDatabase();
	    	}catch(Exception e)
	    	{
	    		ErrorReporter.logInfo(logTag, "Exception in autoRepair while getting instance of DB: "
	    				+ e.getMessage());
	    	}
	    	
	    	switch(error)
	    	{
	    	case DB_DISK_IO_ERROR:
	    	case DB_DISK_MALFORMED:
	    		ErrorReporter.logDebug(logTag, "DB error:" + error.name());
	    		deleteDbFiles(c);
	    		break;
	    	case DB_DISK_FULL:
	    		ErrorReporter.logDebug(logTag, "DB Disk is full:" + diskFullRetryCount);
	    		// Allows two drop-and-recreate attempts. The count goes 0→1, then 1→2, and the
	    		// third disk-full repair deletes the files and resets it to 0.
	    		if (diskFullRetryCount < 2 && db != null)
	    		{
	    			// If the database is full, try dropping all tables to reduce the size of the
	    			// DB before trying to reopen it.
	    			diskFullRetryCount++;
	    	    	db = SdkState.getDatabase();
	    			DbUtility.dropAllTables(db);
	    			DatabaseTableNames.createTables(db);
	    		}else
	    		{
	    			// Due to disk full conditions, if retries are exceeded or db is null,
	    			// force a delete of DB files
	    			diskFullRetryCount = 0;
	    			deleteDbFiles(c);
	    		}
	    		break;
	    	case DB_CANTOPEN:
	    		ErrorReporter.logDebug(logTag, "DB Cant open.");
	    		// The flag is cleared before repairing, so a later failure of the final check
	    		// returns false with the flag already cleared.
	    		PreferenceStore.setDbFailure(c, false);
	    		closeDbAndWait();
	    		break;
	    	case DB_LOCKED:
	    		ErrorReporter.logDebug(logTag, "DB is locked");
	    		if (db == null)
	    		{
	    			return false;
	    		}
	    		PreferenceStore.setDbFailure(c, false);
	    		// Polls every 500 ms for up to 30 s, about 60 checks. An interrupt restores the
	    		// interrupt status and stops polling.
	    		long timeout = System.currentTimeMillis() + lockWaitTimeoutMs;
	    		while(!db.isDbLockedByCurrentThread() && db.isDbLockedByOtherThreads()
	    				&& System.currentTimeMillis() < timeout) {
	    			try {
	    				Thread.sleep(500);
	    			} catch (InterruptedException e) {
	    				Thread.currentThread().interrupt();
	    				break;
	    			}
	    		}
	    		if (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads())
	    		{
	    			try
	    			{
		    			ErrorReporter.logDebug(logTag, "DB is still locked");
		    			closeDbAndWait();
		    			SdkState.getDatabase();
		    			return true;
	    			}catch(Exception e)
	    			{
	    				return false;
	    			}
	    		}
	    		// DB_LOCKED always returns from within its case and never reaches the integrity
	    		// check below.
	    		return true;
	    	case DB_READ_ONLY:
	    		ErrorReporter.logDebug(logTag, "DB Disk is READ ONLY");
	    		PreferenceStore.setDbFailure(c, false);
	    		if (db == null)
	    		{
	    			return false;
	    		}
	    		if (db.isReadOnly())
	    		{
	    			closeDbAndWait();
	    			db = SdkState.getDatabase();
	    			// The reopened handle alone decides the result; no integrity check is run.
	    			if (db.isReadOnly()) return false;
	    			else return true;
	    		}
	    		break;
	    	case DB_SQL_EXCEPTION:
	    		ErrorReporter.logDebug(logTag, "DB general error:" + error.name());
				closeDbAndWait();
	    		break;
	    	case NOT_DB_ERROR:
	    		return true;
	    	default:
	    		break;
	    	}
	    	
	    	// Reopen the DB and verify its tables and integrity
	    	db = SdkState.getDatabase();
	    	// A negative result means the tables could not be read. Only a non-negative result
	    	// plus a passing integrity check clears the failure flag.
	    	int result = DatabaseUtils.isDatabaseEmpty(db);
	    	if (result >= 0 && db.isDatabaseIntegrityOk())
	    	{
	    		PreferenceStore.setDbFailure(c, false);
	    		return true;
	    	}else return false;
		}catch(Exception sqleE)
		{
			ErrorReporter.logThrowableError(logTag, "Error during auto repair of DB.", sqleE);
			
			// Return false on exception
			return false;
		}
	}
	
	/**
	 * Used to make sure the local DB handle and instance are released and allows for a short
	 * delay before attempting to reacquire the DB.
	 */
	private static void closeDbAndWait() {
    	// Make sure our local references to the DB are nulled out
    	SdkState.setDbHelper(null);
    	SdkState.setDatabase(null);
    	// Close the helper instance
    	DbWriter.closeInstance();
    	try {
			// An interrupt ends the pause early and is only printed.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
    /**
	 * Called in case of DB disruption to delete db files.
	 * @param c A context reference.
	 */
	private static void deleteDbFiles(Context c) {
		
		closeDbAndWait();
		// The name must match the file opened by DbWriter. If deleteDatabase fails, the File
		// fallback removes only the main file.
		boolean dbDeleted = c.deleteDatabase("TNData");
		
		boolean dbTempFiles = AppInfo2.deleteGarbageFiles(c, null);
		if(!dbTempFiles)
		{
			ErrorReporter.logWarning(logTag, "Temps not deleted.");
		}
		
		// If result of DB delete is true, then reinitialize the database
		if (dbDeleted) {
			// Reinitialised only on this path. After a fallback deletion, reopening is left to the
			// caller.
			DbUtility.initDatabases();
		}
		else {
			// Otherwise, delete the DB using File deletion
			File dbFile = c.getDatabasePath("TNData");
			if (dbFile.exists()) {
				if(!dbFile.delete()) {
					ErrorReporter.logErrorStackTrace(logTag, "DB was not deleted.", "");	
				}
			}
		}
	}
    
    /**
     * Sends a broadcast including a boolean extra carrying the result of the auto repair
     * operation.
     * @param cont A context reference.
     * @param success The result of the repair operation.
     */
    private static void sendRepairBroadcast(Context cont, boolean success)
    {
    	Intent dbRepairBroadcast = new Intent(BroadcastActionNames.getAutoRepairDbAction());
    	dbRepairBroadcast.putExtra(BroadcastActionNames.getAutoRepairDbActionAlt(),
    			success);
    	
    	// Broadcast determined status
    	LocalBroadcastManager.getInstance(cont).sendBroadcast(dbRepairBroadcast);
    }

    /**
     * This runnable allows for auto repair processing to take place asynchronously because the method
     * called in the runnable's run() method is synchronous
     */
    static class RepairRunnable implements Runnable
    {
        Context context;
        DbErrorType dbError;

        RepairRunnable(Context context, DbErrorType type)
        {
        	this.context = context;
        	dbError = type;
        }
        @Override
        public void run()
        {
            // Runs the repair synchronously on the executing thread. The result is always
            // broadcast, including false after an exception.
            boolean success = autoRepair(context, dbError);
            sendRepairBroadcast(context, success);
        }
    }
}
