/*
 * Zips a named SQLite database, uploads the archive and reports the outcome as a Bundle of three
 * boolean flags. startExportAsync wraps its arguments in an ExportParams and runs an
 * ExportRunnable on the SDK's general executor. The runnable calls runExport, clears the database
 * when the clear flag is set, then broadcasts completion. exportDatabase runs the same runExport
 * on the calling thread and leaves clearing and notifying to its caller. Every return path of
 * runExport calls AppInfo2.deleteGarbageFiles to tidy temporary files in the app's files
 * directory.
 */
package com.pritavex.sdk.framework;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.io.File;

final class DbExporter {

  // Export Result Flag for returned Bundle
  private static final String EXPORT_RESULT_KEY = "Export_Result_Flag";
  // Network Result Flag for returned Bundle
  private static final String CONNECTIVITY_ISSUE_KEY = "CONNECTIVITY_ISSUE_Flag";
  // DB clear request Flag for returned Bundle
  private static final String DB_CLEAR_REQUEST_KEY = "DB_CLEAR_REQUEST_Flag";
  private static final String TAG = "TUExportDB";

  /**
   * Returns at once, so callers learn the outcome only from the completion broadcast sent later
   * from the executor thread.
   */
  protected static void startExportAsync(Context context,
                                         String databaseName,
                                         SQLiteDatabase database,
                                         String deploymentKey,
                                         boolean fromStart) {
    SdkState.getGeneralExecutor()
            .execute(new ExportRunnable(new ExportParams(context, databaseName, database, deploymentKey, fromStart)));
  }

  /**
   * Blocks the caller through archiving, copying and upload, and never clears the database or
   * broadcasts; with exportZipOnly true it skips archiveDatabase and uses whatever TEMPZIP.zip is
   * already present.
   */
  protected static Bundle exportDatabase(Context context, String databaseName, String deploymentKey, boolean exportZipOnly) {
    return runExport(context, databaseName, deploymentKey, exportZipOnly);
  }

  private static Bundle runExport(Context context, String databaseName, String deploymentKey, boolean exportZipOnly) {
    Bundle results = new Bundle();

    boolean success = false;
    try {
      long currentUnixTimestamp = System.currentTimeMillis() / 1000;

      if (!exportZipOnly)
        AppInfo2.archiveDatabase(context, databaseName);

      File dbArchive = new File(context.getFilesDir() + "/TEMPZIP.zip");
      if (dbArchive.exists() && dbArchive.isFile()) {

        boolean cellular = ConnectionInformation.isOnMobile(context);

        // On mobile data the archive's byte length is reserved against the cellular quota before
        // copying. If the reservation fails, the flags report no export and no connectivity issue
        // but still request a database clear, so the data is dropped rather than kept for a retry.
        if (cellular) {
          boolean enoughQuotaLeft = CellQuotaManager.tryReserveBytes(context, dbArchive.length());
          if (!enoughQuotaLeft) {
            if (!AppInfo2.deleteGarbageFiles(context, dbArchive.getAbsolutePath()))
              Logger.log(LogLevel.WARNING.maxCode, TAG, "Could not delete dbFile - no quota left", null);
            results.putBoolean(EXPORT_RESULT_KEY, false);
            results.putBoolean(CONNECTIVITY_ISSUE_KEY, false);
            results.putBoolean(DB_CLEAR_REQUEST_KEY, true);
            return results;
          }
        }

        // Gives the upload a per-second name: databaseName "events" at currentTimeMillis
        // 1234567890123 becomes "events_1234567890.zip" in the files directory.
        String filename = context.getFilesDir() + "/" + databaseName + "_" + currentUnixTimestamp + ".zip";
        File fileToExport = new File(filename);

        boolean copySuccess = AppInfo2.copyFile(dbArchive, fileToExport);

        // A failed copy, a missing target or an empty target all end here with every flag false,
        // so the runnable keeps the database for a later attempt.
        if (!copySuccess || !fileToExport.exists() || (fileToExport.length() == 0)) {
          AppInfo2.deleteGarbageFiles(context, null);
          results.putBoolean(EXPORT_RESULT_KEY, false);
          results.putBoolean(CONNECTIVITY_ISSUE_KEY, false);
          results.putBoolean(DB_CLEAR_REQUEST_KEY, false);
          return results;
        }

        // This value also decides the clear request in the catch block below if a later step
        // throws.
        success = ExportUploader.upload(context, deploymentKey, databaseName, fileToExport, false);

        if (success) { // delete dbArchive file if upload ok
          results.putBoolean(CONNECTIVITY_ISSUE_KEY, false);

          if (!AppInfo2.deleteGarbageFiles(context, null))
            Logger.log(LogLevel.WARNING.maxCode, TAG, "Could not delete dbFile 2)", null);
        } else {
          results.putBoolean(CONNECTIVITY_ISSUE_KEY, true);

          if (!AppInfo2.deleteGarbageFiles(context, dbArchive.getAbsolutePath()))
            Logger.log(LogLevel.WARNING.maxCode, TAG, "Could not delete temp files 3", null);
        }

        // The clear request is set whether or not the upload succeeded, so a failed upload still
        // leads to a database clear; CONNECTIVITY_ISSUE_KEY is the only flag that differs between
        // the two outcomes.
        results.putBoolean(EXPORT_RESULT_KEY, success);
        results.putBoolean(DB_CLEAR_REQUEST_KEY, true);
        return results;
      } else {

        // No archive means nothing was uploaded, so all three flags are false and the database is
        // kept.
        AppInfo2.deleteGarbageFiles(context, null);
        results.putBoolean(EXPORT_RESULT_KEY, false);
        results.putBoolean(CONNECTIVITY_ISSUE_KEY, false);
        results.putBoolean(DB_CLEAR_REQUEST_KEY, false);
        return results;
      }
    } catch (Exception e) {
      Logger.log(LogLevel.WARNING.maxCode, TAG, "Exception during Exporting files: " + e.getMessage(), e);

      try {
        if (!AppInfo2.deleteGarbageFiles(context, null))
          Logger.log(LogLevel.WARNING.maxCode, TAG, "Could not delete temp files 4", null);
      } catch (Exception ex) {
        Logger.log(LogLevel.ERROR.maxCode, TAG, "Could not delete temp files 5.", ex);
      }

      results.putBoolean(EXPORT_RESULT_KEY, false);
      results.putBoolean(CONNECTIVITY_ISSUE_KEY, true);
      // The clear request equals success here: it is true only when the upload had already
      // returned true before something later threw.
      results.putBoolean(DB_CLEAR_REQUEST_KEY, success);
      return results;
    }
  }

  static class ExportRunnable implements Runnable {

    private ExportParams params;

    protected ExportRunnable(ExportParams receivedParams) {
      this.params = receivedParams;
    }

    @Override
    public void run() {
      try {
        // Always rebuilds the archive, then adds FROM_START to the same Bundle so the flag travels
        // with the result.
        Bundle exportParams = runExport(params.context, params.databaseName, params.deploymentKey, false);
        exportParams.putBoolean("FROM_START", params.fromStart);

        // A failed clear is logged and does not stop the broadcast below.
        if (exportParams.getBoolean(DB_CLEAR_REQUEST_KEY, false)) {
          try {
            DatabaseUtils.clearDatabase(params.database, true);
          } catch (Exception e) {
            Logger.log(LogLevel.ERROR.maxCode, TAG, "Cannot clear DB after manual export attempt", e);
          }
        }

        ExportResultHolder resultHolder = new ExportResultHolder(exportParams, params);

        Bundle postResults = resultHolder.exportResult;
        boolean success = postResults.getBoolean(EXPORT_RESULT_KEY, false);
        boolean fromStart = postResults.getBoolean("FROM_START", false);

        notifyExportResult(resultHolder.exportParams.context,
                success,
                fromStart);
      } catch (Exception e) {
        Logger.log(LogLevel.ERROR.maxCode, TAG, "Exception during manual export(ExportDBRunnable).", e);
      }
    }
  }

  /**
   * A successful export resets the DatabaseUtils file-size warning flag; any exception, including
   * one from the broadcast, is logged as a warning and swallowed.
   */
  private static void notifyExportResult(Context context, Boolean success, Boolean fromStart) {
    try {
      if (success) {
        DatabaseUtils.setFileSizeWarningSent(false);
      }

      broadcastExportComplete(context, success, fromStart);

    } catch (Exception e)
    {
      Logger.log(LogLevel.WARNING.maxCode, TAG, "Warning: "+e.getMessage(), e);
    }
  }

  /**
   * The Intent stays inside the app via LocalBroadcastManager, and its action and extra names come
   * from BroadcastActionNames.
   */
  private static void broadcastExportComplete(Context context, boolean success, boolean fromStart) {
    // broadcast ExportComplete callback
    Intent exportIntent = new Intent();
    exportIntent.setAction(BroadcastActionNames.getExportComplete_Action());
    exportIntent.putExtra(BroadcastActionNames.getExportCompleteSuccess_Extra(), success);
    exportIntent.putExtra(BroadcastActionNames.getExportFromStart(), fromStart);

    LocalBroadcastManager.getInstance(context).sendBroadcast(exportIntent);
  }
}
