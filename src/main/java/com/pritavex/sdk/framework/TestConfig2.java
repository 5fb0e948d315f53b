/*
 * Holds one test configuration: filters as JSON arrays, the server set as a JSON object, URLs, and
 * most numeric settings as raw strings. The getters return the strings unchanged for callers to
 * parse. Only the monthly quota is converted here. A malformed quota therefore fails when the
 * object is built, while other malformed numbers surface wherever a caller later parses them.
 * Fields are assigned only in the constructor, and there are no setters.
 */
package com.pritavex.sdk.framework;

import org.json.JSONArray;
import org.json.JSONObject;

class TestConfig2 {
    /**
     * Every field except the quota is copied straight from a constructor argument, so null in one
     * of them means the caller passed null.
     */
    private JSONArray mccMncFilter = null;
    private JSONArray mccCountryFilter = null;
    private JSONArray ssidTestFilter = null;
    private JSONArray locationFilter = null;
    private String minThroughputTestDelta = null;
    private String throughputTestSize = null;
    private String throughputTestDownloadTimeout = null;
    private String throughputTestUploadTimeout = null;
    /**
     * Stays 0 when the constructor receives a null quota string.
     */
    private long tutMonthlyQuota = 0;
    private String id = null;
    private JSONObject qtServers = null;
    private String downloadThroughputUrl = null;
    private String uploadThroughputUrl = null;
    private String qosServerResponseTestUrl = null;
    private String serverResponseTestPacketSize = null;
    private String numberOfServerResponseTestPackets = null;
    private String serverResponseTestTimeout = null;
    private String serverResponsePacketDelay = null;

    /**
     * Argument order differs from field order: size, download timeout and upload timeout come
     * before minThroughputTestDelta, and the quota follows it. Most neighbouring parameters are
     * Strings, so swapping two of them still compiles and silently misassigns values.
     */
    protected TestConfig2(JSONArray mccMncFilter, JSONArray mccCountryFilter, JSONArray ssidTestFilter,
                          JSONArray locationFilter, String throughputTestSize, String throughputTestDownloadTimeout,
                          String throughputTestUploadTimeout, String minThroughputTestDelta,
                          String tutMonthlyQuota, String id, JSONObject qtServers, String downloadThroughputURL,
                          String uploadThroughputURL, String qosServerResponseTestUrl, String serverResponseTestPacketSize,
                          String numberOfServerResponseTestPackets, String serverResponseTestTimeout,
                          String serverResponsePacketDelay) {
        this.mccMncFilter = mccMncFilter;
        this.mccCountryFilter = mccCountryFilter;
        this.ssidTestFilter = ssidTestFilter;
        this.locationFilter = locationFilter;
        this.throughputTestSize = throughputTestSize;
        this.throughputTestDownloadTimeout = throughputTestDownloadTimeout;
        this.throughputTestUploadTimeout = throughputTestUploadTimeout;
        this.minThroughputTestDelta = minThroughputTestDelta;
        // A null quota keeps the 0 default. A non-numeric string such as "10GB", or a number
        // beyond Long.MAX_VALUE, makes Long.parseLong throw NumberFormatException out of the
        // constructor.
        if (tutMonthlyQuota != null)
            this.tutMonthlyQuota = Long.parseLong(tutMonthlyQuota);
        this.id = id;
        this.qtServers = qtServers;
        this.downloadThroughputUrl = downloadThroughputURL;
        this.uploadThroughputUrl = uploadThroughputURL;
        this.qosServerResponseTestUrl = qosServerResponseTestUrl;
        this.serverResponseTestPacketSize = serverResponseTestPacketSize;
        this.numberOfServerResponseTestPackets = numberOfServerResponseTestPackets;
        this.serverResponseTestTimeout = serverResponseTestTimeout;
        this.serverResponsePacketDelay = serverResponsePacketDelay;
    }

    /**
     * Returns the stored array object itself, so a caller that changes it changes what every later
     * reader of this config sees.
     */
    protected JSONArray getMccMncFilter() {
        return mccMncFilter;
    }

    protected JSONArray getMccCountryFilter() {
        return mccCountryFilter;
    }

    protected JSONArray getSsidTestFilter() {
        return ssidTestFilter;
    }

    protected JSONArray getLocationFilter() {
        return locationFilter;
    }

    protected String getMinThroughputTestDelta() {
        return minThroughputTestDelta;
    }

    protected long getTutMonthlyQuota() {
        return tutMonthlyQuota;
    }

    protected String getId() {
        return id;
    }

    protected JSONObject getQtServers() {
        return qtServers;
    }

    protected String getDownloadThroughputUrl() {
        return downloadThroughputUrl;
    }

    protected String getUploadThroughputUrl() {
        return uploadThroughputUrl;
    }

    protected String getQosServerResponseTestUrl() {
        return qosServerResponseTestUrl;
    }

    protected String getThroughputTestSize() {
        return throughputTestSize;
    }

    protected String getThroughputTestDownloadTimeout() {
        return throughputTestDownloadTimeout;
    }

    protected String getThroughputTestUploadTimeout() {
        return throughputTestUploadTimeout;
    }

    protected String getServerResponseTestPacketSize() {
        return serverResponseTestPacketSize;
    }

    /**
     * Reads the numberOfServerResponseTestPackets field, although the getter name leaves out the
     * word Test.
     */
    protected String getNumberOfServerResponsePackets() {
        return numberOfServerResponseTestPackets;
    }

    protected String getServerResponseTestTimeout() {
        return serverResponseTestTimeout;
    }

    protected String getServerResponsePacketDelay() {
        return serverResponsePacketDelay;
    }
}
