package com.pritavex.sdk.framework;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

/**
 * Short codes are the stored column names. The queries below read columns by these constants, so a
 * renamed code must match the existing table.
 */
class QosTable {
	
	// Column identifiers
	static final String connectionIdColumn = "CID", qosTimestampColumn = "Q0", ulThroughputColumn = "Q1",
			dlThroughputColumn = "Q2", latitudeColumn = "Q3", linkColumn = "Q4", rssiColumn = "Q5",
			locationColumn = "Q6", jitterColumn = "T1", packetDiscardColumn = "T2", txBytesColumn = "T3",
			txPacketsColumn = "T4", rxBytesColumn = "T5", rxPacketsColumn = "T6", packetLossColumn = "T10",
			connectionTimestampColumn = "CD", velocityColumn = "TQ11", devFreeMemColumn = "TQ13",
			devCpuColumn = "TQ14", batteryLevelColumn = "TQ15", batteryStateColumn = "TQ16",
			devFreeStorageColumn = "TQ17", deltaTxBytesColumn = "TQ18", deltaRxBytesColumn = "TQ19",
			rsrpColumn = "TQ20", rsrqColumn = "TQ21", rssnrColumn = "TQ22", cqiColumn = "TQ23", taColumn = "TQ24",
			dlTpSizeColumn = "TQ25", ulTpSizeColumn = "TQ26", qosTriggerColumn = "TQ27", sysUpTimeColumn = "TQ28",
			dltpServerColumn = "TQ29", ultpServerColumn = "TQ30", srServerColumn = "TQ31";

	static final String tableName = DatabaseTableNames.QOSTableName, logTag = "TNAT_DBTABLE_QoS";

	/**
	 * Builds one row for insertion: each argument goes unconverted into the column of the matching
	 * constant. A null String argument is stored as SQL NULL.
	 */
	static ContentValues buildQosValues(final int Conn_ID, final long qos_ts, final double avg_ul_tp,
			final double avg_dl_tp, final String lat, final int link, final int rssi, final String loc,
			final String jitter, final String packetDiscard, final long txbyte, final long txpack,
			final long rxbyte, final long rxpack, final String packLoss, final long cdts, final String velocity,
			final long devFreeMem, final double devCPU, final double battLvl, final int battState,
			final long devFreeStorage, final long deltaTxBytes, final long deltaRxBytes, final int rsrp,
			final int rsrq, final int rssnr, final int cqi, final int ta, final long DLTPSize,
			final long ULTPSize, final int QoSTrigger, final long sysUpTime, final String dltpServer,
			final String ultpServer, final String srServer) {
		ContentValues initialValues = new ContentValues();

		initialValues.put(connectionIdColumn, Conn_ID);
		initialValues.put(qosTimestampColumn, qos_ts);
		initialValues.put(ulThroughputColumn, avg_ul_tp);
		initialValues.put(dlThroughputColumn, avg_dl_tp);
		initialValues.put(latitudeColumn, lat);
		initialValues.put(linkColumn, link);
		initialValues.put(rssiColumn, rssi);
		initialValues.put(locationColumn, loc);
		initialValues.put(jitterColumn, jitter);
		initialValues.put(packetDiscardColumn, packetDiscard);
		initialValues.put(txBytesColumn, txbyte);
		initialValues.put(txPacketsColumn, txpack);
		initialValues.put(rxBytesColumn, rxbyte);
		initialValues.put(rxPacketsColumn, rxpack);
		initialValues.put(packetLossColumn, packLoss);
		initialValues.put(connectionTimestampColumn, cdts);
		initialValues.put(velocityColumn, velocity);
		initialValues.put(devFreeMemColumn, devFreeMem);
		initialValues.put(devCpuColumn, devCPU);
		initialValues.put(batteryLevelColumn, battLvl);
		initialValues.put(batteryStateColumn, battState);
		initialValues.put(devFreeStorageColumn, devFreeStorage);
		initialValues.put(deltaTxBytesColumn, deltaTxBytes);
		initialValues.put(deltaRxBytesColumn, deltaRxBytes);
		initialValues.put(rsrpColumn, rsrp);
		initialValues.put(rsrqColumn, rsrq);
		initialValues.put(rssnrColumn, rssnr);
		initialValues.put(cqiColumn, cqi);
		initialValues.put(taColumn, ta);
		initialValues.put(dlTpSizeColumn, DLTPSize);
		initialValues.put(ulTpSizeColumn, ULTPSize);
		initialValues.put(qosTriggerColumn, QoSTrigger);
		initialValues.put(sysUpTimeColumn, sysUpTime);
		initialValues.put(dltpServerColumn, dltpServer);
		initialValues.put(ultpServerColumn, ultpServer);
		initialValues.put(srServerColumn, srServer);
		return initialValues;
	}
	/**
	 * Returns the Q0 value of the newest row, or the default error code if the table is empty, the
	 * column is missing, the value is null or empty, or reading or parsing fails.
	 */
	static long getLastQosStartTime() {
		
		long TS= TUException.getDefaultErrorCode();
		
		if(!DbUtility.isTableEmpty(tableName)){
			Cursor result = null;
			try {
				SQLiteDatabase db = DbUtility.getDatabase();
				
				// The newest row is chosen by highest _id, which is insertion order, not by
				// timestamp value. A later-inserted row with an older Q0 still wins.
				result = db.rawQuery("Select " +
						qosTimestampColumn + 		// [0] Test timestamp of latest qos test
						" FROM " +
						tableName + " " +
						"ORDER BY " +
						"_id DESC " +
						"LIMIT 1",
						new String[] { });
				
				// Move to last row for latest test
				if (result != null && result.moveToFirst()) {
					int tsIndex = result.getColumnIndex(qosTimestampColumn);
					// Returning here still closes the cursor in the finally block.
					if (tsIndex == -1) return TS;
					String QOS_TS = DbUtility.getStringOrNull(result, tsIndex);

					result.getString(0);
						
					// The timestamp comes back as text. Text that is not a whole number makes
					// parseLong throw, which the catch turns into the default.
					if (QOS_TS != null && !QOS_TS.equals("")) {TS= Long.parseLong(QOS_TS);}
					else{TS= TUException.getDefaultErrorCode();}
						
				}
	    	} catch (Exception e) {
	    		String error = "Error retrieving start of last qos test";
	    		ErrorReporter.logThrowableError(logTag, error, e);
	    		TS= TUException.getDefaultErrorCode();
	    	} finally {
	    		DbUtility.closeCursor(result);
	    	}
		}
		return TS;
		}
	/**
	 * Reads the trigger of the latest QoS test from the table.
	 * 
	 * @return The trigger of the latest test, otherwise -1
	 */
	static int getLastQosTrigger() {
		// -1 marks an unknown trigger here, unlike the other readers, which use the default error
		// code.
		int trig = -1;
		if(!DbUtility.isTableEmpty(tableName))
		{
			Cursor result = null;
			try {
				SQLiteDatabase db = DbUtility.getDatabase();
				
				result = db.rawQuery("Select " +
						qosTriggerColumn + 		// [0] QoS Trigger of latest test
						" FROM " +
						tableName + " " +
						"ORDER BY " +
						"_id DESC " +
						"LIMIT 1",
						new String[] { });

				// Move to last row for latest test
				if (result != null && result.moveToFirst()) {
					int triggerIndex = result.getColumnIndex(qosTriggerColumn);
					if(triggerIndex == -1) return -1;
					String triggerString = result.getString(triggerIndex);
					if (triggerString != null && !triggerString.equals("")) 
					{
						// Non-integer text throws and is caught below, giving -1.
						trig = Integer.parseInt(triggerString);
					}
				}
			} catch (Exception e) {
				String error = "Error retrieving the last qos test trigger";
				ErrorReporter.logThrowableError(logTag, error, e);
				trig = -1;
			} finally {
				DbUtility.closeCursor(result);
			}
		}
		return trig;
	}
	
	/**
	 * Reads the connection ID and start timestamp of the latest row of the table.
	 * 
	 * @return A bundle holding the connection ID ("CID") and the timestamp ("CD"),
	 * default values if not available
	 */
	static Bundle getLastConnectionInfo() {
		Bundle bundle = new Bundle();
		
		long timestamp = TUException.getDefaultErrorCode();
		int connectionId = TUException.getDefaultErrorCode();
		
		// An empty table skips the query and falls through to the defaults at the end.
		if (!DbUtility.isTableEmpty(tableName)) {
			Cursor result = null;
			
			try {
				SQLiteDatabase db = DbUtility.getDatabase();
						
				// Fetch latest row, which has the connection ID and start 
				// timestamp of the previous connection
				result = db.rawQuery("Select " +
						connectionIdColumn + 		// [0] Connection ID of latest test
						", " + 
						connectionTimestampColumn + // [1] Test session start timestamp
						" FROM " +
						tableName + " " +
						"ORDER BY " +
						"_id DESC " +
						"LIMIT 1",
						new String[] { });
				// Move to last row for latest test
				if (result.moveToFirst()) {

					// Fetch QoS Start and Connection IDs from above query result
					String qos_CONN = result.getString(0);
					// Positional reads depend on the select order: index 0 is CID, index 1 is CD.
					String qos_TS = result.getString(1);
					
					// Parse start TS, use default if not available
					if (qos_TS != null && !qos_TS.equals("")) {
						timestamp = Long.parseLong(qos_TS);
					}
					else { timestamp = TUException.getDefaultErrorCode(); }

					// Parse Connection ID
					if (qos_CONN != null && !qos_CONN.equals("")) {
						connectionId = Integer.parseInt(qos_CONN);
					}
					else { connectionId = TUException.getDefaultErrorCode(); }
					
					// Add Connection ID and QoS Start Timestamp to bundle
					bundle.putInt("CID", connectionId);
					// Both branches return inside the try. The trailing defaults are reached only
					// for an empty table or after an exception.
					bundle.putLong("CD", timestamp);	return bundle;
				}
				else {
					// No row, return the initial values
					bundle.putInt("CID", connectionId);
					bundle.putLong("CD", timestamp);
					return bundle;
				}
				
			} catch (Exception e) {
				// If either field fails to parse, both fields come back as defaults, because the
				// bundle is filled only after both parses succeed.
				String error = "Error retrieving start and connID of last qos test";
				ErrorReporter.logThrowableError(logTag, error, e);
			} finally {
				DbUtility.closeCursor(result);
			}
		}		
		// Otherwise, return default connection info
		// Add connection start timestamp and connection id
		bundle.putInt("CID", TUException.getDefaultErrorCode());
		bundle.putLong("CD", TUException.getDefaultErrorCode());	

		return bundle;
	}

}
