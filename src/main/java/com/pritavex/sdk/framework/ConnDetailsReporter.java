package com.pritavex.sdk.framework;

import android.content.Context;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds either a WiFi or a cell report. run() posts it as JSON to the reporting base
 * URL plus "v2/wifi" or "v2/cell".
 */
class ConnDetailsReporter implements Runnable {

    private static final String logTag = "TUConnDetailsReporter";

    /**
     * Connect and read timeouts are both 10000 ms (10 s).
     */
    private int connectTimeout = 10000;
    private static final int defaultTimeout = 10000;

    /**
     * These caches are shared by all instances for the life of the process. 0 means "not loaded
     * yet", so getLastReportTime then reads the stored pref.
     */
    private static long lastWifiReportTime = 0;
    private static long lastCellReportTime = 0;

    private String bssid = null;
    private String ssid = null;
    /**
     * Fields start at the TUException sentinels, and any field never set is sent with that
     * sentinel value.
     */
    private int cid = TUException.getHalfErrorCode();
    private int lac = TUException.getHalfErrorCode();
    private int mcc = TUException.getHalfErrorCode();
    private int mnc = TUException.getHalfErrorCode();
    private int technology = TUException.getHalfErrorCode();
    private String provider = String.valueOf(TUException.getDefaultErrorCode());
    private double latitude = TUException.getHalfErrorCode();
    private double longitude = TUException.getHalfErrorCode();
    private double horizontalAccuracy = TUException.getHalfErrorCode();
    private double verticalAccuracy = TUException.getHalfErrorCode();
    private double altitude = TUException.getHalfErrorCode();
    private Context context;
    private boolean userConsent = false;
    //true if WiFi, false if Cell
    private boolean isWiFi;
    private String wifiPath = "/wifi";
    private String cellPath = "/cell";
    private String apiVersion = "v2";
    private String deploymentKey = null;
    private String sdkVersion = null;
    private String tutelaId = null;
    private Boolean shouldReport = true;

    /*
    Constructor for Wifi Report
     */
    ConnDetailsReporter(
        boolean userConsent,
        final String bssid,
        final String ssid,
        final Context context,
        final long currentTime
    ) {
        this.bssid = bssid;
        this.ssid = ssid;
        this.isWiFi = true;
        this.userConsent = userConsent;
        this.deploymentKey = SdkSettings.getDeploymentKey(context);
        this.tutelaId = DeviceId.getStoredDeviceId(context);
        this.sdkVersion = AppInfo2.getSdkVersion(context, SystemConfig.getVersion());

        // For WiFi only the bssid is required; ssid may be missing. The time is saved before
        // sending, so a failed or slow POST still counts toward the report interval. A skipped
        // report saves nothing and does not delay the next one.
        if(isEmptyValue(bssid) || isEmptyValue(deploymentKey) || isEmptyValue(tutelaId) || isEmptyValue(sdkVersion)) {
            this.shouldReport = false;
        } else {
            // Save the report attempt time before the report is sent
            saveReportTime(context, true, SdkSettings.lastWiFiReportTimePref, currentTime);
        }

        //check if location is connected and get metrics to pass along
        if(LocationService.isConnected()) {
            // Without a location connection the location fields keep their sentinel defaults.
            this.latitude = LocationService.getLatitude();
            this.longitude = LocationService.getLongitude();
            this.horizontalAccuracy = LocationService.getAccuracy();
            // Vertical accuracy is filled from getFallbackValue, not from a measured value.
            this.verticalAccuracy = LocationService.getFallbackValue();
            this.altitude = LocationService.getAltitude();
        }
        this.context = context;
    }

    /*
    Constructor for Cellular Report
     */
    ConnDetailsReporter(
        boolean userConsent,
        final int CID,
        final int LAC,
        final int MCC,
        final int MNC,
        final int TECH,
        final String serviceProvider,
        final Context context,
        final long currentTime
    ) {
        this.cid = CID;
        this.lac = LAC;
        this.mcc = MCC;
        this.mnc = MNC;
        this.technology = TECH;
        // A null provider keeps the default error-value string.
        if(serviceProvider != null) {
            this.provider = serviceProvider;
        }
        this.isWiFi = false;
        this.userConsent = userConsent;
        this.deploymentKey = SdkSettings.getDeploymentKey(context);
        this.tutelaId = DeviceId.getStoredDeviceId(context);
        this.sdkVersion = AppInfo2.getSdkVersion(context, SystemConfig.getVersion());

        // Technology is not checked here. For mcc, mnc, lac and cid, the values 0 and -1 also
        // count as invalid.
        if(isInvalidInt(mcc)
                || isInvalidInt(mnc)
                || isInvalidInt(lac)
                || isInvalidInt(cid)
                || isEmptyValue(deploymentKey)
                || isEmptyValue(tutelaId)
                || isEmptyValue(sdkVersion)
                ) {
            this.shouldReport = false;
        } else {
            // Save the report attempt time before the report is sent
            saveReportTime(context, false, SdkSettings.lastCellReportTimePref, currentTime);
        }

        //check if location is connected and get metrics to pass along
        if(LocationService.isConnected()) {
            this.latitude = LocationService.getLatitude();
            this.longitude = LocationService.getLongitude();
            this.horizontalAccuracy = LocationService.getAccuracy();
            this.verticalAccuracy = LocationService.getFallbackValue();
            this.altitude = LocationService.getAltitude();
        }
        this.context = context;
    }

    /*
    This runs the necessary steps to report the CDR
     */

    @Override
    public void run() {
        if( context != null ) {
            // The timestamp is taken before the sleep, so it is at least 100 ms earlier than the
            // send.
            long currentTime = System.currentTimeMillis();
            try {
                //Sleep for 100ms before reporting
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // An interrupt only cuts the pause short; the report is still sent.
                e.printStackTrace();
            }

            HttpURLConnection httpURLConnection = null;
            DataOutputStream wr = null;
            try {
                URL serverAddress;
                if(isWiFi) {
                    serverAddress = new URL(
                            ConfigAccessor.getInstance(context).getReportingBaseUrl()
                            + this.apiVersion
                            + this.wifiPath
                    );
                } else {
                    serverAddress = new URL(
                            ConfigAccessor.getInstance(context).getReportingBaseUrl()
                            + this.apiVersion
                            + this.cellPath);
                }

                URLConnection urlConnection = serverAddress.openConnection();
                if (urlConnection instanceof HttpsURLConnection) {
                    // init with null managers uses the platform's default key and trust managers.
                    SSLContext sc = SSLContext.getInstance("TLS");
                    sc.init(null, null, new SecureRandom());
                    ((HttpsURLConnection) urlConnection).setSSLSocketFactory(sc.getSocketFactory());
                    httpURLConnection = (HttpsURLConnection) urlConnection;
                } else {
                    // A URL that is not HTTP fails this cast, and the generic catch below logs it.
                    httpURLConnection = (HttpURLConnection) urlConnection;
                }

                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setRequestProperty("Content-Type","application/json");
                httpURLConnection.setRequestProperty("Accept","application/json");
                httpURLConnection.setRequestProperty(
                        "x-api-key",
                        "YOUR_API_KEY"
                );
                httpURLConnection.setUseCaches(false);
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setDoInput(true);
                httpURLConnection.setConnectTimeout(connectTimeout);
                httpURLConnection.setReadTimeout(defaultTimeout);

                // getOutputStream opens the connection before the JSON body is built. Any
                // exception after this point relies on the finally block to disconnect.
                wr = new DataOutputStream(httpURLConnection.getOutputStream());

                JSONObject jsonParam = new JSONObject();
                jsonParam.put("timestamp", currentTime);
                jsonParam.put("deploymentKey", this.deploymentKey);
                jsonParam.put("sdkVersion", this.sdkVersion);
                JSONObject location = new JSONObject();
                location.put("latitude", this.latitude);
                location.put("longitude", this.longitude);
                location.put("horizontalAccuracy", this.horizontalAccuracy);
                location.put("verticalAccuracy", this.verticalAccuracy);
                location.put("altitude", this.altitude);
                jsonParam.put("location", location);
                jsonParam.put("userAgent", DeviceInfo.getUserAgent());

                // Build identifier blob
                JSONObject idJson = new JSONObject();

                //add Tutela identifier
                idJson.put("tutela", this.tutelaId);

                //get rest of identifiers if identifier reporting is enabled
                if (ConfigAccessor.getInstance(context).isIdentifierReportingEnabled()) {

                    // Identifiers other than the stored device id are considered only when
                    // identifier reporting is enabled. Without consent, identifiers already stored
                    // on the device are cleared.
                    if (isUserConsent()) { // Only do identifier retrieval if user consent given

                        // Only while the device is in the location filter
                        if(AppInfo2.isInLocationFilter(context)) {
                            // Fetch the app AAID from DeviceInfo
                            String aaid = DeviceInfo.getAppAaid(context);
                            // Null identifiers are left out of the JSON rather than sent as null.
                            if (aaid != null) {
                                idJson.put("aaid", aaid);
                            }

                            // Fetch the IMEI from DeviceInfo
                            String imei = DeviceInfo.getImei(context);
                            if (imei != null) {
                                idJson.put("imei", imei);
                            }

                            // Fetch the IMSI from DeviceInfo
                            String imsi = DeviceInfo.getImsi(context);
                            if (imsi != null) {
                                idJson.put("imsi", imsi);
                            }
                        } else {
                            // Clear IDs if location is fresh
                            if(LocationService.isLocationFresh(0L)){
                                DeviceInfo.clearDeviceIdentifiers(context);
                            }
                        }
                    } else {
                        // Clear the ids that we've already saved
                        DeviceInfo.clearDeviceIdentifiers(context);
                    }
                }

                // The "id" object is always sent and holds at least the stored device id.
                jsonParam.put("id", idJson);

                if(isWiFi) {
                    jsonParam.put("bssid", this.bssid);
                    jsonParam.put("ssid", this.ssid);
                } else {
                    jsonParam.put("mcc", this.mcc);
                    jsonParam.put("mnc", this.mnc);
                    jsonParam.put("lac", this.lac);
                    jsonParam.put("cid", this.cid);
                    jsonParam.put("technology", this.technology);
                    jsonParam.put("provider", this.provider);
                }

                // writeBytes sends only the low 8 bits of each char.
                wr.writeBytes(jsonParam.toString());
                wr.flush();
                int rCode;
                // Any status other than 200 is logged as a failure. The matching stream is closed
                // in both branches.
                if((rCode = httpURLConnection.getResponseCode()) != HttpURLConnection.HTTP_OK) {
                    Logger.log(LogLevel.WARNING.minCode, logTag, "Unable to report cdr, response code: "
                            + rCode + " msg: " + httpURLConnection.getResponseMessage(), null);
                    httpURLConnection.getErrorStream().close();
                } else {
                    httpURLConnection.getInputStream().close();
                }
            } catch (NoSuchAlgorithmException e) {
                Logger.log(LogLevel.WARNING.minCode, logTag, "NoSuchAlgorithmException: " + e.getMessage(), e);
            } catch (KeyManagementException e) {
                Logger.log(LogLevel.WARNING.minCode, logTag, "KeyManagementException: " + e.getMessage(), e);
            } catch (JSONException e) {
                Logger.log(LogLevel.WARNING.minCode, logTag, "JSONException: " + e.getMessage(), e);
            } catch (Exception e2) {
                Logger.log(LogLevel.WARNING.minCode, logTag, "Unable to report cdr, response code2: "
                                 + e2.getMessage(), e2);
            } finally {
                // disconnect runs before the writer is closed. An error in either step is only
                // logged.
                try {
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }
                    if(wr != null) {
                        wr.close();
                    }
                } catch (Exception e) {
                    Logger.log(LogLevel.WARNING.minCode, logTag, e.getMessage(), e);
                }
            }
        }
    }

    protected boolean isUserConsent() {
        return userConsent;
    }

    protected String getBssid() {
        return bssid;
    }

    protected String getSsid() {
        return ssid;
    }

    protected int getCid() {
        return cid;
    }

    protected int getLac() {
        return lac;
    }

    protected int getMcc() {
        return mcc;
    }

    protected int getMnc() {
        return mnc;
    }

    protected int getTechnology() {
        return technology;
    }

    protected double getLatitude() {
        return latitude;
    }

    protected double getLongitude() {
        return longitude;
    }

    protected double getHorizontalAccuracy() {
        return horizontalAccuracy;
    }

    protected double getVerticalAccuracy() {
        return verticalAccuracy;
    }

    protected double getAltitude() {
        return altitude;
    }

    protected Context getContext() {
        return context;
    }

    protected boolean isWiFi() {
        return isWiFi;
    }

    protected boolean shouldReport() {return shouldReport;}

    /**
     * A version of "0.0.0" counts as missing, and so do the error and default sentinels written as
     * text.
     */
    private static boolean isEmptyValue(final String value) {
        return (
                value == null
                || value.equals("")
                || value.equals("0.0.0")
                || value.equals(String.valueOf(TUException.getDefaultErrorCode()))
                || value.equals(String.valueOf(TUException.getHalfErrorCode()))
            );
    }

    private static boolean isInvalidInt(final int value) {
        return (
                value == TUException.getDefaultErrorCode()
                || value == TUException.getHalfErrorCode()
                || value == -1
                || value == 0
            );
    }

    /**
     * Check if the report delay passed and a report is ready
     * @param context
     * 		The context of the application
     * @param isWiFi
     *          tells us which time piece to pull
     * @param currentTime
     * @return true if delay time hit
     */
    protected static boolean isReportDue(
            final Context context,
            final boolean isWiFi,
            final long currentTime
    ) {
        // A report is due strictly after last plus interval. With last 1,000,000 and interval
        // 3,600,000, it is due once currentTime passes 4,600,000. With no stored time, the last
        // time reads as 0.
        if (isWiFi) {
            return
                getLastReportTime(context, isWiFi) +
                ConfigAccessor.getInstance(context).getWifiReportInterval() <
                currentTime;
        } else {
            return
                getLastReportTime(context, isWiFi) +
                ConfigAccessor.getInstance(context).getCellReportInterval() <
                currentTime;
        }
    }

    /**
     * Set the flag to current time when we attempt a CDR report
     * @param context
     * 		The context of the application
     * @param isWfi
     *          flag for which branch we attempt
     * @param techKey
     * @param currentTime
     */
    private static void saveReportTime(
            final Context context,
            final boolean isWfi,
            final String techKey,
            final long currentTime
    ) {
        // The static cache and the stored pref are updated together, so a new process starts from
        // the same time.
        if(isWfi) {
            lastWifiReportTime = currentTime;
        } else {
            lastCellReportTime = currentTime;
        }
        SdkSettings.setLongPref(context, techKey, currentTime);
    }

    private static long getLastReportTime(final Context context, final boolean isWfi) {
        if(!isWfi) {
            // While the cached value is 0, every call reads the pref again until a nonzero time is
            // stored.
            if(lastCellReportTime == 0) {
                lastCellReportTime = SdkSettings.getLongPref(context, SdkSettings.lastCellReportTimePref);
            }
            return  lastCellReportTime;
        } else {
            if (lastWifiReportTime == 0) {
                lastWifiReportTime = SdkSettings.getLongPref(context, SdkSettings.lastWiFiReportTimePref);
            }
            return lastWifiReportTime;
        }
    }
}
