package com.pritavex.sdk.framework;

import java.util.Date;

/**
 * Interface used for state and functions related to the refreshing and resolving of the current
 * state and structures for TU SDK configuration.
 *
 */

interface ConfigState extends ReportState{
    public final static String EMPTY_VALUE = "";
    public final static String CONFIG_REFRESHED_ACTION = "TU: Configuration_Refreshed";
    public final static String UNCHANGED_CONFIG_ACTION = "TU: UNCHANGED_CONFIGURATION";
    public final static String DOWNLOAD_DSC_SUCCESS_ACTION = "TU: DOWNLOAD_DSC_SUCCESS";

    public String resolveConfigValue(String key);

    public long getRefreshTimeMillis();

    /**
     * Interface methods are implicitly public, so this setter is as visible as the getters even
     * without the modifier.
     */
    void setRefreshTimeMillis(long refreshTimeMillis);

    public String getConfigHash();

    public Date getLastUpdateDate();

    public long getDownloadTimeMillis();

    public void setDownloadTimeMillis(long downloadTimeMillis);

    /**
     * Downloads the configuration now and keeps it only if its signature verifies.
     */
    void refresh(boolean shouldBroadcast);

    /**
     * Schedules refreshes: the first after getRefreshTimeMillis(), then every
     * getDownloadTimeMillis().
     */
    void startRefresh();

    void cancelRefresh();
}
