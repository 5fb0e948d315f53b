/*
 * Immutable set of inputs that startExportAsync passes to ExportRunnable; database is the instance
 * cleared when the export result requests it.
 */
package com.pritavex.sdk.framework;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

final class ExportParams {
  final Context context;
  final String databaseName;
  final SQLiteDatabase database;
  final String deploymentKey;
  final boolean fromStart;

  ExportParams(Context context, String databaseName, SQLiteDatabase dbInstance, String deploymentKey, boolean start) {
    this.context = context;
    this.databaseName = databaseName;
    this.database = dbInstance;
    this.deploymentKey = deploymentKey;
    this.fromStart = start;
  }
}
