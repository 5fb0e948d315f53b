package com.pritavex.sdk.framework;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

/**
 * Method used to gain access to the Connection Table.  All DB interaction in this table
 * should be handled through this class and its message types.
 * 
 * Class for creating details of a connection to be stored in the database when a new connection is found. 
 * Provides functions to interact with the information that is there.
 *
 */
class ConnectionTable {
	
	/**
	 * Each value is the stored column name and also the key that isNewConnection and its helpers
	 * read from the incoming bundle.
	 */
	static final String connectionType = "C0";
	static final String technology = "C1";
	//NW operator
	static final String serviceProvider = "C3";
	static final String startTimestamp = "C4";
	static final String endTimestamp = "C5";
	static final String cellId = "C6";
	static final String lac = "C7";
	static final String bssid = "C8";
	static final String ssid = "C9";
	static final String dhcpResponseTime = "T11";
	static final String authenticationTime = "T12";
	static final String mcc = "TC15";
	static final String mnc = "TC16";
	static final String timezone = "TC17";
	static final String pci = "TC18";
	static final String mobileChannel = "TC19";
	static final String wifiFrequency = "TC20";
	static final String bsic = "TC21";

	//Strings for interacting with other classes
	static final String connectionTableName = "TNAT_DBTABLE_Connection";
	static final String fromStartConn = "FROM_START_CONN";
	static final String fromConnectivityReceiver = "FROM_CONNECTIVITY_RECEIVER";
	static final String sctsMillisecondsKey = "SCTSMILLISECONDS";
	static final String connectionTable = DatabaseTableNames.ConnTableName;
	
	private static final String idColumn = "_id";
	
	/**
	 * Initializes a Content Values and adds a value for each key passed to the method.<br>
	 * 
	 * @param Connection_Type Mobile, Wi-Fi, etc.
	 * @param Tech   Technology of the connection eg. GSM/UMTS/CDMA etc
	 * @param SP   Name of the service provider of the network
	 * @param scts  Start timestamp of when this connection started
	 * @param ects  Timestamp of when connection ended
	 * @param cid Value of cellId.
	 * @param lac  Value of lac.
	 * @param bssid Value of the basic service set identification for the Wi-Fi connection
	 * @param ssid Value of the friendly name for identifying a Wi-Fi connection
	 * @param dHCPResponse time it took for the device to receive an IP assigned from the DHCP server
	 * @param authenticationTime time it took for the device to connect to a router on wifi
	 * @param mcc the mobile country code
	 * @param mnc the mobile network code
	 * @param tzone the timezone of device
	 * @param pci the physical cellId
	 * @param mobileChannel the mobile channel
	 * @param wifiFreq frequency (MHz)
	 * @param bsic the BSIC
	 * @return Will return initialized Content Values.
	 */
	static ContentValues buildContentValues(int Connection_Type, int Tech, String SP,
			long scts, long ects, int cid, int lac, String bssid, String ssid, long dHCPResponse,
			long authenticationTime, int mcc, int mnc, int tzone, int pci, int mobileChannel, int wifiFreq, int bsic){
		
		// All eighteen columns are written. Passing ects as 0 records the connection as still
		// active, because isConnectionActive and the isChanged helpers treat an end timestamp of 0
		// as active.
		final ContentValues initialValues = new ContentValues();
		initialValues.put(connectionType, Integer.valueOf(Connection_Type));
		initialValues.put(technology, Integer.valueOf(Tech));
		initialValues.put(serviceProvider, SP);
		initialValues.put(startTimestamp, Long.valueOf(scts));
		initialValues.put(endTimestamp, Long.valueOf(ects));
		initialValues.put(cellId, Integer.valueOf(cid));
		initialValues.put(ConnectionTable.lac, Integer.valueOf(lac));
		initialValues.put(ConnectionTable.bssid, bssid);
		initialValues.put(ConnectionTable.ssid, ssid);
		initialValues.put(dhcpResponseTime, Long.valueOf(dHCPResponse));
		initialValues.put(ConnectionTable.authenticationTime, Long.valueOf(authenticationTime));
		initialValues.put(ConnectionTable.mcc, Integer.valueOf(mcc));
		initialValues.put(ConnectionTable.mnc, Integer.valueOf(mnc));
		initialValues.put(timezone,Integer.valueOf(tzone));
		initialValues.put(ConnectionTable.pci, Integer.valueOf(pci));
		initialValues.put(ConnectionTable.mobileChannel, Integer.valueOf(mobileChannel));
		initialValues.put(wifiFrequency, Integer.valueOf(wifiFreq));
		initialValues.put(ConnectionTable.bsic, Integer.valueOf(bsic));
		return initialValues;
	}
	
	/**
	 * Serialises endConnection calls, so the read of the last id and the update that follows do
	 * not interleave between threads calling this method. Writers outside this lock are not
	 * covered.
	 */
	private static final Object endTimeLock = new Object();

	/**
	 * Updates the end of connection timestamp for the most recent ID 
	 * @param time the timestamp of the end
	 * @return the connection id used to update
	 */
	static int endConnection(long time){
		
		synchronized(endTimeLock) {
			
		// Returned unchanged when the table is empty or the lookup or update throws.
		int lastConnID = TUException.getDefaultErrorCode();
		
		if(!DbUtility.isTableEmpty(connectionTable)){
		try{

			final SQLiteDatabase db = DbUtility.getDatabase();
					
			lastConnID = DatabaseUtils.getLastRecordId(db, connectionTable);
		
			// A last id of 0 is returned as is, with no update attempted.
			if ( lastConnID == 0 ) {
				return lastConnID;
			}
			
			final ContentValues values = new ContentValues();
			values.put(ConnectionTable.endTimestamp, Long.valueOf(time));
			
			// Only the row getLastRecordId reported is changed. The number of rows updated is not
			// checked.
			db.update(connectionTable, values, idColumn+"='"+lastConnID+"'", null);	
		
		}catch(Exception e){
			final String error = "Error Executing Update End Connect Timestamp";
			ErrorReporter.logThrowableError(connectionTableName, error, e);
			
			lastConnID = TUException.getDefaultErrorCode();
		}
		}
		return lastConnID;
		}
	}
	
	/**
	 * Writing 0 marks the last connection active again, so isConnectionActive then reports true
	 * for it.
	 */
	static int resetEndTimestamp(){
		return endConnection(0);
	}
	
	/**
	 * Finds out if the most recent connection is still active (end timestamp of 0)
	 * @return true if the most recent connection is active
	 */
	static boolean isConnectionActive(){
		
		// Active means the stored end timestamp is exactly 0. An empty table, a NULL end timestamp
		// or a failed query leave timestamp at the default error code instead.
		final long isActiveCondition = 0;
		long timestamp = TUException.getDefaultErrorCode();
		
		if(!DbUtility.isTableEmpty(connectionTable)){
			Cursor result = null;
		
		try{
			
			final SQLiteDatabase db = DbUtility.getDatabase();
		
			result =  db.rawQuery("Select "+ endTimestamp +
					" FROM " +connectionTable +
					" ORDER BY " +idColumn+ " DESC LIMIT 1", new String[]{});
			
			// no record in the table
			if(!result.moveToFirst()){
				// Returning inside the try still runs the finally block, so the cursor is closed.
				return false;
			}
				
			final String conTS = result.getString(0);

			// the stored timestamp may be null
			if(conTS != null) 
				timestamp = Long.parseLong(conTS);
			
		}catch(Exception e){
			
			final String error = "Error retrieving the start of Connection timestamp";
			ErrorReporter.logThrowableError(connectionTableName, error, e);
		
			timestamp = TUException.getDefaultErrorCode();
			
		} finally {
			DbUtility.closeCursor(result);
		}
		}
		return (timestamp == isActiveCondition);
		
	}
	
	/**
	 * 
	 * @return the start timestamp of the last connection in the table
	 */
	static long getStartTimestamp(){
		// Returns the default error code when the table is empty, the latest row's start timestamp
		// is NULL, or the read fails.
		long connection = TUException.getDefaultErrorCode();
		if(!DbUtility.isTableEmpty(connectionTable)){
			Cursor result = null;
		try{
			
			final SQLiteDatabase db = DbUtility.getDatabase();
		
			result =  db.rawQuery("Select "+ startTimestamp +
					" FROM " +connectionTable +
					" ORDER BY " +idColumn+ " DESC LIMIT 1", new String[]{});
			
			/*
			 * if there is a record in the table
			 * get the first result from the cursor
			 */
			if(result.moveToFirst()){
				
				final String conTS = result.getString(0);

				// the stored timestamp may be null
				if(conTS != null) 
					connection = Long.parseLong(conTS);
			}
			
		}catch(Exception e){
			
			final String error = "Error retrieving the start of Connection timestamp";
			ErrorReporter.logThrowableError(connectionTableName, error, e);
		
			connection = TUException.getDefaultErrorCode();
			
		} finally {
			DbUtility.closeCursor(result);
		}
		}
		return connection;
		
		
	}
	
	/**
	 * column is concatenated into the SQL as is, so it must be a column name of this table, such
	 * as startTimestamp or endTimestamp. Its value is parsed as a long. An unknown connID or a
	 * NULL value returns the default error code.
	 */
	static long getTimestamp(int connID, String column){
		long connection = TUException.getDefaultErrorCode();
		if(!DbUtility.isTableEmpty(connectionTable)){
			Cursor result = null;
		try{
			
			final SQLiteDatabase db = DbUtility.getDatabase();
		
			
			/*
			 * Result looks like this
			 * [TIMESTAMP]
			 * [0]
			 */
			result = db.rawQuery("Select "+ column +" FROM " +connectionTable + " WHERE " +idColumn+ "=" + connID +
					" LIMIT 1", new String[]{});
			
			/*
			 * if there is a record in the table
			 * get the first result from the cursor
			 */
			if(result.moveToFirst()){
				
				final String conTS = result.getString(0);

				// the stored timestamp may be null
				if(conTS != null) 
					connection = Long.parseLong(conTS);
			}
			
		}catch(Exception e){
			
			final String error = "Error retrieving the start of Connection timestamp";
			ErrorReporter.logThrowableError(connectionTableName, error, e);
		
			connection = TUException.getDefaultErrorCode();
			
		} finally {
			DbUtility.closeCursor(result);
		}
		}
		return connection;
		
		
	}
	
	private static final Object connectionIdLock = new Object();
	
	/**
	 * 
	 * @return the last connection id (primary key) as an integer
	 */
	static int getLastConnectionId(){
		
		synchronized(connectionIdLock) {
			
			// This method uses -1 rather than the default error code. The if has no braces, so it
			// guards only the try, and the return runs either way.
			int connection = -1;
			if(!DbUtility.isTableEmpty(connectionTable))
			try{
				
				final SQLiteDatabase db = SdkState.getDatabase();
				
				connection  = DatabaseUtils.getLastRecordId(db, connectionTable);
			
			}catch(Exception e){
				
				final String error = "Error retrieving a Connection ID";
				ErrorReporter.logThrowableError(connectionTableName, error, e);
			
				connection = -1;
				
			}
			
			return connection;
		}
	}
	
	private static final Object connectionInfoLock = new Object();

	/**
	 * Retrieves the last connection's <b>(by ID)</b> connection type, technology, CID, LAC, PCI, BSSID in a bundle.
	 * @return the bundle, with SUCCESS set to whether the values were found
	 */
	static Bundle getLastConnectionInfo(){
		
		synchronized(connectionInfoLock) {
			
			final Bundle bund = new Bundle();
			
			if(!DbUtility.isTableEmpty(ConnectionTable.connectionTable)){
				Cursor result = null;
				try{
				
				final SQLiteDatabase db = DbUtility.getDatabase();
				
				result = db.rawQuery("Select " +
						ConnectionTable.technology+", "+
						ConnectionTable.connectionType+", "+
						ConnectionTable.cellId+", "+
						ConnectionTable.lac+", "+
						ConnectionTable.pci+", "+
						ConnectionTable.bssid+
						" FROM "+ConnectionTable.connectionTable+
						" ORDER BY "+ConnectionTable.idColumn+" DESC LIMIT 1"
						, new String[]{});
				
				if(result != null && result.moveToFirst()) {
					
					final int techIndex = result.getColumnIndex(ConnectionTable.technology);
					final int connType = result.getColumnIndex(connectionType);
					final int cidIndex = result.getColumnIndex(ConnectionTable.cellId);
					final int lacIndex = result.getColumnIndex(ConnectionTable.lac);
					final int pciIndex = result.getColumnIndex(ConnectionTable.pci);
					final int bssidIndex = result.getColumnIndex(ConnectionTable.bssid);
					
					if(  techIndex == -1 || 
						 cidIndex == -1 || 
						 lacIndex == -1 || 
						 pciIndex == -1 || 
						 bssidIndex == -1 ) {
						
						bund.putBoolean("SUCCESS", false);
						return bund;
					}
					
					// Values are kept as strings in the bundle whatever their stored type. For
					// example, a cell id of 1234 becomes "1234".
					final String cellTech = DbUtility.getStringOrNull(result, techIndex);
					final String CID      = DbUtility.getStringOrNull(result, cidIndex);
					final String LAC      = DbUtility.getStringOrNull(result, lacIndex);
					final String PCI      = DbUtility.getStringOrNull(result, pciIndex);
					
					final String BSSID    = DbUtility.getStringOrNull(result, bssidIndex);
					final String ConnectionType = DbUtility.getStringOrNull(result, connType);
					
					// If any of the six values comes back null, the whole lookup reports SUCCESS
					// false. A row stored with a null bssid is one such case.
					if( cellTech == null || 
						CID == null   || 
						LAC == null   || 
						PCI == null   || 
						BSSID == null ||
						ConnectionType == null) {
					
						bund.putBoolean("SUCCESS", false);
						return bund;
					}
					
					// Callers read these literal keys, so renaming one breaks them.
					bund.putString("CONN_TYPE", 	ConnectionType);
					bund.putString("BSSID", 		BSSID);
					bund.putString("CID", 			CID);
					
					bund.putString("LAC", 			LAC);
					bund.putString("TECH", 			cellTech);
					bund.putString("PCI", 			PCI);
					
					// SUCCESS is set on every path. Callers should check it before reading the
					// other keys.
					bund.putBoolean("SUCCESS", 	true);
				
				}else{
					bund.putBoolean("SUCCESS", false);
				}
				
			}catch(Exception e){
				
				final String error = "Error retrieving a last connection info";
				ErrorReporter.logThrowableError(connectionTableName, error, e);
			
				bund.putBoolean("SUCCESS", false);
				
			} finally {
				DbUtility.closeCursor(result);
			}
			
			}else{
				
				bund.putBoolean("SUCCESS", false);
				
			}
			return bund;
		}
	}
	

	private static final Object connectionTimesLock = new Object();

	/**
	 * Retrieves the last connections (by ID) start timestamp and end timestamp
	 * 
	 * @return a bundle with SCTS, ECTS and SUCCESS
	 */
	static Bundle getLastConnectionTimes(){
		
		synchronized(connectionTimesLock) {
		
			final Bundle bund = new Bundle();
			
			if(!DbUtility.isTableEmpty(connectionTable)){
				Cursor result = null;
			
			try{
				
				final SQLiteDatabase db = DbUtility.getDatabase();
				
				result = db.rawQuery("Select " +
						ConnectionTable.startTimestamp+", "+
						ConnectionTable.endTimestamp+
						" FROM "+ConnectionTable.connectionTable+
						" ORDER BY "+ConnectionTable.idColumn+" DESC LIMIT 1"
						, new String[]{});
				
				if(result != null && result.moveToFirst()) {
					
					final int sctsIndex = result.getColumnIndex(ConnectionTable.startTimestamp);
					final int ectsIndex = result.getColumnIndex(ConnectionTable.endTimestamp);
					
					if( sctsIndex == -1 || 
						ectsIndex == -1) {
						bund.putBoolean("SUCCESS", false);
						return bund;
					}
					
					//possible NumberformatException
					final long scts = Long.parseLong(DbUtility.getStringOrNull(result, sctsIndex));
					final long ects = Long.parseLong(DbUtility.getStringOrNull(result, ectsIndex));
					
					bund.putLong("SCTS", scts);
					bund.putLong("ECTS", ects);
					bund.putBoolean("SUCCESS", true);
				
				}else{
					bund.putBoolean("SUCCESS", false);
				}
				
			}catch(NumberFormatException nEx){
				
				// A parse failure gives SUCCESS false without being logged, unlike the other
				// exceptions.
				bund.putBoolean("SUCCESS", false);
				
			}catch(Exception e){
				
				final String error = "Error retrieving a last connection SCTS/ECTS";
				ErrorReporter.logThrowableError(connectionTableName, error, e);
				
				bund.putBoolean("SUCCESS", false);
				
			} finally {
				DbUtility.closeCursor(result);
			}
			
			} else {
				
				bund.putBoolean("SUCCESS", false);
				
			}
			
			return bund;
		
		}
	}
	
	/**
	 * If the table is empty, the connection will be new by default. <br> <br>
	 * 
	 * If there is a network change, the rules to evaluate the connection changes will differ based on the construction of the 
	 * incoming connection.<br> (Difference mobile vs WiFi) <br> <br>
	 * 
	 * Mobile: if tech, cid, lac, pci, mcc, mnc, conn_type are all same and connection is still active (i.e., ECTS of 0) then return false -- NOT a new connection,
	 *  also if the incoming SCTS is older than the last start time stamp then it is also not new.
	 * WiFi: if conn_type, bssid, ssid are all same and connection is still active (i.e., ECTS of 0) then return false -- NOT a new connection,
	 *  also if the incoming SCTS is older than the last start time stamp then it is also not new.
	 * 
	 *       
	 * @param connInformation Bundle of connection information
	 * @return true if the table is empty OR the connection passed in is a changed connection
	 * <br>
	 * false if the connection passed in is the same connection as the prior. 
	 * 
	 */
	static boolean isNewConnection(Bundle connInformation) {

		/*
		 * If the table is empty, then the connection is new
		 */
		if(DbUtility.isTableEmpty(connectionTable)){
			// An empty table means there is nothing to compare against.
			return true;
		}
		
		/*
		 * Which type of network is the incoming Bundle?
		 */
		final int conn_type = connInformation.getInt(ConnectionTable.connectionType);
		
		// A bundle without the connection type key reads as 0.
		switch ( NetworkType.fromRepNumber(conn_type) ) {
			case Wifi:
			case WifiRoaming:
				return isChangedWifi(connInformation);
		
			case Mobile:
			case MobileRoaming:
				return isChangedMobile(connInformation);
				
			default:
				return isChangedOther(connInformation);
		}
		
	}
	
	/**
	 * Helper method to determine if a new connection is indeed new when the new connection is a WiFi
	 * Determines if new connection is new based on similar id tags (conn_type, bssid, ssid)
	 * and by valid SCTS.
	 * If the fields are all the same while the last connection is still active, or the new connection's SCTS
	 * is before the last connection's start time, the connection is not new, else it is a valid new connection.
	 * @param connInformation Bundle of the incoming connection
	 * @return true if the connection is new
	 */
	private static boolean isChangedWifi(Bundle connInformation) {
		
		// Starts true, so a parse failure, a NULL stored value or a missing row all classify the
		// connection as new.
		boolean retVal = true;
		Cursor result = null;
		
		try{
			
			final SQLiteDatabase db = DbUtility.getDatabase();
			
			result = db.rawQuery("Select " +
					connectionType+", "+
					bssid+", "+
					ssid+", "+
					startTimestamp+", "+
					endTimestamp+
					" FROM " +connectionTable +
					" ORDER BY " +idColumn+ " DESC LIMIT 1", new String[]{});
		
			/*
			 * Result looks like this for a WiFi connection
			 * [CONN, BSSID, SSID, SCTS, ECTS]
			 * [0] , [1],    [2],  [3],  [4]
			 * If the passed in bundle's initial connectionType is a wifi now,
			 * then the bundle contains a conn_type, scts, bssid, ssid
			 */
			
			if(result.moveToFirst()){
				
				// A missing bssid or ssid key reads as null, and the equals calls then report the
				// fields as different. A missing scts reads as 0, which fails the scts >= SCTS
				// test whenever the stored start is positive.
				final int conn_type = connInformation.getInt(ConnectionTable.connectionType);
				final long scts = connInformation.getLong(ConnectionTable.startTimestamp);
				final String bssid = connInformation.getString(ConnectionTable.bssid);
				final String ssid = connInformation.getString(ConnectionTable.ssid);
				
				/*
				 * get the first result from the cursor
				 */
				final int CONNECTION_TYPE = Integer.parseInt(result.getString(0));
				final String BSSID = result.getString(1);
				final String SSID = result.getString(2);
				// A NULL start or end timestamp in the stored row throws here, so the catch leaves
				// retVal true.
				final long SCTS = Long.parseLong(result.getString(3));
				final long ECTS = Long.parseLong(result.getString(4));
				
				/*
				 * IF the most recent connection is a WiFi
				 * and the WiFi is currently active
				 * and the BSSID and SSID of the most recent are the same as the new one
				 * then the network is still the same 
				 */
				final boolean fieldsAllSame = (CONNECTION_TYPE == conn_type &&
						 					   BSSID.equals(bssid) &&
						 					   SSID.equals(ssid));
				
				final boolean connectionActive = (ECTS == 0L);
				
				//make sure this new connection comes after the last one
				retVal = ( (scts >= SCTS) && !(connectionActive && fieldsAllSame) );
			}
			
		}catch(Exception e){
			
			/*
			 * If something goes wrong, the prior connection data is not very helpful
			 * therefore will classify as a new connection
			 */
			
		}finally{
			DbUtility.closeCursor(result);
		}
		
		return retVal;
		
	}
	
	/**
	 * Helper method to determine if a new connection is indeed new when the new connection is a mobile (cellular) connection
	 * Determines if new connection is new based on similar id tags (CONNECTIONTYPE, TECH, CID, LAC, PCI, MCC, MNC)
	 * and by valid SCTS.
	 * If the fields are all the same while the last connection is still active, or the new connection's SCTS
	 * is before the last connection's start time, the connection is not new, else it is a valid new connection.
	 * @param connInformation Bundle of the incoming connection
	 * @return true if the connection is new
	 */
	private static boolean isChangedMobile(Bundle connInformation) {

		// Starts true, so any failure below classifies the connection as new.
		boolean retVal = true;
		Cursor result = null;
		
		try{
			
			final SQLiteDatabase db = DbUtility.getDatabase();
			
			result = db.rawQuery("Select " +
					connectionType+", "+
					technology+", "+
					startTimestamp+", "+
					endTimestamp+", "+
					cellId+", "+
					lac+", "+
					pci+", "+
					mcc+", "+
					mnc+
					" FROM " +connectionTable +
					" ORDER BY " +idColumn+ " DESC LIMIT 1", new String[]{});
		
			/*
			 * Result looks like this for a Mobile connection
			 * [CONN, TECH, SCTS, ECTS, CID, LAC, PCI, MCC, MNC]
			 * [0] , [1],   [2],  [3],  [4] [5] [6] [7] [8]
			 * If the passed in bundle's initial connectionType is a Mobile now,
			 * then the bundle contains a conn_type, tech, scts, cid, lac, pci, mcc, mnc
			 */
			
			/*
			 * if there is a record in the table
			 * get the first result from the cursor
			 */
			if(result.moveToFirst()){
				
				// All nine stored columns must parse. A NULL or non-numeric value in any of them
				// throws, and the connection counts as new.
				final int CONNECTION_TYPE = Integer.parseInt(result.getString(0));
				final int TECHNOLOGY = Integer.parseInt(result.getString(1));
				
				final long SCTS = Long.parseLong(result.getString(2));
				final long ECTS = Long.parseLong(result.getString(3));
				
				final int CID = Integer.parseInt(result.getString(4));
				final int LAC = Integer.parseInt(result.getString(5));
				final int PCI = Integer.parseInt(result.getString(6));
				
				final int MCC = Integer.parseInt(result.getString(7));
				final int MNC = Integer.parseInt(result.getString(8));
				
				// Missing bundle keys read as 0 through getInt and getLong. A missing scts
				// therefore fails the scts >= SCTS test whenever the stored start is positive.
				final int conn_type = connInformation.getInt(ConnectionTable.connectionType);
				final int tech = connInformation.getInt(ConnectionTable.technology);
				final long scts = connInformation.getLong(ConnectionTable.startTimestamp);
				
				final int Cid = connInformation.getInt(ConnectionTable.cellId);
				final int Lac = connInformation.getInt(ConnectionTable.lac);
				
				final int mcc = connInformation.getInt(ConnectionTable.mcc);
				final int mnc = connInformation.getInt(ConnectionTable.mnc);
				
				final int pci = connInformation.getInt(ConnectionTable.pci);
				
				final boolean fieldsAllSame = (CONNECTION_TYPE == conn_type &&
						 					   TECHNOLOGY == tech &&
						 					   CID == Cid &&
						 					   LAC == Lac &&
						 					   PCI == pci &&
						 					   MCC == mcc &&
						 					   MNC == mnc);
				
				final boolean connectionActive = (ECTS == 0L);
				
				//make sure this new connection comes after the last one
				retVal = ( (scts >= SCTS) && !(connectionActive && fieldsAllSame) );
			}
			
		}catch(Exception e){
			
			/*
			 * If something goes wrong, the prior connection data is not very helpful
			 * therefore will classify as a new connection
			 */
			
		}finally{
			DbUtility.closeCursor(result);
		}
		
		return retVal;
	}
	
	/**
	 * Connections that are neither WiFi nor mobile are checked like mobile ones
	 * @param connInfo
	 * @return true if the connection is new
	 */
	private static boolean isChangedOther(Bundle connInfo){
		
		// Types other than Wi-Fi and mobile are compared on tech, cid, lac, pci, mcc and mnc as
		// well, and need all of those columns stored as numbers.
		return isChangedMobile(connInfo);
	}
}
