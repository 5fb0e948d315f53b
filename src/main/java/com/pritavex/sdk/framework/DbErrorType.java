package com.pritavex.sdk.framework;

/**
 * Kinds of database failure, mapped from exceptions by AppInfo2.getDbErrorType. DbErrorHandler
 * repairs by kind; DB_DISK_IO_ERROR and DB_DISK_MALFORMED share one path.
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
