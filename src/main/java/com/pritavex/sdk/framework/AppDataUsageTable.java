package com.pritavex.sdk.framework;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Method used to gain access to the AppDataUsage Table.  All DB interaction in this table
 * should be handled through this class and its message types.
 * 
 * This table holds all information related to data used on the device by application.
 * All interaction with AppDataUsage Table data MUST be done through the update and get methods in this class.
 *
 */
class AppDataUsageTable {

	/**
	 * Access table specific constants
	 */
	static final String createdDate = "CD";
	/**
	 * Each value is the stored column name. Changing one changes which column every query and
	 * ContentValues in this class reads or writes.
	 */
	static final String connectionId = "CID";
	private static final String appName = "TA0";
	private static final String appPackageName = "TA1";
	private static final String ulBytes = "TA2";
	private static final String dlBytes = "TA3";
	private static final String totalTxBytes = "TA4";
	private static final String totalRxBytes = "TA5";
	private static final String deltaAppUptime = "TA6";
	private static final String totalAppUptime = "TA7";
	private static final String firstInstall = "TA8";
	private static final String lastUpdate = "TA9";
	
	private static final String idColumn = "_id";

	
	/**
	 * appUsageTable is the SQL table name used in the queries. appUsageTableName is used in this
	 * class only as the tag for log messages.
	 */
	static final String appUsageTable = DatabaseTableNames.AppUsageTableName;
	protected static final String appUsageTableName = "TNAT_DBTABLE_AppDataUsage";
	
	/**
	 * Initializes a Content Values and adds a value for each key passed to the method.<br>
	 * @param CreatedDate Timestamp of when this record was created in the DB
	 * @param Conn_ID Related Connection ID to this created record in the DB
	 * @param AppName The name of the application
	 * @param AppPackName The package name of the application
	 * @param ULBytes Last reported uplinked bytes of the application
	 * @param DLBytes Last reported downlinked bytes of the application
	 * @param totTxBytes Total number of bytes that has been transmitted by the application
	 * @param totRxBytes Total number of bytes that has been received by the application
	 * @param deltaAppUptime The application's uptime since the last record
	 * @param totAppUptime The total application uptime
	 * @param firstInstall Time when the application was first installed on the device.
	 * @param packageLastUpdate Time when the application was last updated on the device.
	 * @return Will return initialized Content Values.
	 */
	static ContentValues buildContentValues(long CreatedDate, int Conn_ID, String AppName, String AppPackName, long ULBytes, long DLBytes,
			long totTxBytes, long totRxBytes, long deltaAppUptime, long totAppUptime, long firstInstall, long packageLastUpdate){
		// Every one of the twelve columns is set, so an insert or update with this result writes
		// all of them. A null AppName or AppPackName is stored as SQL NULL.
		final ContentValues initialValues = new ContentValues();
		
		initialValues.put(AppDataUsageTable.createdDate, Long.valueOf(CreatedDate));
		initialValues.put(AppDataUsageTable.connectionId, Integer.valueOf(Conn_ID));
		initialValues.put(AppDataUsageTable.appName, AppName);
		initialValues.put(AppDataUsageTable.appPackageName, AppPackName);
		initialValues.put(AppDataUsageTable.ulBytes, 	Long.valueOf(ULBytes));
		initialValues.put(AppDataUsageTable.dlBytes, 	Long.valueOf(DLBytes));
		
		initialValues.put(AppDataUsageTable.totalTxBytes, Long.valueOf(totTxBytes));
		initialValues.put(AppDataUsageTable.totalRxBytes, Long.valueOf(totRxBytes));
		initialValues.put(AppDataUsageTable.deltaAppUptime, Long.valueOf(deltaAppUptime));
		initialValues.put(AppDataUsageTable.totalAppUptime, Long.valueOf(totAppUptime));
		initialValues.put(AppDataUsageTable.firstInstall, Long.valueOf(firstInstall));
		initialValues.put(AppDataUsageTable.lastUpdate, Long.valueOf(packageLastUpdate));
		return initialValues;
	}
	
	
	/**
	 * Returns a list in a bundle of application package names to DB row IDs for the given connection iD
	 * @param connID
	 * @return the list of Apps->row ids
	 */
	static Bundle getRowIdsByPackage(int connID){
		
		final Bundle bund = new Bundle();
		
		Cursor result = null;
		
		// An empty table skips the query and returns an empty bundle.
		if(!DbUtility.isTableEmpty(appUsageTable)){
		
			try{	
				final SQLiteDatabase db = DbUtility.getDatabase();

				/*
				 * This query results in
				 * "Select _id, TA1 
				 * 	FROM appDataUsage WHERE CID=connID
				 *  ORDER BY _id DESC"
				 */
				result = db.rawQuery("Select " +
						idColumn +", "+
						appPackageName+" FROM "+
						appUsageTable+" WHERE "+
						connectionId+ "="+connID+
						" ORDER BY "+idColumn+" DESC", new String[]{});
				
	
				// Rows arrive newest first, and putInt replaces an existing key. So when a package
				// has several rows for this connection, the oldest row id wins. For example, rows
				// 7 and 4 for the same package leave 4 in the bundle.
				while(result.moveToNext()){
					
					final int rowID = result.getInt(0);
					final String packageName = result.getString(1);
					
					bund.putInt(packageName, rowID);
				}
				
				
			} catch(Exception e){
				
				// A failure is logged as a warning and not rethrown. Any rows read before the
				// failure stay in the returned bundle.
				final String error = "Error retrieving a ADU records";
				ErrorReporter.logWarning(appUsageTableName, error);
		
			} finally {
				
				// The cursor is closed on every path, including after an exception.
				if ( result != null && !result.isClosed() ) {
					result.close();
				}
		
			}
		}
					
		// Never null. It is empty when the table is empty, when no row matches connID, or when the
		// query fails before the first row.
		return bund;
	}
	
	/**
	 * Returns a List of all App package names recorded in the ADU table
	 * @return List of strings of package names of all monitored applications
	 */
	static List<String> getPackageNames(){
		// There is one entry per row with no DISTINCT and no ORDER BY. A package stored in several
		// rows therefore appears several times, in whatever order SQLite returns.
		final List<String> packageList = new ArrayList<String>();
		
		Cursor result = null;
		
		if(!DbUtility.isTableEmpty(appUsageTable)){
		
			try{
				final SQLiteDatabase db = DbUtility.getDatabase();

				/*
				 * This query results in
				 * "Select TA1 
				 * 	FROM appDataUsage"
				 */
				result =  db.rawQuery("Select " +
						appPackageName+" FROM "+
						appUsageTable, new String[]{});
				
	
				while(result.moveToNext()){
					
					final String packageName = result.getString(0);
				
					packageList.add(packageName);
				}
				
				
			}catch(Exception e){
				
				// As above, packages read before a failure are still returned.
				final String error = "Error retrieving a ADU records(list of packages)";
				ErrorReporter.logWarning(appUsageTableName, error);
		
			} finally {
				
				if ( result != null && !result.isClosed() ) {
					result.close();
				}
		
			}
		}
		
		return packageList;
	}
	
	/**
	 * Updates an ADU record for a specific row in the database with a given new content values
	 * @param values the new content
	 * @param rowID the row to Update
	 * @return true if the Connection table is empty, false otherwise
	 */
	static boolean updateRecord(ContentValues values, int rowID ){
		
		/*
		 * if there are no connections in the table
		 * return true so the caller can reset its values
		 */
		if(!DbUtility.isTableEmpty(ConnectionTable.connectionTable)){
		// Only an empty connection table yields true. Both a completed and a failed update return
		// false, and the count of rows changed is not checked.
		try{
			final SQLiteDatabase db = DbUtility.getDatabase();
			db.update(appUsageTable, values, idColumn+"='"+rowID+"'", null);
		
		}catch(Exception e){
			
			final String error = "Error Executing Update of ADU record in DB";
			ErrorReporter.logWarning(appUsageTableName, error);
			
			return false;
		}
		return false;
		}
		return true;
		
	}
	
	/**
	 * Attempts to delete AppDataUsage rows from the SDK's table
	 * @param mainThread {@code true} if on main thread (the work is handed to an executor), {@code false} to run it directly
	 */
	static void deleteAll(boolean mainThread) {
		// On the main thread the delete is queued and this returns before it runs. Otherwise the
		// rows are deleted before this returns.
		if (mainThread) {
			SdkState.getMainExecutor().execute(new DeleteAppDataUsageTask());
		} else {
			new DeleteAppDataUsageTask().run();
		}
	}
	
	static class DeleteAppDataUsageTask implements Runnable {

		@Override
		public void run() {
			// Errors are logged with the throwable and swallowed, so neither the caller nor the
			// executor sees them.
			try {
				/*
				 * If the table is empty, then this implies that there are no
				 * rows that can be deleted.. in this case, do nothing
				 */
				if (!DbUtility.isTableEmpty(appUsageTable)) {
					DatabaseUtils.deleteTableRows(SdkState.getDatabase(), DatabaseTableNames.AppUsageTableName);
				}
				
			} catch (Exception e) {
				final String message = "Error during ADU table delete attempt";
				ErrorReporter.logThrowableError(appUsageTableName, message, e);
			}
		}
		
	}

}
