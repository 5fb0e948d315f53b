/*
 * Builds a wifi snapshot by reading the BSSID, SSID and frequency through ConnectionInformation
 * helpers, on top of the base state and timestamp. When the caller reports wifi but no BSSID is
 * found, every wifi value is reset to its default and the state becomes Unknown. The DHCP and
 * authentication times are never measured here; ConnectivityReceiver sets measured values on the
 * container afterwards.
 */
package com.pritavex.sdk.framework;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * Gathers device WiFi connection information.
 *
 */

class WifiConnectionInfo
        extends ConnectionInfoBase {

    private static final String LOG_TAG = "TUConnection_WIFI_Info";
    private String              bssid   = "";
    private String              ssid    = "";
    /**
     * These stay at getHalfErrorCode in the snapshot; measured times are set later on the
     * container.
     */
    private long                dhcpResponseTime = TUException.getHalfErrorCode();
    private long                authTime = TUException.getHalfErrorCode();
    private int                 wifiFreq = TUException.getDefaultErrorCode();

    WifiConnectionInfo(Context cont, long scts, boolean isOnWifi, NetworkType connectivityState) {

        super(scts, connectivityState);

        if (isOnWifi) {
            try {

                // The application context's WifiManager is used only for the frequency lookup.
                WifiManager wiFiManager = (WifiManager) cont.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                bssid = ConnectionInformation.getBssid(cont);

                // bssid = "" when we are no longer connected to wifi
                if (bssid.length() != 0) {
                    ssid = ConnectionInformation.getSsid(cont);
                    wifiFreq = ConnectionInformation.getWifiFrequency(cont, wiFiManager);
                } else {
                    bssid = "";
                    ssid = "";
                    dhcpResponseTime = TUException.getHalfErrorCode();
                    authTime = TUException.getHalfErrorCode();
                    wifiFreq = TUException.getDefaultErrorCode();
                    // An Unknown state makes handleConnectionChange record and broadcast this
                    // snapshot without creating a wifi report.
                    this.setConnectionState(NetworkType.Unknown);
                }
            } catch (Exception e) {
                // On a failure the values read so far are kept and the rest stay at their
                // defaults.
                Logger.log(LogLevel.ERROR.minCode, LOG_TAG, "Could not retrieve Wifi value when creating WiFi Info object", e);
            }
        }
    }

    private NetworkType resolveConnectionType(Context cont) {
        final ConnectivityManager currentConnectivity = (ConnectivityManager) cont.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkType connType;
        try {
            final NetworkInfo netInfo = currentConnectivity.getActiveNetworkInfo();
            // A null active network throws inside the try and maps to None; a non-wifi active
            // network maps to Unknown.
            if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                if (netInfo.isRoaming())
                    connType = NetworkType.WifiRoaming;
                else
                    connType = NetworkType.Wifi;
            } else
                connType = NetworkType.Unknown;
        } catch (Exception e) {
            connType = NetworkType.None;
        }
        return connType;
    }

    /**
     * @return the connected bssid
     */
    protected String getBssid() {

        return bssid;
    }

    /**
     * @return the SSID
     */
    protected String getSsid() {

        return ssid;
    }

    /**
     * @return the DHCP response time in milliseconds
     */
    long getDhcpResponseTime() {

        return dhcpResponseTime;
    }

    /**
     * @return the authentication time in milliseconds
     */
    long getAuthTime() {

        return authTime;
    }

    /**
     * @return the wifi frequency
     */
    int getWifiFreq(){return wifiFreq;}
}
