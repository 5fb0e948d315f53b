package com.pritavex.sdk.framework;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The configuration store: downloads the deployment configuration (DSC), keeps it only when its
 * signature verifies, and reads the settings of the stored configuration. A value the stored
 * configuration does not hold reads as its default. The configuration text, its signature, its
 * expiry and its download time live in the default preferences, so every instance reads the same
 * state.
 */
class ConfigAccessor implements ConfigState {
    private static final String TAG = "TUConfigAccessor";

    /**
     * The server address the registration, key check, configuration, reporting and export
     * addresses are built on. A stored "ServerURL" preference replaces the default.
     */
    private static final String serverUrlPref = "ServerURL";
    private static final String defaultServerUrl = "https://api.sdk.example";
    private static final String configPref = "DSCConfiguration";
    private static final String lastDownloadTimePref = "LastDSCDownloadTime";

    private static final long ONE_HOUR_MILLIS = 3600000L;

    /**
     * One schedule per process, so a store created later can cancel what an earlier one started.
     */
    private static TimerTask refreshTask = null;
    /**
     * The refresh's own timer: the event timer is replaced at every export reschedule.
     */
    private static final Timer refreshTimer = new Timer(true);
    private static long refreshTimeMillis = 0;
    private static long downloadTimeMillis = 0;

    private final Context context;
    private JSONObject config = new JSONObject();

    ConfigAccessor(Context context) {
        this.context = context;
        load();
    }

    static ConfigAccessor getInstance(Context context) {
        return new ConfigAccessor(context);
    }

    private String getServerUrl() {
        String url = SdkSettings.getStringPref(context, serverUrlPref);
        return url == null ? defaultServerUrl : url;
    }

    String getRegistrationUrl() {
        return getServerUrl() + "/register";
    }

    String getDeploymentKeyCheckUrl() {
        return getServerUrl() + "/dkcheck";
    }

    /**
     * Report paths ("v2/wifi", "v2/cell") are appended to this.
     */
    String getReportingBaseUrl() {
        return getServerUrl() + "/report/";
    }

    String getExportUrl() {
        return getServerUrl() + "/export";
    }

    private String getConfigUrl() {
        return getServerUrl() + "/config";
    }

    /**
     * Milliseconds between connection reports.
     */
    long getCellReportInterval() {
        return config.optLong("cellReportInterval", ONE_HOUR_MILLIS);
    }

    long getWifiReportInterval() {
        return config.optLong("wifiReportInterval", ONE_HOUR_MILLIS);
    }

    boolean isWifiReportingEnabled() {
        return config.optBoolean("wifiReporting", true);
    }

    boolean isMobileReportingEnabled() {
        return config.optBoolean("mobileReporting", true);
    }

    boolean isIdentifierReportingEnabled() {
        return config.optBoolean("identifierReporting", false);
    }

    /**
     * Minutes between device id refreshes.
     */
    long getDeviceIdRefreshFrequency() {
        return config.optLong("deviceIdRefreshFrequency", SdkSettings.getMinutesPerDay());
    }

    /**
     * Bytes that may go over cellular in one quota period; without a value there is no limit.
     */
    long getMonthlyCellQuota() {
        return config.optLong("monthlyCellQuota", Long.MAX_VALUE);
    }

    boolean requiresUserConsent() {
        return config.optBoolean("requiresUserConsent", true);
    }

    /**
     * Without a value, ErrorReporter falls back to its own error limit.
     */
    int getLogLevel() {
        return config.optInt("logLevel", TUException.getDefaultErrorCode());
    }

    /**
     * Boxes of {south latitude, west longitude, north latitude, east longitude} the SDK collects
     * in; empty without a filter in the configuration, so collection waits for one.
     */
    ArrayList<Double[]> getLocationFilter() {
        return AppInfo2.parseLocationFilter(config.optJSONArray("locationFilter"));
    }

    /**
     * Boxes the SDK does not collect in; empty without a filter in the configuration.
     */
    ArrayList<Double[]> getExclusionFilter() {
        return AppInfo2.parseLocationFilter(config.optJSONArray("exclusionFilter"));
    }

    @Override
    public String resolveConfigValue(String key) {
        return config.optString(key, EMPTY_VALUE);
    }

    @Override
    public long getRefreshTimeMillis() {
        return refreshTimeMillis;
    }

    @Override
    public void setRefreshTimeMillis(long refreshTimeMillis) {
        ConfigAccessor.refreshTimeMillis = refreshTimeMillis;
    }

    @Override
    public long getDownloadTimeMillis() {
        return downloadTimeMillis;
    }

    @Override
    public void setDownloadTimeMillis(long downloadTimeMillis) {
        ConfigAccessor.downloadTimeMillis = downloadTimeMillis;
    }

    /**
     * The signature of the stored configuration, null while none has verified.
     */
    @Override
    public String getConfigHash() {
        return SdkSettings.getStringPref(context, SdkSettings.lastSuccessfulDscSignaturePref);
    }

    /**
     * When the stored configuration was downloaded; the epoch while none has been.
     */
    @Override
    public Date getLastUpdateDate() {
        String time = SdkSettings.getStringPref(context, lastDownloadTimePref);
        return new Date(time == null ? 0 : Long.parseLong(time));
    }

    @Override
    public Date getLastReportDate() {
        return getLastUpdateDate();
    }

    /**
     * Expired when the expiry the server signed (seconds) has passed, or when there is none.
     */
    @Override
    public boolean isExpired() {
        String expiry = SdkSettings.getStringPref(context, SdkSettings.lastDscExpiryTimePref);
        return expiry == null || Long.parseLong(expiry) < System.currentTimeMillis() / 1000;
    }

    /**
     * The configuration served is the same with or without consent; consent is applied where data
     * is collected.
     */
    @Override
    public void setUserConsent(boolean userConsent) {
    }

    @Override
    public void load() {
        String stored = SdkSettings.getStringPref(context, configPref);
        try {
            config = stored == null ? new JSONObject() : new JSONObject(stored);
        } catch (JSONException e) {
            config = new JSONObject();
        }
    }

    @Override
    public void save() {
        SdkSettings.setStringPref(context, configPref, config.toString());
    }

    /**
     * Drops the stored configuration, so every setting reads as its default again.
     */
    @Override
    public void reset() {
        config = new JSONObject();
        SdkSettings.removePref(context, configPref);
        SdkSettings.removePref(context, SdkSettings.lastSuccessfulDscSignaturePref);
        SdkSettings.removePref(context, SdkSettings.lastDscExpiryTimePref);
        SdkSettings.removePref(context, lastDownloadTimePref);
    }

    /**
     * Keeps a configuration whose signature has verified.
     */
    void storeConfig(String json, String signature, long expirySeconds) throws JSONException {
        config = new JSONObject(json);
        save();
        SdkSettings.setStringPref(context, SdkSettings.lastSuccessfulDscSignaturePref, signature);
        SdkSettings.setStringPref(context, SdkSettings.lastDscExpiryTimePref, String.valueOf(expirySeconds));
        SdkSettings.setStringPref(context, lastDownloadTimePref, String.valueOf(System.currentTimeMillis()));
    }

    /**
     * The answer carries the signature and the signed expiry in the headers the deployment key
     * check uses. Anything that does not verify, including an unsigned answer, leaves the stored
     * configuration as it is.
     */
    @Override
    public void refresh(boolean shouldBroadcast) {
        boolean downloaded = false;
        boolean unchanged = false;
        HttpURLConnection conn = null;
        try {
            String deploymentKey = SdkSettings.getDeploymentKey(context);
            conn = (HttpURLConnection) new URL(getConfigUrl() + "?deploymentKey=" + deploymentKey).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(60000);
            conn.setRequestMethod("GET");
            if (conn.getResponseCode() == 200) {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                br.close();
                String body = sb.toString();
                String salt = conn.getHeaderField("uTimeSecondsSalt");
                String signature = conn.getHeaderField("Signature");
                if (CertVerifier.verifyConfig(context, deploymentKey, body, salt, signature)) {
                    unchanged = signature.equals(getConfigHash());
                    long expiry = Long.parseLong(new String(Base64Util.decode(salt), "UTF-8"));
                    storeConfig(body.substring(0, body.lastIndexOf("}") + 1), signature, expiry);
                    downloaded = true;
                } else {
                    Logger.log(LogLevel.WARNING.minCode, TAG, "Configuration signature did not verify", null);
                }
            }
        } catch (Exception e) {
            // TUException here is an unsigned or unverifiable answer.
            Logger.log(LogLevel.WARNING.minCode, TAG, "Configuration not taken: " + e.getMessage(), e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        if (shouldBroadcast) {
            Intent intent = new Intent(CONFIG_REFRESHED_ACTION);
            intent.putExtra(DOWNLOAD_DSC_SUCCESS_ACTION, downloaded);
            intent.putExtra(UNCHANGED_CONFIG_ACTION, unchanged);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Each scheduled refresh is queued like any other download; a period of 0 schedules nothing.
     */
    @Override
    public void startRefresh() {
        synchronized (ConfigAccessor.class) {
            cancelRefresh();
            if (downloadTimeMillis <= 0) {
                return;
            }
            final Context appContext = context;
            refreshTask = new TimerTask() {
                @Override
                public void run() {
                    NetworkQueueController.enqueueIfNotDuplicate(new ConfigRefreshTask(appContext, true, true),
                            NetworkQueueController.DOWNLOAD_NEW_DSC_TAG);
                }
            };
            refreshTimer.schedule(refreshTask, Math.max(refreshTimeMillis, 0), downloadTimeMillis);
        }
    }

    @Override
    public void cancelRefresh() {
        synchronized (ConfigAccessor.class) {
            if (refreshTask != null) {
                refreshTask.cancel();
                refreshTask = null;
            }
        }
    }
}
