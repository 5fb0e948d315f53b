/*
 * Buffers pipe-delimited log lines in memory, appends them to a per-session log file on a
 * background executor, and packages the log file with a device-info JSON into a zip that
 * ExportUploader sends over Wi-Fi. A warning or error, or a log size at or above the flush
 * threshold, makes write hand the buffer to LogWriteTask; for errors and over-threshold sizes that
 * task then calls startLogging, which goes through queueExport, ExportRunner, exportLogs,
 * finishExport and performUpload. stopLogging takes a second route through startExport and
 * UploadTask into the same performUpload. Shared state is the exporting and initialized flags, the
 * measured log size with its limit flag, and a failed-attempt counter that disables exports until
 * a one-hour timer re-enables them. The pending-export and has-error flags are also kept in
 * preferences.
 */
package com.pritavex.sdk.framework;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TULogger implementation class. Designed to handle all file I/O. Exports
 *  as necessary.
 *  
 * This version is customized to store and retrieve logs via json objects.
 */
final class TULoggerImpl extends BaseLogger {

    /** TULoggerImpl class tag for logging */
    private static final String LOG_TAG               = "TULoggerImpl";

    /** Run-time debugging logging enabled flag */
    static final boolean        DEBUG_ENABLED         = true;

    /** Log directory size in bytes above which new lines are no longer written */
    private static final long   MAX_LOG_BYTES         = 1048576L;

    /** Write the buffered lines to the log file when size exceeds this threshold in bytes */
    private static final long   FLUSH_THRESHOLD_BYTES = 524288L;
    
    /**
     * Set when an export is queued or started; exportLogs clears it on each of its paths and
     * UploadTask clears it after uploading; queueExport and startExport do nothing while it is
     * set.
     */
    private volatile boolean exporting = false;
    /**
     * Starts as the recursive size of the whole session directory (log, info and any zip);
     * LogWriteTask then adds each written line's character count plus one for the newline.
     */
    private long                currentLogSize;
    private BufferedWriter      logWriter;
    /**
     * Once true, LogWriteTask still opens and flushes the file but writes none of the drained
     * lines; only initialize, through updateSizeFlag, can clear it again.
     */
    private boolean             sizeLimitReached;
    /** LogBuffer for faster logging */
    private LogBuffer           logBuffer             = null;

    /**
     * Delay before ExportTimerTask re-enables exports after disableExport: 60 × 60 × 1000 =
     * 3,600,000 ms.
     */
    private long                exportIntervalMs      = 3600000l;             // 1 hour
    /**
     * shouldExport allows an export while failedExportAttempts is below this; with 3, counts 0, 1
     * and 2 pass and the third failure blocks further exports.
     */
    private int                 maxExportAttempts     = 3;                    // default 3 attempts
    private boolean             exportEnabled         = true;
    /**
     * In-memory copy of the "GetHasErrorInLogs" preference; setLogging archives a changed device's
     * logs only when this is true.
     */
    private boolean             hasErrorInLogs        = false;

    /**
     * Raised by finishExport and UploadTask on a failed upload; reset to zero on success and by
     * resetExportState.
     */
    private int                 failedExportAttempts  = 0;
    private final LogSessionConfig config;

    /**
     * Shared by every logger instance. Each ExportRunner exports the logger that was pending
     * when the runner was created.
     */
    private static BaseLogger   pendingExportLogger   = null;

    /**
     * The field initializer reads the static pendingExportLogger when the runner is constructed,
     * and queueExport assigns that static just before constructing it, so each runner keeps the
     * logger that queued it even if another instance overwrites the static before the runner
     * executes.
     */
    static class ExportRunner implements Runnable {
        /** The logger pending when this runner was created. */
        private final BaseLogger logger = pendingExportLogger;

        @Override
        public void run() {
            // The logger is captured when the runner is created, not when it executes.
            if (logger != null) {
                // exportLogs repeats the empty and Wi-Fi checks under EXPORT_LOCK, because
                // conditions may have changed while the runner waited in the network queue.
                logger.exportLogs();
            }
        }
    }

    /**
     * At most one live timer per logger; scheduleExportTimer cancels the previous one before
     * creating a new one.
     */
    private Timer               exportTimer;
    /**
     * write drops every message while this is false; setLogging clears it before deleting files,
     * and initialize sets it again once the directory and info file exist.
     */
    private volatile boolean    initialized           = false;

    /**
     * Constructs a new TULogger object.
     * 
     * @param config
     *            the log session configuration
     */
    TULoggerImpl(LogSessionConfig config) {
        this.config = config;
        this.logBuffer = new LogBuffer();
        // Must run before setLogging below, which reads hasErrorFlag to decide whether logs from a
        // previous device are archived.
        this.loadErrorFlag();
        // Creates the directory and info file first, so isDeviceChanged can read an info file that
        // was either written just now or survived from an earlier run.
        this.initialize();
        // With loggingShouldStop true this returns at once unless the stored device id differs
        // from the current one; preserve keeps existing zip archives.
        this.setLogging(true, true);
    }

        
    //returns true if the device id in the info file differs from the current device id
    private boolean isDeviceChanged()
    {
    	try {
	        // readInfoJson returns null when the file is missing or unparsable, which the check
	        // below treats as no change.
	        JSONObject json = this.readInfoJson();
	        
	        //no info json yet
	        if (json == null) {
	            return false;
	        }
	        
	        // getString throws JSONException when the key is absent, so a missing deviceId is
	        // caught below and also counts as unchanged.
	        String deviceIdFromFile = json.getString("deviceId");
	        
	        if(deviceIdFromFile != null){
		        if(deviceIdFromFile.equals(DeviceInfo.getDeviceId(config.getContext())))
		        {
		        	return false;
		        }
		        else
		        {
		        	return true;
		        }
	        }
    	} catch (JSONException e) {
    		this.logToLogcat(LogLevel.WARNING.minCode, LOG_TAG, "There was an issue initializing logger#1.");
            e.printStackTrace();
        }
    	
    	// Reached only after the exception path, so any failure to read the id leaves existing
    	// logs in place.
    	return false;
    }
    
    // //////////////////////////
    // Helper Methods //
    // //////////////////////////

    /**
     * Writes the recursive disk size for a directory
     * 
     * @param dir
     *            the directory being measured
     * 
     * @return the the disk size
     */
    private static long directorySize(File dir) {
        // Missing paths, and listFiles returning null (a non-directory or an I/O error), both
        // count as zero bytes.
        if (dir.exists()) {
            long result = 0;
            File[] fileList = dir.listFiles();
            if(fileList == null)
            {
            	return 0;
            }
            for (int i = 0; i < fileList.length; i++) {
                // Recursive call if it's a directory
                if (fileList[i].isDirectory()) {
                    // Subdirectories are summed recursively, so nested files count toward
                    // MAX_LOG_BYTES as well.
                    result += directorySize(fileList[i]);
                } else {
                    // Sum the file size in bytes
                    result += fileList[i].length();
                }
            }
            return result;
        }
        return 0;
    }

    /**
     * True only when "messages" is present and is a non-empty JSONArray; any other value type
     * throws ClassCastException, which is caught and yields false.
     */
    static boolean hasMessages(JSONObject objectToSend) {
        boolean hasMessages = false;
        if (objectToSend != null) {
            if (objectToSend.has("messages")) {
                Object o;
                try {
                    o = objectToSend.get("messages");
                    JSONArray jsa = (JSONArray) o;
                    int length = jsa.length();
                    if (length > 0) {
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return hasMessages;
    }

    /**
     * Static, so initialization of every logger instance is serialized, including the calls made
     * from setLogging, finishExport and UploadTask.
     */
    private static final Object INIT_LOCK = new Object();
    private void initialize() {
        synchronized (INIT_LOCK) {
            if (isConfigValid() == false) {
                if(TULoggerImpl.DEBUG_ENABLED) {
                    this.logToLogcat(LogLevel.WARNING.minCode, TULoggerImpl.LOG_TAG, "TULogger configuration invalid.  Logger not initialized.");
                }
                return;
            }

            // Create all the paths if necessary
            if (!this.config.getDirectory().exists()) {
                // If the directory cannot be created, initialized keeps its previous value (false
                // for a new logger), so write discards messages.
                if (this.config.getDirectory().mkdirs() == false) {
                    return; // if can't make file directory, ignore
                }
            }

            // An existing info file is kept as-is; otherwise it is written now, and if that write
            // fails the logger is not marked initialized.
            if (this.config.getInfoFile().exists() || this.writeInfoFile()) { // Create and write device info file

                // Size is measured before the flag so updateSizeFlag compares the fresh directory
                // total.
                this.measureLogSize();

                this.updateSizeFlag();

                this.initialized = true;
            }
        }
    }

    private void updateSizeFlag() {
        // Strictly greater here while write uses >=, so at exactly 1,048,576 bytes initialization
        // leaves the flag false and the next write sets it.
        this.sizeLimitReached = currentLogSize > TULoggerImpl.MAX_LOG_BYTES;
    }

    private void measureLogSize() {
        File dir = this.config.getDirectory();
        this.currentLogSize = directorySize(dir);
    }

    /**
     * Requires the config, its context and every string or file it returns to be non-null; the GPS
     * version is not checked.
     */
    private boolean isConfigValid() {
        if (this.config == null) {
            return false;
        }
        if (this.config.getContext() == null) {
            return false;
        }
        if (this.config.getDbVersion() == null) {
            return false;
        }
        if (this.config.getDeploymentKey() == null) {
            return false;
        }
        if (this.config.getInfoFile() == null) {
            return false;
        }
        if (this.config.getDirectory() == null) {
            return false;
        }
        if (this.config.getLogFile() == null) {
            return false;
        }
        if (this.config.getSdkReportingName() == null) {
            return false;
        }
        if (this.config.getSdkVersion() == null) {
            return false;
        }
        return true;
    }
      
    /**
     * Creates the file that stores the device information.
     * 
     * @return true if the file was written
     */
    private boolean writeInfoFile() {
        
        try {
            // Overwrites rather than appends; the DeviceInformation JSON written here is what
            // readInfoJson parses and isDeviceChanged compares deviceId against.
            Writer writer = new OutputStreamWriter(new FileOutputStream(this.config.getInfoFile(), false), "UTF-8");
            BufferedWriter bw = new BufferedWriter(writer);
            bw.write(new DeviceInformation(this.config).toJson());
            bw.flush();
            bw.close();
            return true;
        } catch (IOException e) {
            if(TULoggerImpl.DEBUG_ENABLED) {
                e.printStackTrace();
            }
            return false;
        }

    }
    
    private static final Object ARCHIVE_LOCK = new Object();
    
    /**
     * Archives the logs if requested and the device changed, then deletes the
     * log files and re-initializes the logger.
     */
    @Override
    protected void setLogging(boolean loggingShouldStop, boolean preserve) {
    	synchronized(ARCHIVE_LOCK) {	
	    	// Example: (true, true) on the same device gives archiveLogs false, so the next check
	    	// returns without touching any file.
	    	boolean archiveLogs = loggingShouldStop && this.isDeviceChanged();
	    	
	    	if (loggingShouldStop && !archiveLogs) {
	            return;
	        }
	    	
	    	// A changed device's old logs are zipped only if the log file has content and the
	    	// persisted error flag is set; otherwise they are simply deleted below.
	    	if(archiveLogs && (this.config.getLogFile().length() > 0l ) && this.hasErrorFlag()){
	    		buildArchive();
	    	}

	        // Stops write from accepting lines while the files underneath it are being removed.
	        this.initialized = false;
	
	        File[] theList = this.config.getDirectory().listFiles();
	        
	        if(theList == null)
	        {
	        	// With no listing, the method ends with initialized still false, so logging stays
	        	// off until another initialize call.
	        	return;
	        }
	        
	        for (File f : theList) {		            	
	        	// Any name containing ".zip" is kept when preserve is true, so a pending archive
	        	// survives a reset.
	        	if(preserve && f.getName().contains(".zip")){
	        		continue;
	        	}
	        	
	        	if (f.isFile() && !f.delete()) {
	        		// The first failed delete aborts the reset, leaving initialized false and the
	        		// pending and error flags unchanged; directories are skipped by the isFile
	        		// check.
	        		return;
	        	}
	        }
	        
	        // The info file was deleted above, so this writes a fresh one for the current device
	        // and remeasures the size from what remains.
	        this.initialize(); // full initialization is fine
	        this.setPendingExport(false);
	        this.setErrorFlag(false);
    	}
    }
    
    /**
     * Matches archives named by buildArchive: for log file "X.tlog" with timestamp 1000 the zip is
     * "X.tlog_1000.zip", which contains both "tlog_" and ".zip".
     */
    protected boolean hasArchive(){
        File[] theList = this.config.getDirectory().listFiles();
        if(theList == null){
        	return false;
        }
        
    	for (File f : theList) {
            if(f.getName().contains("tlog_") && f.getName().contains(".zip")){
            	return true;
            }
        }
    	
    	return false;
    }	

    private static final Object CHECK_LOCK = new Object();
    @Override
    protected void stopLogging() {
    	synchronized (CHECK_LOCK) {
	    	// A missing log file also reports length 0, so it counts as having no open logs.
	    	boolean noOpenLogs = this.config.getLogFile().length() == 0l;    	
	    	boolean hasArchives = this.hasArchive();
	                        	
	    	if(noOpenLogs && hasArchives == false){
	            // Nothing to report, so the session is reset while keeping any zip files.
	            this.setLogging(false, true);
	    	} else {
		    	// True only when the log file is empty and an archive exists, which makes
		    	// performUpload send the existing zip instead of building a new one.
		    	boolean onlyArchiveAvailable = noOpenLogs && hasArchives;	//only when there is no open log
		    	this.startExport(onlyArchiveAvailable);
	    	}  	    	
    	}   
    }
    
    private static final Object EXPORT_LOCK = new Object();
    @Override
    protected void exportLogs() {     	
    	// Runs on the network queue thread through ExportRunner and performs the upload
    	// synchronously while holding this lock.
    	synchronized(EXPORT_LOCK) {
	    	boolean noOpenLogs = this.config.getLogFile().length() == 0l;    	
	    	boolean hasArchives = this.hasArchive();    	
	    	
	    	if(noOpenLogs && hasArchives == false){
	    		// queueExport set the flag before submitting the runner, so it must be cleared
	    		// here or no later export could be queued.
	    		this.exporting = false;
	    		return;
	    	}
	    	
	    	// May switch exports off and start the re-enable timer when the failed-attempt limit
	    	// has been reached.
	    	boolean shouldExport = this.shouldExport(); //this checks upload attempts
	    	boolean onWifi = ConnectionInformation.isOnWifi(this.config.getContext());	    		    		    	
	    	
	    	if(onWifi && shouldExport){   
	    		this.exporting = true;		    		
	    		boolean onlyArchiveAvailable = noOpenLogs && hasArchives;	//only when there is no open log
	    		this.finishExport(onlyArchiveAvailable);
	    		this.exporting = false;	
	    	} else {  
	    		this.exporting = false;	
	    		// Records in preferences that logs are still waiting to be uploaded.
	    		this.setPendingExport(true);	  	   		
	    		logToLogcat(LogLevel.WARNING.minCode,"TULog", "Connect to Wifi To Upload Error Logs");
	    	}
    	}
    }

    /**
     * Reached from LogWriteTask after an error write or an over-threshold flush, so an export is
     * queued only when a log file or an archive exists.
     */
    @Override
    protected void startLogging() {    
        if(this.config.getLogFile().length() > 0l || this.hasArchive()){   // open logs or archive available
        	this.queueExport();
        } else {
	    	// no open logs, no archive to be reported
	        this.setLogging(false, true);
	    }        
    }	
    
    private static final Object QUEUE_LOCK = new Object();
    private void queueExport() {    	
			synchronized (QUEUE_LOCK) {
				// Prevents queuing a second export while one is queued or running. exportLogs
				// clears the flag on every path.
				if(exporting){
					return;
				}
		    	boolean shouldExport = this.shouldExport(); //this checks upload attempts
		    	boolean onWifi = ConnectionInformation.isOnWifi(this.config.getContext());
		    	
		        if(onWifi && shouldExport){   
		            if(this.exporting == false){
		            	this.exporting = true;
		            	
		            	
		            	// Must be assigned before new ExportRunner() below, because the runner
		            	// copies this static in its field initializer.
		            	TULoggerImpl.pendingExportLogger = this;
		            	this.logToLogcat(LogLevel.INFO.minCode, LOG_TAG, "Adding to Queue: Export Logs at time: " + System.currentTimeMillis());
		            	String networkPriority = "EXPORT_LOGS_SDK";
		            	String NAME = this.config.getSdkReportingName();
		            	// Only the reporting name "TNATAppLogs" is submitted with the app-log
		            	// priority; every other logger uses the SDK priority.
		            	if(NAME.equals("TNATAppLogs")){
		            		networkPriority = "EXPORT_LOGS_APP";
		            	}
		                NetworkQueueController.submitOperation(new ExportRunner(), networkPriority);
		            }
		        } else{
		        	String logMsg = "Unable to export at this time";
		    		if(!onWifi){
		    			logMsg = "Connect to Wifi To Upload Error Logs";
		    		}
		        	// Failing Wi-Fi or the attempt limit leaves logs on disk and records a pending
		        	// export in preferences.
		        	this.setPendingExport(true);
		        	logToLogcat(LogLevel.WARNING.minCode,"TULog", logMsg);
		        }
			}
    }

    /**
     * Static, so lines from every logger instance are buffered one at a time.
     */
    private static final Object LOG_LOCK = new Object();

    /** Replaces line breaks and the field separator so an entry stays one parsable line. */
    private static String sanitizeField(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\r", " ").replace("\n", " ").replace("|", " ");
    }

    /**
     * Logs a message with a given log type, category, message, and exception
     * stack trace
     * 
     * @param messageType
     *            the TULogger type constant (see {@link TULogger TULogger})
     * @param appType
     *            the log tag
     * @param message
     *            the text to be logged
     * @param exceptionTrace
     *            the exception stack trace
     */
    @Override
    protected void write(int messageType, String appType, String message, String exceptionTrace) {
    
        	// The whole method, including the background hand-off, runs under LOG_LOCK, so buffer
        	// order matches call order.
        	synchronized (LOG_LOCK) {
	        // Module not initialized correctly. Do nothing.
	        if (this.initialized == false) {
	            this.logToLogcat(LogLevel.INFO.minCode, LOG_TAG, "TULogger not initialized correctly.  Logging disabled.");
	            return;
	        }

	        boolean isErrorLog = LogLevel.isErrorCode(messageType);
	        boolean isWarningLog = LogLevel.isWarningCode(messageType);
                
	        // get time
	        long unixTime = System.currentTimeMillis();

            // message
	        if(exceptionTrace == null) { 
	        	// A null trace becomes an empty fourth field, keeping the field count fixed.
	        	exceptionTrace = "";    
            }
            
            // change newline to empty spaces
            try {
                String NEW_LINE = System.getProperty("line.separator");
                if (NEW_LINE == null) {
                    NEW_LINE = "\n";
                }  

                // Each entry must stay on one line because readMessages reads the file line by
                // line. The platform separator in the trace is replaced here; remaining line
                // breaks and separators in every field are replaced below.
                if(exceptionTrace.contains(NEW_LINE)) {
	            	// Only the platform separator is replaced here; sanitizeField below also
	            	// removes bare "\r" and "\n".
	            	exceptionTrace = exceptionTrace.replace(NEW_LINE, " ");
                } 
            } catch (Exception ex) {
                // If reading the property fails, the message is annotated and the trace keeps its
                // line breaks until sanitizeField.
                message += " + (Error getting sys property-NEW_LINE: " + System.getProperty("line.separator") + ")";
                        
            }
            // Removing "|" and line breaks guarantees eight fields per line, which readMessages
            // reads by fixed index.
            message = sanitizeField(message);
            exceptionTrace = sanitizeField(exceptionTrace);
            appType = sanitizeField(appType);
            String stringSingle;

            // Only error entries carry a location; every other entry stores 0.0 for all three
            // coordinates.
            if(isErrorLog){
            	
            	double LastKnownLatitude  = LocationService.getLatitude();
            	double LastKnownLongitude = LocationService.getLongitude();
            	double LastKnownAltitude  = LocationService.getAltitude();
                
                // The last known fix is used only when none of the three values equals
                // TUException's default error code; otherwise zeros are stored.
                if(LastKnownLatitude != TUException.getDefaultErrorCode() && LastKnownLongitude != TUException.getDefaultErrorCode() && LastKnownAltitude != TUException.getDefaultErrorCode()){
                	stringSingle = String.valueOf(unixTime) + "|" + String.valueOf(messageType) + "|" + message + "|" + exceptionTrace + "|" + appType + "|" 
                + String.valueOf(LastKnownLatitude) + "|" + String.valueOf(LastKnownLongitude) + "|" + String.valueOf(LastKnownAltitude);                	
                }
                else{            	
                	stringSingle = String.valueOf(unixTime) + "|" + String.valueOf(messageType) + "|" + message + "|" + exceptionTrace + "|" + appType + "|" 
                + "0.0" + "|" + "0.0" + "|" + "0.0";
                }
            }
            else{
            	// Example: time 1000, type 5, message "m", null trace and tag "T" give
            	// "1000|5|m||T|0.0|0.0|0.0".
            	stringSingle = String.valueOf(unixTime) + "|" + String.valueOf(messageType) + "|" + message + "|" + exceptionTrace + "|" + appType + "|" 
            		       	 + "0.0" + "|" + "0.0" + "|" + "0.0";
            }

	        // Snapshot of the size counted by LogWriteTask, so lines still sitting in the buffer
	        // are not included.
	        final long testPreWrite = this.currentLogSize;
	        
	        // Update size flag
	        if (testPreWrite >= TULoggerImpl.MAX_LOG_BYTES) {
	            // Once set here the flag stays true until initialize runs again.
	            this.sizeLimitReached = true;
	        }

	        if (this.logBuffer == null) {
	            this.logBuffer = new LogBuffer();
	        }
	        	        
	        // Lines are buffered even past the size limit; LogWriteTask decides whether they reach
	        // the file.
	        this.logBuffer.add(stringSingle);
	        
	        // Info and debug lines stay in memory until a warning, an error or the flush threshold
	        // forces a write.
	        if(testPreWrite >= TULoggerImpl.FLUSH_THRESHOLD_BYTES || isErrorLog || isWarningLog)
	        {
	            try {
	            	// Warnings are written without exporting; errors, and any line once 524,288
	            	// bytes are reached, also trigger export. Example: a logged size of 600,000
	            	// makes even a debug line flush and export.
	            	boolean exportAfterWrite = testPreWrite >= TULoggerImpl.FLUSH_THRESHOLD_BYTES || isErrorLog;
					// The file write happens on the general executor, so this lock is not held
					// during disk I/O.
					SdkState.getGeneralExecutor().execute(new LogWriteTask(this.logBuffer.drainLogs(), exportAfterWrite, isErrorLog));
				} catch (Exception e) {
					if(TULoggerImpl.DEBUG_ENABLED){
                		e.printStackTrace();
                	}
				}
	        }
	        
	        // Echoed to Logcat with the entry's own level and tag, after sanitizing.
	        this.logToLogcat(messageType, appType, message);
        }
    }
    
    /**
     * Appends a drained batch of lines to the session log file, then optionally records the error
     * flag and starts an export.
     */
    class LogWriteTask implements Runnable {
    	private boolean exportAfterWrite;
    	private boolean isError;
    	private List<String> lines;
    	
        protected LogWriteTask(List<String> list, boolean export, boolean isError) {    
        	this.exportAfterWrite = export;
        	this.isError = isError;
        	this.lines = list;
        }

        @Override
        public void run() {

        	BufferedWriter out = null;  
            boolean success = false;
            try {  
                // Append mode, so each batch adds to the file, which is created if absent.
                Writer writer = new OutputStreamWriter(new FileOutputStream(config.getLogFile(), true), "UTF-8");  
                out = new BufferedWriter(writer);  
            
                if (out != null) { 
                	
                	try {
                        // Past the size limit nothing is written, yet success is still set, so the
                        // error flag and export below still happen.
                        if (sizeLimitReached == false) {           	
                                for (int i = 0; i < lines.size(); i ++) {
                                    out.write(lines.get(i) + "\n");
                                    // Adds UTF-16 character counts plus one newline, not encoded
                                    // UTF-8 bytes.
                                    currentLogSize += lines.get(i).length() + 1;
                                }
                        }        
                        out.flush();
                        success = true;
                	} catch (IOException e) {
                     	if(DEBUG_ENABLED) {
                     		e.printStackTrace();
                     	}
                    } finally {
                    	try {
    						out.close();
    					} catch (IOException e) {						
    						e.printStackTrace();
    					}
                    }
                }   
                
                // The error flag and export are triggered only after a successful flush, so an I/O
                // failure neither persists the flag nor starts an upload.
                if(success){
                    if(isError){
                    	setErrorFlag(true);
                    }
                    if(exportAfterWrite){
                    	startLogging();
                    }
                }
            } catch (Exception e) {  
            	if(DEBUG_ENABLED) {
            		e.printStackTrace();
            	} 
            }  
        }
    }

    /**
     * Messages matching an entry in the {@link TULogger TULogger} will be
     * logged to Logcat with that matching type
     * 
     * @param messageType
     *            Message type as defined in {@link TULogger TULogger}
     * @param appType
     *            the log tag
     * @param message
     *            the text to be logged
     */
    private void logToLogcat(int messageType, String appType, String message) {
        // The branch order means a code matching several level checks is logged at the most severe
        // one.
        if (TULoggerImpl.DEBUG_ENABLED) {
            if (LogLevel.isErrorCode(messageType)) {
                Log.e(appType, message);
            } else if (LogLevel.isWarningCode(messageType)) {
                Log.w(appType, message);
            } else if(LogLevel.isInfoCode(messageType)){
                Log.i(appType, message);
            }else{
                Log.d(appType, message);
            }
        }
    }

    /**
     * Runs synchronously inside exportLogs and updates the attempt counter and the pending-export
     * preference from the result.
     */
    private void finishExport(boolean onlyArchiveAvailable){  
        boolean isUploadSuccessful = false;
        		
		isUploadSuccessful = this.performUpload(onlyArchiveAvailable);
		
		// buildArchive deletes the info file, and on a failed upload nothing recreates it, so this
		// restores it and remeasures the log size.
		this.initialize();
		
		if (isUploadSuccessful) {
			logToLogcat(LogLevel.INFO.minCode, "TULog", "Logs Uploaded Successfully");
			this.failedExportAttempts = 0;
			this.setPendingExport(false);
		} else {
			logToLogcat(LogLevel.WARNING.minCode, "TULog", "Logs Upload Failed");
			this.failedExportAttempts++;
			this.setPendingExport(true);
		}
    }
    
    /**
     * Used by stopLogging; unlike queueExport it runs UploadTask on the general executor and does
     * not set the pending-export preference when it declines.
     */
    void startExport(boolean onlyArchiveAvailable) {
    	boolean shouldExport = this.shouldExport(); //this checks upload attempts
    	boolean onWifi = ConnectionInformation.isOnWifi(this.config.getContext());
    	
        if(onWifi && shouldExport){   
            if(this.exporting == false){
            	this.exporting = true;
            	
            	try {
					// UploadTask sets exporting again and clears it when it finishes.
					SdkState.getGeneralExecutor().execute(new UploadTask(onlyArchiveAvailable));
				} catch (Exception e) {
					if(TULoggerImpl.DEBUG_ENABLED){
	            		e.printStackTrace();
	            	}
				}
            }
        } else{
        	String logMsg = "Unable to export at this time";
    		if(!onWifi){
    			logMsg = "Connect to Wifi To Upload Error Logs";
    		}
        	logToLogcat(LogLevel.WARNING.minCode,"TULog", logMsg);
        }
    }

    /**
     * Static, so uploads from every logger instance run one at a time.
     */
    private static final Object UPLOAD_LOCK = new Object();
    /**
     * Returns true only when an archive was uploaded; on success setLogging(false, false) deletes
     * all files including zips, and on failure the zip stays for the next attempt.
     */
    private boolean performUpload(boolean onlyArchiveAvailable){    
    	
    	synchronized(UPLOAD_LOCK){
			try { 					
				// When the log file is empty the existing zip is sent as is; otherwise
				// buildArchive folds the current log into a new or existing zip first.
				if(onlyArchiveAvailable){   //there is already an archive to be uploaded 
					File exportFile = this.findArchive();    			
			    	if (exportFile != null){
			    		if(uploadArchive(exportFile)){	//upload successful    			    			
			    			setLogging(false, false);
			    			return true;
			    		}
			    	}
				} else {	//need to combine log file and zip to archive folder before uploading
			    	File exportFile = this.buildArchive();    			
			    	if(uploadArchive(exportFile)){	//upload successful
			    		setLogging(false, false);
			    		return true;
			    	}
				}
			} catch (Exception exception) {
				// Any exception during archiving or upload is reported as a failure, which the
				// caller counts as a failed attempt.
				logToLogcat(LogLevel.WARNING.maxCode, LOG_TAG, exception.getMessage());
				return false;
			}    		
    	}
    	
    	return false;
    } 
    
    /**
     * Converts the log file into one JSON payload, deletes the log and info files, then zips it by
     * updating the existing archive or zipping the whole session directory; returns the zip or
     * null.
     */
    protected File buildArchive(){    	    	
    	//first write the logs as json to a file
        File jsonFile = null;
        
        try {
		    // Example: log file ".../X/X.tlog" at time 1000 gives JSON file ".../X/X.tlog_1000"
		    // and zip ".../X/X.tlog_1000.zip".
		    String jsonFileName = this.config.getLogFile().getAbsolutePath() + "_" + System.currentTimeMillis();       

	        String toWrite = null;
		    JSONObject objectToSend = this.buildMessagesPayload();
		    if(objectToSend == null) {
			    // No readable messages means no archive is made and the log and info files stay in
			    // place.
			    return null;
		    } 
		    
            // The JSON file is skipped only when the size limit was reached and the payload has no
            // messages.
            if (!this.sizeLimitReached || TULoggerImpl.hasMessages(objectToSend)) {
                BufferedWriter out = null;
                try {
                    jsonFile = new File(jsonFileName);
                    Writer writer = new OutputStreamWriter(new FileOutputStream(jsonFile), "UTF-8");
                    out = new BufferedWriter(writer);
                    toWrite = objectToSend.toString();
                    out.write(toWrite);
                    out.close();
                } catch (Exception e1) {
                	if(DEBUG_ENABLED){
                		e1.printStackTrace();
                	}
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e2) {
                            e2.printStackTrace();
                        }
                    }
                    if (jsonFile != null && jsonFile.isFile() && !jsonFile.delete()) {
                        Log.w(TULoggerImpl.LOG_TAG, "Could not delete file");
                    }
                    // On a write failure the partial JSON file is removed and the log and info
                    // files are left as they were.
                    return null;
                }
            }
            
            // The log content is already captured in the JSON file; the info file is recreated on
            // the next initialize.
            if(!this.config.getLogFile().delete()) {
                Log.w(TULoggerImpl.LOG_TAG, "Could not delete main config file");
            }
            if(!this.config.getInfoFile().delete()) {
                Log.w(TULoggerImpl.LOG_TAG, "Could not delete main info file");
            }
            
            //next create the new zip archive and associate files if applicable
	    	String zFileName = jsonFileName + ".zip";
	    	File zFile = new File(zFileName);
            
	    	//find previous log archive
            File oldZipFile = this.findArchive();
            if(oldZipFile != null){
        		// The new JSON is placed into the existing archive, which is then renamed to the
        		// new timestamped name so that only one zip remains.
        		AppInfo2.replaceFileInZip(oldZipFile, jsonFile);
        		if(!oldZipFile.renameTo(zFile)){
        			Log.w(LOG_TAG, "Could not rename oldZipFile");
        		}
        	}
        	else{
        		// With no earlier archive, the whole session directory is zipped into the new
        		// file.
        		AppInfo2.zipDirectory(this.config.getDirectory(), zFile );
        	}
            
            //clear uncompressed files
	    	if(jsonFile != null && jsonFile.exists() && !jsonFile.delete()){
	    		// Only the zip keeps the payload once this uncompressed copy is gone.
	    		Log.w(LOG_TAG, "Could not delete jsonFile");
	    	}
        	       
	    	// A failed rename or zip leaves no file at zFile, so null is returned.
	    	if(zFile.exists()){
	        	return zFile;
	        }
	    	else{
	    		return null;
	    	}
	    	
        } catch (IOException e) {
        	// Any exception while archiving yields null, which uploadArchive then receives.
        	Log.e(LOG_TAG, "IOException in smartZipDirectory(): " + e.getMessage());
        	e.printStackTrace();
            return null; // stop here
        } catch (Exception e){
        	Log.e(LOG_TAG, "Exception in smartZipDirectory(): " + e.getMessage());
        	e.printStackTrace();
            return null; // stop here
        }
	        
    }
    
    private File findArchive(){
    	ArrayList<File> zipFiles = AppInfo2.listFilesWithExtension(this.config.getDirectory(), "zip");
    	// More than one zip is logged as an error and the first listed is used.
    	if (zipFiles.size() >= 2){
			this.logToLogcat(LogLevel.ERROR.minCode, "TULog", "Multiple zip files found when only 1 is expected");
			return zipFiles.get(0);
		} else if(zipFiles.size() == 1){
			return zipFiles.get(0);
		} else{
			return null;
		}
    }
    
    private boolean uploadArchive(File zFile ){
        boolean isUploadSuccessful = false;
    	try {
    		// Any exception thrown by the uploader is caught below and reported as a failed
    		// upload.
    		isUploadSuccessful = ExportUploader.upload(
                    this.config.getContext(),
                    this.config.getDeploymentKey(),
                    this.config.getSdkReportingName(),
                    zFile,  
                    true);
        } catch (Exception e) {
            if(TULoggerImpl.DEBUG_ENABLED) {
                e.printStackTrace();
            }
        }
        return isUploadSuccessful;

    }
    /**
     * Combines the device JSON, which may be null if the info file is missing, with the parsed
     * messages; returns null when there are no messages.
     */
    private JSONObject buildMessagesPayload() {
    	JSONObject objectToSend = null;
        JSONObject device = this.readInfoJson();
        JSONArray messages = this.readMessages();
        if (messages.length() ==  0) {
            return objectToSend;
        }
        
        try {
        	objectToSend = new JSONObject();
            objectToSend.put("device", device);
            objectToSend.put("messages", messages);
        } catch (JSONException e) {
            if(TULoggerImpl.DEBUG_ENABLED) {
                e.printStackTrace();
            }
        }
        return objectToSend;
    }

    /**
     * Reads in the device info file into a json object
     * 
     * @return the json object, null on failure
     */
    JSONObject readInfoJson() {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(this.config.getInfoFile()), "UTF-8"));

            String line;
            StringBuilder wholeFile = new StringBuilder();

            while ((line = br.readLine()) != null) {
                wholeFile.append(line);
            }

            br.close();
            return new JSONObject(wholeFile.toString());
        } catch (Exception e) {
            if(TULoggerImpl.DEBUG_ENABLED) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Parses each non-empty line in the field order used by write. Example:
     * "1000|5|m||T|0.0|0.0|0.0" becomes {timestamp:1000, code:5, message:"m", stackTrace:"",
     * className:"T", location:{latitude:0.0, longitude:0.0, altitude:0.0}}.
     */
    JSONArray readMessages() {
        BufferedReader br = null;
        JSONArray messages = new JSONArray();
        // This starting value only appears in the error message when opening the file fails before
        // any line is read.
        String line = String.valueOf(TUException.getHalfErrorCode());
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(this.config.getLogFile()), "UTF-8"));

            while ((line = br.readLine()) != null) {
                if(line.isEmpty()){
                	continue;
                }
                // split drops only trailing empty strings, and the last field is always a number,
                // so interior empty fields such as the trace keep their positions.
                String[] fields = line.split("\\|");
            	HashMap<String, Object> objectMap = new HashMap<>();

                objectMap.put("timestamp", Long.parseLong(fields[0]));
                objectMap.put("code", Integer.parseInt(fields[1]));
                objectMap.put("message", fields[2]);
                objectMap.put("stackTrace", fields[3]);
                objectMap.put("className", fields[4]);

            	HashMap<String, Object> locationMap = new HashMap<>();

                locationMap.put("latitude", Double.parseDouble(fields[5]));
                locationMap.put("longitude", Double.parseDouble(fields[6]));
                locationMap.put("altitude", Double.parseDouble(fields[7]));
                
                JSONObject jsonLocationObject = new JSONObject(locationMap);
                
                objectMap.put("location", jsonLocationObject);
                
                JSONObject jsonObject = new JSONObject(objectMap);
                
                messages.put(jsonObject);
            }
            br.close();
        } catch (IOException e) {
            this.logToLogcat(LogLevel.ERROR.minCode, LOG_TAG, "Problem reading json line: " + e.getMessage() + " ["+ line +"]");
            // A missing or unreadable file gives an empty array; parse errors in a line are not
            // caught here and propagate to the caller.
            return new JSONArray();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e1) {
                    this.logToLogcat(LogLevel.ERROR.minCode, LOG_TAG, "Problem closing Buffered Reader: " + e1.getMessage());
                }
            }
        }
        return messages;
    }

    /**
     * Returns true if an export should be allowed otherwise false.
     * @return true if an export should be allowed otherwise false
     */
    boolean shouldExport() {
        // A false exportEnabled keeps this false even if the counter drops, so only
        // resetExportState can reopen exports.
        if (this.failedExportAttempts < this.getMaxExportAttempts() && this.exportEnabled) {
            return this.enableExport();
        }
        return this.disableExport();
    }

    protected void setPendingExport(boolean trueFalse){    	 
		Context cont = this.config.getContext();		
		if(cont != null){
			try {
				String hasPendingExportLogs = String.valueOf(trueFalse);
				// Stored as the string "true" or "false".
				SdkSettings.setStringPref(cont, "sharedPreferencePendingExportLogs", hasPendingExportLogs);
			} catch (Exception e) {
				Log.e(LOG_TAG, e.getMessage());
			}
		}
    }
    
    private void loadErrorFlag(){    	 
		Context cont = this.config.getContext();		
		if(cont != null){
			try {
	    		String hasErrorString = SdkSettings.getStringPref(cont, "GetHasErrorInLogs");		    		 
	            // Boolean.valueOf returns false for null or any text other than "true", so a
	            // missing preference reads as no errors.
	            this.hasErrorInLogs = Boolean.valueOf(hasErrorString);
			} catch (Exception e) {
				this.hasErrorInLogs = false;
			}
		}
    }
    
    protected boolean hasErrorFlag(){    	 
		return hasErrorInLogs;
    }
    
    /**
     * Updates the in-memory flag first, so it changes even if writing the preference fails.
     */
    protected void setErrorFlag(boolean hasError){
    	this.hasErrorInLogs = hasError;
		Context cont = this.config.getContext();		
		if(cont != null){
			try {
				String hasErrorString = String.valueOf(hasError);
				SdkSettings.setStringPref(cont, "GetHasErrorInLogs", hasErrorString);
			} catch (Exception e) {
				Log.e(LOG_TAG, e.getMessage());
			}
		}
    }

    /**
     * Returns the maximum number of export attempts. The number of attempts
     * includes manual exports. Default 3 export attempts.
     * 
     * @return the maximum number of export attempts
     */
    private int getMaxExportAttempts() {
        return this.maxExportAttempts;
    }

    /**
     * Sets the maximum number of export attempts. The number of attempts
     * includes manual exports. Default 3 export attempts.
     * 
     * @param n the maximum number of export attempts
     */
    void setMaxExportAttempts(int n) {
        // Not validated; a value of zero or less makes shouldExport always return false.
        this.maxExportAttempts = n;
        return;
    }

    /**
     * Returns the number of failed export attempts.
     * 
     * @return the number of failed export attempts
     */
    int getFailedExportAttempts() {
        return this.failedExportAttempts;
    }

    /**
     * The timer is scheduled only when export goes from enabled to disabled, so further checks do
     * not delay re-enabling.
     */
    private boolean disableExport() {
        if (this.exportEnabled) {
            this.exportEnabled = false;
            this.scheduleExportTimer();
        }
        return this.exportEnabled;
    }

    private boolean enableExport() {
        this.exportEnabled = true;
        return this.exportEnabled;
    }

    /**
     * Reopens exports and clears the failure count; ExportTimerTask calls it after the interval.
     */
    void resetExportState() {
        this.enableExport();
        this.failedExportAttempts = 0;
        return;
    }

    private void scheduleExportTimer() {
        // There should only be one existing timer at any time
        if (this.exportTimer != null) {
            this.exportTimer.cancel();
            this.exportTimer.purge();
        }

        // Each timer owns its own thread; cancelling the previous one above leaves only one
        // pending re-enable.
        this.exportTimer = new Timer();
        // One-shot: the task runs once, exportIntervalMs after the limit is hit.
        this.exportTimer.schedule(new ExportTimerTask(), this.exportIntervalMs);
    }

    /**
     * Background upload started by startExport; unlike finishExport it updates only the attempt
     * counter, not the pending-export preference.
     */
    class UploadTask implements Runnable {
    	
    	private boolean onlyArchiveAvailable;

        protected UploadTask(boolean onlyArchiveAvailable) {     
        	this.onlyArchiveAvailable = onlyArchiveAvailable;
        }

        @Override
        public void run() {
        	try {
				TULoggerImpl.this.exporting = true;	
				boolean isUploadSuccessful = TULoggerImpl.this.performUpload(this.onlyArchiveAvailable);
				// Re-creates the info file and remeasures the size, since buildArchive may have
				// deleted files even when the upload failed.
				TULoggerImpl.this.initialize();
				// Cleared before the result is handled so a later startExport or queueExport can
				// proceed.
				TULoggerImpl.this.exporting = false;
				
	            if (isUploadSuccessful) {	        
	                logToLogcat(LogLevel.INFO.minCode, "TULog", "Logs Uploaded Successfully");
	                TULoggerImpl.this.failedExportAttempts = 0;
	            } else {
	                logToLogcat(LogLevel.ERROR.minCode, "TULog", "Logs Failed to Upload Successfully");
	                TULoggerImpl.this.failedExportAttempts++;
	            }
        	} catch (Exception e) {
				if(DEBUG_ENABLED){
            		e.printStackTrace();
            	}
			}      
        }
    }
    
    private class ExportTimerTask extends TimerTask {

        @Override
        public void run() {
        	// Runs on the Timer thread, restoring exports after the interval; the task then
        	// cancels itself.
        	TULoggerImpl.this.resetExportState();
            this.cancel();
            return;
        }

    }
}
