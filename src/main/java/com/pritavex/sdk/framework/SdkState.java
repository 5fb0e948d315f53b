/*
 * Holds process-wide SDK state in static fields: the configuration, context and application,
 * system service handles, the database, executors, timers, and the last known connection values.
 * Most accessors are plain unsynchronized reads and writes. Several getters create or repair their
 * object on demand: the database is reopened when closed, the Wi-Fi manager and the event timer
 * are recreated when null, the state holder is built on first use, and executors are replaced when
 * shut down. Some fields get their value once, when the class loads.
 */
package com.pritavex.sdk.framework;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Container class to hold all necessary data and objects.
 */
class SdkState {

    static final String logTag = "TNATLogs";
    /**
     * Built once, when the class loads, and stamped with that load time; every call to
     * getConnectivityReceiver returns this same instance.
     */
    private static final BroadcastReceiver connectivityReceiver = new ScanResultReceiver(System.currentTimeMillis());
    /**
     * Starts as a default container, so getConfig is non-null before any setConfig call.
     */
    private static ConfigurationContainer config = new ConfigurationContainer();
    private static boolean running = false;
    private static String deploymentToken = "";
    /**
     * volatile so a value written on one thread is seen by others without locking; -1 until the
     * first set.
     */
    private static volatile int lastConnectionId = -1;
    private static LocationService locationList = null;
    private static TelephonyManager telephonyManager = null;
    private static CellStateListener connectionInfo = new CellStateListener();
    private static Context context = null;
    private static ExecutorService mainExecutor = null;
    private static ExecutorService locationExecutor = null;
    private static ExecutorService dbExecutor = null;
    private static ExecutorService generalExecutor = null;
    private static SQLiteDatabase database;
    private static DbWriter dbHelper = null;
    private static WifiManager wifiManager;
    private static int lastConnType = -1;
    private static int tech = 0;
    private static String lastSsid = "";
    private static String lastMccMnc = "";
    private static long lastScts = 0;
    private static boolean dbErrorPending = false;
    private static Timer timer = new Timer();
    /**
     * volatile, and getEventTimer replaces it with a new Timer when it is null.
     */
    private static volatile Timer eventTimer = new Timer();
    private static boolean initialized = false;
    private static ConnectionInfoContainer connContainer = new ConnectionInfoContainer();
    /**
     * Traffic byte baselines are sampled when the class first loads. Android's TrafficStats
     * reports UNSUPPORTED (-1) on devices without support, so a baseline can be -1.
     */
    private static long initialTxBytes = TrafficStats.getTotalTxBytes();
    private static long initialRxBytes = TrafficStats.getTotalRxBytes();
    private static ConfigState updateManager = null;
    private static boolean registered = false;
    private static Application application = null;
    private static double cpuUsage = TUException.getHalfErrorCode();
    private static volatile boolean connectionEntryPending = false;
    private static ActivityBackgroundCheck stateHolder = null;
    private static Map<String, List<TestConfig2>> trafficMap = null;
    private static boolean androidOStopped = false;
    private static boolean loggerInitialized = false;

    /**
     * Serializes only the check-and-initialize step in getDatabase.
     */
    private static final Object lock = new Object();

    static double getCpuUsage() {
        return cpuUsage;
    }

    static void setCpuUsage(double setCPU) {
        cpuUsage = setCPU;
    }

    static boolean isConnectionEntryPending() {
        return connectionEntryPending;
    }

    static void setConnectionEntryPending(boolean connectionEntryPending) {
        SdkState.connectionEntryPending = connectionEntryPending;
    }

    static ConfigState getUpdateManager() {
        return updateManager;
    }

    static void setUpdateManager(ConfigState anTUUpdateManager) {
        updateManager = anTUUpdateManager;
    }

    static int getLastConnectionId() {
        return lastConnectionId;
    }

    static void setLastConnectionId(int lastKnownConnectionId) {
        lastConnectionId = lastKnownConnectionId;
    }

    static long getInitialTxBytes() {
        return initialTxBytes;
    }

    static void setInitialTxBytes(long initialTXBytes) {
        initialTxBytes = initialTXBytes;
    }

    static long getInitialRxBytes() {
        return initialRxBytes;
    }

    static void setInitialRxBytes(long initialRXBytes) {
        initialRxBytes = initialRXBytes;
    }

    static CellStateListener getConnectionInfo() {
        return connectionInfo;
    }

    /**
     * Return the connection information container
     *
     * @return (ConnectionInfoContainer container) connection information container
     */
    static ConnectionInfoContainer getConnContainer() {
        return connContainer;
    }

    /**
     * Set the connection information container
     *
     * @param connContainer connection information container
     */
    static void setConnContainer(ConnectionInfoContainer connContainer) {
        SdkState.connContainer = connContainer;
    }

    /**
     * Gets the last detected connection type
     *
     * @return the last detected connection type
     */
    static int getLastConnType() {
        return lastConnType;
    }

    /**
     * Sets the last detected connection type
     *
     * @param connType the last detected connection type
     */
    static void setLastConnType(int connType) {
        lastConnType = connType;
    }

    static String getLastSsid() {
        return lastSsid;
    }

    static void setLastSsid(String lastConnSSID) {
        lastSsid = lastConnSSID;
    }

    static String getLastMccMnc() {
        return lastMccMnc;
    }

    static void setLastMccMnc(String lastConnMCCMNC) {
        lastMccMnc = lastConnMCCMNC;
    }

    static void setTech(int tech) {
        SdkState.tech = tech;
    }

    static int getTech() {
        return tech;
    }

    static long getLastScts() {
        return lastScts;
    }

    static void setLastScts(long scts) {
        lastScts = scts;
    }

    static BroadcastReceiver getConnectivityReceiver() {
        return connectivityReceiver;
    }

    static Timer getTimer() {
        return timer;
    }

    static void setTimer(Timer eTimer) {
        timer = eTimer;
    }

    static Timer getEventTimer() {
        // After setEventTimer(null), the next call creates and stores a fresh Timer.
        if (eventTimer == null) {
            eventTimer = new Timer();
        }
        return eventTimer;
    }

    static void setEventTimer(Timer eTimer) {
        eventTimer = eTimer;
    }

    /**
     * Gets the application configuration
     *
     * @return the current configuration
     */
    protected static ConfigurationContainer getConfig() {
        return config;
    }

    /**
     * Sets the application configuration
     */
    protected static void setConfig(ConfigurationContainer config) {
        SdkState.config = config;
    }

    /**
     * Gets the application context
     *
     * @return the application context
     */
    protected static Context getContext() {
        // When an Application has been set, the context is taken from it on each call; otherwise
        // the value stored by setContext is returned, which may be null.
        if (getApplication() == null) {
            return context;
        } else {
            return getApplication().getApplicationContext();
        }
    }

    /**
     * Sets the application context
     */
    protected static void setContext(Context thisCont) {
        context = thisCont;
    }

    static TelephonyManager getTelephonyManager() {
        return telephonyManager;
    }

    static void setTelephonyManager(TelephonyManager telephonyManager) {
        SdkState.telephonyManager = telephonyManager;
    }

    static LocationService getLocationList() {
        return locationList;
    }

    static void setLocationList(LocationService locList) {
        locationList = locList;
    }

    /**
     * @return true if running; otherwise false
     */
    protected static boolean isRunning() {
        return running;
    }

    protected static void setRunning(boolean isRunning) {
        running = isRunning;
    }

    protected static SQLiteDatabase getDatabase() {
        synchronized (lock) {
            // Initialization runs when the handle is null or closed. The method returns whatever
            // the field holds after that call, so the result depends on initDatabases storing a
            // database here.
            if (database == null || !database.isOpen()) {
                DbUtility.initDatabases();
            }
            return database;
        }
    }

    static void setDatabase(SQLiteDatabase db) {
        database = db;
    }

    static WifiManager getWifiManager() {
        if (wifiManager == null) {
            // The field is returned after the enableWifiManager call, so it is non-null only if
            // that call stores a manager here.
            AutomatedCollector.enableWifiManager();
        }
        return wifiManager;
    }

    static void setWifiManager(WifiManager wifi) {
        wifiManager = wifi;
    }

    static DbWriter getDbHelper() {
        return dbHelper;
    }

    static void setDbHelper(DbWriter DB) {
        dbHelper = DB;
    }

    static void setInitialized(boolean isInit) {
        initialized = isInit;
    }

    protected static boolean isInitialized() {
        return initialized;
    }

    static String getDeploymentToken() {
        return deploymentToken;
    }

    static void setDeploymentToken(String deploymentToken) {
        SdkState.deploymentToken = deploymentToken;
    }

    static boolean isRegistered() {
        return registered;
    }

    static void setRegistered(boolean reg) {
        registered = reg;
    }

    static Application getApplication() {
        return application;
    }

    static void setApplication(Application natApp) {
        // Also replaces the stored context with the application context; a null argument throws
        // NullPointerException here.
        application = natApp;
        context = natApp.getApplicationContext();
    }

    /**
     * Lazily creates the activity state holder
     *
     * @return (ActivityBackgroundCheck) the activity state holder
     */
    static ActivityBackgroundCheck getStateHolder() {
        // Created on first use; later calls return the same holder.
        if (stateHolder == null) {
            stateHolder = new ActivityBackgroundCheck();
        }
        return stateHolder;
    }

    protected static boolean isDbErrorPending() {
        return dbErrorPending;
    }

    protected static void setDbErrorPending(boolean isDbErrorPending) {
        dbErrorPending = isDbErrorPending;
    }

    static Map<String, List<TestConfig2>> getTrafficMap() {
        return trafficMap;
    }

    static void setTrafficMap(Map<String, List<TestConfig2>> tMap) {
        trafficMap = tMap;
    }

    protected static boolean isAndroidOStopped() {
        return androidOStopped;
    }

    protected static void setAndroidOStopped(boolean androidOStop) {
        androidOStopped = androidOStop;
    }

    protected static boolean isLoggerInitialized() {
        return loggerInitialized;
    }

    protected static void setLoggerInitialized(boolean isLoggerInitialized) {
        loggerInitialized = isLoggerInitialized;
    }

    public static synchronized ExecutorService getDbExecutor() {
        // synchronized so concurrent callers share one executor. A shut-down executor is replaced,
        // and its single thread runs database tasks one at a time in submission order.
        if (dbExecutor == null || dbExecutor.isShutdown()) {
            dbExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("TUDb-t"));
        }
        return dbExecutor;
    }

    public static synchronized ExecutorService getMainExecutor() {
        // Same lazy creation and replacement as the database executor, with its own single thread.
        if (mainExecutor == null || mainExecutor.isShutdown()) {
            mainExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("TUMain-t"));
        }
        return mainExecutor;
    }

    public static synchronized ExecutorService getLocationExecutor() {
        // Same lazy creation and replacement as the database executor, with its own single thread.
        if (locationExecutor == null || locationExecutor.isShutdown()) {
            locationExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("TULoc-t"));
        }
        return locationExecutor;
    }

    public static ExecutorService getGeneralExecutor() {
        if (generalExecutor == null || generalExecutor.isShutdown()) {
            // A pool of three threads, so up to three tasks, such as location tasks, run at once.
            generalExecutor = Executors.newFixedThreadPool(3, new NamedThreadFactory("TUGen-t"));
        }
        return generalExecutor;
    }

    static class NamedThreadFactory implements ThreadFactory {
        /**
         * Suffix for thread names, which increases by one for each thread this factory creates.
         */
        private int threadIndex = 0;
        private String threadNamePrefix;

        protected NamedThreadFactory(String poolName) {
            threadNamePrefix = poolName;
        }

        @Override
        public Thread newThread(Runnable r) {
            // Post-increment: the first thread is named prefix-0, for example "TUDb-t-0", and the
            // next "TUDb-t-1".
            return new Thread(r, threadNamePrefix + "-" + threadIndex++);
        }
    }
}
