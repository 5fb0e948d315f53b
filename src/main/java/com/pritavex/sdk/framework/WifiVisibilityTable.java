/*
 * Builds the ContentValues for one Wi-Fi visibility row. WIFI_TABLE names the target table for an
 * insert. The column keys are private, so rows with these keys are built only here.
 */
package com.pritavex.sdk.framework;

import android.content.ContentValues;

class WifiVisibilityTable {

    private static final String TIMESTAMP_COLUMN = "TIMESTAMP";
    private static final String BSSID_COLUMN = "BSSID";
    private static final String SSID_COLUMN = "SSID";
    private static final String RSSI_COLUMN = "RSSI";
    private static final String FREQUENCY_COLUMN = "FREQUENCY";
    private static final String LOCATION_COLUMN = "LOCATION";
    private static final String CAPABILITIES_COLUMN = "CAPABILITIES";

    static final String WIFI_TABLE = DatabaseTableNames.WIFITableName;

    static final String LOG_TAG = "TNAT_DBTABLE_WifiVisibility";

    /**
     * Each argument goes under its column without checks. Null strings become SQL NULL once
     * inserted.
     */
    static ContentValues createValues(long T_Stamp, String Wifi_BSSID, String Wifi_SSID, int Wifi_RSSI, int Wifi_Freq, String Location, String capabilities) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(TIMESTAMP_COLUMN, T_Stamp);
        initialValues.put(BSSID_COLUMN, Wifi_BSSID);
        initialValues.put(SSID_COLUMN, Wifi_SSID);
        initialValues.put(RSSI_COLUMN, Wifi_RSSI);
        initialValues.put(FREQUENCY_COLUMN, Wifi_Freq);
        initialValues.put(LOCATION_COLUMN, Location);
        initialValues.put(CAPABILITIES_COLUMN, capabilities);
        return initialValues;
    }

}
