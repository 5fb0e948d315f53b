package com.pritavex.sdk.framework;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

/**
 * Method used to gain access to the Device Table.  All DB interaction in this table
 * should be handled through this class and its message types.<br>
 * 
 * Contains device specific information updated when records are recorded in the database.<br>
 * All device specific interactions(update & fetch data) should be handled using static methods in this class.<br> 
 * <br>
 *
 */
class DeviceTable {

	/**
	 * Access table specific constants
	 */
	static final String deviceId = "UID";
	/**
	 * Each value is the stored column name. The bundle from getSimInfo also uses
	 * simServiceProvider, simMcc and simMnc as its keys.
	 */
	static final String manufacturer = "D0";
	static final String model = "D1";
	static final String osVersion = "D3";
	static final String appVersion = "T7";
	static final String dbVersion = "T8";
	static final String uploadTimestamp = "T9";
	static final String createdDate = "CD";
	static final String screenResolution = "TD10";
	static final String totalMemory = "TD11";
	static final String totalStorage = "TD12";
	static final String packageName = "TD13";
	static final String buildVersion = "TD14";
	static final String language = "TD16";
	static final String countryLocale = "TD17";
	static final String simServiceProvider = "TD18";
	static final String simMcc = "TD19";
	static final String simMnc = "TD20";

	static final String deviceTableName = "TNAT_DBTABLE_Device";
	static final String deviceTable = DatabaseTableNames.deviceTableName;
	static final String idColumn = "_id";
	
	/**
	 * Initializes a Content Values and adds a value for each key passed to the method.<br>
	 * 
	 * @param id PUID
	 * @param dev_man
	 * @param dev_mod
	 * @param os
	 * @param App_v
	 * @param DB_v DB file version number
	 * @param ults Upload timestamp
	 * @param cdts (Timestamp) Date device added to table
	 * @param devScrRes device screen resolution
	 * @param totDevMem device total ram
	 * @param totDevStorage device total storage
	 * @param packName the package name of the app that uses the SDK
	 * @param buildVrs the android build version
	 * @param devLang the device language
	 * @param countryLocale the devices country locale
	 * @param simSP the sim service provider
	 * @param mcc the sim mobile country code
	 * @param mnc the sim mobile network code
	 * @return Will return initialized Content Values.
	 */
	static ContentValues buildContentValues(String id, String dev_man, String dev_mod, String os, String App_v, int DB_v,long ults,long cdts, 
			String devScrRes,long totDevMem,long totDevStorage,String packName, String buildVrs, String devLang, 
			String countryLocale, String simSP, int mcc, int mnc){
		
		// All eighteen columns are set. Null strings are stored as SQL NULL.
		final ContentValues initialValues = new ContentValues();
		initialValues.put(DeviceTable.deviceId,id);
		initialValues.put(DeviceTable.manufacturer, dev_man);
		initialValues.put(DeviceTable.model,dev_mod);
		
		initialValues.put(DeviceTable.osVersion,os);
		initialValues.put(DeviceTable.appVersion,App_v);
		initialValues.put(DeviceTable.dbVersion,Integer.valueOf(DB_v));
		
		initialValues.put(DeviceTable.uploadTimestamp,Long.valueOf(ults));
		initialValues.put(DeviceTable.createdDate,Long.valueOf(cdts));
		
		initialValues.put(DeviceTable.screenResolution,devScrRes);
		initialValues.put(DeviceTable.totalMemory,Long.valueOf(totDevMem));
		initialValues.put(DeviceTable.totalStorage,Long.valueOf(totDevStorage));
		initialValues.put(DeviceTable.packageName,packName);
		initialValues.put(DeviceTable.buildVersion,buildVrs);
		
		initialValues.put(DeviceTable.language,devLang);
		initialValues.put(DeviceTable.countryLocale,countryLocale);
		initialValues.put(DeviceTable.simServiceProvider,simSP);
		initialValues.put(DeviceTable.simMcc,Integer.valueOf(mcc));
		initialValues.put(DeviceTable.simMnc,Integer.valueOf(mnc));

		return initialValues;
	}
	
	static Bundle getSimInfo(){
		
		final Bundle bund = new Bundle();
		// This checks the device table. While it is empty the result is SUCCESS false.
		if(!DbUtility.isTableEmpty(DeviceTable.deviceTable)){
			Cursor result = null;
		try{
			final SQLiteDatabase db = DbUtility.getDatabase();
		
			
			// Reads the newest device row by _id.
			result =  db.rawQuery("Select " +
					DeviceTable.simServiceProvider+", "+
					DeviceTable.simMcc+", "+
					DeviceTable.simMnc+
					" FROM " +DeviceTable.deviceTable+
					" ORDER BY " +DeviceTable.idColumn+
					" DESC LIMIT 1", new String[]{});
			
			if(result == null || !result.moveToFirst()){
				bund.putBoolean("SUCCESS", false);
				return bund;
			}
			
			
			final int iMcc = result.getColumnIndex(DeviceTable.simMcc);
			final int iMnc = result.getColumnIndex(DeviceTable.simMnc);
			final int iServiceProvider = result.getColumnIndex(DeviceTable.simServiceProvider);
			
			if(iMcc == -1 || iMnc == -1 || iServiceProvider == -1){
				
				bund.putBoolean("SUCCESS", false);
				return bund;
			}
			
			// A NULL or non-numeric mcc or mnc throws NumberFormatException, which gives SUCCESS
			// false without a log entry. A null service provider still succeeds.
			final int mcc = Integer.parseInt(DbUtility.getStringOrNull(result, iMcc));
			final int mnc = Integer.parseInt(DbUtility.getStringOrNull(result, iMnc));
			final String serviceProvider = DbUtility.getStringOrNull(result, iServiceProvider);
			
			bund.putInt(DeviceTable.simMcc, mcc);
			bund.putInt(DeviceTable.simMnc, mnc);
			bund.putString(DeviceTable.simServiceProvider, serviceProvider);
			bund.putBoolean("SUCCESS", true);
			
		}catch(NumberFormatException nEx){
			
			bund.putBoolean("SUCCESS", false);
			
		}catch(Exception e){
			ErrorReporter.logInfo(deviceTableName, "Error retrieving a SIM SP, MCC and MNC from DB:"+e.getMessage());
			bund.putBoolean("SUCCESS", false);
		} finally {
			DbUtility.closeCursor(result);
		}
		}else{
			bund.putBoolean("SUCCESS", false);
		}
		
		return bund;
	}

	
	/**
	 * Returns true when the last id is 0, without writing, and true after any update regardless of
	 * rows changed. It returns false only when an exception is thrown.
	 */
	static boolean updateUploadTimestamp(long time){
		
		try{
			final SQLiteDatabase db = DbUtility.getDatabase();
			
			final int lastConnID = DatabaseUtils.getLastRecordId(db, deviceTable);
		
			if ( lastConnID == 0 ) {
				return true;
			}
			
			final ContentValues values = new ContentValues();
			values.put(DeviceTable.uploadTimestamp, Long.valueOf(time));
			
			db.update(deviceTable, values, idColumn+"='"+lastConnID+"'", null);	
		
		}catch(Exception e){
			
			final String error = "Error updating the Upload timestamp";
			ErrorReporter.logThrowableError(deviceTableName, error, e);
		
			return false;
			
		}
		
		return true;
		
	}
	
	/**
	 * 
	 * @return the Device ID (PUID)
	 */
	static String getDeviceId(){
		
		// Returned as text when the table is empty or the read fails. A stored NULL id returns
		// null instead.
		String devID = String.valueOf(TUException.getDefaultErrorCode());
		if(!DbUtility.isTableEmpty(deviceTable)){
			Cursor result = null;
		try{
			
			final SQLiteDatabase db = DbUtility.getDatabase();
			
			// ASC LIMIT 1 reads the oldest row, unlike the other queries here, which take the
			// newest.
			result =  db.rawQuery("Select " +
					DeviceTable.deviceId+
					" FROM " +DeviceTable.deviceTable+
					" ORDER BY " +DeviceTable.idColumn+
					" ASC LIMIT 1", new String[]{});
			
			if(result != null && result.moveToFirst()){
				
				devID = result.getString(0);
			}
			
		}catch(Exception e){
			
			final String error = "Error retrieving a device ID";
			ErrorReporter.logThrowableError(deviceTableName, error, e);
		} finally {
			if ( result != null && !result.isClosed()) {
				result.close();
			}
		}
		}
		return devID;
	}
	
	/**
	 * Updates the Device ID for row 1 found in the device Table
	 * @param devID
	 * @return true if the ID was saved and reads back the same, or the table is empty
	 */
	static boolean saveDeviceId(String devID){
		// An empty table returns true without saving anything.
		if(!DbUtility.isTableEmpty(DeviceTable.deviceTable)){
		try{
			
			final SQLiteDatabase db = DbUtility.getDatabase();
			
			final ContentValues newVals = new ContentValues();
			newVals.put(DeviceTable.deviceId, devID);
			
			//the whole table should only be one row
			//however we cannot assume that so we pick row 1
			final int passFail = db.update(DeviceTable.deviceTable, newVals,
					DeviceTable.idColumn+"='1'", new String[]{});
			
			// Exactly one row must change. When no row has _id 1, this returns false.
			if(passFail != 1)
				return false;
		
			//try and fetch it back in
			String testThisWorked = getDeviceId();
			if(testThisWorked == null || !testThisWorked.equals(devID))
				return false;
			
		}catch(Exception e){
			
			final String error = "Error updating the Upload timestamp";
			ErrorReporter.logThrowableError(deviceTableName, error, e);
		
			return false;
			
		}
		}
		return true;
	}
}
