package com.pritavex.sdk.framework;

/**
 * A container for connection information that can be shared internally
 *
 */

public class ConnectionInfoContainer {
    /**
     * Fields the source snapshot does not fill keep these defaults. Technology starts as UNKNOWN
     * and the state as Unknown.
     */
    private NetworkType       connectionState     = NetworkType.Unknown;
    private int               technology          = RadioTechnology.UNKNOWN.getRepNumber();
    private String            networkOperator     = "";
    private long              timestamp           = TUException.getHalfErrorCode();
    private int               cid                 = TUException.getHalfErrorCode();
    private int               lac                 = TUException.getHalfErrorCode();
    private String            bssid               = "";
    private String            ssid                = "";
    private long              dhcpResponseTime    = TUException.getHalfErrorCode();
    private long              authTime            = TUException.getHalfErrorCode();
    private int               mcc                 = TUException.getHalfErrorCode();
    private int               mnc                 = TUException.getHalfErrorCode();
    private int               timeZone            = TUException.getHalfErrorCode();
    private int               pci                 = TUException.getHalfErrorCode();
    private int               mobileChannel       = TUException.getHalfErrorCode();
    private int               wifiFreq            = TUException.getHalfErrorCode();
    private int               bsic                = TUException.getHalfErrorCode();

    /**
     * Every field stays at its default.
     */
    protected ConnectionInfoContainer() {
    }

    /**
     * Create a Container with all data
     * @param connType type
     * @param tech technology
     * @param sp service provider
     * @param scts timestamp
     * @param cid cell id
     * @param lac location area code
     * @param bssid wifi id
     * @param ssid wifi name
     * @param DHCPRespTime dhcp response time
     * @param AuthTime auth time
     * @param mcc mobile country code
     * @param mnc mobile network code
     * @param TZONE timezone
     * @param pci physical cell id
     * @param mobileChan mobile channel number
     * @param wifiFreq wifi frequency
     * @param bsic gsm physical cell id
     */
    protected ConnectionInfoContainer(NetworkType connType, int tech, String sp, long scts,
            int cid, int lac, String bssid, String ssid, long DHCPRespTime, long AuthTime,
            int mcc, int mnc, int TZONE, int pci, int mobileChan, int wifiFreq, int bsic ) {

        // Values are stored exactly as given, with no checks, so a null string argument stays
        // null.
        this.connectionState = connType;
        this.technology = tech;
        this.networkOperator = sp;
        this.timestamp = scts;
        this.cid = cid;
        this.lac = lac;
        this.bssid = bssid;
        this.ssid = ssid;
        this.dhcpResponseTime = DHCPRespTime;
        this.authTime = AuthTime;
        this.mcc = mcc;
        this.mnc = mnc;
        this.timeZone = TZONE;
        this.pci = pci;
        this.mobileChannel = mobileChan;
        this.wifiFreq = wifiFreq;
        this.bsic = bsic;
    }

    /**
     * Base fields are always copied first, then exactly one of the cell or wifi groups, chosen by
     * runtime type. A plain ConnectionInfoBase leaves both groups at their defaults. A cell
     * container therefore has empty bssid and ssid, and a wifi container keeps the cell defaults.
     */
    ConnectionInfoContainer(ConnectionInfoBase connInfo) {
        applyBaseInfo(connInfo);
        if (connInfo instanceof CellConnectionInfo) {
            applyCellInfo((CellConnectionInfo) connInfo);
        } else if (connInfo instanceof WifiConnectionInfo) {
            applyWifiInfo((WifiConnectionInfo) connInfo);
        }
    }

    private void applyBaseInfo(ConnectionInfoBase connInfo) {
        this.connectionState = connInfo.getConnectionState();
        this.timestamp = connInfo.getTimestamp();
        this.timeZone = connInfo.getTimeZone();
    }

    /**
     * For wifi sources, technology stays UNKNOWN and the operator stays "".
     */
    private void applyWifiInfo(WifiConnectionInfo connInfo) {
        this.bssid = connInfo.getBssid();
        this.ssid = connInfo.getSsid();
        this.dhcpResponseTime = connInfo.getDhcpResponseTime();
        this.authTime = connInfo.getAuthTime();
        this.wifiFreq = connInfo.getWifiFreq();
    }

    /**
     * mcc and mnc come from the cell tower values, not from the network MCC/MNC pair.
     */
    private void applyCellInfo(CellConnectionInfo connInfo) {
        this.technology = connInfo.getTechnology();
        this.networkOperator = connInfo.getNetworkOperator();
        this.cid = connInfo.getCid();
        this.lac = connInfo.getLac();
        this.mcc = connInfo.getMcc();
        this.mnc = connInfo.getMnc();
        this.pci = connInfo.getPci();
        this.bsic = connInfo.getBsic();
        this.mobileChannel = connInfo.getMobileChannel();
    }

    /**
     * @return the connection state
     */
    protected NetworkType getConnectionState() {

        return this.connectionState;
    }

    /**
     * @return the technology
     */
    protected int getTechnology() {

        return technology;
    }

    /**
     * @return the service provider / network operator name
     */
    protected String getNetworkOperator() {

        return networkOperator;
    }

    /**
     * @return timestamp in milliseconds of the connection information
     */
    protected long getTimestamp() {

        return timestamp;
    }

    /**
     * @return the CID
     */
    protected int getCid() {

        return cid;
    }

    /**
     * @return the LAC of the connected cell
     */
    protected int getLac() {

        return lac;
    }

    /**
     * @return the connected wifi access point MAC address
     */
    protected String getBssid() {

        return bssid;
    }

    /**
     * @return the connected SSID
     */
    protected String getSsid() {

        return ssid;
    }

    /**
     * @return the time from obtaining an IP address to the completed connection
     */
    protected long getDhcpResponseTime() {

        return dhcpResponseTime;
    }

    /**
     * @return the time from authentication to obtaining an IP address
     */
    protected long getAuthTime() {

        return authTime;
    }

    /**
     * @return the MCC
     */
    protected int getMcc() {

        return mcc;
    }

    /**
     * @return the MNC
     */
    protected int getMnc() {

        return mnc;
    }

    /**
     * @return the time zone
     */
    protected int getTimeZone() {

        return timeZone;
    }

    /**
     * @return the PCI
     */
    protected int getPci() {

        return pci;
    }

    /**
     * @return the Mobile Channel
     */
    protected int getMobileChannel() {

        return mobileChannel;
    }

    /**
     * @return the Wifi frequency
     */
    protected int getWifiFreq() {

        return wifiFreq;
    }

    /**
     * @return the bsic
     */
    protected int getBsic(){

        return bsic;
    }

    /**
     * Set the dhcp response time
     *
     * @param DHCPResponseTime
     *            time in milliseconds
     */
    protected void setDhcpResponseTime(long DHCPResponseTime) {

        // The receiver overwrites this after construction with a duration it derived, in
        // milliseconds.
        this.dhcpResponseTime = DHCPResponseTime;
    }

    /**
     * Set the authentication time for wifi connections
     *
     * @param authenticationTime
     *            time in milliseconds
     */
    protected void setAuthTime(long authenticationTime) {

        // The receiver overwrites this after construction with the authentication-to-IP duration
        // it derived, in milliseconds.
        this.authTime = authenticationTime;
    }

    /**
     * Set the connected state.
     *
     * @param connectionType
     *            the new connection state
     */
    protected void setConnectionState(NetworkType connectionType) {

        // Overwrites the state copied from the source snapshot.
        this.connectionState = connectionType;
    }
}
