/*
 * Follows wifi connection stages and cell changes through one static BroadcastReceiver and
 * republishes each meaningful change as a local broadcast, plus a connection report for wifi and
 * mobile. Supplicant and wifi network state intents set stage flags and timestamps, from which
 * auth-to-IP time and connect duration are derived. These are attached to a wifi snapshot from
 * createConnectionInfo and passed to handleConnectionChange, which compares it with the last
 * recorded state, BSSID and cell identity and acts only when something differs. All state is
 * static and shared across calls; register must run before any events arrive, and unregister
 * clears the last-connection memory.
 */
package com.pritavex.sdk.framework;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Holds a system BroadcastReceiver to capture connection change information
 *
 */

class ConnectivityReceiver
{
    private static final String LOG_TAG                          = "TUConnectivityReceiver";

    // different stages of connections
    private static boolean      ipAddressObtained                = false;
    /**
     * Stage flags for the current wifi attempt; resetTimers clears them all together with the
     * stage timestamps.
     */
    private static boolean      authenticatingFlag               = false;
    private static boolean      connectingFlag                   = false;
    private static boolean      connectedFlag                    = false;
    /**
     * Set on SupplicantState.COMPLETED; it lets a later NetworkInfo CONNECTED count as a
     * connection even when no CONNECTING network state was seen.
     */
    private static boolean      supplicantCompleted              = false;

    // different timestamps corresponding to different stages of connection
    private static long         connectingTimestamp              = TUException.getDefaultErrorCode();
    /**
     * Unset timestamps and durations hold getDefaultErrorCode, and each subtraction below checks
     * for that value before using a timestamp.
     */
    private static long         authenticatingTimestamp          = TUException.getDefaultErrorCode();
    private static long         ipTimestamp                      = TUException.getDefaultErrorCode();
    /**
     * authToIpDuration is the IP stage time minus the authenticating (or, failing that,
     * associated) time; connectDuration is the connection event time minus the IP stage time.
     */
    private static long         authToIpDuration                 = TUException.getDefaultErrorCode();
    private static long         connectDuration                  = TUException.getDefaultErrorCode();

    /**
     * BSSID of the last reported wifi connection; set to empty whenever a mobile or no-connection
     * change is recorded.
     */
    private static  String            connectedBssid             = "";
    /**
     * Forwarded to every connection report created in handleConnectionChange.
     */
    private static boolean      userConsent                      = false;

    // technology, pci, lac, cid from the last connection made
    private static int          lastTechnology                   = TUException.getDefaultErrorCode();
    /**
     * Cell identity of the last recorded change; mobile and no-connection snapshots are compared
     * against these values so an unchanged cell produces no repeat broadcast.
     */
    private static int          lastLac                          = TUException.getDefaultErrorCode();
    private static int          lastCid                          = TUException.getDefaultErrorCode();
    private static int          lastPci                          = TUException.getDefaultErrorCode();
    /**
     * Timestamp of the last recorded change, exposed through getLastChangeTimestamp.
     */
    private static long         lastChangeTimestamp              = TUException.getDefaultErrorCode();
    /**
     * Unknown means no connection has been recorded yet; in that state wifi durations are reported
     * as getHalfErrorCode rather than measured.
     */
    private static NetworkType  lastConnectionState              = NetworkType.Unknown;

    /**
     * Keeps register and unregister idempotent, so the receiver is registered at most once.
     */
    private static boolean      registered                       = false;

    /**
     * Receiver for all of the connection changes,
     */
    private static BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            // One wall-clock time per intent, used both as the snapshot time and for stage
            // durations.
            long connChangeTimestamp = System.currentTimeMillis();
            try {
                switch (action) {
                    case ConnectivityManager.CONNECTIVITY_ACTION: {
                        final ConnectionInfoContainer connInfo = createConnectionInfo(context, connChangeTimestamp, ConnectionInformation.getConnectionKind(context));
                        // Wifi snapshots get the measured durations attached; every other snapshot
                        // goes straight to handleConnectionChange.
                        if (connInfo.getConnectionState() == NetworkType.Wifi || connInfo.getConnectionState() == NetworkType.WifiRoaming) {
                            // Exit if there is no BSSID and no completed wifi connection
                            if (connInfo.getBssid().equals("") && !connectedFlag) {
                                // A wifi change with no BSSID and no completed connection is
                                // dropped without touching any state.
                                return;
                            }

                            // The duration is only computed here when the CONNECTED or COMPLETED
                            // handling has not already set it; for example ipTimestamp 1000 and a
                            // change at 1350 give 350.
                            if (connectDuration == TUException.getDefaultErrorCode() || connectDuration == 0) {
                                if (ipTimestamp != TUException.getDefaultErrorCode()) {
                                    connectDuration = connChangeTimestamp - ipTimestamp;
                                } else {
                                    connectDuration = TUException.getDefaultErrorCode();
                                }
                            }

                            // With no connection recorded yet, the earlier stages belong to an
                            // unknown start, so both durations are reported as getHalfErrorCode.
                            if (lastConnectionState == NetworkType.Unknown) {
                                connectDuration = TUException.getHalfErrorCode();
                                authToIpDuration = TUException.getHalfErrorCode();
                            }

                            connInfo.setAuthTime(authToIpDuration);
                            connInfo.setDhcpResponseTime(connectDuration);

                            // Clearing after the values are attached starts the next attempt from
                            // nothing; this also clears connectedFlag, so a later change with no
                            // BSSID is dropped above.
                            resetTimers();
                        }

                        // Runs for mobile and no-connection changes too; duplicates are filtered
                        // inside.
                        handleConnectionChange(context, connInfo);
                        break;
                    }
                    case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                        // An intent without network info is ignored.
                        NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                        if (info == null) {
                            break;
                        }
                        NetworkInfo.State ns = info.getState();
                        handleNetworkState(context, ns, connChangeTimestamp);
                        break;
                    case WifiManager.SUPPLICANT_STATE_CHANGED_ACTION:
                        // The supplicant state and its mapped detailed state are both passed on,
                        // because the checks below use them in pairs.
                        SupplicantState stat = (SupplicantState) intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                        NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(stat);
                        handleSupplicantState(context, state, stat, connChangeTimestamp);
                        break;
                }
            } catch (Exception e) {
                // Any failure is logged and that intent is dropped; no state is rolled back.
                Logger.log(LogLevel.ERROR.maxCode, LOG_TAG, "Error in conn receiver: " + e.getMessage(),  e);
            }
        }

    };

    /**
     * Registers the receiver for connection changes
     * @param context context used to register the receiver
     * @param userConsent whether the user gave consent
     */
    protected static void register(Context context, boolean userConsent)
    {
        // Repeat calls are ignored entirely, including their consent value; only setUserConsent
        // changes consent after the first call.
        if (!registered) {
            setUserConsent(userConsent);

            final IntentFilter ConnectedFilter = new IntentFilter();
            ConnectedFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            ConnectedFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            ConnectedFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

            context.registerReceiver(receiver, ConnectedFilter);

            registered = true;
        }
    }

    /**
     * Unregisters the receiver for connection changes
     * @param context context used to unregister the receiver
     */
    protected static void unregister(Context context)
    {
        // Android rejects unregistering a receiver that is not registered, so the flag guards the
        // call.
        if (registered) {
            context.unregisterReceiver(receiver);

            //set last connection state to unknown and last BSSID and last connection info to "";
            lastConnectionState = NetworkType.Unknown;
            connectedBssid = "";
            // With the last state Unknown and the cell values unset, the next event after
            // re-registering is handled as a first connection.
            resetLastConnection();
            lastChangeTimestamp = TUException.getDefaultErrorCode();
            registered = false;
        }
    }

    protected static void setUserConsent(boolean userConsent) {
        ConnectivityReceiver.userConsent = userConsent;
    }

    /**
     * Called on wifi changes so that no stale cell identity remains once wifi is recorded.
     */
    private static void resetLastConnection() {
        lastTechnology = TUException.getDefaultErrorCode();
        lastPci = TUException.getDefaultErrorCode();
        lastLac = TUException.getDefaultErrorCode();
        lastCid = TUException.getDefaultErrorCode();
    }

    private static void saveCellState(int connTechnology, int cid, int lac, int pci) {
        lastTechnology = connTechnology;
        lastCid = cid;
        lastLac = lac;
        lastPci = pci;
    }

    // timestamp is uppdated only when broadcasted or connection report created
    private static final Object lock = new Object();

    /**
     * The lock makes reading, comparing and updating the last-connection values one step, since
     * this method is reached from several handlers and is callable from other classes.
     */
    protected static void handleConnectionChange(Context context, ConnectionInfoContainer results) {
        synchronized (lock) {
            try {
                NetworkType connState = results.getConnectionState();
                final NetworkType oldState = lastConnectionState;

                // This handles the case where no connection has been recorded yet.
                if (oldState == NetworkType.Unknown) {
                    // On the first recorded change the new state is adopted; if it is also Unknown
                    // there is nothing to report. oldState keeps Unknown, so the branches below
                    // always see a change: Unknown then Mobile broadcasts and reports.
                    lastConnectionState = connState;
                    if (lastConnectionState == NetworkType.Unknown) {
                        return;
                    }
                }

                switch (connState) {
                    // An Unknown snapshot after a known state records its BSSID and cell values
                    // and broadcasts, but creates no report.
                    case Unknown: {
                        lastConnectionState = connState;
                        connectedBssid = results.getBssid();
                        saveCellState(results.getTechnology(), results.getCid(), results.getLac(), results.getPci());
                        lastChangeTimestamp = results.getTimestamp();
                        broadcastConnectionInfo(context, results);
                        break;
                    }
                    case Wifi:
                    case WifiRoaming: {
                        // see if this is our first wifi connection or if the access point has changed
                        final String connectedBSSID = results.getBssid();
                        // A change is a new wifi state family, a null stored BSSID or a different
                        // access point; the same access point again does nothing, even if roaming
                        // changed.
                        if ((oldState != NetworkType.Wifi && oldState != NetworkType.WifiRoaming)
                                || connectedBssid == null // prior Bssid null
                                || !connectedBssid.equals(connectedBSSID)) { // Same
                                                                             // BSSID?
                            lastConnectionState = connState;
                            connectedBssid = connectedBSSID;
                            resetLastConnection();
                            broadcastConnectionInfo(context, results);
                            lastChangeTimestamp = results.getTimestamp();
                            // The boolean marks this as a wifi report; the mobile branch passes
                            // false.
                            ConnectionInformation.createConnectionReport(context, results, true, userConsent, lastChangeTimestamp);
                        }
                        break;
                    }
                    case Mobile:
                    case MobileRoaming: {
                        // get the current Cellular Tower information
                        final int connTechnology = results.getTechnology();
                        final int connectedCID = results.getCid();
                        final int connectedLAC = results.getLac();
                        final int connectedPCI = results.getPci();
                        // Any switch into the mobile family or any change of cell, technology,
                        // area or pci counts: cid 100 to 101 triggers, while Mobile to
                        // MobileRoaming on the same cell does not and leaves the stored state as
                        // Mobile.
                        if ((oldState != NetworkType.Mobile && oldState != NetworkType.MobileRoaming)
                                || lastCid != connectedCID || lastTechnology != connTechnology
                                || lastLac != connectedLAC || lastPci != connectedPCI) {
                            lastConnectionState = connState;
                            saveCellState(connTechnology, connectedCID, connectedLAC,
                                connectedPCI);
                            connectedBssid = "";
                            broadcastConnectionInfo(context, results);
                            lastChangeTimestamp = results.getTimestamp();
                            ConnectionInformation.createConnectionReport(context, results, false, userConsent, lastChangeTimestamp);
                        }
                        break;
                    }
                    // Covers None and any state not matched above; it broadcasts on change but
                    // creates no report.
                    default: // connState == NONE
                    {
                        // get the current Cellular Tower information
                        final int connTechnology = results.getTechnology();
                        final int connectedCID = results.getCid();
                        final int connectedLAC = results.getLac();
                        final int connectedPCI = results.getPci();
                        if (oldState != NetworkType.None || lastCid != connectedCID
                                || lastTechnology != connTechnology || lastLac != connectedLAC
                                || lastPci != connectedPCI) {
                            lastConnectionState = connState;
                            saveCellState(connTechnology, connectedCID, connectedLAC,
                                connectedPCI);
                            connectedBssid = "";
                            broadcastConnectionInfo(context, results);
                            lastChangeTimestamp = results.getTimestamp();
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                // A failure here is logged and may leave the last-connection values partly
                // updated.
                Logger.log(LogLevel.ERROR.maxCode, LOG_TAG, "Error in conn receiver: check conn state: "
                        + e.getMessage(),  e);
            }
        }
    }

    private static void handleSupplicantState(Context context, NetworkInfo.DetailedState state,
            SupplicantState stat, long suppChangeTimestamp) {

        // A new association or a full disconnect discards any partly measured stages.
        if (state == DetailedState.CONNECTING && stat == SupplicantState.ASSOCIATING) {
            resetTimers();
        }

        if (state == DetailedState.DISCONNECTED && stat == SupplicantState.DISCONNECTED) {
            resetTimers();
        }

        // ASSOCIATED starts a new attempt; its time is the fallback start for authToIpDuration
        // when no authenticating stage is seen.
        if (state == DetailedState.CONNECTING && stat == SupplicantState.ASSOCIATED) {
            resetTimers();
            connectingTimestamp = suppChangeTimestamp;
            authenticatingFlag = false;

            Logger.log(LogLevel.DEBUG.minCode, LOG_TAG,
                    "CONNECTING: " + suppChangeTimestamp, null);

        } else if (state == DetailedState.AUTHENTICATING) {
            // Only the first AUTHENTICATING time of an attempt is kept; repeats are ignored until
            // the flag is cleared.
            if (!authenticatingFlag) {
                authenticatingTimestamp = suppChangeTimestamp;
                authenticatingFlag = true;
                Logger.log(LogLevel.DEBUG.minCode, LOG_TAG,
                        "AUTHENTICATING: " + suppChangeTimestamp, null);
            }
        } else if (state == DetailedState.OBTAINING_IPADDR) {
            // Clearing the flag lets a re-authentication later in the attempt record a fresh time.
            authenticatingFlag = false;
            // Only the first OBTAINING_IPADDR of an attempt is measured; resetTimers re-arms it.
            if (!ipAddressObtained) {
                ipAddressObtained = true;
                ipTimestamp = suppChangeTimestamp;

                Logger.log(LogLevel.DEBUG.minCode, LOG_TAG,
                        "OBTAINING IP ADDRESS: " + suppChangeTimestamp, null);

                // Authenticating at 2000 and IP at 2600 give 600; without an authenticating time,
                // associated at 1800 gives 800; with neither, the duration stays unset.
                if (authenticatingTimestamp != TUException.getDefaultErrorCode()) {
                    authToIpDuration = ipTimestamp - authenticatingTimestamp;
                } else if (connectingTimestamp != TUException.getDefaultErrorCode()) {
                    authToIpDuration = ipTimestamp - connectingTimestamp;
                } else {
                    authToIpDuration = TUException.getDefaultErrorCode();
                }
            }
        }

        if (stat == SupplicantState.COMPLETED) {

            Logger.log(LogLevel.DEBUG.minCode, LOG_TAG,
                    "SupplicantState.COMPLETED: " + suppChangeTimestamp, null);
            supplicantCompleted = true;

            // When a network CONNECTING state was already seen, reporting is left to the CONNECTED
            // handler in handleNetworkState.
            if (!connectingFlag) {

                if (lastConnectionState == NetworkType.Unknown) {
                    connectDuration = TUException.getHalfErrorCode();
                    authToIpDuration = TUException.getHalfErrorCode();
                } else if (ipTimestamp != TUException.getDefaultErrorCode()) {
                    connectDuration = suppChangeTimestamp - ipTimestamp;
                } else {
                    connectDuration = TUException.getDefaultErrorCode();
                }

                NetworkType connectivityState = ConnectionInformation.getConnectionKind(context);
                // Only a device currently on wifi produces a report from this path.
                if (connectivityState == NetworkType.Wifi || connectivityState == NetworkType.WifiRoaming) {

                    final ConnectionInfoContainer wifiConnInfo = createConnectionInfo(context, suppChangeTimestamp, ConnectionInformation.getConnectionKind(context));
                    wifiConnInfo.setAuthTime(authToIpDuration);
                    wifiConnInfo.setDhcpResponseTime(connectDuration);
                    // Timers are cleared before the hand-off, after their values were copied onto
                    // the container; this also clears supplicantCompleted, so a following
                    // CONNECTED without CONNECTING is not reported again.
                    resetTimers();
                    handleConnectionChange(context, wifiConnInfo);
                }
            }
        }
    }

    private static void handleNetworkState(Context context, NetworkInfo.State ns, long currentTimestamp) {

        // A disconnect ends the attempt: the flags are cleared and the connect duration marked
        // unknown, while the stage timestamps are kept.
        if (ns == NetworkInfo.State.DISCONNECTING || ns == NetworkInfo.State.DISCONNECTED) {

            Logger.log(LogLevel.DEBUG.minCode, LOG_TAG,
                    "NetworkInfo.State.CONNECTING: ", null);

            connectedFlag = false;
            connectingFlag = false;
            connectDuration = TUException.getHalfErrorCode();
        }

        if (ns == NetworkInfo.State.CONNECTING) {

            Logger.log(LogLevel.DEBUG.minCode, LOG_TAG,
                    "NetworkInfo.State.CONNECTING: ", null);

            // Setting the flag makes a later SupplicantState.COMPLETED skip reporting and leaves
            // it to CONNECTED.
            if (!connectingFlag) {
                connectingFlag = true;
            }
        }

        if (ns == NetworkInfo.State.CONNECTED) {

            Logger.log(LogLevel.DEBUG.minCode, LOG_TAG,
                    "NetworkInfo.State.CONNECTED: ", null);

            // CONNECTED only counts when CONNECTING or supplicant completion was seen since the
            // last reset; otherwise the flags are cleared and nothing is reported.
            if (connectingFlag || supplicantCompleted) {
                connectedFlag = true;

                if (lastConnectionState == NetworkType.Unknown) {
                    connectDuration = TUException.getHalfErrorCode();
                    authToIpDuration = TUException.getHalfErrorCode();
                } else if (ipTimestamp != TUException.getDefaultErrorCode()) {
                    // IP stage at 5000 and CONNECTED at 5400 give a connect duration of 400.
                    connectDuration = currentTimestamp - ipTimestamp;
                } else {
                    connectDuration = TUException.getDefaultErrorCode();
                }

                NetworkType connectivityState = ConnectionInformation.getConnectionKind(context);
                if (connectivityState == NetworkType.Wifi || connectivityState == NetworkType.WifiRoaming) {

                    final ConnectionInfoContainer wifiConnInfo = createConnectionInfo(context, currentTimestamp, connectivityState);
                    wifiConnInfo.setAuthTime(authToIpDuration);
                    wifiConnInfo.setDhcpResponseTime(connectDuration);
                    resetTimers();
                    handleConnectionChange(context, wifiConnInfo);
                }
            } else {
                connectedFlag = false;
                connectingFlag = false;
            }
        }
    }

    /**
     * Returns every stage timestamp, duration and flag to unset; called when an attempt restarts
     * or its measured values have been handed on.
     */
    private static void resetTimers() {

        connectingTimestamp = TUException.getDefaultErrorCode();
        authenticatingTimestamp = TUException.getDefaultErrorCode();
        authToIpDuration = TUException.getDefaultErrorCode();
        ipTimestamp = TUException.getDefaultErrorCode();
        connectDuration = TUException.getDefaultErrorCode();

        authenticatingFlag = false;
        connectedFlag = false;
        connectingFlag = false;
        supplicantCompleted = false;
        ipAddressObtained = false;
    }

    private static void broadcastConnectionInfo(Context context, ConnectionInfoContainer connectionInfo) {

        // Sent through LocalBroadcastManager, so only receivers inside this app get it.
        LocalBroadcastManager.getInstance(context).sendBroadcast(buildConnectionIntent(connectionInfo));
    }

    /**
     * Copies every container value into extras under key names from BroadcastActionNames, with the
     * state as its rep number and the snapshot time as the change time.
     */
    private static Intent buildConnectionIntent(ConnectionInfoContainer connectionInfo) {

        final Intent ConnChange = new Intent();
        ConnChange.setAction(BroadcastActionNames.getConnectivityChanged_Action());
        ConnChange.putExtra(BroadcastActionNames.getConnectivityChangedType_Extra(), connectionInfo.getConnectionState().getRepNumber());

        ConnChange.putExtra(BroadcastActionNames.getAuthenticationTime(), connectionInfo.getAuthTime());
        ConnChange.putExtra(BroadcastActionNames.getBsic(), connectionInfo.getBsic());
        ConnChange.putExtra(BroadcastActionNames.getBssid(), connectionInfo.getBssid());
        ConnChange.putExtra(BroadcastActionNames.getCid(), connectionInfo.getCid());
        ConnChange.putExtra(BroadcastActionNames.getDhcpResponseTime(), connectionInfo.getDhcpResponseTime());
        ConnChange.putExtra(BroadcastActionNames.getLac(), connectionInfo.getLac());
        ConnChange.putExtra(BroadcastActionNames.getMnc(), connectionInfo.getMnc());
        ConnChange.putExtra(BroadcastActionNames.getMcc(), connectionInfo.getMcc());
        ConnChange.putExtra(BroadcastActionNames.getMobileChannel(), connectionInfo.getMobileChannel());
        ConnChange.putExtra(BroadcastActionNames.getPci(), connectionInfo.getPci());
        ConnChange.putExtra(BroadcastActionNames.getServiceProvider(), connectionInfo.getNetworkOperator());
        ConnChange.putExtra(BroadcastActionNames.getSsid(), connectionInfo.getSsid());
        ConnChange.putExtra(BroadcastActionNames.getTech(), connectionInfo.getTechnology());
        ConnChange.putExtra(BroadcastActionNames.getTzone(), connectionInfo.getTimeZone());
        ConnChange.putExtra(BroadcastActionNames.getWifiFreq(), connectionInfo.getWifiFreq());

        ConnChange.putExtra(BroadcastActionNames.getConnectivityChangedTime_Extra(), connectionInfo.getTimestamp());
        return ConnChange;
    }

    /**
     * Lets other code set the last-connection memory directly, so following events are compared
     * against these values; it also resets the stage timers, though it does not take the lock.
     */
    protected static void updateLastConnection(long timestamp, int cid, int lac, int connTech,
            int pci, String bssid, NetworkType connState) {

        lastChangeTimestamp = timestamp;
        saveCellState(connTech, cid, lac, pci);
        connectedBssid = bssid;
        lastConnectionState = connState;
        resetTimers();
    }

    protected static long getLastChangeTimestamp() {

        return lastChangeTimestamp;
    }

    protected static ConnectionInfoContainer createConnectionInfo(Context cont, long scts, NetworkType connState) {
        // The SDK config is refreshed first because the cell path reads its SIM settings.
        SdkSettings.getSdkConfig(cont).refresh();
        if (connState == NetworkType.Wifi || connState == NetworkType.WifiRoaming) {
            return ConnectionInfoBase.buildWifiContainer(cont, scts, connState);
        } else if (connState == NetworkType.Mobile || connState == NetworkType.MobileRoaming) {
            // Mobile snapshots are built with activeData true, so the cell object sets its state
            // to Mobile or MobileRoaming from the roaming flag.
            return ConnectionInfoBase.buildCellContainer(cont, scts, connState, true);
        } else if (connState == NetworkType.None) {

            // Without a connection, cellular info may still be available; use it if any value is known.
            final ConnectionInfoContainer cellInfoContainer = ConnectionInfoBase.buildCellContainer(cont, scts, connState, false);
            // If cid, lac, mcc and mnc all equal getDefaultErrorCode and the technology is
            // UNKNOWN, the cell data counts as empty and a plain container is returned.
            if (cellInfoContainer.getCid() == TUException.getDefaultErrorCode()
               && cellInfoContainer.getLac() == TUException.getDefaultErrorCode()
               && cellInfoContainer.getMcc() == TUException.getDefaultErrorCode()
               && cellInfoContainer.getMnc() == TUException.getDefaultErrorCode()
               && cellInfoContainer.getTechnology() == RadioTechnology.UNKNOWN.getRepNumber()) {
                return ConnectionInfoBase.buildBaseContainer(scts, connState);
            } else {
                return cellInfoContainer;
            }
        } else {
            // Unknown and any other state get a plain container with no cell or wifi values.
            return ConnectionInfoBase.buildBaseContainer(scts, connState);
        }
    }
}
