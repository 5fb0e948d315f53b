package com.pritavex.sdk.framework;

import android.content.Context;

import java.io.File;

/**
 * Settings for each individual log session.
 */
class LogSessionConfig {

    /** Log directory name, where SDK and APP logs are saved */
    private static final String LOG_DIR_NAME = "TLogs";
    /** Log file suffix, used for both SDK and APP logs */
    private static final String  LOG_FILE_SUFFIX  = ".tlog";
    /** Info file suffix, used for both SDK and APP info files */
    private static final String  INFO_FILE_SUFFIX = ".tdinfo";

    private final Context        context;
    private final String         deploymentKey;
    private final String         sdkReportingName;
    private final String         sdkVersion;
    private final String         dbVersion;
    private final String         gpsVersion;

    private final File           directory;
    private final File           infoFile;
    private final File           logFile;
    
    protected LogSessionConfig(Context contextIn, String deploymentKeyIn, String sdkReportingNameIn, String sdkVerIn, String dbVerIn, String gps_version) {
        context = contextIn;
        deploymentKey = deploymentKeyIn;
        sdkReportingName = sdkReportingNameIn;
        sdkVersion = sdkVerIn;
        dbVersion = dbVerIn;
        gpsVersion = gps_version;

        // The directory is built before the two files because both resolve inside it.
        // buildDirectory reads context and sdkReportingName, so those fields must be assigned
        // above this line, and contextIn must be non-null.
        directory = buildDirectory();
        infoFile = new File(directory, sdkReportingName + INFO_FILE_SUFFIX);
        logFile = new File(directory, sdkReportingName + LOG_FILE_SUFFIX);
    }

    private File buildDirectory() {
        final String filesDir = context.getFilesDir().getAbsolutePath();
        // For a files dir "/data/x/files" and reporting name "N", this gives
        // "/data/x/files/TLogs/N/", holding "N.tdinfo" and "N.tlog".
        final String path = filesDir + "/" + LOG_DIR_NAME + "/" + sdkReportingName + "/";
        return new File(path);
    }

    /* +++++++++++++++++++++++++++++++++++
     * Getters
     * +++++++++++++++++++++++++++++++++++ */

    /**
     * Retrieve the {@link android.content.Context Context} associated with this
     *  log session.
     * 
     * @return the session context
     */
    protected final Context getContext() {
        return context;
    }

    /**
     * Retrieve the deployment key associated with this log session.
     * 
     * @return the session deployment key
     */
    protected final String getDeploymentKey() {
        return deploymentKey;
    }

    /**
     * Retrieve the log session's Reporting Name. 
     * 
     * @return the session Reporting Name
     */
    final String getSdkReportingName() {
        return sdkReportingName;
    }

    /**
     * Retrieve the SDK version associated with this log session.
     * 
     * @return the session's SDK version
     */
    final String getSdkVersion() {
        return sdkVersion;
    }

    /**
     * Retrieve the database version associated with this log session.
     *  
     * @return the session's database version
     */
    final String getDbVersion() {
        return dbVersion;
    }

    /**
     * Retrieve the GPS Version associated with this log session.
     *  
     * @return the session's GPS Version
     */
    final String getGpsVersion() {
        return gpsVersion;
    }

    /**
     * Retrieve the log session's directory
     * 
     * @return the session directory
     */
    final File getDirectory() {
        return this.directory;
    }

    /**
     * Retrieve the log session's information file.
     *  
     * @return the session information file
     */
    File getInfoFile() {
        return this.infoFile;
    }

    /**
     * Retrieve the log session's log.
     *  
     * @return the session log
     */
    final File getLogFile() {
        return this.logFile;
    }

    /* +++++++++++++++++++++++++++++++++++
     * hashCode, equals, toString 
     * +++++++++++++++++++++++++++++++++++ */

    /**
     * Returns a String representation of the log session configuration in 
     *  general usage.
     *  
     * @return the log session configuration string representation
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // equals and hashCode are both derived from this string, so any field added or removed
        // here changes equality too.
        builder.append("TULC: [");
        builder.append("deploymentKey=");
        builder.append(deploymentKey);
        builder.append(", sdkReportingName=");
        builder.append(sdkReportingName);
        builder.append(", sdkVer=");
        builder.append(sdkVersion);
        builder.append(", dbVer=");
        builder.append(dbVersion);
        builder.append(", gps_version=");
        builder.append(gpsVersion);
        builder.append("]");
        return builder.toString();
    }

    /**
     * Returns the log session configuration hash code as a function of its
     *  string representation.
     * 
     * @return the log session configuration hash code
     */
    @Override
    public int hashCode() {
        // Consistent with equals because both go through toString().
        return toString().hashCode();
    }

    /**
     * Returns true if the given Object is equal to this log session 
     *  configuration object based on their string representation. 
     * 
     * @param o the Object instance to compare with
     * @return true if the Object parameter is equal to this Object instance
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (!(o instanceof LogSessionConfig)) {
            return false;
        }

        LogSessionConfig other = (LogSessionConfig) o;
        
        // Equality compares only the five string fields, with a null written as "null". Context
        // and the File fields are ignored, so configs with different contexts but the same strings
        // are equal.
        return this.toString().equals(other.toString()); 
    }

}
