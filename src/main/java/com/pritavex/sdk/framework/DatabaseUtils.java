/*
 * Provides static helpers over an SQLiteDatabase: emptying tables, counting and reading rows by
 * their _id column, and converting cursors to string arrays. Most helpers catch their own
 * exceptions, log them and return a sentinel such as false, -1, 0 or null instead of throwing. It
 * also enforces a soft and a hard size limit on the database file plus an archive file, and
 * announces a crossed limit with a local broadcast. The two limits and the once-only soft warning
 * flag are shared static state, and the setters keep the soft limit at or below the hard one.
 */
package com.pritavex.sdk.framework;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

class DatabaseUtils {
    private final static long SOFT_FILE_SIZE_DEFAULT = 8388608; //8MB

    private final static long HARD_FILE_SIZE_MIN = 5242880; //5MB
    private final static long HARD_FILE_SIZE_MAX = 16777216; //16MB

    private final static long SOFT_FILE_SIZE_MAX = 10485760; //10MB

    private static boolean fileSizeWarningSent = false;

    /**
     * The soft limit starts at the 5 MB floor and the hard limit at 8 MB, which satisfies both
     * setters' checks.
     */
    private static long softFileSizeLimit = HARD_FILE_SIZE_MIN;
    private static long hardFileSizeLimit = SOFT_FILE_SIZE_DEFAULT;

    private static final String LOG_TAG = "TUDBUtilityFunctions";

    protected static void clearDatabase(SQLiteDatabase db, boolean clearSqliteSequence) {
        Cursor dbTables = null;

        try {
            // Lists every table, including android_metadata and sqlite_sequence, which the loop
            // skips. Rows are deleted but the tables themselves are kept.
            dbTables = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);

            //Empties the table which keeps track of the auto increment counters
            if (clearSqliteSequence) {
                // sqlite_sequence holds the AUTOINCREMENT counters, so emptying it makes new ids
                // start again from 1.
                db.delete("sqlite_sequence", null, null);
            }

            if (dbTables.moveToFirst()) {
                while (!dbTables.isAfterLast()) {
                    String tableName = dbTables.getString(0);

                    //skip standard tables
                    if (tableName.equals("android_metadata") || tableName.equals("sqlite_sequence")) {
                        ;
                    } else {
                        db.delete(tableName, null, null);
                    }
                    dbTables.moveToNext();
                }
            }
        } catch (Exception e) {
            // A failure stops the loop, so tables after the failing one keep their rows.
            Logger.log(LogLevel.ERROR.maxCode, LOG_TAG, "Clear DB failed: " + e.getMessage(), e);
        } finally {
            if (dbTables != null && !dbTables.isClosed()) {
                try {
                    dbTables.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    protected static boolean deleteLastTableRow(SQLiteDatabase db, String tableName, String KEY_ROWID) {
        int rowsAffected = 0;
        try {
            // Removes the row with the highest key: for ids 1, 2 and 7 it deletes 7. On an empty
            // table MAX is NULL, nothing matches and the method returns false. The table and key
            // names are concatenated into the SQL.
            rowsAffected = db.delete(tableName, KEY_ROWID + " = (SELECT MAX( " + KEY_ROWID + ") FROM "
                    + tableName + ")", null);
        } catch (Exception e) {
            Logger.log(LogLevel.ERROR.maxCode, LOG_TAG, "Delete Last Table Row failed: " + e.getMessage(), e);
        }
        return rowsAffected >= 1 ? true : false;
    }

    protected static boolean deleteTableRows(SQLiteDatabase db, String tableName) {
        int rowsDeleted = 0;
        try {
            // Passing "1" as the where clause makes Android report the number of deleted rows. A
            // false result means the table was already empty or the delete failed.
            rowsDeleted = db.delete(tableName, "1", null);
        } catch (Exception e) {
            Logger.log(LogLevel.ERROR.maxCode, LOG_TAG, "Delete table rows failed: " + e.getMessage(), e);
        }

        return rowsDeleted >= 1 ? true : false;
    }

    //Returns 0 if db contains data, 1 if db doesn't contain data, -1 when error occurs,
    //-2 when tables are missing
    protected static int isDatabaseEmpty(SQLiteDatabase db) {
        long dbCount = 0;

        Cursor dbTables = null;

        try {
            dbTables = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);

            //Check if all tables exist, if not then something is wrong
            if (dbTables == null || (dbTables != null && dbTables.getCount() < 3)) {
                Logger.log(LogLevel.WARNING.maxCode, LOG_TAG,
                        "DB contains: less than 3 tables but should have 7 tables.", null);
                return -2;
            }

            if (dbTables != null && dbTables.moveToFirst()) {
                while (!dbTables.isAfterLast()) {
                    String tableName = dbTables.getString(0);

                    //skip standard tables
                    if (tableName.equals("android_metadata") || tableName.equals("sqlite_sequence")) {
                        ;
                    } else {
                        // getRowCount returns 0 when its query fails, so an unreadable table
                        // counts as empty here. The first table with rows ends the scan with 0.
                        dbCount = getRowCount(db, tableName);
                        if (dbCount > 0) {
                            return 0;
                        }
                    }
                    dbTables.moveToNext();
                }
            } else {
                return -1;
            }
        } catch (Exception e) {
            Logger.log(LogLevel.WARNING.maxCode, LOG_TAG, "Is DB Empty query failed: " + e.getMessage(), e);
            return -1;
        } finally {
            if (dbTables != null && !dbTables.isClosed()) {
                dbTables.close();
            }
        }
        // Reached only when every non-standard table has zero rows.
        return 1;
    }

    protected static Cursor getAllData(SQLiteDatabase db, String databaseTable) throws SQLException {
        // The caller owns the returned cursor and must close it. null is returned when the query
        // throws SQLException, and the table needs an _id column.
        String p_query = "SELECT " + databaseTable + ".* FROM " + databaseTable + " ORDER BY _id";

        Cursor c = null;

        try {
            c = db.rawQuery(p_query, null);
        } catch (SQLException e) {
            Logger.log(LogLevel.WARNING.minCode, LOG_TAG, "Get all data from table failed: " + e.getMessage(), e);
        }
        return c;
    }

    protected static String[] getColumnNames(SQLiteDatabase db, String databaseTable) {
        Cursor cursor = null;
        String[] colNames = null;

        try {
            // LIMIT 1 keeps the read small; the cursor reports its columns even when the table has
            // no rows. Returns null on failure.
            cursor = db.rawQuery("SELECT * FROM " + databaseTable + " LIMIT 1", null);
            colNames = cursor.getColumnNames();
        } catch (Exception e) {
            Logger.log(LogLevel.ERROR.minCode, LOG_TAG, "Get column names failed: " + e.getMessage(), e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return colNames;
    }

    protected static int getLastRecordId(SQLiteDatabase db, String databaseTable) {
        // Returns -1 when the query fails or yields no row. For an empty table, where MAX is NULL,
        // the result depends on how the cursor reads NULL as an int.
        String count = "SELECT MAX(_id) FROM " + databaseTable;

        Cursor cursor = null;
        int totalCount = -1;
        try {
            cursor = db.rawQuery(count, null);
            if (cursor != null && cursor.moveToNext()) {
                totalCount = cursor.getInt(0);
            }
        } catch (Exception e) {
            Logger.log(LogLevel.WARNING.maxCode, LOG_TAG,
                    "Get Last Record from table failed: " + databaseTable + " msg:" + e.getMessage(), e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return totalCount;
    }

    protected static int getRowCount(SQLiteDatabase db, String databaseTable) {
        Cursor cursor = null;
        int totalCount = 0;

        try {
            String count = "SELECT COUNT(*) FROM " + databaseTable;
            cursor = db.rawQuery(count, null);

            if (cursor != null && cursor.moveToNext()) {
                totalCount = cursor.getInt(0);
            }
        } catch (Exception e) {
            Logger.log(LogLevel.WARNING.maxCode, LOG_TAG,
                    "Get Total count from table " + databaseTable + " failed: " + e.getMessage(), e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return totalCount;
    }

    protected static int getMaxId(SQLiteDatabase db, String databaseTable) {
        // Same query as getLastRecordId, but it uses moveToFirst and logs at error level; -1 again
        // marks a failure.
        String count = "SELECT MAX(_id) FROM " + databaseTable;

        Cursor getCount = null;
        int totalCount = -1;
        try {
            getCount = db.rawQuery(count, null);

            if (getCount.moveToFirst()) {
                totalCount = getCount.getInt(0);
            }
        } catch (Exception e) {
            totalCount = -1;
            Logger.log(LogLevel.ERROR.minCode, LOG_TAG,
                    "Get Total count based on ID from table " + databaseTable + " failed: ", e);
        } finally {
            if (getCount != null && !getCount.isClosed()) {
                getCount.close();
            }
        }

        return totalCount;
    }


    protected static Cursor getRangeCursor(SQLiteDatabase db, String databaseTable, int from, int to) {
        // BETWEEN includes both ends, so from 5 to 9 returns ids 5 through 9 in order, and from
        // greater than to returns no rows. The caller closes the cursor; null is returned on
        // SQLException.
        String p_query = "SELECT " + databaseTable + ".* FROM " + databaseTable + " WHERE _id"
                + " BETWEEN " + from + " AND " + to + "  ORDER BY _id";
        Cursor c = null;
        try {
            c = db.rawQuery(p_query, null);
        } catch (SQLException e) {
            Logger.log(LogLevel.ERROR.minCode, LOG_TAG,
                    "Get cursor for table " + databaseTable + " failed: " + e.getMessage(), e);
        }
        return c;
    }

    /**
     * @param cursor the data to convert
     * @return populated array based on cursor
     */
    protected static String[][] toStringArray(Cursor cursor) {
        String[][] databaseItems = null;
        try {
            // This method closes the cursor it is given, so callers must not use it afterwards. An
            // empty cursor yields null rather than an empty array.
            if (cursor.moveToFirst()) {
                final int iIMEI = cursor.getColumnCount();
                final int iPer = cursor.getCount();
                // One row per cursor row and one column per cursor column, every value read as a
                // string: 3 rows of 4 columns give a 3×4 array.
                databaseItems = new String[iPer][iIMEI];
                for (int i = 0; i < iPer; i++) {
                    for (int j = 0; j < iIMEI; j++) {
                        databaseItems[i][j] = cursor.getString(j);
                    }
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            Logger.log(LogLevel.ERROR.minCode, LOG_TAG, "Get cursor data failed: " + e.getMessage(), e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return databaseItems;
    }

    private static long getDatabaseFileSize(Context context, String databaseName) {
        File dBFile = context.getDatabasePath(databaseName);
        // File.length gives 0 when the file does not exist, so a missing database adds nothing to
        // the total.
        return dBFile.length();
    }

    protected static boolean checkDatabaseSize(Context cont, String databaseName) {
        long archiveZIPSize = AppInfo2.getArchiveFileSize(cont);
        long dBfileSize = getDatabaseFileSize(cont, databaseName);

        long totalSize = dBfileSize + archiveZIPSize;
        // The hard check comes first, so a hard breach never sets the soft flag. With the default
        // limits, a total of 6,000,000 bytes sends one soft broadcast and returns false. A total
        // of 9,000,000 bytes sends a hard broadcast and returns true on every call.
        if (totalSize >= getHardFileSizeLimit()) {
            broadcastSizeLimitExceeded(cont, true);

            return true;
        }
        //Only send one soft limit warning until the flag is reset
        else if (totalSize >= getSoftFileSizeLimit() && !isFileSizeWarningSent()) {
            broadcastSizeLimitExceeded(cont, false);
            setFileSizeWarningSent(true);
        }

        return false;
    }

    private static boolean isFileSizeWarningSent() {
        return fileSizeWarningSent;
    }

    /**
     * Passing false re-arms the soft warning, so the next checkDatabaseSize over the soft limit
     * broadcasts again.
     */
    protected static void setFileSizeWarningSent(boolean warning) {
        fileSizeWarningSent = warning;
    }

    private static void broadcastSizeLimitExceeded(Context cont, boolean HardOrSoft) {
        Intent intent = new Intent();
        intent.setAction(BroadcastActionNames.getMaximumDBFileSizeLimitExceeded_Action());
        // The extra is true for the hard limit and false for the soft limit.
        intent.putExtra(BroadcastActionNames.getSoftOrHard(), HardOrSoft);
        LocalBroadcastManager.getInstance(cont).sendBroadcast(intent);
    }

    protected static long getSoftFileSizeLimit() {
        return softFileSizeLimit;
    }

    protected static void setSoftFileSizeLimitation(long byteLimit) throws TUException {
        // Accepts 5242880 up to the smaller of the current hard limit and 10485760. With the
        // default hard limit of 8388608, a request for 9,000,000 is rejected until the hard limit
        // is raised first.
        if (byteLimit >= HARD_FILE_SIZE_MIN && byteLimit <= hardFileSizeLimit && byteLimit <= SOFT_FILE_SIZE_MAX) {
            softFileSizeLimit = byteLimit;
        } else {
            throw new TUException("Specified value is below minimum or above maximum threshold. See the " +
                    "Documentation for help.");
        }
    }

    protected static long getHardFileSizeLimit() {
        return hardFileSizeLimit;
    }

    protected static void setHardFileSizeLimitation(long byteLimit) throws TUException {
        // Accepts the larger of 8388608 and the current soft limit, up to 16777216, so lowering
        // the hard limit below the soft limit is refused.
        if (byteLimit >= SOFT_FILE_SIZE_DEFAULT && byteLimit >= softFileSizeLimit && byteLimit <= HARD_FILE_SIZE_MAX) {
            hardFileSizeLimit = byteLimit;
        } else {
            throw new TUException("Specified value is below minimum or above maximum threshold. See the " +
                    "Documentation for help.");
        }
    }

}
