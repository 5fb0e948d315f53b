package com.pritavex.sdk.framework;

/**
 * Kinds of database failure, mapped from exceptions by AppInfo2.getDbErrorType. Each one takes
 * its own repair path in DbErrorHandler.
 */
enum DbErrorType {
    NOT_DB_ERROR,
    DB_CANTOPEN,
    DB_DISK_FULL,
    DB_DISK_IO_ERROR,
    DB_DISK_MALFORMED,
    DB_LOCKED,
    DB_READ_ONLY,
    DB_SQL_EXCEPTION
}
