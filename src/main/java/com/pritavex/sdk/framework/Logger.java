/*
 * Keeps one BaseLogger per SDK reporting name in a static map and routes log messages. init
 * records the current config and creates a TULoggerImpl the first time a name is seen.
 * startLogging and stopLogging then act on the logger registered under the current config's name.
 * log sends every message to the listener when one is set. Otherwise it writes error, warning and
 * info codes to LogCat and drops all other levels.
 */
package com.pritavex.sdk.framework;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * Logger is our primary logging class. One logger is kept per SDK reporting name.
 * Without a listener, messages go to LogCat according to their level.
 *
 */
final class Logger {


	/* Fields */
	private static final Map<String, BaseLogger>	loggers				= new HashMap<String, BaseLogger>();
	private static LogSessionConfig	currentConfig			= null;
	private static LogListener		listener				= null;
	
	private Logger()  {	}
	
	/* Initialization methods */
	protected static BaseLogger init( LogSessionConfig initWith)
	{
			// Stored before validation, so a null or nameless config still replaces the previous
			// one; start and stop then find no logger.
			currentConfig	= initWith;
			
			if( initWith == null || initWith.getSdkReportingName() == null || initWith.getSdkReportingName().isEmpty() )
			{return null;}

			final String repName = initWith.getSdkReportingName();

			// A repeated init with the same name keeps the first logger, and the new config is not
			// applied to it.
			if( ! loggers.containsKey( repName))
			{
					final BaseLogger newLogger	= new TULoggerImpl( initWith); 
					loggers.put( repName, newLogger);
			}			
			return getLogger( repName);
	}
	
	protected static void clearLoggers () { loggers.clear(); }
	
	protected static BaseLogger getLogger( String sdkReportingName )
	{
			if (sdkReportingName == null || sdkReportingName.isEmpty() ){ return null;}
			return loggers.get( sdkReportingName );
	}
	
	protected interface LogListener
	{
			void onLog( int level, String tag, String msg, Exception e);
	}
	
	protected static void setListener( LogListener TULoggerListener)
	{
			listener	= TULoggerListener;
	}
	
	protected static void log( int level, String tag, String msg, Exception e)
	{
			// A registered listener takes priority, and such messages never reach LogCat.
			if( Logger.listener != null)
			{
					Logger.listener.onLog( level, tag, msg, e);
			}
			else if(LogLevel.isErrorCode( level))
			{
					Log.e( tag, msg, e);
			}
			else if(LogLevel.isWarningCode( level))
			{
					Log.w( tag, msg, e);
			}
			else if(LogLevel.isInfoCode( level))
			{
					Log.i( tag, msg, e);
			}		
	}	
	
	protected static boolean hasPendingExportLogs(Context cont) {
        boolean hasPendingLogExport = false;
        try {
            
            if (cont != null) {
                String hasPendingExportLogs = SdkSettings.getStringPref(cont, "sharedPreferencePendingExportLogs");
                // Boolean.valueOf yields true only for "true" in any letter case; a missing
                // preference (null) gives false.
                hasPendingLogExport = Boolean.valueOf(hasPendingExportLogs);
            }
        } catch (Exception e) {
            hasPendingLogExport = false;
        }
        return hasPendingLogExport;
    }
	
	
	protected static void startLogging()
	{
			if( currentConfig != null)
			{
					final BaseLogger logger = Logger.getLogger( Logger.currentConfig.getSdkReportingName() );
					if( logger != null) { logger.startLogging(); }
			}
	}
	protected static void stopLogging()
	{
			if( currentConfig != null)
			{
					final BaseLogger logger = Logger.getLogger( Logger.currentConfig.getSdkReportingName() );
					if( logger != null) { logger.stopLogging(); }
			}
	}
}
