package com.pritavex.sdk.framework;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.content.Intent;
import android.os.Bundle;

/**
 * Runs one export if AutomatedCollector allows it, then reports the outcome with an
 * export-complete broadcast.
 */
class ExportTask implements Runnable
{
	private static final String LOG_TAG = "TNAT_SDK_ExportHelper";

	private static final String EXPORT_RESULT_KEY = "Export_Result_Flag";
	private static final String CONNECTIVITY_ISSUE_KEY = "CONNECTIVITY_ISSUE_Flag";
	private static final String DB_CLEAR_REQUEST_KEY = "DB_CLEAR_REQUEST_Flag";

	private boolean forceExport = false;
	private boolean fromStart = false;
	private boolean firstTimeExport = false;


	protected ExportTask(boolean forced, boolean start, boolean isFirstTimer){

		this.forceExport = forced;
		this.fromStart = start;
		this.firstTimeExport = isFirstTimer;
	}

	@Override
	public void run() {
		if (AutomatedCollector.shouldExport(forceExport, fromStart, firstTimeExport)){

			// The export is marked in progress and QoS is paused before the database is read.
			PreferenceStore.setExportInProgress(SdkState.getContext(), true);

			AutomatedCollector.pauseQos();


			boolean isQoSDBEmpty = DbUtility.isTableEmpty(QosTable.tableName);

			long currentTimeMs = System.currentTimeMillis();
			long currentUnixTS = AppInfo2.normalizeTimestamp(currentTimeMs);

			//we have something to export
			if (!isQoSDBEmpty){

				//Without a device id, clear the database and stop
				if (!AutomatedCollector.ensureDeviceId()){
					// The flag is cleared before returning so it does not stay set, and no
					// completion broadcast is sent on this path.
					PreferenceStore.setExportInProgress(SdkState.getContext(), false);

					DatabaseUtils.clearDatabase(SdkState.getDatabase(),true);

					return;
				}


				//If there is an outstanding connection, close it and grab the connection id
				int connid;

				// An open connection is closed at the export time so its row is complete. If
				// closing fails, the export is abandoned and reported as failed.
				if (ConnectionTable.isConnectionActive()){

					connid = ConnectionTable.endConnection(currentUnixTS);
					//We could not close out the conn time,
					//So don't export
					if (connid == TUException.getDefaultErrorCode()){
						PreferenceStore.setExportInProgress(SdkState.getContext(), false);
						sendExportComplete(false, fromStart, false);
						return;
					}
				}
				else{
					connid = ConnectionTable.getLastConnectionId();
				}

				//Record a passive test for the export start unless this export comes from start
				if (!fromStart && SdkState.isRunning()){
					// This is skipped for exports from start and when the SDK is not running.
					AutomatedCollector.insertPassiveTest(currentTimeMs, false, true, TriggerType.ExportStart, false, connid, null);

				}

				DbUtility.updateUploadTimestamp(currentUnixTS);
			}



			// The pending flag brackets the export and the optional clear. It is reset after both,
			// even when the clear throws.
			PreferenceStore.setDbCleanupPending(SdkState.getContext(), true);


				//Push the consent state before exporting
				DbUtility.updateConsentState(SdkState.getContext());


			Bundle exportResults = DbExporter.exportDatabase(SdkState.getContext(), "TNData", SdkState.getDeploymentToken(), isQoSDBEmpty);


			// A missing key reads as false, so an incomplete result counts as a failed export with
			// no clear.
			boolean success = exportResults.getBoolean(EXPORT_RESULT_KEY, false);
			boolean connectivityIssue = exportResults.getBoolean(CONNECTIVITY_ISSUE_KEY, false);
			boolean clearDBRequest = exportResults.getBoolean(DB_CLEAR_REQUEST_KEY, false);

			if (clearDBRequest){

				try{
					DatabaseUtils.clearDatabase(SdkState.getDatabase(),true);
				}
				catch (Exception e){
					ErrorReporter.logThrowableError(LOG_TAG, "Cannot clear DB after failed export(QOS empty)", e);
				}

			}

			PreferenceStore.setDbCleanupPending(SdkState.getContext(), false);

			PreferenceStore.setExportInProgress(SdkState.getContext(), false);

			//reset the time
			currentTimeMs = System.currentTimeMillis();
			// A fresh time is taken because the export may take a while, so device info is stamped
			// after it finishes.
			currentUnixTS = AppInfo2.normalizeTimestamp(currentTimeMs);

			AutomatedCollector.insertDeviceInfo(currentUnixTS, false);


			if (success){
				//Always update the last good export time, also for exports on start
				PreferenceStore.setLastExportTime(SdkState.getContext(), currentTimeMs);

				DatabaseUtils.setFileSizeWarningSent(false);


				// The first success after a failure reschedules the export timer and flags the
				// recovery. Later successes clear that flag.
				if (PreferenceStore.isLastExportFailed(SdkState.getContext())){

					PreferenceStore.setLastExportFailed(SdkState.getContext(), false);
					PreferenceStore.setFirstSuccessExportAfterFail(SdkState.getContext(), true);

					AutomatedCollector.scheduleExportTimer(true, false);
				}
				else{
					PreferenceStore.setFirstSuccessExportAfterFail(SdkState.getContext(), false);
				}

			}
			else{


				// Exports from start, or while the SDK is stopped, leave connection and failure
				// state untouched. Other failures mark the export as failed only on a connectivity
				// issue.
				if (SdkState.isRunning() && !fromStart){
					//Unless the QoS database was empty, reset the last connection end time
					if (!isQoSDBEmpty){
						ConnectionTable.resetEndTimestamp();
					}

					//Only a connectivity issue marks the export as failed
					if (connectivityIssue){

						AutomatedCollector.scheduleExportTimer(true, false);

						PreferenceStore.setLastExportFailed(SdkState.getContext(), true);
					}
				}

				ErrorReporter.logInfo(LOG_TAG, "Export failed! Conn issue:"+String.valueOf(connectivityIssue));
			}

			sendExportComplete(success, fromStart, clearDBRequest);

		}
		else{

			sendExportComplete(false, fromStart, false);

		}
	}

	/**Send a broadcast that an export has completed
	 */
	static void sendExportComplete(boolean success, boolean fromStart, boolean dbCleared){

		Intent exportIntent = new Intent();
		exportIntent.setAction(BroadcastActionNames.getExportComplete_Action());
		exportIntent.putExtra(BroadcastActionNames.getExportCompleteSuccess_Extra(), success);
		exportIntent.putExtra(BroadcastActionNames.getExportFromStart(), fromStart);
		exportIntent.putExtra(BroadcastActionNames.getExportDbEmpty(), dbCleared);
		
		LocalBroadcastManager.getInstance(SdkState.getContext()).sendBroadcast(exportIntent);
	}

}
