package com.pritavex.sdk.framework;

/**
 * Handles SDK errors: logs them, counts them per error period and shuts the
 * SDK down once too many errors occurred within one period.
 */
class ErrorReporter {

    /**
	 * Number of error occurring in the time period in which the SDK wasn't
	 * stopped.
	 */
	private static final int MAX_ERROR_COUNT = 3;

	/**
	 * Number of days in period errors are being accounted for
	 */
	private static final int DEFAULT_ERROR_PERIOD_DAYS = 1;
	/**
	 * 24 × 60 × 60 × 1000 ms; multiplied by the period length in days to get the period in
	 * milliseconds.
	 */
	private static final long MILLIS_PER_DAY = 86400000L;

	/**
	 * Set through setLogger, which also routes all Logger output into logCodedError.
	 */
	private static BaseLogger logger;
	
	private static BaseLogger getLogger() {
		if (logger != null)  {
			return logger;
		}
		else 
		{
			// The recursive call returns only once a logger has been set, so this depends on
			// AutomatedCollector.initLogging ending up in setLogger.
			AutomatedCollector.initLogging();
			return getLogger();
		}
	}
	
	static void setLogger(BaseLogger logger) {
		ErrorReporter.logger = logger;
		// From here on every Logger.onLog call goes through logCodedError, so error-level logs
		// count toward the shutdown limit.
		registerLogListener();
	}
	
	/**
	 * When the ErrorReporter is initialized, we want to be able to handle errors
	 * as they come.  So we register all the errors to go our route.
	 */
	private static void registerLogListener() {
		Logger.setListener(new Logger.LogListener() {

			@Override
			public void onLog(int code, String tag, String message, Exception exception) {
				ErrorReporter.logCodedError(code, tag, message, exception);
			}

			
		});
	}
	
	/**
	 * Gets the number of days in which errors will be accounted for and then reset
	 * and restart the tracking
	 */
	static int getErrorPeriodDays() {
		return DEFAULT_ERROR_PERIOD_DAYS;
	}

	/**
	 * Queries what is the threshold number of errors before the SDK should be
	 * shutdown
	 */
	static int getMaxErrorCount() {
		// The logger's level value is used as the error threshold; Integer.MIN_VALUE or the
		// default error code fall back to MAX_ERROR_COUNT, so 3 errors in one period then stop the
		// SDK.
		int errors = getLogger().getLogLevel(SdkState.getContext());
		if (errors == Integer.MIN_VALUE ||
			errors == TUException.getDefaultErrorCode()) 
		{
			return MAX_ERROR_COUNT;
		}
		else 
		{
			return errors;
		}
	}

	/**
	 * if the number of errors exceeds the error threshold, shutdown the SDK
	 */
	@SuppressWarnings("UnusedReturnValue")
	private static boolean handleErrorLimit() {
		long currentTime = System.currentTimeMillis();
		boolean shutdown = false;
		// Expiry is checked before counting so the first error of a new period is counted as 1,
		// not added to the old total.
		resetErrorsIfExpired(currentTime);
		int numErrors = incrementErrorCount();

		// With a threshold of 3, the third error in a period stops the SDK, and every later error
		// in the same period stops it again.
		if (numErrors >= getMaxErrorCount()) {
			try {
				// The kill switch is persisted before stopping; resetErrorsIfExpired clears it
				// when a new period starts.
				PreferenceStore.setKillSwitchActivated(SdkState.getContext(), true);
				AutomatedCollector.stopSdk(false, true);
			} catch (TUException e) {
				e.printStackTrace();
			}
			// Shutdown is reported even if stopSdk threw, so the caller still skips logging this
			// error.
			shutdown = true;
		}
		return shutdown;

	}

	/**
	 * Resets the error count if the current error period has elapsed
	 * 
	 * @param long    currentTime The current time in milliseconds
	 * @return boolean True if the error period has expired and the error counter
	 *         was reset.
	 */
	static boolean resetErrorsIfExpired(long currentTime) {
		boolean expired = isErrorPeriodExpired(currentTime);
		if (expired) {
			setErrorPeriodStart(currentTime);
			resetErrorCount();
			// Clearing the kill switch here lets the SDK run again once a full error period has
			// passed.
			PreferenceStore.setKillSwitchActivated(SdkState.getContext(), false);
		}
		return expired;
	}

	/**
	 * Increments the number of errors logged in the current error period
	 * 
	 * @return int The updated count of errors
	 */
	static int incrementErrorCount() {
		int count = PreferenceStore.getErrorCountInPeriod(SdkState.getContext());
		count++;
		return PreferenceStore.setErrorCountInPeriod(SdkState.getContext(), count);
	}

	/**
	 * Resets the error count to 0
	 */
	static int resetErrorCount() {
		return PreferenceStore.setErrorCountInPeriod(SdkState.getContext(), 0);
	}

	/**
	 * Updates the start timestamp of the current error period
	 * 
	 * @param long    currentTime The current time in milliseconds
	 */
	static void setErrorPeriodStart(long currentTime) {
		PreferenceStore.setErrorPeriodStart(SdkState.getContext(), currentTime);
	}

	/**
	 * Checks whether the current error period has expired and errors should begin
	 * being logged under a new error period
	 * 
	 * @param long    currentTime The current time in milliseconds
	 * @return boolean True if the error period has expired
	 */
	static boolean isErrorPeriodExpired(long currentTime) {
		long dayStart = PreferenceStore.getErrorPeriodStart(SdkState.getContext());
		long errorPeriodInMs = getErrorPeriodDays() * MILLIS_PER_DAY;
		// Inclusive bound: with a start at T and a one day period, the period ends at exactly T +
		// 86,400,000 ms.
		return currentTime >= (dayStart + errorPeriodInMs);
	}

	/**
	 * Logs an error consisting of a throwable and a message.
	 * 
	 * @param int       code The log level code
	 * @param String    tag   The errors tag
	 * @param String    msg  message or error text
	 * @param Throwable tr   The exception or error
	 */
	protected static boolean logCodedError(int code, String tag, String msg, Throwable tr) {
		if (!SdkState.isLoggerInitialized()) { return false; }
		boolean errorFail = false;
		// Only error-level codes count toward the limit; other levels are only logged.
		if (LogLevel.isErrorCode(code)) {
			errorFail = ErrorReporter.handleErrorLimit();
		}
		// An error that stopped the SDK is not logged, and true is returned.
		if (!errorFail) {
			if (tr != null) {
				DbErrorType tudbError = AppInfo2.getDbErrorType(tr);
				if (tudbError != DbErrorType.NOT_DB_ERROR) {
					AutomatedCollector.startDbRepair(tudbError);
				}
			}
			String returnTag = tag;
			if (LogLevel.isErrorCode(code)) {
				int errorCount = PreferenceStore.getErrorCountInPeriod(SdkState.getContext());
				// The tag gets the period's error count appended, e.g. "tag: 2".
				returnTag = tag + ": " + errorCount;
			}
			getLogger().logWithThrowable(code, returnTag, msg, tr);
		}
		return errorFail;
	}

	
	/**
	 * Logs an error consisting of a stack trace and a message.
	 * 
	 * @param String    tag        The errors tag
	 * @param String    msg        message or error text
	 * @param String    stackTrace The stack trace of the error
	 */
	protected static boolean logErrorStackTrace(String tag, String msg, String stackTrace) {
		if (!SdkState.isLoggerInitialized()) { return false; }
		// Every call counts as an error, whatever its level.
		boolean errorFail = ErrorReporter.handleErrorLimit();
		if (!errorFail) {
			int errorCount = PreferenceStore.getErrorCountInPeriod(SdkState.getContext());
			String returnTag = tag + ": " + errorCount;
			getLogger().logErrorWithStack(returnTag, msg, stackTrace);
		}
		return errorFail;
	}
	
	
	/**
	 * Logs an error consisting of a throwable and a message.
	 * 
	 * @param String    tag   The errors tag
	 * @param String    msg  message or error text
	 * @param Throwable tr   The exception or error
	 */
	protected static boolean logThrowableError(String tag, String msg, Throwable tr) {
		boolean errorFail = false;
		if (!SdkState.isLoggerInitialized()) { return false; }
		// Every failure passed here counts toward the limit, including the preference and filter
		// failures reported from this package.
		errorFail = ErrorReporter.handleErrorLimit();
		if (!errorFail) {
			// Database errors start a repair before logging; no repair starts once the limit has
			// stopped the SDK.
			if (tr != null) {
				DbErrorType tudbError = AppInfo2.getDbErrorType(tr);
				if (tudbError != DbErrorType.NOT_DB_ERROR) {
					AutomatedCollector.startDbRepair(tudbError);
				}
			}
			int errorCount = PreferenceStore.getErrorCountInPeriod(SdkState.getContext());
			String returnTag = tag + ": " + errorCount;
			getLogger().logError(returnTag, msg, tr);
		}
		return errorFail;
	}
	
	static void logWarning(String tag, String msg) {
		// Non-error levels are dropped until the logger is initialized and never count toward the
		// limit.
		if (!SdkState.isLoggerInitialized()) { return; }
		getLogger().logWarning(tag, msg);
	}
	
	protected static void logInfo(String tag, String msg) {
		if (!SdkState.isLoggerInitialized()) { return; }
		getLogger().logInfo(tag, msg);
	}
	
	protected static void logDebug(String tag, String msg) {
		if (!SdkState.isLoggerInitialized()) { return; }
		getLogger().logDebug(tag, msg);
	}



}
