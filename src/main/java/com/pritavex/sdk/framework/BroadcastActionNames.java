/*
 * Supplies a fixed set of string names, each starting with "TU: " and each returned unchanged by
 * its own static getter. There is no state, so the getters can be called in any order. Some getter
 * names carry an _Action or _Extra suffix, such as getConnectivityChanged_Action alongside
 * getConnectivityChangedType_Extra and getConnectivityChangedTime_Extra. The class is
 * package-private, so even the getters marked public can only be reached from code in the same
 * package.
 */
package com.pritavex.sdk.framework;

class BroadcastActionNames {
    /**
     * Every value shares the "TU: " prefix, and no two constants hold the same string. The names
     * stay apart by their full text, and editing one value changes only what its own getter
     * returns.
     */
    private static final String DB_LIMIT_REACHED = "TU: Database_Limit_Reached";
    private static final String SOFT_OR_HARD = "TU: SOFTorHARD";
    private static final String EXPORT_SUCCESS = "TU: EXPORT_SUCCESS";
    private static final String EXPORT_FROM_START = "TU: EXPORT_FROM_START";
    private static final String EXPORT_DB_EMPTY = "TU: EXPORT_DB_EMPTY";
    private static final String EXPORT_COMPLETE = "TU: EXPORT_COMPLETE";
    private static final String CONNECTIVITY_CHANGE = "TU: CONNECTIVITY_CHANGE";
    private static final String CONNECTIVITY_TYPE = "TU: CONNECTIVITY_TYPE";
    private static final String CONNECTIVITY_TIME = "TU: CONNECTIVITY_TIME";
    private static final String PUBLIC_IP_ADDRESS = "TU: PUBLIC_IP_ADDRESS";
    private static final String PUBLIC_IP_ADDRESS_EXTRA = "TU: PUBLIC_IP_ADDRESS_EXTRA";
    private static final String BATTERY_CHANGE = "TU: BATTERY_CHANGE";
    private static final String BATTERY_LEVEL = "TU: BATTERY_LEVEL";
    private static final String LOCATION_CHANGE = "TU: LOCATION_CHANGE";
    private static final String LOCATION_SERVICE_CONNECTED = "TU: LOCATION_SERVICE_CONNECTED";
    private static final String LOCATION_CHANGE_EXTRA1 = "TU: LOCATION_CHANGE_EXTRA1";
    /**
     * The two DK names and the two DEPLOYMENT_KEY names are four different strings, each returned
     * by its own getter further down.
     */
    private static final String DK_VALIDATION_COMPLETE = "TU: DK_VALIDATION_COMPLETE";
    private static final String DK_VALIDATION_SUCCESSFUL = "TU: DK_VALIDATION_SUCCESSFUL";
    private static final String DEPLOYMENT_KEY_CALLBACK_RECEIVED = "TU: DEPLOYMENT_KEY_CALLBACK_RECEIVED";
    private static final String DEPLOYMENT_KEY_SUCCESS = "TU: DEPLOYMENT_KEY_SUCCESS";
    private static final String POPULATOR_REQUEST_ID = "TU: POPULATOR_REQUEST_ID";
    /**
     * From here through SERVICE_PROVIDER the values use a "get" prefix followed by a mixed-case
     * name, for example "TU: getBSIC" for BSIC, unlike the upper-case values above. The getters
     * return these exact strings.
     */
    private static final String AUTHENTICATION_TIME = "TU: getAuthenticationTime";
    private static final String BSIC = "TU: getBSIC";
    private static final String BSSID = "TU: getBSSID";
    private static final String DHCP_RESPONSE_TIME = "TU: getDHCPResponseTime";
    private static final String LAC = "TU: getLAC";
    private static final String CID = "TU: getCID";
    private static final String MNC = "TU: getMNC";
    private static final String MCC = "TU: getMCC";
    private static final String MOBILE_CHANNEL = "TU: getMobileChannel";
    private static final String PCI = "TU: getPCI";
    private static final String SSID = "TU: getSSID";
    private static final String TECH = "TU: getTECH";
    private static final String TZONE = "TU: getTZONE";
    private static final String WIFI_FREQ = "TU: getWifiFreq";
    private static final String SERVICE_PROVIDER = "TU: getServiceProvider";
    /**
     * These values go back to the plain upper-case form and are exposed only through the public
     * one-line getters at the end of the class.
     */
    private static final String LINK_SPEED = "TU: LINK_SPEED";
    private static final String RSSI = "TU: RSSI";
    private static final String RSRP = "TU: RSRP";
    private static final String RSRQ = "TU: RSRQ";
    private static final String RSSNR = "TU: RSSNR";
    private static final String CQI = "TU: CQI";
    private static final String TA = "TU: TA";
    /**
     * The six UNINSTALL_ALTERNATE_SDK values are distinct strings: a request, a response and four
     * further names (KEY, REFERRER, IS_DK, PACKAGE), each with its own getter.
     */
    private static final String UNINSTALL_ALTERNATE_SDK_REQUEST = "TU: UNINSTALL_ALTERNATE_SDK_REQUEST";
    private static final String UNINSTALL_ALTERNATE_SDK_RESPONSE = "TU: UNINSTALL_ALTERNATE_SDK_RESPONSE";
    private static final String UNINSTALL_ALTERNATE_SDK_KEY = "TU: UNINSTALL_ALTERNATE_SDK_KEY";
    private static final String UNINSTALL_ALTERNATE_SDK_REFERRER = "TU: UNINSTALL_ALTERNATE_SDK_REFERRER";
    private static final String UNINSTALL_ALTERNATE_SDK_IS_DK = "TU: UNINSTALL_ALTERNATE_SDK_IS_DK";
    private static final String UNINSTALL_ALTERNATE_SDK_PACKAGE = "TU: UNINSTALL_ALTERNATE_SDK_PACKAGE";
    private static final String AUTO_REPAIR_DB_ACTION = "TU: AUTO_REPAIR_DB_ACTION";

    protected static String getAutoRepairDbAction() {
        return AUTO_REPAIR_DB_ACTION;
    }

    /**
     * Returns the same string as getAutoRepairDbAction, so callers using either getter get an
     * identical name and cannot tell the two apart by value.
     */
    protected static String getAutoRepairDbActionAlt() {
        return AUTO_REPAIR_DB_ACTION;
    }

    /**
     * The request name and the response name come from separate constants. The four getters
     * between them each return one of the other UNINSTALL_ALTERNATE_SDK names.
     */
    protected static String getUninstallAlternateSdkRequest() {
        return UNINSTALL_ALTERNATE_SDK_REQUEST;
    }
    protected static String getUninstallAlternateSdkKey() {return UNINSTALL_ALTERNATE_SDK_KEY;}

    protected static String getUninstallAlternateSdkReferrer() {return UNINSTALL_ALTERNATE_SDK_REFERRER;}

    protected static String getUninstallAlternateSdkIsDk() {return UNINSTALL_ALTERNATE_SDK_IS_DK;}

    protected static String getUninstallAlternateSdkPackage() {return UNINSTALL_ALTERNATE_SDK_PACKAGE;}

    protected static String getUninstallAlternateSdkResponse() {return  UNINSTALL_ALTERNATE_SDK_RESPONSE;}

    protected static String getPopulatorRequestId() {
        return POPULATOR_REQUEST_ID;
    }

    protected static String getDkValidationSuccessful() {
        return DK_VALIDATION_SUCCESSFUL;
    }

    protected static String getDkValidationComplete() {
        return DK_VALIDATION_COMPLETE;
    }

    protected static String getDeploymentKeyCallbackReceived() {
        return DEPLOYMENT_KEY_CALLBACK_RECEIVED;
    }

    protected static String getDeploymentKeySuccess() {
        return DEPLOYMENT_KEY_SUCCESS;
    }

    protected static String getLocationChange() {
        return LOCATION_CHANGE;
    }

    /**
     * Returns a different string from getLocationChange; the value adds the _EXTRA1 suffix to the
     * LOCATION_CHANGE text.
     */
    protected static String getLocationChangeExtra1() {
        return LOCATION_CHANGE_EXTRA1;
    }

    protected static String getLocationServiceConnected() {
        return LOCATION_SERVICE_CONNECTED;
    }

    protected static String getBatteryChange() {
        return BATTERY_CHANGE;
    }

    protected static String getBatteryLevel() {
        return BATTERY_LEVEL;
    }

    /**
     * The getter's name does not match its constant: this returns DB_LIMIT_REACHED. When tracing
     * uses, search by the returned value rather than by the getter name.
     */
    protected static String getMaximumDBFileSizeLimitExceeded_Action() {
        return DB_LIMIT_REACHED;
    }

    protected static String getSoftOrHard() {
        return SOFT_OR_HARD;
    }

    /**
     * Returns EXPORT_SUCCESS, not EXPORT_COMPLETE. The latter comes from getExportComplete_Action,
     * so the two getters with "Complete" in their names give different strings.
     */
    protected static String getExportCompleteSuccess_Extra() {
        return EXPORT_SUCCESS;
    }

    protected static String getExportFromStart() {
        return EXPORT_FROM_START;
    }

    protected static String getExportDbEmpty() {
        return EXPORT_DB_EMPTY;
    }

    protected static String getExportComplete_Action() {
        return EXPORT_COMPLETE;
    }

    /**
     * Returns CONNECTIVITY_CHANGE. The _Type_Extra and _Time_Extra getters below return
     * CONNECTIVITY_TYPE and CONNECTIVITY_TIME.
     */
    protected static String getConnectivityChanged_Action() {
        return CONNECTIVITY_CHANGE;
    }

    protected static String getConnectivityChangedType_Extra() {
        return CONNECTIVITY_TYPE;
    }

    protected static String getConnectivityChangedTime_Extra() {
        return CONNECTIVITY_TIME;
    }

    /**
     * Returns the literal "TU: getAuthenticationTime" and does no lookup or computation, despite
     * the wording of the value.
     */
    protected static String getAuthenticationTime() {
        return AUTHENTICATION_TIME;
    }

    protected static String getBsic() {
        return BSIC;
    }

    protected static String getBssid() {
        return BSSID;
    }

    protected static String getDhcpResponseTime() {
        return DHCP_RESPONSE_TIME;
    }

    protected static String getLac() {
        return LAC;
    }

    protected static String getCid() {
        return CID;
    }

    protected static String getMnc() {
        return MNC;
    }

    protected static String getMcc() {
        return MCC;
    }

    protected static String getMobileChannel() {
        return MOBILE_CHANNEL;
    }

    protected static String getPci() {
        return PCI;
    }

    protected static String getSsid() {
        return SSID;
    }

    protected static String getTech() {
        return TECH;
    }

    protected static String getTzone() {
        return TZONE;
    }

    protected static String getWifiFreq() {
        return WIFI_FREQ;
    }

    protected static String getServiceProvider() {
        return SERVICE_PROVIDER;
    }

    /**
     * From here on the getters are public rather than protected. Because the class itself has
     * package access, callers outside the package still cannot reach them.
     */
    public static String getPublicIpAddress() {
        return PUBLIC_IP_ADDRESS;
    }

    public static String getPublicIpAddressExtra() { return PUBLIC_IP_ADDRESS_EXTRA; }
    public static String getLinkSpeed() {    return LINK_SPEED;}
    public static String getRssi() {    return RSSI;}
    public static String getRsrp() {    return RSRP;}
    public static String getRsrq() {    return RSRQ;}
    public static String getRssnr() {    return RSSNR;}
    public static String getCqi() {    return CQI;}
    public static String getTa() {    return TA;}

}
