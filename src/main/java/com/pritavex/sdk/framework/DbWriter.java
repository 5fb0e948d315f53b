/*
 * Keeps one shared SQLiteOpenHelper for the "TNData" database and writes rows through it one at a
 * time. getInstance creates the helper lazily and closeInstance drops it, so the next call builds
 * a new one. insertRow and closeInstance share insertLock, so a close waits for any insert in
 * progress to finish.
 */
package com.pritavex.sdk.framework;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DbWriter extends SQLiteOpenHelper {

	static final String logTag = "TNAT_DB_Helper";

	/*---------------------
	 * Singleton Pattern
	 * ---------------------*/
	
	private static DbWriter instance;
	
	private DbWriter(Context context) {
		
		// The schema version comes from SystemConfig.getVersionMinor(), so a change in that value
		// leads to onUpgrade or onDowngrade.
		super(context, "TNData", null, SystemConfig.getVersionMinor());
	}
	
	static Object instanceLock = new Object();
	static Object insertLock = new Object();

	protected static DbWriter getInstance(Context context) 
	{
		synchronized(instanceLock)
		{
			// Holds the application context rather than the caller's context.
			if(instance == null) instance = new DbWriter(context.getApplicationContext());
			return instance;
		}
	}
	
	protected static boolean closeInstance()
	{
		// Lock order is insertLock, then instanceLock.
		synchronized(insertLock)
		{
			synchronized(instanceLock)
			{
				try
				{
					// With no live instance this throws, and the method returns false.
					instance.close();
					instance = null;
					return true;
				}catch(Exception e)
				{
					e.printStackTrace();
					return false;
				}
			}
		}
	}
	
	/*-----------------
	 * Database Calls
	 * -----------------*/
	
	// Convenience function for inserting rows into the database
	static long insertRow(ContentValues initialValues, String DBTable, String operation) {

		synchronized(insertLock)
		{
			// Stays 0 when insertOrThrow throws SQLException, so callers see 0 rather than -1.
			long passOrFail = 0L;
		
			// Try and insert a row, log the exception if it fails
			try {
				SQLiteDatabase db = DbUtility.getDatabase();
				
				// Catch bad returns from the table check
				int isEmpty = DatabaseUtils.isDatabaseEmpty(db);
				// Results -1 and -2 from the table check skip the insert and return -1.
				if((isEmpty == -2) || (isEmpty == -1)) {
					passOrFail = -1;
					String error = "Error during obtaining DB tables! isEmpty = " + String.valueOf(isEmpty);
					ErrorReporter.logWarning(operation, error);
				} else {				
					passOrFail = db.insertOrThrow(DBTable, null, initialValues);
					if(passOrFail == -1) {
						String error = "Error inserting row in DB table - (db.insertOrThrow)";
						ErrorReporter.logWarning(operation, error);
					}
				}
			} catch (SQLException sqlE) {
				String error = "Exception during inserting row in DB table " + operation;
				ErrorReporter.logThrowableError(operation, error, sqlE);
			}
			return passOrFail;
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file is first created.
		DatabaseTableNames.createTables(db);
	}
	
	/**
	 * Only logs, so existing tables are left as they are on a version change.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// Add a log notification for debugging purposes
		ErrorReporter.logInfo(logTag, "SQLITE DB upgraded");
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		
		ErrorReporter.logInfo(logTag, "SQLITE DB opened");
	}
	
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// Add a log notification for debugging purposes
		ErrorReporter.logInfo(logTag, "SQLITE DB downgraded");
	}
}
