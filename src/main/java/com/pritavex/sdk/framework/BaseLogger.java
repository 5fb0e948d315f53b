package com.pritavex.sdk.framework;

import android.content.Context;
import android.util.Log;

/**
 * 
 * Base class for logger implementations.
 * 
 */
abstract class BaseLogger {

	 /**
   * 
   * Writes an event without a stack trace.
   * 
   * @param logLevel a parameter used to categorize the severity of an event.
   * @param logTag a string parameter to categorize an event, usually based on component.
   * @param msg the actual description of the event being logged.
   */
  final protected void write( int logLevel, String logTag, String msg){		
      // An empty string, never null, stands for no stack trace, so implementations always receive
      // a non-null value.
      write( logLevel, logTag, msg, "");
  }
  
  /**
   * 
   * This is where each API will implement it's logger implementation.
   * 
   * @param logLevel a parameter used to categorize the severity of an event.
   * @param logTag a string parameter to categorize an event, usually based on component.
   * @param msg the actual description of the event being logged.
   * @param stackTrace an exception stack trace if applicable.
   */
  abstract protected void write( 	int logLevel, 
														String logTag, 
														String msg, 
														String stackTrace );
  

  
  /**
   * 
   * Logs an error together with the given stack trace.
   * 
   * @param logTag a string parameter to categorize an event, usually based on component.
   * @param msg the actual description of the event being logged.
   * @param stackTrace an exception stack trace.
   */
  final protected void logErrorWithStack( String logTag, String msg, String stackTrace)
  {
      // Takes an already formatted trace, unlike logError, which formats a Throwable.
      write( LogLevel.ERROR.minCode, logTag, msg, stackTrace);
  }
  

  
  /**
   * The level comes from ConfigAccessor for the given context, not from Logger's session config.
   */
  protected int getLogLevel( Context cont)
  {
  		ConfigAccessor confAcc = ConfigAccessor.getInstance( cont);
      return confAcc.getLogLevel();
  }
  
  final protected void logError( String logTag, String msg, Throwable tr)
  {
    logWithThrowable( LogLevel.ERROR.minCode , logTag, msg, tr);
  }

  /**
   * A null throwable goes through the three-argument write and arrives as an empty trace.
   * Log.getStackTraceString also returns an empty string when an UnknownHostException is anywhere
   * in the cause chain.
   */
  final protected void logWithThrowable( int logLevel, String logTag, String msg, Throwable tr)
  {
    if( tr == null){
      write(	logLevel, logTag, msg);
    }else{
      write( logLevel, logTag, msg, Log.getStackTraceString( tr));
    }
  }
  
  /**
   * The warning, info and debug helpers take no throwable and always send an empty stack trace.
   */
  final protected void logWarning( String logTag, String msg)
  {
      write( LogLevel.WARNING.minCode , logTag, msg);
  }
  
  final protected void logInfo( String logTag, String msg)
  {
      write( LogLevel.INFO.minCode, logTag, msg);
  }
  
  final protected void logDebug( String logTag, String msg)
  {
      write(	LogLevel.DEBUG.minCode, logTag, msg);
  }
  
  
  /**
   * Stop logging.
   */
  abstract protected void stopLogging();
  
  /**
   * Exports the stored logs.
   */
  abstract protected void exportLogs();
  
  /**
   * Start logging.
   */
  abstract protected void startLogging ();
  
  /**
   * 
   * Configures where logging is written.
   * 
   * @param isLocationLog determines the file we'll write to
   * @param stripDate whether the file path is derived without the timestamp
   */
  abstract protected void setLogging( boolean isLocationLog, boolean stripDate);
}
