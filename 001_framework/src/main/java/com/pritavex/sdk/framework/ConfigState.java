/*
 * Declares the contract for a persisted configuration store: reading config strings, the version
 * and refresh date, and the last-check time and refresh interval, which can be read and set.
 */
package com.pritavex.sdk.framework;

import java.util.Date;

interface ConfigState extends SettingsBase {
    String emptyValue = "";
    String configRefreshedAction = "TU: Configuration_Refreshed";
    String unchangedConfigurationAction = "TU: UNCHANGED_CONFIGURATION";
    String downloadDscSuccessAction = "TU: DOWNLOAD_DSC_SUCCESS";

    String readConfigString(String theValue);

    long getLastConfigCheckTime();

    void setLastConfigCheckTime(long val);

    String getConfigVersion();

    Date getLastRefreshDate();

    long getRefreshIntervalMillis();

    void setRefreshIntervalMillis(long val);
}
