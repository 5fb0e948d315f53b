/*
 * Holds process-wide test state as static fields: a stop-request flag and a test-running flag that
 * callers set and poll, plus fixed default limits returned by simple getters. It also chooses QoS
 * server URLs. getQosServers and getQosServer read the "qtServers" array from the test parameters
 * and pick the listed server nearest the device location reported by LocationService. Where no
 * server is chosen, or a chosen server lacks a field, they fall back to the URLs carried in the
 * test parameters.
 */
package com.pritavex.sdk.framework;

import android.location.Location;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Single container class that reports whether the application or SDK was instructed to stop its tests. It is also
 * used to notify if a test is executing, and holds the default test limits.
 * 
 */
class StopSignal {

    private static final String TAG = "TTQoSTestConfiguration";

    private static final int DEFAULT_SERVER_RESPONSE_TIMEOUT = 10000;
    private static final int DEFAULT_DOWNLOAD_TIMEOUT = 10000;
    private static final int DEFAULT_UPLOAD_TIMEOUT = 10000;
    private static final int DEFAULT_PASSIVE_TIMEOUT = 10000;

    /**
     * Volatile, so a stop set on one thread is seen by other threads polling isStopRequested
     * without extra locking.
     */
    private static volatile boolean stopRunningTests = false;
    private static boolean testRunning = false;
    private static final int MIN_PACKET_COUNT = 10;
    /* The default minimum jitter samples. */
    private static final int MIN_JITTER_SAMPLES = 10;
    private static final int MIN_DELAY_MS = 1000;
    private static final double DEFAULT_DISTANCE = 500.0;
    /**
     * Read once, when the class is initialized. No setter exists here, so getTestSize returns this
     * same tier for the life of the class.
     */
    private static TestType testSize = TestConfigDefaults.getTestSizeTier();

    /**
     * Returns whether a stop has been requested to stop the tests. Returns true if requested.
     * 
     * @return true if stop requested.
     */
    static boolean isStopRequested() {
        return (stopRunningTests);
    }

    /**
     * Sets whether a stop is requested for the tests.
     * 
     * @param stopRunningTestsFlag
     *            the true or false boolean to set variable to.
     */
    static void setStopRequested(boolean stopRunningTestsFlag) {
        stopRunningTests = stopRunningTestsFlag;
    }

    /**
     * Sets whether a test is running.
     * 
     * @param isTestCurrentlyRunning
     *            sets a flag of whether a test is up and running.
     */
    static void setTestRunning(boolean isTestCurrentlyRunning) {
        testRunning = isTestCurrentlyRunning;
    }

    /**
     * Check if the current test is still running.
     * 
     * @return true if current test is running, returns false otherwise.
     */
    protected static boolean isTestRunning() {
        return (testRunning);
    }

    static TestType getTestSize() {
        return testSize;
    }

    static int getServerResponseTimeout() {
        return DEFAULT_SERVER_RESPONSE_TIMEOUT;
    }

    static int getDownloadTimeout() {
        return DEFAULT_DOWNLOAD_TIMEOUT;
    }

    static int getUploadTimeout() {
        return DEFAULT_UPLOAD_TIMEOUT;
    }

    static int getPassiveTimeout() {
        return DEFAULT_PASSIVE_TIMEOUT;
    }

    static int getMinPacketCount() {
        return MIN_PACKET_COUNT;
    }

    static double getDefaultDistance() {
        return DEFAULT_DISTANCE;
    }

    static int getMinJitterSamples() {
        return MIN_JITTER_SAMPLES;
    }

    static int getMinDelayMs() {
        return (MIN_DELAY_MS);
    }

    /**
     * Fills three fixed slots: 0 is the download throughput URL, 1 the upload throughput URL and 2
     * the server response URL. Each slot falls back to testParams on its own. For example, if the
     * nearest server has a download URL and a server URL but a null upload URL, slots 0 and 2 come
     * from the server and slot 1 comes from testParams.
     */
    protected static String[] getQosServers(TestConfig2 testParams) {
        String[] qosServers = new String[3];
        QoSServerParser.QoSServer server = findNearestServer(testParams.getQtServers());
        if (server == null) {
            qosServers[0] = testParams.getDownloadThroughputUrl();
            qosServers[1] = testParams.getUploadThroughputUrl();
            qosServers[2] = testParams.getQosServerResponseTestUrl();
        } else {
            if (server.getDownloadThroughput() != null) {
                qosServers[0] = server.getDownloadThroughput();
            } else {
                qosServers[0] = testParams.getDownloadThroughputUrl();
            }
            if (server.getUploadThroughput() != null) {
                qosServers[1] = server.getUploadThroughput();
            } else {
                qosServers[1] = testParams.getUploadThroughputUrl();
            }
            if (server.getServer() != null) {
                qosServers[2] = server.getServer();
            } else {
                qosServers[2] = testParams.getQosServerResponseTestUrl();
            }
        }
        return qosServers;
    }

    /**
     * Unlike getQosServers, the server's field is not checked here. If a nearest server is found
     * but its getServer() is null, this returns null rather than the testParams URL.
     */
    protected static String getQosServer(TestConfig2 testParams) {
        String qosServer;
        QoSServerParser.QoSServer server = findNearestServer(testParams.getQtServers());
        if (server != null) {
            qosServer = server.getServer();
        } else {
            qosServer = testParams.getQosServerResponseTestUrl();
        }
        return qosServer;
    }

    /**
     * Returns null when the list cannot be read, when LocationService is neither connected nor
     * connecting, or when a device coordinate equals the error sentinel. Otherwise it scans every
     * server once and keeps the one with the smallest distance. For example, with servers at 800 m
     * and 300 m, the 300 m server is returned. Any exception is logged, and the method then
     * returns the nearest server found before the throw, or null if there was none.
     */
    private static QoSServerParser.QoSServer findNearestServer(JSONObject object) {
        QoSServerParser.QoSServer serverToReturn = null;
        try {
            ArrayList<QoSServerParser.QoSServer> qtServers = getQtServersFrom(object);
            if (qtServers == null) {
                return null;
            }
            // "Connecting" is accepted as well, so the coordinates may be whatever LocationService
            // holds before a fix arrives; the sentinel check below filters those out.
            if (LocationService.isConnected() || LocationService.isConnecting()) {
                Location deviceLocation = new Location("LastDevLoc");
                deviceLocation.setLatitude(LocationService.getLatitude());
                deviceLocation.setLongitude(LocationService.getLongitude());
                // The int sentinel from TUException is widened to double for this comparison. A
                // matching latitude or longitude means no usable device position.
                if (deviceLocation.getLatitude() != TUException.getDefaultErrorCode() &&
                        deviceLocation.getLongitude() != TUException.getDefaultErrorCode()) {
                    // Starting at Double.MAX_VALUE lets the first measured finite distance always
                    // replace it.
                    double closetDistance = Double.MAX_VALUE;
                    for (QoSServerParser.QoSServer server : qtServers) {
                        // Servers whose coordinates carry the sentinel are skipped, not treated as
                        // a match at that point.
                        if (server.getLatitude() != TUException.getDefaultErrorCode() &&
                                server.getLongitude() != TUException.getDefaultErrorCode()) {
                            Location serverLocation = new Location("Server Loc");
                            serverLocation.setLatitude(server.getLatitude());
                            serverLocation.setLongitude(server.getLongitude());
                            // The device location is validated inside the loop. If it fails, no
                            // server can be chosen and the result is null.
                            if (LocationService.isValidLocation(serverLocation) &&
                                    LocationService.isValidLocation(deviceLocation)) {
                                double currentDistance = serverLocation.distanceTo(deviceLocation);
                                // The strict comparison means that on equal distances the server
                                // earlier in the list is kept.
                                if (currentDistance < closetDistance) {
                                    serverToReturn = server;
                                    closetDistance = currentDistance;
                                }
                            }
                        }
                    }
                    return serverToReturn;
                } else {
                    return null;
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            Logger.log(LogLevel.ERROR.minCode, TAG, "Failure to obtain QTServers for location", e);
        }
        return serverToReturn;
    }

    /**
     * Returns null when the key is absent or reading fails. A null argument, or a "qtServers"
     * value that is not an array, throws inside the try; the stack trace is printed and null is
     * returned.
     */
    private static ArrayList<QoSServerParser.QoSServer> getQtServersFrom(JSONObject qtServersJson) {
        try {
            if (!qtServersJson.has("qtServers")) {
                return null;
            }
            JSONArray jsonArray = qtServersJson.getJSONArray("qtServers");
            if (jsonArray == null) {
                return null;
            } else {
                return QoSServerParser.parseServers(jsonArray);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
