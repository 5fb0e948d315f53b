/*
 * Holds the values every connection snapshot shares (connection state, capture timestamp and the
 * device time zone offset) and provides static factories that build a cell, wifi or plain snapshot
 * and wrap it in a ConnectionInfoContainer. The container constructor copies these base values
 * first and then, by the snapshot's runtime type, copies the cell or wifi specific values.
 * Subclasses call this constructor before gathering their own data and may overwrite the state
 * later through setConnectionState.
 */
package com.pritavex.sdk.framework;

import android.content.Context;

/**
 * Base class for representing connection information
 */

class ConnectionInfoBase {

    private NetworkType connectionState = NetworkType.None;
    private long timestamp = 0;
    private int timeZone = 0;

    ConnectionInfoBase(long scts, NetworkType connState) {
        this.connectionState = connState;
        this.timestamp = scts;
        // The offset is read once, when the snapshot is built, so it reflects the time zone at
        // capture time.
        this.timeZone = AppInfo2.getTimezoneOffsetSeconds();
    }

    void setConnectionState(NetworkType conn_type) {
        this.connectionState = conn_type;
    }

    NetworkType getConnectionState() {

        return this.connectionState;
    }

    int getTimeZone() {

        return timeZone;
    }

    long getTimestamp() {

        return timestamp;
    }

    private static CellConnectionInfo createCellInfo(Context cont, long scts, NetworkType connectivityState, boolean activeData) {
        return new CellConnectionInfo(cont, scts, connectivityState, activeData);
    }

    /**
     * When isOnWifi reports false, the object is built with isOnWifi false, so it skips every wifi
     * lookup and keeps its defaults with the state Unknown, whatever state the caller passed.
     */
    private static WifiConnectionInfo createWifiInfo(Context cont, long scts, NetworkType connectivityStat) {
        if (ConnectionInformation.isOnWifi(cont)) {
            return new WifiConnectionInfo(cont, scts, true, connectivityStat);
        } else {
            return new WifiConnectionInfo(cont, scts, false, NetworkType.Unknown);
        }
    }

    /**
     * A plain snapshot carries only state, timestamp and time zone; the container keeps its own
     * defaults for every cell and wifi value.
     */
    private static ConnectionInfoBase createBaseInfo(long scts, NetworkType connectivityState) {
        return new ConnectionInfoBase(scts, connectivityState);
    }

    static ConnectionInfoContainer buildWifiContainer(Context cont, long scts, NetworkType connectivityState) {
        return new ConnectionInfoContainer(createWifiInfo(cont, scts, connectivityState));
    }

    static ConnectionInfoContainer buildCellContainer(Context cont, long scts, NetworkType connectivityState, boolean activeData) {
        return new ConnectionInfoContainer(createCellInfo(cont, scts, connectivityState,
                activeData));
    }

    static ConnectionInfoContainer buildBaseContainer(long scts, NetworkType connectivityState) {
        return new ConnectionInfoContainer(createBaseInfo(scts, connectivityState));
    }
}
