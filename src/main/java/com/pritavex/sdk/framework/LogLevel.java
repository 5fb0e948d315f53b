/*
 * Four bands of inclusive integer codes; callers log with a band's minCode or maxCode, and the
 * checks test membership, so 250 is a warning code and 400 is none.
 */
package com.pritavex.sdk.framework;

enum LogLevel {
  ERROR(100, 199),
  WARNING(200, 299),
  INFO(300, 399),
  DEBUG(400, 999);

  protected final int minCode;
  protected final int maxCode;

  LogLevel(int lowIn, int highIn) {
    minCode = lowIn;
    maxCode = highIn;
  }

  protected static boolean isErrorCode(int code) {
    return ERROR.minCode <= code && code <= ERROR.maxCode;
  }

  protected static boolean isWarningCode(int code) {
    return WARNING.minCode <= code && code <= WARNING.maxCode;
  }

  protected static boolean isInfoCode(int code) {
    return INFO.minCode <= code && code <= INFO.maxCode;
  }
}
