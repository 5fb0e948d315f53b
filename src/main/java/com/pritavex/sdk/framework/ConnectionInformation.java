package com.pritavex.sdk.framework;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Class to get connection information.
 */
class ConnectionInformation {

    /**
     * Log tag to be used to output info to logcat. Used by the class methods.
     */
    private static final String TAG = "TUConnectionInformation";

    /**
     * Raw value reported by the OS when a cell or signal value is not available.
     */
    private static final int UNAVAILABLE_VALUE = 268435455;

    private static String publicIp = "0.0.0.0"; /* tag for unknown address */

    static void setPublicIp(String publicIpAddress) {
        // No format check is made; any string is stored and later returned as given.
        publicIp = publicIpAddress;
    }

    protected static String getPublicIp() {
        return publicIp;
    }

    // classes used to identify technology class
    /**
     * Class for 2G technologies.
     */
    protected static final int CLASS_2G = 1;
    /**
     * Class for 3G technologies.
     */
    protected static final int CLASS_3G = 2;
    /**
     * Class for 4G technologies.
     */
    protected static final int CLASS_4G = 3;
    /**
     * Class for CDMA technologies.
     */
    protected static final int CLASS_CDMA = 4;
    /**
     * Class for unknown technologies.
     */
    protected static final int CLASS_UNKNOWN = 0;
    /**
     * Not used.
     *
     * @noinspection unused
     */
    private static boolean enabled = false;

    /**
     * Get the technology(GSM/CDMA etc) to which you are connected.
     *
     * @param networkType The network circuit to which you are connected.
     * @return the technology.
     */
    protected static RadioTechnology getTechnology(int networkType) {
        // Maps a TelephonyManager network type to a RadioTechnology. Any type not matched here or
        // below gives UNKNOWN.
        switch (networkType) {
            /**
             * TelephonyManager.NETWORK_TYPE_UNKNOWN
             *
             * Current network is unknown.
             */
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return RadioTechnology.UNKNOWN;

            /**
             * TelephonyManager.NETWORK_TYPE_GPRS
             *
             * Current network is GPRS.
             */
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return RadioTechnology.GPRS;

            /**
             * TelephonyManager.NETWORK_TYPE_EDGE
             *
             * Current network is EDGE.
             */
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return RadioTechnology.EDGE;

            /**
             * TelephonyManager.NETWORK_TYPE_UMTS
             *
             * Current network is UMTS.
             */
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return RadioTechnology.UMTS;

            /**
             * TelephonyManager.NETWORK_TYPE_CDMA
             *
             * Current network is cdma.
             */
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return RadioTechnology.CDMA;

            /**
             * TelephonyManager.NETWORK_TYPE_EVDO_0
             *
             * Current network is EVDO revision 0.
             */
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return RadioTechnology.EVDO0;

            /**
             * TelephonyManager.NETWORK_TYPE_EVDO_A
             *
             * Current network is EVDO revision A.
             */
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return RadioTechnology.EVDOA;

            /**
             * TelephonyManager.NETWORK_TYPE_1xRTT
             *
             * Current network is 1xRTT.
             */
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return RadioTechnology.XRTT;

            /**
             * TelephonyManager.NETWORK_TYPE_HSDPA
             *
             * Current network is HSDPA.
             */
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return RadioTechnology.HSDPA;

            /**
             * TelephonyManager.NETWORK_TYPE_HSUPA
             *
             * Current network is HSUPA.
             */
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return RadioTechnology.HSUPA;

            /**
             * TelephonyManager.NETWORK_TYPE_HSPA
             *
             * Current network is HSPA.
             */
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return RadioTechnology.HSPA;

            /**
             * TelephonyManager.NETWORK_TYPE_IDEN
             *
             * Current network is iDen.
             */
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return RadioTechnology.IDEN;

            /**
             * TelephonyManager.NETWORK_TYPE_EVDO_B
             *
             * Current network is EVDO revision B.
             */
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return RadioTechnology.EVDOB;

            /**
             * TelephonyManager.NETWORK_TYPE_LTE
             *
             * Current network is LTE.
             */
            case TelephonyManager.NETWORK_TYPE_LTE:
                return RadioTechnology.LTE;

            /**
             * TelephonyManager.NETWORK_TYPE_EHRPD
             *
             * Current network is eHRPD.
             */
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return RadioTechnology.EHRPD;

            /**
             * TelephonyManager.NETWORK_TYPE_HSPAP
             *
             * Current network is HSPA+.
             */
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return RadioTechnology.HSPAP;
        }

        // technologies only known from API 25
        if (Build.VERSION.SDK_INT >= 25) {
            // The GSM, TD_SCDMA and IWLAN constants were added in API 25. On older levels these
            // numbers fall through to UNKNOWN.
            switch (networkType) {

                /**
                 * TelephonyManager.NETWORK_TYPE_GSM
                 *
                 * Current network is GSM.
                 */
                case TelephonyManager.NETWORK_TYPE_GSM:
                    return RadioTechnology.GSM;
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                    return RadioTechnology.TD_SCDMA;
                case TelephonyManager.NETWORK_TYPE_IWLAN:
                    return RadioTechnology.IWLAN;
            }
        }
        return RadioTechnology.UNKNOWN;
    }

    /**
     * Get the connected Cellular type.
     *
     * @param thisContext the context which needs the cell type.
     * @return the cellular type.
     */
    @SuppressLint("MissingPermission")
    protected static int getCellularType(final Context thisContext) {
        int cellularType = TUException.getDefaultErrorCode();

        // The subtype is read only when the active network is a connected mobile one and not
        // Wi-Fi. It is a TelephonyManager network type suited to getTechnology; otherwise the
        // error code is returned.
        if (!isOnWifi(thisContext) && isOnMobile(thisContext)) {
            ConnectivityManager connManager = (ConnectivityManager) thisContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mMobile = connManager
                    .getActiveNetworkInfo();
            cellularType = mMobile.getSubtype();
        }
        return cellularType;
    }

    /**
     * Get the Operator name to which you are connected.
     *
     * @param telephonyManager use in getting the Operator name.
     * @return The name of the operator.
     */
    protected static String getOperatorName(TelephonyManager telephonyManager) {
        // A null manager gives the error code as a string rather than null.
        if (telephonyManager == null) {
            return String.valueOf(TUException.getDefaultErrorCode());
        }

        return telephonyManager.getNetworkOperatorName();
    }

    /**
     * Get the SIM card Operator name.
     *
     * @param context context of application
     * @return SIM operator name.
     */
    protected static String getSimOperatorName(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // getting SIM state
        if (telephonyManager.getSimState() != TelephonyManager.SIM_STATE_READY) {
            // A SIM not in READY state, or an empty or null operator name, gives the error code as
            // a string.
            return String.valueOf(TUException.getDefaultErrorCode());
        }

        String simProvider = telephonyManager.getSimOperatorName();
        if (simProvider == null || simProvider.equals("")) {
            simProvider = String.valueOf(TUException.getDefaultErrorCode());
        }
        return simProvider;
    }

    /**
     * Get Mobile Country Code and Mobile Network Code to which you are registered.
     *
     * @param telephonyManager telephonyManager from which you extract MCCMNC
     * @param cellInfos        currently visible cellular towers
     * @param canReadState     if cell information may be read
     * @return array of ints, with the first element being MCC and the second MNC.
     */
    @SuppressLint("MissingPermission")
    protected static int[] getMccMnc(TelephonyManager telephonyManager, List<CellInfo> cellInfos,
                                     boolean canReadState) {
        final int MCC_FIELD_INDEX = 0;
        final int MNC_FIELD_INDEX = 1;
        int[] mccmnc = new int[2];
        mccmnc[MCC_FIELD_INDEX] = TUException.getDefaultErrorCode();
        mccmnc[MNC_FIELD_INDEX] = TUException.getDefaultErrorCode();

        // priority of mcc and mnc detection:
        // - cellInfo list
        // - deprecated getCellLocation

        // get from cellInfo
        if (canReadState && cellInfos != null && cellInfos.size() > 0) {
            // The first registered cell of a known type decides, and the loop breaks on it. The
            // WCDMA branch is guarded by API level because CellInfoWcdma exists only from API 18.
            for (CellInfo cell : cellInfos) {
                if (cell instanceof CellInfoLte) {
                    if (cell.isRegistered()) {
                        mccmnc[MCC_FIELD_INDEX] = ((CellInfoLte) cell)
                                .getCellIdentity().getMcc();
                        mccmnc[MNC_FIELD_INDEX] = ((CellInfoLte) cell)
                                .getCellIdentity().getMnc();
                        break;
                    }
                } else if (cell instanceof CellInfoGsm) {
                    if (cell.isRegistered()) {
                        mccmnc[MCC_FIELD_INDEX] = ((CellInfoGsm) cell)
                                .getCellIdentity().getMcc();
                        mccmnc[MNC_FIELD_INDEX] = ((CellInfoGsm) cell)
                                .getCellIdentity().getMnc();
                        break;
                    }
                } else if (Build.VERSION.SDK_INT > 17 && cell instanceof CellInfoWcdma) {
                    if (cell.isRegistered()) {
                        mccmnc[MCC_FIELD_INDEX] = ((CellInfoWcdma) cell)
                                .getCellIdentity().getMcc();
                        mccmnc[MNC_FIELD_INDEX] = ((CellInfoWcdma) cell)
                                .getCellIdentity().getMnc();
                        break;
                    }
                } else if (cell instanceof CellInfoCdma) {
                    if (cell.isRegistered()) {
                        // CDMA has no MCC, so MCC is set to not applicable and the system ID goes
                        // into the MNC slot. buildCellTower matches CDMA cells by the same
                        // convention.
                        mccmnc[MCC_FIELD_INDEX] = TUException.getHalfErrorCode();
                        // Special case for CDMA devices, the SID is reported as MNC
                        mccmnc[MNC_FIELD_INDEX] = ((CellInfoCdma) cell)
                                .getCellIdentity().getSystemId();
                        break;
                    }
                }
            }
        }
        // Values from the cell list go through filterInvalidValue before the check below decides
        // whether the fallback runs.
        mccmnc[MCC_FIELD_INDEX] = AppInfo2.filterInvalidValue(
                mccmnc[MCC_FIELD_INDEX]);

        mccmnc[MNC_FIELD_INDEX] = AppInfo2.filterInvalidValue(
                mccmnc[MNC_FIELD_INDEX]);

        // deprecated method
        if (mccmnc[MCC_FIELD_INDEX] == TUException.getDefaultErrorCode()
                || mccmnc[MNC_FIELD_INDEX] == TUException.getDefaultErrorCode()) {
            try {
                /*
                 * returns the MCC+MNC (mobile country code + mobile network code) of the provider
                 * of the network. Result may be unreliable on CDMA networks
                 */
                String mccmncString = telephonyManager.getNetworkOperator();

                if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                    // Without permission to read state, the CDMA path leaves both values as they
                    // were.
                    if (canReadState) {
                        CdmaCellLocation cellLoc = (CdmaCellLocation) telephonyManager
                                .getCellLocation();
                        mccmnc[MCC_FIELD_INDEX] = TUException.getHalfErrorCode();
                        if (cellLoc != null) {
                            // Special case for CDMA devices, the SID is reported as MNC
                            mccmnc[MNC_FIELD_INDEX] = cellLoc.getSystemId();
                        }
                    }
                } else {
                    // Fewer than four characters cannot hold a three-digit MCC plus an MNC, so the
                    // current values are returned. This return skips the second sanitizing pass
                    // below.
                    if (mccmncString == null || mccmncString.length() < 4) {
                        return mccmnc; // no data available
                    }

                    // The first three digits are the MCC and the rest is the MNC, both parsed as
                    // ints, so leading zeros are lost. "310260" gives 310 and 260, and "00101"
                    // gives 1 and 1.
                    mccmnc[MCC_FIELD_INDEX] =
                            Integer.parseInt(mccmncString.substring(0, 3));
                    mccmnc[MNC_FIELD_INDEX] =
                            Integer.parseInt(mccmncString.substring(3));
                }
            } catch (Exception exception) {
                Logger.log(LogLevel.WARNING.minCode, TAG,
                        "Get network MCCMNC exception: " + exception.getMessage(), exception);

                // Any failure in the fallback discards partial results and returns two error codes
                // after sanitizing.
                mccmnc = new int[]{TUException.getDefaultErrorCode(), TUException.getDefaultErrorCode()};
            }
        }
        mccmnc[MCC_FIELD_INDEX] = AppInfo2.filterInvalidValue(
                mccmnc[MCC_FIELD_INDEX]);

        mccmnc[MNC_FIELD_INDEX] = AppInfo2.filterInvalidValue(
                mccmnc[MNC_FIELD_INDEX]);

        return mccmnc;
    }

    /**
     * Get Mobile Country Code and Mobile Network Code from the SIM card.
     * <p/>
     * Valid only for a SIM card which is registered to a network. If there is no valid SIM card,
     * this method will bring unreliable values.
     *
     * @param context context of application
     * @return array of ints, with the first element being MCC and the second MNC.
     */

    protected static int[] getSimMccMnc(Context context) {
        final int MCC_FIELD_INDEX = 0;
        final int MNC_FIELD_INDEX = 1;

        int[] simMccMnc = new int[2];
        simMccMnc[MCC_FIELD_INDEX] = TUException.getDefaultErrorCode();
        simMccMnc[MNC_FIELD_INDEX] = TUException.getDefaultErrorCode();

        // The resource configuration supplies MCC and MNC first, and is used only when both are
        // non-zero. A SIM that is not READY gives not applicable for both. A parsed SIM operator
        // string then replaces them when both of its parts are non-zero.
        int mcc = context.getResources().getConfiguration().mcc;
        int mnc = context.getResources().getConfiguration().mnc;

        try {
            if ((mcc != 0) && (mnc != 0)) {
                simMccMnc[MCC_FIELD_INDEX] = mcc;
                simMccMnc[MNC_FIELD_INDEX] = mnc;
            }
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager.getSimState() != TelephonyManager.SIM_STATE_READY) {
                simMccMnc[MCC_FIELD_INDEX] = TUException.getHalfErrorCode();
                simMccMnc[MNC_FIELD_INDEX] = TUException.getHalfErrorCode();
                return simMccMnc;
            }

            /*
             * returns the MCC+MNC (mobile country code + mobile network code) of the provider of
             * the SIM.
             */
            String simMccMncString = telephonyManager
                    .getSimOperator();

            // With fewer than three characters the configuration values, or the error codes, are
            // returned. A string of exactly three characters passes this check, the MNC parse then
            // throws, and the catch returns two error codes.
            if (simMccMncString == null || simMccMncString.length() < 3) {
                return simMccMnc;
            }
            // save mcc and mnc, if state was not defined then proceed
            mcc = Integer.parseInt(simMccMncString.substring(0, 3));
            mnc = Integer.parseInt(simMccMncString.substring(3));

        } catch (Exception exception) {
            Logger.log(LogLevel.WARNING.maxCode, TAG,
                    "Get SIM MCC MNC exception: " + exception.getMessage(), exception);

            simMccMnc = new int[]{TUException.getDefaultErrorCode(),
                    TUException.getDefaultErrorCode()};
            return simMccMnc;
        }
        // If either parsed part is zero, the configuration values are kept instead.
        if (mcc != 0 && mnc != 0) {
            simMccMnc[MCC_FIELD_INDEX] = mcc;
            simMccMnc[MNC_FIELD_INDEX] = mnc;
        }

        return simMccMnc;
    }

    /**
     * Get the location area code to which you are registered.
     *
     * @param cellInfos    visible cell towers
     * @param canReadState if cell information may be read
     * @return Location area code.
     */
    protected static int getLac2(List<CellInfo> cellInfos, boolean canReadState) {
        if (!canReadState) {
            return TUException.getDefaultErrorCode();
        }
        // The LAC comes from the first registered cell of a known type: the LAC for GSM and WCDMA,
        // the network ID for CDMA, and the TAC for LTE. filterInvalidValue is applied only when the
        // list is non-empty.
        int LAC = TUException.getDefaultErrorCode();
        if (cellInfos != null && cellInfos.size() > 0) {
            for (CellInfo cell : cellInfos) {
                if (cell instanceof CellInfoGsm) {
                    if (cell.isRegistered()) {
                        LAC = ((CellInfoGsm) cell)
                                .getCellIdentity().getLac();
                        break;
                    }
                } else if (cell instanceof CellInfoCdma) {
                    if (cell.isRegistered()) {
                        LAC = ((CellInfoCdma) cell)
                                .getCellIdentity().getNetworkId();
                        break;
                    }
                } else if (Build.VERSION.SDK_INT > 17 && cell instanceof CellInfoWcdma) {
                    if (cell.isRegistered()) {
                        LAC = ((CellInfoWcdma) cell)
                                .getCellIdentity().getLac();
                        break;
                    }
                } else if (cell instanceof CellInfoLte) {
                    if (cell.isRegistered()) {
                        LAC = ((CellInfoLte) cell)
                                .getCellIdentity().getTac();
                        break;
                    }
                }
            }
            return AppInfo2.filterInvalidValue(LAC);
        }

        return LAC;
    }

    /**
     * Get the Cell id to which you are registered.
     *
     * @param cellInfos    where you search for info.
     * @param canReadState if cell information may be read
     * @return Cell id.
     */
    protected static int getCid2(List<CellInfo> cellInfos, boolean canReadState) {
        if (!canReadState) {
            return TUException.getDefaultErrorCode();
        }
        // The cell ID is read for GSM and WCDMA, the base station ID for CDMA, and the CI for LTE.
        // The same first-registered-cell and sanitizing rules as getLac2 apply.
        int CID = TUException.getDefaultErrorCode();
        if (cellInfos != null && cellInfos.size() > 0) {
            for (CellInfo cell : cellInfos) {
                if (cell instanceof CellInfoGsm) {
                    if (cell.isRegistered()) {
                        CID = ((CellInfoGsm) cell).getCellIdentity()
                                .getCid();
                        break;
                    }
                } else if (cell instanceof CellInfoCdma) {
                    if (cell.isRegistered()) {
                        CID = ((CellInfoCdma) cell)
                                .getCellIdentity().getBasestationId();
                        break;
                    }
                } else if (Build.VERSION.SDK_INT > 17 && cell instanceof CellInfoWcdma) {
                    if (cell.isRegistered()) {
                        CID = ((CellInfoWcdma) cell)
                                .getCellIdentity().getCid();
                        break;
                    }
                } else if (cell instanceof CellInfoLte) {
                    if (cell.isRegistered()) {
                        CID = ((CellInfoLte) cell).getCellIdentity()
                                .getCi();
                        break;
                    }
                }
            }

            return AppInfo2.filterInvalidValue(CID);
        }

        return CID;
    }

    /**
     * Get the ARFCN (UARFCN, EARFCN) of the registered cell.
     *
     * @param cellInfos    visible cells
     * @param canReadState if cell information may be read
     * @return the channel number, or an error code if the value is unavailable.
     */
    protected static int getArfcn2(List<CellInfo> cellInfos, boolean canReadState) {
        // getArfcn, getUarfcn and getEarfcn exist only from API 24, so older devices report not
        // applicable. A registered CDMA cell also yields not applicable.
        if (Build.VERSION.SDK_INT < 24) {
            return TUException.getHalfErrorCode();
        }
        if (!canReadState) {
            return TUException.getHalfErrorCode();
        }

        int rfcn = TUException.getHalfErrorCode();

        if (cellInfos != null && cellInfos.size() > 0) {
            for (CellInfo cell : cellInfos) {
                if (cell instanceof CellInfoGsm) {
                    if (cell.isRegistered()) {
                        rfcn = ((CellInfoGsm) cell)
                                .getCellIdentity().getArfcn();
                        break;
                    }
                } else if (cell instanceof CellInfoCdma) {
                    if (cell.isRegistered()) {
                        rfcn = TUException.getHalfErrorCode();
                        break;
                    }
                } else if (cell instanceof CellInfoWcdma) {
                    if (cell.isRegistered()) {
                        rfcn = ((CellInfoWcdma) cell)
                                .getCellIdentity().getUarfcn();
                        break;
                    }
                } else if (cell instanceof CellInfoLte) {
                    if (cell.isRegistered()) {
                        rfcn = ((CellInfoLte) cell)
                                .getCellIdentity().getEarfcn();
                        break;
                    }
                }
            }
        }
        // The platform markers Integer.MAX_VALUE and UNAVAILABLE_VALUE become the error code. Any
        // other value is returned as read.
        if (rfcn != Integer.MAX_VALUE && rfcn != UNAVAILABLE_VALUE) {
            return rfcn;
        }
        return TUException.getDefaultErrorCode();
    }

    /**
     * Get the BSSID of the connected WiFi.
     *
     * @param context the context of the app which wants to get the BSSID
     * @return The BSSID of connected WiFi, or an empty string if not on WiFi, or permissions do
     *         not allow it.
     */
    protected static String getBssid(Context context) {
        // An empty string is returned when not on Wi-Fi, when the manager, permission or
        // connection info is missing, when the BSSID is null, or on an exception.
        String BSSID = "";
        try {
            if (isOnWifi(context)) {

                WifiManager wiFiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                if (wiFiManager == null) {
                    return BSSID;
                }

                if (!AppInfo2.hasWifiStatePermission(context)) {
                    return BSSID;
                }
                WifiInfo wifiInfo = wiFiManager.getConnectionInfo();
                if (wifiInfo == null) {
                    return BSSID;
                }

                BSSID = wifiInfo.getBSSID();

            }
            if (BSSID != null) {
                return BSSID;
            } else {
                return "";
            }
        } catch (Exception exception) {
            Logger.log(LogLevel.WARNING.maxCode, TAG,
                    "Exception during obtaining BSSID: " + exception.getMessage(), exception);
            return BSSID;
        }
    }

    /**
     * Get BSIC value from visible cells.
     *
     * @param cellInfos    set of visible cells.
     * @param canReadState if cell information may be read
     * @return BSIC value
     */
    protected static int getBsic2(List<CellInfo> cellInfos, boolean canReadState) {
        // Below API 24 the result is not applicable, and without permission it is the error code.
        // The loop has no break, so the last registered GSM cell in list order wins. With no
        // registered GSM cell, not applicable remains.
        int BSIC = TUException.getHalfErrorCode();
        // bsic only for GSM
        if (Build.VERSION.SDK_INT >= 24) {
            if (!canReadState) {
                return TUException.getDefaultErrorCode();
            }
            if (cellInfos != null && cellInfos.size() > 0) {
                for (CellInfo cell : cellInfos) {
                    if (cell instanceof CellInfoGsm && cell.isRegistered()) {
                        BSIC = ((CellInfoGsm) cell)
                                .getCellIdentity().getBsic();
                    }
                }
            }
        }

        // bsic exist only in 2g connections
        return BSIC;
    }

    /**
     * Get The SSID of the connected WiFi.
     *
     * @param context The context of the class.
     * @return The SSID of connected WiFi, or an empty string if not on WiFi, or permissions do not
     *         allow it.
     */
    protected static String getSsid(Context context) {

        String SSID = "";

        if (isOnWifi(context)) {
            WifiManager wiFiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            if (!AppInfo2.hasWifiStatePermission(context)) {
                return "";
            }

            if (wiFiManager == null) {
                return "";
            }

            WifiInfo wifiInfo = wiFiManager.getConnectionInfo();
            if (wifiInfo == null) {
                return "";
            }
            SSID = wifiInfo.getSSID();
            // getSSID wraps a UTF-8 name in double quotes. The first and last characters are both
            // dropped, so a quoted Home becomes Home.
            if (SSID.startsWith("\"")) {
                SSID = SSID.substring(1, SSID.length() - 1);
            }
        }
        return SSID;

    }

    /**
     * Get all cellular signal values (RSSI, RSRP, RSRQ, RSSNR, CQI, TA) of the cell matching the
     * data SIM.
     *
     * @param context          context of application
     * @param telephonyManager TelephonyManager from which you extract MCCMNC
     * @return Bundle with signal values
     */
    @SuppressLint("MissingPermission")
    protected static Bundle getCellSignal(Context context, TelephonyManager telephonyManager) {
        // All six values start at the not-applicable code, and only an LTE cell fills RSRP, RSRQ,
        // RSSNR, CQI and TA. Any exception resets all six to not applicable, including the one
        // thrown for an unknown registered cell type.
        int RSSI = TUException.getHalfErrorCode();
        int RSRP = TUException.getHalfErrorCode();
        int RSRQ = TUException.getHalfErrorCode();
        int RSSNR = TUException.getHalfErrorCode();
        int CQI = TUException.getHalfErrorCode();
        int TA = TUException.getHalfErrorCode();

        Bundle signal = new Bundle();
        ConnectivityManager cn = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cn.getActiveNetworkInfo();

        try {
            RadioTechnology technology =
                    getTechnology(networkInfo != null ? networkInfo.getSubtype() : 0);
            List<CellInfo> cellInformation = null;

            // get permission
            boolean hasPermission = AppInfo2.hasLocationPermission(context);

            if (hasPermission) {
                cellInformation = telephonyManager.getAllCellInfo();
            }

            SimConfig dataSIM = SdkSettings.getSimConfig(context);
            // This is the MCC and MNC of the data SIM's network. Cells belonging to another SIM
            // are skipped by comparing against this pair.
            int[] mccmnc = getNetworkMccMnc(telephonyManager, hasPermission, dataSIM);

            if (cellInformation != null && cellInformation.size() > 0) {
                for (CellInfo cell : cellInformation) {
                    if (cell instanceof CellInfoGsm && cell.isRegistered()) {
                        // for dual SIM reference passed data SIM
                        if (((CellInfoGsm) cell)
                                .getCellIdentity().getMcc() != mccmnc[0]
                                || ((CellInfoGsm) cell)
                                .getCellIdentity().getMnc() != mccmnc[1]) {
                            continue;
                        }

                        CellSignalStrengthGsm gsm = ((CellInfoGsm) cell)
                                .getCellSignalStrength();
                        RSSI = gsm.getDbm();
                        break;
                    } else if (cell instanceof CellInfoCdma && cell.isRegistered()) {
                        // for dual SIM reference passed data SIM
                        if (((CellInfoCdma) cell)
                                .getCellIdentity().getSystemId() != mccmnc[1]) {
                            // CDMA cells carry no MCC here. Only their system ID is compared,
                            // against the second element.
                            continue;
                        }

                        CellSignalStrengthCdma cdma =
                                ((CellInfoCdma) cell).getCellSignalStrength();

                        // CDMA reads the CDMA level, the EVDO revisions read the EVDO level, and
                        // everything else uses the generic dBm. A zero from the specific reading
                        // falls back to the generic one.
                        if (technology == RadioTechnology.CDMA) {
                            RSSI = cdma.getCdmaDbm();
                        } else if (technology == RadioTechnology.EVDO0
                                || technology == RadioTechnology.EVDOA
                                || technology == RadioTechnology.EVDOB) {
                            RSSI = cdma.getEvdoDbm();
                        } else {
                            RSSI = cdma.getDbm();
                        }

                        if (RSSI == 0) {
                            RSSI = cdma.getDbm();
                        }

                        break;
                    } else if (Build.VERSION.SDK_INT > 17 && cell instanceof CellInfoWcdma
                            && cell.isRegistered()) {
                        // for dual SIM reference passed data SIM
                        if (((CellInfoWcdma) cell)
                                .getCellIdentity().getMcc() != mccmnc[0]
                                || ((CellInfoWcdma) cell)
                                .getCellIdentity().getMnc() !=
                                mccmnc[1]) {
                            continue;
                        }

                        CellSignalStrengthWcdma wcdma = ((CellInfoWcdma) cell)
                                .getCellSignalStrength();
                        RSSI = wcdma.getDbm();
                        break;
                    } else if (cell instanceof CellInfoLte && cell.isRegistered()) {
                        // for dual SIM reference passed data SIM
                        if (((CellInfoLte) cell)
                                .getCellIdentity().getMcc() != mccmnc[0]
                                || ((CellInfoLte) cell)
                                .getCellIdentity().getMnc() !=
                                mccmnc[1]) {
                            continue;
                        }

                        RSSI = ((CellInfoLte) cell)
                                .getCellSignalStrength().getDbm();
                        // RSRP takes the same value as RSSI, both coming from the LTE cell's
                        // getDbm.
                        RSRP = RSSI;
                        // These values are read through reflection on the cell signal object, so
                        // missing values come back as the error code.
                        RSRQ = getLteSignalValue(null,
                                ((CellInfoLte) cell)
                                        .getCellSignalStrength(),
                                "getRsrq");
                        RSSNR = getLteSignalValue(null,
                                ((CellInfoLte) cell)
                                        .getCellSignalStrength(),
                                "getRssnr");
                        CQI = getLteSignalValue(null,
                                ((CellInfoLte) cell)
                                        .getCellSignalStrength(),
                                "getCqi");
                        TA = ((CellInfoLte) cell)
                                .getCellSignalStrength().getTimingAdvance();
                        break;
                    } else {
                        if (cell.isRegistered()) {
                            throw new Exception("Unknown type of cell signal! tech:" +
                                    getTechnology(networkInfo != null ? networkInfo
                                            .getSubtype() : 0).name());
                        } else {
                            // An unregistered cell of an unrecognised type sets the error code but
                            // does not stop the loop. A later matching cell can still replace it.
                            RSSI = TUException.getDefaultErrorCode();
                        }
                    }
                }
            }
        } catch (Exception exception) {
            Logger.log(LogLevel.WARNING.maxCode, TAG,
                    "Error to retrieve RSSI: " + exception.getMessage(), exception);
            RSSI = TUException.getHalfErrorCode();
            RSRP = TUException.getHalfErrorCode();
            RSRQ = TUException.getHalfErrorCode();
            RSSNR = TUException.getHalfErrorCode();
            CQI = TUException.getHalfErrorCode();
            TA = TUException.getHalfErrorCode();
        }

        // set RSSI if value is invalid
        if (RSSI >= 0) {
            // A zero or positive RSSI becomes the error code. The other five values are not
            // filtered here.
            RSSI = TUException.getDefaultErrorCode();
        }

        signal.putInt("RSSI", RSSI);

        signal.putInt("RSRP", RSRP);

        signal.putInt("RSSNR", RSSNR);

        signal.putInt("RSRQ", RSRQ);

        signal.putInt("CQI", CQI);

        signal.putInt("TA", TA);

        return signal;
    }

    /**
     * Get RSSI value of current connection. For each technology this will be the signal value used
     * in dBm. For more signal values use getCellSignal.
     *
     * @param context              context of application
     * @param telephonyManager     TelephonyManager from which you extract cell information
     * @param lastSeenLteTechnology Last Seen LTE Technology
     * @return the RSSI value in dBm.
     */
    @SuppressLint("MissingPermission")
    protected static int getRssi(Context context, TelephonyManager telephonyManager,
                                 int lastSeenLteTechnology) {
        int RSSI = TUException.getDefaultErrorCode();
        try {
            /**
             * RSSI for Wifi.
             */
            if (isOnWifi(context)) {
                WifiManager wiFiManager = (WifiManager) context
                        .getSystemService(Context.WIFI_SERVICE);

                if (AppInfo2.hasWifiStatePermission(context)) {
                    WifiInfo wifiInfo = wiFiManager.getConnectionInfo();
                    RSSI = wifiInfo.getRssi();
                    // Wi-Fi levels of -127 dBm or lower are reported as the error code. Without
                    // Wi-Fi info permission the initial error code is returned, and the cellular
                    // lookup below is skipped in both cases.
                    if (RSSI <= -127) {
                        return TUException.getDefaultErrorCode();
                    }
                    return RSSI;
                }
                return RSSI;
            }

            /**
             * RSSI for Cellular technologies.
             */
            if (Build.VERSION.SDK_INT >= 17) {
                //get last know signal strength object
                SignalStrength signal = CellStateListener.getSignalStrength();

                // if still on the same LTE technology, no value is looked up
                if ((telephonyManager != null) && isSameLteTechnology(
                        telephonyManager.getNetworkType(), lastSeenLteTechnology)) {
                    // This returns the initial error code on purpose. In getSignalInfo the same
                    // LTE condition later replaces RSSI with RSRP, so the error code returned here
                    // is not what that caller reports.
                    return RSSI;
                }

                // A null telephonyManager gets past the check above and fails here; the catch
                // below then returns the error code.
                RadioTechnology technology = getTechnology(telephonyManager.getNetworkType());
                List<CellInfo> cellInformation = null;

                // get permission
                boolean hasPermission = AppInfo2.hasLocationPermission(context);

                if (hasPermission) {
                    cellInformation = telephonyManager.getAllCellInfo();
                }

                if (cellInformation != null) {
                    // The first entry is read even when it is not registered, so some value exists
                    // when no cell is registered. Later entries are read only if registered, and
                    // the loop stops at the first registered cell, whose value replaces the first
                    // entry's.
                    for (int i = 0; i < cellInformation.size(); i++) {
                        CellInfo cell = cellInformation.get(i);

                        // take the first info always
                        if (i != 0) {
                            if (!cell.isRegistered()) {
                                continue;
                            }
                        }

                        if (cell instanceof CellInfoGsm) {
                            CellSignalStrengthGsm gsm = ((CellInfoGsm) cell)
                                    .getCellSignalStrength();
                            RSSI = gsm.getDbm();
                        } else if (cell instanceof CellInfoCdma) {
                            CellSignalStrengthCdma cdma =
                                    ((CellInfoCdma) cell).getCellSignalStrength();

                            if (technology == RadioTechnology.CDMA) {
                                RSSI = cdma.getCdmaDbm();
                            } else if (technology == RadioTechnology.EVDO0
                                    || technology == RadioTechnology.EVDOA
                                    || technology == RadioTechnology.EVDOB) {
                                RSSI = cdma.getEvdoDbm();
                            } else {
                                RSSI = cdma.getDbm();
                            }

                            if (RSSI == 0) {
                                RSSI = cdma.getDbm();
                            }
                        } else if (Build.VERSION.SDK_INT
                                > 17 && cell instanceof CellInfoWcdma) {
                            CellSignalStrengthWcdma wcdma = ((CellInfoWcdma) cell)
                                    .getCellSignalStrength();
                            RSSI = wcdma.getDbm();
                            // A WCDMA reading of -113 dBm or lower is replaced by the value
                            // derived from the last SignalStrength through getGsmRssi. That value
                            // may itself be the error code.
                            if (RSSI <= -113) {
                                RSSI = getGsmRssi(signal);
                            }
                        } else if (cell instanceof CellInfoLte) {
                            // The LTE level is RSRP taken by reflection from the last
                            // SignalStrength, not from this cell entry. With no stored
                            // SignalStrength this yields the error code.
                            RSSI = getLteSignalValue(signal, null,
                                    "getLteRsrp");
                        } else {
                            if (!cell.isRegistered()) {
                                continue;
                            }
                            // Only API 17 gets the GSM fallback for a registered cell of an
                            // unknown type. Later levels throw, and the catch below returns
                            // whatever RSSI held at that moment.
                            if (Build.VERSION.SDK_INT == 17) {
                                RSSI = getGsmRssi(signal);
                            } else {
                                throw new Exception(
                                        "Unknown type of cell signal! tech:" + getTechnology(
                                                telephonyManager.getNetworkType()).name());
                            }
                        }
                        // exit when cell selected
                        if (cell.isRegistered()) {
                            break;
                        }
                    }
                }

                /**
                 * Getting alternative RSSI, in case that first value is not determined. In the
                 * technology bases.
                 */
                if (RSSI == TUException.getDefaultErrorCode()) {
                    // This second pass runs only when nothing above produced a value. It picks the
                    // reading from the last SignalStrength by technology; without a stored
                    // SignalStrength the error code is returned directly.
                    if (signal == null) {
                        return RSSI;
                    }

                    if (technology == RadioTechnology.CDMA) {
                        RSSI = getLteSignalValue(signal, null,
                                "getCdmaDbm");
                    } else if (technology == RadioTechnology.EVDO0
                            || technology == RadioTechnology.EVDOA
                            || technology == RadioTechnology.EVDOB) {
                        RSSI = getLteSignalValue(signal, null,
                                "getEvdoDbm");
                    } else if (signal.isGsm()) {
                        RSSI = getGsmRssi(signal);
                    } else {
                        // For a non-GSM signal of a technology not named above, the lower of the
                        // CDMA and EVDO levels is taken. For example, -95 and -80 give -95.
                        int cdmaDbm = signal.getCdmaDbm();
                        int evdoDbm = signal.getEvdoDbm();
                        RSSI = cdmaDbm < evdoDbm ? cdmaDbm : evdoDbm;
                    }
                }
            }
        } catch (Exception exception) {
            Logger.log(LogLevel.WARNING.maxCode, TAG,
                    "Error to retrieve RSSI: " + exception.getMessage(), exception);
            return RSSI;
        }

        // set RSSI if value is invalid
        if (RSSI >= 0) {
            // A zero or positive result is not a dBm level, so it becomes the error code. Wi-Fi
            // values return earlier and are not filtered here.
            RSSI = TUException.getDefaultErrorCode();
        }

        return RSSI;
    }

    /**
     * Get signal value from SignalStrength or CellSignalStrengthLte object by reflection, based on
     * methodName.
     *
     * @param signalStrength SignalStrength object to be checked
     * @param lteSignal      CellSignalStrengthLte object to be checked
     * @param methodName     methodName for signal strength to retrieve.
     * @return Return an error code if fail or the value expected if success.
     */
    private static int getLteSignalValue(SignalStrength signalStrength,
                                         CellSignalStrengthLte lteSignal,
                                         String methodName) {
        final String INTERNAL_TAG = "TUConnectionInformation";
        // The getter is looked up by name through reflection, so a name missing on the chosen
        // class yields the error code rather than a compile error. When lteSignal is given it is
        // used even if signalStrength is also given. When both are null the error code is
        // returned.
        try {
            Method[] methods;
            // Use SignalStrength object
            if (lteSignal == null && signalStrength != null) {
                methods = SignalStrength.class.getMethods();
            } else if (lteSignal != null) {
                // Use CellSignalStrengthLte object
                methods = CellSignalStrengthLte.class.getMethods();
            } else {
                return TUException.getDefaultErrorCode();
            }

            // Only the first public method with this name is invoked, inherited ones included. It
            // is called with no arguments, and its result must be an int.
            for (Method mthd : methods) {
                if (mthd.getName().equals(methodName)) {
                    int result;
                    if (lteSignal == null) {
                        result = (Integer) mthd.invoke(signalStrength);
                    } else {
                        result = (Integer) mthd.invoke(lteSignal);
                    }
                    // Integer.MAX_VALUE and UNAVAILABLE_VALUE are the platform's markers for a
                    // missing value. Both become the error code, so callers only need to check for
                    // the error code.
                    if (result != Integer.MAX_VALUE &&
                            result != UNAVAILABLE_VALUE) {
                        return result;
                    } else {
                        return TUException.getDefaultErrorCode();
                    }
                }
            }
        } catch (SecurityException exception) {
            Logger.log(LogLevel.ERROR.maxCode, INTERNAL_TAG,
                    "Get Cell Signal failed1: " + exception.getMessage(), exception);
        } catch (IllegalArgumentException exception) {
            Logger.log(LogLevel.ERROR.maxCode, INTERNAL_TAG,
                    "Get Cell Signal failed2: " + exception.getMessage(), exception);
        } catch (IllegalAccessException exception) {
            Logger.log(LogLevel.ERROR.maxCode, INTERNAL_TAG,
                    "Get Cell Signal failed3: " + exception.getMessage(), exception);
        } catch (InvocationTargetException exception) {
            Logger.log(LogLevel.ERROR.maxCode, INTERNAL_TAG,
                    "Get Cell Signal failed4: " + exception.getMessage(), exception);
        }
        // This is reached when no method of that name exists or a reflection failure was logged
        // above.
        return TUException.getDefaultErrorCode();
    }

    /**
     * Check if we are using the same lte technology.
     *
     * @param networkType     Current network technology.
     * @param lastSeenTech    Last seen technology.
     *
     * @return true if both technologies are LTE.
     */
    private static boolean isSameLteTechnology(int networkType, int lastSeenTech) {
        // The result is true only if both values map to LTE. Two equal non-LTE technologies still
        // give false.
        RadioTechnology technology = getTechnology(networkType);
        return (RadioTechnology.fromRepNumber(lastSeenTech)
                == technology)
                && (technology == RadioTechnology.LTE);
    }

    /**
     * Return the CellSignalStrengthLte object if supported, other return null.
     *
     * @param cont                 Context of application
     * @param telephonyManager     telephonyManager from which you take the cell signal
     * @param lastSeenLteTechnology Last Seen LTE Technology
     * @return CellSignalStrengthLte object, null if not supported.
     */
    @SuppressLint("MissingPermission")
    private static CellSignalStrengthLte getLteSignalStrength(
            Context cont,
            TelephonyManager telephonyManager,
            int lastSeenLteTechnology) {
        // Returns the signal of the first registered LTE cell. This happens only when the current
        // and last seen technology are both LTE and cell info permission is granted. Everything
        // else, including an exception, gives null.
        try {
            // get permission
            boolean hasPermission = AppInfo2.hasLocationPermission(cont);

            if (telephonyManager == null ||
                    !isSameLteTechnology(telephonyManager.getNetworkType(),
                            lastSeenLteTechnology) ||
                    !hasPermission) {
                return null;
            }
            if (Build.VERSION.SDK_INT >= 17) {

                List<CellInfo> cellList = telephonyManager.getAllCellInfo();
                if (cellList != null) {
                    for (CellInfo cell : cellList) {
                        if (cell instanceof CellInfoLte) {
                            if (cell.isRegistered()) {
                                return ((CellInfoLte) cell)
                                        .getCellSignalStrength();
                            }
                        }
                    }
                }
            } else {
                return null;
            }
        } catch (Exception exception) {
            Logger.log(LogLevel.WARNING.minCode, TAG,
                    "Error retrieve LTE signal: " + exception.getMessage(), exception);
            return null;
        }
        return null;
    }

    /**
     * Return the CellIdentityLte object if supported, other return null.
     *
     * @param cellList Cell Info List
     * @return CellIdentityLte object. null if LTE is not supported or if currently not registered
     *         to a LTE tower.
     */
    protected static CellIdentityLte getLteCellIdentity(List<CellInfo> cellList) {
        // Returns the identity of the first registered LTE cell. A null list, no registered LTE
        // cell, an API level below 17, or an exception gives null.
        try {
            if (Build.VERSION.SDK_INT >= 17) {
                if (cellList != null) {
                    for (CellInfo tower : cellList) {
                        if (tower instanceof CellInfoLte) {
                            if (tower.isRegistered()) {
                                return
                                        ((CellInfoLte) tower).getCellIdentity();
                            }
                        }
                    }
                }
            } else {
                return null;
            }
        } catch (Exception exception) {
            Logger.log(LogLevel.WARNING.minCode, TAG,
                    "Error retrieve LTE cell identity: " + exception.getMessage(), exception);
            return null;
        }
        return null;
    }

    /**
     * Get physical cell identification(PCI).
     *
     * @param cellList cellInfo current detected cells
     * @param networkType     current connection technology
     * @return PCI(Physical cell identification) value.
     */
    protected static int getPci2(List<CellInfo> cellList, int networkType) {
        // A PCI is returned only when the network type is LTE and a registered LTE cell exists. A
        // registered LTE cell on a non-LTE network, or an LTE network without one, gives the error
        // code. A null list gives not applicable whatever the network type.
        if (cellList != null) {
            for (CellInfo cell : cellList) {
                if (cell instanceof CellInfoLte) {
                    if (cell.isRegistered()) {
                        if (getTechnology(networkType) == RadioTechnology.LTE) {
                            return ((CellInfoLte) cell).getCellIdentity()
                                    .getPci();
                        } else {
                            return TUException.getDefaultErrorCode();
                        }
                    }
                }
            }
            if (getTechnology(networkType) == RadioTechnology.LTE) {
                return TUException.getDefaultErrorCode();
            }
        }
        return TUException.getHalfErrorCode();
    }

    /**
     * Special case for getting the RSSI value on GSM technology from the SignalStrength object.
     *
     * @param signal SignalStrength of current connection
     * @return RSSI
     */
    private static int getGsmRssi(SignalStrength signal) {
        int RSSI = TUException.getDefaultErrorCode();
        if (signal == null) {
            return RSSI;
        }
        // A GSM level of 99 means unknown, and isGsm must also hold; otherwise the error code is
        // kept.
        if (signal.getGsmSignalStrength() != 99
                && signal.isGsm()) {
            int gsmStrength = signal.getGsmSignalStrength();
            // Converts the ASU level to dBm in 2 dB steps. Level 0 gives -113, level 15 gives -83,
            // and level 31 gives -51.
            RSSI = -113 + 2 * gsmStrength;
        }

        return RSSI;
    }

    /**
     * Get the Wi-Fi connection frequency. If it cannot be determined an error code is returned.
     *
     * @param context context of the app
     * @param wifi    WifiManager object.
     * @return the frequency of the Wi-Fi link.
     */
    protected static int getWifiFrequency(Context context, WifiManager wifi) {
        int frequency = TUException.getDefaultErrorCode();

        if (wifi == null) {
            return frequency;
        }

        WifiInfo wifiInfo = wifi.getConnectionInfo();
        if (wifiInfo == null) {
            return frequency;
        }

        /* Android API 21 includes the frequency information in the WifiInfo class */
        if (Build.VERSION.SDK_INT >= 21) {
            // From API 21 a non-positive frequency gives the error code, and scan results are not
            // consulted.
            if (wifiInfo.getFrequency() > 0) {
                return wifiInfo.getFrequency();
            }
        } else /* If API < 21, we have to try to find the information on the scan results */ {
            if (AppInfo2.hasLocationPermission(context)
                    && AppInfo2.hasWifiStatePermission(context)) {
                try {
                    // Before API 21 the frequency comes from the scan results. The first entry
                    // whose BSSID equals the connected one and whose frequency is positive wins.
                    List<ScanResult> wifiScanList = wifi.getScanResults();
                    String bssid = wifiInfo.getBSSID();
                    if (wifiScanList != null && wifiScanList.size() != 0 && bssid != null) {
                        for (int i = 0; i < wifiScanList.size(); i++) {
                            if (bssid.equals(wifiScanList.get(i).BSSID)
                                    && wifiScanList.get(i).frequency > 0) {
                                return wifiScanList.get(i).frequency;
                            }
                        }
                    }
                } catch (Exception exception) {
                    Logger.log(LogLevel.WARNING.minCode, TAG,
                            "Cannot retrieve WIFI frequency.", exception);
                }
            }
        }

        return frequency;
    }

    /**
     * Construct a report that we need to sent
     *
     * @param context context of application
     * @param connInfo information about connection
     * @param isOnWiFI true if is on WiFI or false if is on cellular
     * @param userConsent that user agree or not to give us data
     * @param currentTime current time in milliseconds
     * @return if we have something to report a valid report, or null
     */
    static ConnDetailsReporter createConnectionReport(Context context, ConnectionInfoContainer connInfo,
                                                      boolean isOnWiFI, boolean userConsent, long currentTime) {

        ConnDetailsReporter report = null;
        // Nothing is built unless the location is fresh and a report is due. The Wi-Fi or mobile
        // reporting flag in the config then decides which kind is built. Null is returned when no
        // report is built.
        boolean shouldReport = LocationService.isLocationFresh(0L)
                && ConnDetailsReporter.isReportDue(context, isOnWiFI, currentTime);
        if (shouldReport
                && ConfigAccessor.getInstance(context)
                .isWifiReportingEnabled() && isOnWiFI) {
            report = new ConnDetailsReporter(userConsent, connInfo.getBssid(),
                    connInfo.getSsid(), context, currentTime);

            // A report that declines is returned to the caller without being queued; only reports
            // that accept reach the queue.
            if (!report.shouldReport()) {
                return report;
            }
            NetworkQueueController.enqueueIfNotDuplicate(report,
                    "CONNECTION_REPORTING_WIFI");

        } else if (shouldReport && ConfigAccessor.getInstance(context)
                .isMobileReportingEnabled()
                && !isOnWiFI) {
            report = new ConnDetailsReporter(userConsent,
                    connInfo.getCid(), connInfo.getLac(), connInfo.getMcc(),
                    connInfo.getMnc(), connInfo.getTechnology(), connInfo
                    .getNetworkOperator(), context, currentTime);
            if (!report.shouldReport()) {
                return report;
            }
            NetworkQueueController.enqueueIfNotDuplicate(report,
                    "CONNECTION_REPORTING_MOBILE");
        }

        return report;
    }

    /**
     * Check if we are currently connected to the mobile network.
     *
     * @param context for accessing the information.
     * @return true if we are connected to mobile.
     */
    @SuppressLint("MissingPermission")
    protected static boolean isOnMobile(Context context) {
        boolean toReturn = false;
        try {
            ConnectivityManager connManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mMobile = connManager
                    .getActiveNetworkInfo();
            // Only the active network counts. A mobile link that is up but not active gives false,
            // and so does any exception.
            toReturn = mMobile != null
                    && mMobile.getType() == ConnectivityManager.TYPE_MOBILE
                    && mMobile.isConnected();
        } catch (Exception exception) {
            Logger.log(LogLevel.WARNING.minCode, TAG,
                    "Error verify if on Mobile: " + exception.getMessage(), exception);
        }
        return toReturn;
    }

    /**
     * Check if you are currently connected to Wi-Fi.
     *
     * @param context of the app.
     * @return true if connected to Wi-Fi.
     */
    @SuppressLint("MissingPermission")
    protected static boolean isOnWifi(Context context) {
        boolean toReturn = false;
        try {
            ConnectivityManager connManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo mWifi = connManager
                    .getActiveNetworkInfo();
            // Only the active network counts. A Wi-Fi link that is up but not active gives false,
            // and so does any exception.
            toReturn = mWifi != null
                    && mWifi.getType() == ConnectivityManager.TYPE_WIFI
                    && mWifi.isConnected();
        } catch (Exception exception) {
            Logger.log(LogLevel.WARNING.minCode, TAG,
                    "Error recognize if on WIFI connection: " + exception.getMessage(), exception);
        }
        return toReturn;
    }

    /**
     * Get the connection kind.
     *
     * @param context Context of the application.
     * @return The connection type.
     */
    @SuppressLint("MissingPermission")
    protected static NetworkType getConnectionKind(Context context) {
        ConnectivityManager currentConnectivity =
                (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInf;
        try {
            netInf = currentConnectivity
                    .getActiveNetworkInfo();
        } catch (Exception e) {
            return NetworkType.None;
        }
        if (netInf == null) {
            return NetworkType.None;
        }
        boolean isRoaming = netInf.isRoaming();
        // All mobile network types map to Mobile or MobileRoaming, and WIMAX counts as Wi-Fi.
        // Ethernet gives Unknown. Any other type, no active network, or an exception gives None.
        switch (netInf.getType()) {
            // ////// MOBILE
            case ConnectivityManager.TYPE_MOBILE:
                if (!isRoaming) {
                    return NetworkType.Mobile;
                } else {
                    return NetworkType.MobileRoaming;
                }
            case ConnectivityManager.TYPE_MOBILE_DUN:
                if (!isRoaming) {
                    return NetworkType.Mobile;
                } else {
                    return NetworkType.MobileRoaming;
                }
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
                if (!isRoaming) {
                    return NetworkType.Mobile;
                } else {
                    return NetworkType.MobileRoaming;
                }
            case ConnectivityManager.TYPE_MOBILE_MMS:
                if (!isRoaming) {
                    return NetworkType.Mobile;
                } else {
                    return NetworkType.MobileRoaming;
                }
            case ConnectivityManager.TYPE_MOBILE_SUPL:
                if (!isRoaming) {
                    return NetworkType.Mobile;
                } else {
                    return NetworkType.MobileRoaming;
                }

            // ////// WIFI
            case ConnectivityManager.TYPE_WIFI:
                if (!isRoaming) {
                    return NetworkType.Wifi;
                } else {
                    return NetworkType.WifiRoaming;
                }
            case ConnectivityManager.TYPE_WIMAX:
                if (!isRoaming) {
                    return NetworkType.Wifi;
                } else {
                    return NetworkType.WifiRoaming;
                }

            // ////// UNKNOWN
            case ConnectivityManager.TYPE_ETHERNET:
                return NetworkType.Unknown;
            default:
                break; // return network type none.
        }
        return NetworkType.None;
    }

    /**
     * Get details about current signal.
     *
     * @param cont               Context of application
     * @param wifimanager        Wi-Fi manager object
     * @param lastSeenTechnology Last Seen Technology
     * @return Bundle of signal values
     */
    protected static Bundle getSignalInfo(Context cont,
                                          WifiManager wifimanager, int lastSeenTechnology) {

        // Values that do not apply to the connection stay at the not-applicable code. Values that
        // apply but cannot be read become the error code. Link speed is filled only on Wi-Fi with
        // permission.
        int RSSI = TUException.getHalfErrorCode();
        int LinkSpeed = TUException.getHalfErrorCode();
        int RSRP = TUException.getHalfErrorCode();
        int RSRQ = TUException.getHalfErrorCode();
        int RSSNR = TUException.getHalfErrorCode();
        int CQI = TUException.getHalfErrorCode();
        int TA = TUException.getHalfErrorCode();
        boolean isWifiConn = false;
        WifiInfo wifiInfo;

        // get permission
        if (AppInfo2.hasWifiStatePermission(cont)) {
            // isWifiConn stays false without Wi-Fi info permission. A device on Wi-Fi without that
            // permission therefore takes the cellular paths below.
            isWifiConn = isOnWifi(cont);

            /**start set WiFi values**/
            if (isWifiConn && wifimanager != null) {
                wifiInfo = wifimanager.getConnectionInfo();
                if (wifiInfo != null) {
                    LinkSpeed = wifiInfo.getLinkSpeed();
                }

                // -1 is WifiInfo's unknown link speed. Both it and the untouched initial value,
                // which remains when WifiInfo is null, become the error code.
                if (LinkSpeed == -1 || (LinkSpeed == TUException.getHalfErrorCode())) {
                    LinkSpeed = TUException.getDefaultErrorCode();
                }
            }
            /**end set WiFi values**/
        }

        TelephonyManager telephonyManager = (TelephonyManager) cont
                .getSystemService(Context.TELEPHONY_SERVICE);

        // With several SIMs the values come from getCellSignal, which picks the cell matching the
        // data SIM's MCC and MNC. The single-SIM path instead reads the first or the registered
        // cell and the last SignalStrength.
        if (!isWifiConn && SdkSettings.hasMultipleSims(cont)) {
            Bundle mobileSignal = getCellSignal(cont, telephonyManager);
            RSSI = mobileSignal.getInt("RSSI");
            RSRP = mobileSignal.getInt("RSRP");
            RSRQ = mobileSignal.getInt("RSRQ");
            RSSNR = mobileSignal.getInt("RSSNR");
            CQI = mobileSignal.getInt("CQI");
            TA = mobileSignal.getInt("TA");
        } else {
            RSSI = getRssi(cont, telephonyManager, lastSeenTechnology);

            // ignore invalid values
            if ((RSSI == -2147483647)
                    || RSSI == Integer.MAX_VALUE) {
                RSSI = TUException.getDefaultErrorCode();
            }

            /**start dealing with rsrp, rsrq, rssnr, cqi**/

            // only for LTE device
            if (!isWifiConn && (telephonyManager != null)
                    && isSameLteTechnology(telephonyManager.getNetworkType(), lastSeenTechnology)) {
                // This block runs only when the current and the last seen technology are both LTE.
                // Each value is read first from the last SignalStrength and, on failure, from the
                // registered LTE cell. At the end RSSI is set to RSRP.
                SignalStrength lastKnownSignalStrength = CellStateListener.getSignalStrength();

                CellSignalStrengthLte lteCellSignal = getLteSignalStrength(cont,
                        telephonyManager, lastSeenTechnology);

                // get rsrp
                RSRP = getLteSignalValue(lastKnownSignalStrength, null,
                        "getLteRsrp");

                if (RSRP == TUException.getDefaultErrorCode() && lteCellSignal != null) {
                    RSRP = lteCellSignal.getDbm();
                }

                // get rsrq
                RSRQ = getLteSignalValue(lastKnownSignalStrength, null,
                        "getLteRsrq");
                if (RSRQ == TUException.getDefaultErrorCode()) {
                    // lteCellSignal is used when non-null. When it is null, the call reads getRsrq
                    // from the SignalStrength instead.
                    RSRQ = getLteSignalValue(lastKnownSignalStrength, lteCellSignal,
                            "getRsrq");
                }

                // get rssnr
                RSSNR = getLteSignalValue(lastKnownSignalStrength, null,
                        "getLteRssnr");
                // An RSSNR of -200 is handled like the error code and triggers the retry from the
                // cell signal.
                if (RSSNR == TUException.getDefaultErrorCode()
                        || RSSNR == -200) {
                    RSSNR = getLteSignalValue(lastKnownSignalStrength, lteCellSignal,
                            "getRssnr");
                }

                // get cqi
                CQI = getLteSignalValue(lastKnownSignalStrength, null,
                        "getLteCqi");
                // Valid CQI lies between 1 and 15. Anything else is retried from the cell signal
                // on API 26 and up, and otherwise becomes the error code.
                if (CQI < 1 ||
                        CQI > 15) {
                    if (Build.VERSION.SDK_INT >= 26) {
                        if (lteCellSignal != null) {
                            CQI = lteCellSignal.getCqi();
                            if (CQI < 1 || CQI > 15) {
                                CQI = TUException.getDefaultErrorCode();
                            }
                        } else {
                            CQI = TUException.getDefaultErrorCode();
                        }
                    } else {
                        CQI = TUException.getDefaultErrorCode();
                    }
                }

                // get ta
                if (lteCellSignal != null) {
                    // Timing advance is read only from the cell signal; without it TA stays at the
                    // not-applicable code.
                    TA = lteCellSignal.getTimingAdvance();
                }
                // set RSSI to RSRP
                RSSI = RSRP;
                /**end dealing with rsrp, rsrq, rssnr, cqi**/
            }

            // set RSSI if value is invalid
            if (RSSI > 0 || RSSI == -2147483647
                    || RSSI == Integer.MAX_VALUE) {
                // Positive values and the two marker values become the error code. Zero passes
                // this check.
                RSSI = TUException.getDefaultErrorCode();
            }

            // check other values
            if (RSRP != TUException.getHalfErrorCode()) {
                // set RSRP if value is invalid
                if (RSRP > 0) {
                    // This block runs only after the LTE branch assigned RSRP. A positive RSRP is
                    // not a valid level.
                    RSRP = TUException.getDefaultErrorCode();
                }
                // set TA if value is invalid
                if (TA == Integer.MAX_VALUE ||
                        TA == UNAVAILABLE_VALUE) {
                    TA = TUException.getDefaultErrorCode();
                }
                // set CQI if value is invalid
                if (CQI == Integer.MAX_VALUE ||
                        CQI == UNAVAILABLE_VALUE) {
                    CQI = TUException.getDefaultErrorCode();
                }
                // set RSSNR if value is invalid
                if (RSSNR == 300) {
                    // An RSSNR of 300 is treated as no reading.
                    RSSNR = TUException.getDefaultErrorCode();
                }
            }
        }

        Bundle signalInfo = new Bundle();
        signalInfo.putInt(BroadcastActionNames.getLinkSpeed(), LinkSpeed);
        signalInfo.putInt(BroadcastActionNames.getRssi(), RSSI);
        signalInfo.putInt(BroadcastActionNames.getRsrp(), RSRP);
        signalInfo.putInt(BroadcastActionNames.getRsrq(), RSRQ);
        signalInfo.putInt(BroadcastActionNames.getRssnr(), RSSNR);
        signalInfo.putInt(BroadcastActionNames.getCqi(), CQI);
        signalInfo.putInt(BroadcastActionNames.getTa(), TA);

        return signalInfo;
    }

    /**
     * @param telephonyManager telephonyManager from which you extract MCCMNC
     * @param canReadState     if cell information may be read
     * @param dataSIM          SIM used to communicate with Server
     * @return array of ints, with the first element being MCC and the second MNC from data sim.
     */
    @SuppressLint("MissingPermission")
    protected static int[] getNetworkMccMnc(TelephonyManager telephonyManager,
                                            boolean canReadState,
                                            SimConfig dataSIM) {
        final int MCC_FIELD_INDEX = 0;
        final int MNC_FIELD_INDEX = 1;
        int[] mccmnc = new int[2];
        mccmnc[MCC_FIELD_INDEX] = TUException.getDefaultErrorCode();
        mccmnc[MNC_FIELD_INDEX] = TUException.getDefaultErrorCode();

        String stringMccMnc = null;

        // returns the MCC+MNC (mobile country code + mobile network code) of the provider
        // of the network. Result may be unreliable on CDMA networks
        if (Build.VERSION.SDK_INT == 21) {
            // On API 21 the name getNetworkOperator is looked up, and on other levels
            // getNetworkOperatorForPhone. Each lookup is done with the data SIM's slot index.
            stringMccMnc =
                    SimConfig.findStringMethodResult(telephonyManager, "getNetworkOperator",
                            dataSIM.getSlotIndex());
        } else {
            stringMccMnc =
                    SimConfig.findStringMethodResult(telephonyManager, "getNetworkOperatorForPhone",
                            dataSIM.getSlotIndex());
        }

        if (mccmnc[MCC_FIELD_INDEX] == TUException.getDefaultErrorCode()
                || mccmnc[MNC_FIELD_INDEX] == TUException.getDefaultErrorCode()) {
            try {

                // CDMA phones ignore the looked-up string. MCC becomes not applicable, and the
                // system ID from getCellLocation fills the MNC slot when state may be read.
                if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                    if (canReadState) {
                        CdmaCellLocation cellLoc =
                                (CdmaCellLocation) telephonyManager.getCellLocation();
                        mccmnc[MCC_FIELD_INDEX] = TUException.getHalfErrorCode();
                        if (cellLoc != null) {
                            // Special case for CDMA devices, the SID is reported as MNC
                            mccmnc[MNC_FIELD_INDEX] = cellLoc.getSystemId();
                        }
                    }
                } else {
                    if (stringMccMnc == null || stringMccMnc.length() < 4) {
                        return mccmnc; // no data available
                    }

                    // This is the same split as in getMccMnc: a three-digit MCC and the rest as
                    // MNC, with leading zeros lost.
                    mccmnc[MCC_FIELD_INDEX] =
                            Integer.parseInt(stringMccMnc.substring(0, 3));
                    mccmnc[MNC_FIELD_INDEX] =
                            Integer.parseInt(stringMccMnc.substring(3));
                }
            } catch (Exception exception) {
                Logger.log(LogLevel.WARNING.minCode, TAG,
                        "Get network MCCMNC exception: " + exception.getMessage(), exception);
                mccmnc = new int[]{TUException.getDefaultErrorCode(), TUException.getDefaultErrorCode()};
            }
        }

        mccmnc[MCC_FIELD_INDEX] =
                AppInfo2.filterInvalidValue(
                        mccmnc[MCC_FIELD_INDEX]);

        mccmnc[MNC_FIELD_INDEX] =
                AppInfo2.filterInvalidValue(
                        mccmnc[MNC_FIELD_INDEX]);

        return mccmnc;
    }

    /**
     * Get the general technology class of the current technology the device is registered to.
     *
     * @param connectionTechnology The connection technology.
     * @return int representing the technology class.
     */
    protected static int getTechnologyClass(RadioTechnology connectionTechnology) {

        // TD_SCDMA and EHRPD count as the CDMA class, and IWLAN counts as 4G. UNKNOWN and any
        // technology not listed give CLASS_UNKNOWN.
        switch (connectionTechnology) {
            case GSM:
            case GPRS:
            case EDGE:
            case IDEN:
                return CLASS_2G;
            case CDMA:
            case XRTT:
            case EVDO0:
            case EVDOA:
            case TD_SCDMA:
            case EHRPD:
            case EVDOB:
                return CLASS_CDMA;
            case HSPA:
            case HSPAP:
            case UMTS:
            case HSDPA:
            case HSUPA:
                return CLASS_3G;
            case LTE:
            case IWLAN:
                return CLASS_4G;
            case UNKNOWN:
            default:
                return CLASS_UNKNOWN;
        }
    }

    public static int filterTechnologyByClass(int cellClass, int TECH) {
        // A cellClass of 0 (CLASS_UNKNOWN) or an UNKNOWN technology turns the filter off.
        // Otherwise a technology of another class becomes UNKNOWN: with CLASS_3G, LTE is replaced
        // while HSPA is kept.
        if (TECH != RadioTechnology.UNKNOWN.getRepNumber() && cellClass != 0) {
            if (getTechnologyClass(RadioTechnology.fromRepNumber(TECH)) != cellClass) {
                TECH = RadioTechnology.UNKNOWN.getRepNumber();
            }
        }
        return TECH;
    }

    /**
     * Get the operator name/provider for given sim slot
     *
     * @param dataSIM SIM used to communicate with Server
     **/
    public static String getOperatorNameForSim(Context context,
                                               TelephonyManager telephonyManager,
                                               SimConfig dataSIM) {

        String SP = null;
        int subId = -1;

        // The sources are tried in order. First comes the data SIM's subscription ID when
        // subscription info is used. Next is the default operator name when configured and
        // available. Last is the data subscription ID from the SDK config, on API levels above 23.
        if (dataSIM.isSubscriptionInfoUsed()) {
            subId = dataSIM.getSubscriptionId();
        } else {
            if (SdkSettings.getSdkConfig(context).isDefaultDataAndVoiceSame() &&
                    SdkSettings.getSdkConfig(context).isMultiSimCapable()) {
                SP = getOperatorName(telephonyManager);
                return SP != null ? SP : String.valueOf(TUException.getDefaultErrorCode());
            } else {
                // try to get subscription id as 2nd degree info
                if (Build.VERSION.SDK_INT > 23) {
                    subId = SdkSettings.getSdkConfig(context).getDefaultDataSubscriptionId();
                }
            }
        }

        // A subscription ID of -1 means none was found, and the error code is returned as a
        // string.
        if (subId == -1) {
            return String.valueOf(TUException.getDefaultErrorCode());
        }

        SP = SimConfig.findStringMethodResult(telephonyManager, "getNetworkOperatorName",
                subId);
        return SP != null ? SP : String.valueOf(TUException.getDefaultErrorCode());
    }

    /**
     * Get Mobile Network Type/radio technology for given sim slot
     *
     * @param telephonyManager  TelephonyManager from which you cellular info
     * @param dataSIM          SIM used to communicate with Server
     * @return mobile network type
     **/
    public static int getNetworkTypeForSim(TelephonyManager telephonyManager, SimConfig dataSIM) {
        int subId = -1;

        if (dataSIM.isSubscriptionInfoUsed()) {
            subId = dataSIM.getSubscriptionId();
        } else {
            // Without subscription info no per-SIM lookup is tried.
            return TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }

        String networkTypeAsString = SimConfig.findStringMethodResult(
                telephonyManager, "getNetworkType", subId);
        if (networkTypeAsString == null) {
            return TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }
        // The looked-up string must be a decimal number; anything else makes parseInt throw
        // NumberFormatException to the caller.
        int networkType = Integer.parseInt(networkTypeAsString);
        return networkType;
    }

    /**
     * Build a cell tower object for the given MCC and MNC. The object is supposed to carry minimal
     * information right now: <ul> <li>mcc: as given</li> <li>mnc: as given</li> <li>lac:</li>
     * <li>cid:</li> <li>techClass:</li></ul>
     */
    @SuppressLint("MissingPermission")
    public static CellInfo2 buildCellTower(
            List<CellInfo> cellInfos,
            TelephonyManager telephonyManager,
            boolean canReadState,
            int mcc,
            int mnc
    ) {
        CellInfo2 cellTower = new CellInfo2(mcc, mnc);

        // Without permission, or with an error-code MCC or MNC, only the two given values are set.
        if (!canReadState
                || mcc == TUException.getDefaultErrorCode()
                || mnc == TUException.getDefaultErrorCode()) {
            return cellTower;
        }

        // priority of lac and cid detection:
        // - cellInfo objects
        // - deprecated getCellLocation

        // get from cellInfo if not defined
        if (cellInfos != null && cellInfos.size() > 0) {
            // Only a registered cell whose MCC and MNC equal the given pair fills the tower. A
            // registered cell of another network is skipped, so with two SIMs the tower follows
            // the given pair. CDMA cells are compared as not applicable plus their system ID.
            for (CellInfo cell : cellInfos) {
                int cellMccTmp;
                int cellMncTmp;

                if (cell instanceof CellInfoGsm) {
                    if (cell.isRegistered()) {
                        cellMccTmp = ((CellInfoGsm) cell)
                                .getCellIdentity().getMcc();
                        cellMncTmp = ((CellInfoGsm) cell)
                                .getCellIdentity().getMnc();

                        // check mcc and mnc match defined values
                        if (cellMccTmp != mcc
                                || cellMncTmp != mnc) {
                            continue;
                        }

                        cellTower.setLac(((CellInfoGsm) cell)
                                .getCellIdentity().getLac());
                        cellTower.setCid(((CellInfoGsm) cell)
                                .getCellIdentity().getCid());
                        cellTower.setPci(TUException.getHalfErrorCode());

                        // The ARFCN and BSIC getters exist from API 24, hence the check for levels
                        // above 23.
                        if (Build.VERSION.SDK_INT > 23) {
                            cellTower.setRfcn(((CellInfoGsm) cell)
                                    .getCellIdentity().getArfcn());
                            cellTower.setBsic(((CellInfoGsm) cell)
                                    .getCellIdentity().getBsic());
                        }

                        cellTower.setTechClass(CLASS_2G);
                        break;
                    }
                } else if (cell instanceof CellInfoCdma) {
                    if (cell.isRegistered()) {

                        cellMccTmp = TUException.getHalfErrorCode();
                        // Special case for CDMA devices, the SID is reported as MNC
                        cellMncTmp = ((CellInfoCdma) cell)
                                .getCellIdentity().getSystemId();

                        // check mcc and mnc match defined values
                        if (cellMccTmp != mcc
                                || cellMncTmp != mnc) {
                            continue;
                        }

                        cellTower.setLac(((CellInfoCdma) cell)
                                .getCellIdentity().getNetworkId());
                        cellTower.setCid(((CellInfoCdma) cell)
                                .getCellIdentity().getBasestationId());
                        cellTower.setPci(TUException.getHalfErrorCode());
                        cellTower.setTechClass(
                                CLASS_CDMA);
                        break;
                    }
                } else if (Build.VERSION.SDK_INT > 17
                        && cell instanceof CellInfoWcdma) {
                    if (cell.isRegistered()) {
                        cellMccTmp = ((CellInfoWcdma) cell)
                                .getCellIdentity().getMcc();
                        cellMncTmp = ((CellInfoWcdma) cell)
                                .getCellIdentity().getMnc();

                        // check mcc and mnc match defined values
                        if (cellMccTmp != mcc
                                || cellMncTmp != mnc) {
                            continue;
                        }

                        cellTower.setLac(((CellInfoWcdma) cell)
                                .getCellIdentity().getLac());
                        cellTower.setCid(((CellInfoWcdma) cell)
                                .getCellIdentity().getCid());
                        cellTower.setPci(TUException.getHalfErrorCode());

                        if (Build.VERSION.SDK_INT > 23) {
                            cellTower.setRfcn(((CellInfoWcdma) cell)
                                    .getCellIdentity().getUarfcn());
                        }

                        cellTower.setTechClass(
                                CLASS_3G);
                        break;
                    }
                } else if (cell instanceof CellInfoLte) {
                    if (cell.isRegistered()) {
                        cellMccTmp = ((CellInfoLte) cell)
                                .getCellIdentity().getMcc();
                        cellMncTmp = ((CellInfoLte) cell)
                                .getCellIdentity().getMnc();

                        // check mcc and mnc match defined values
                        if (cellMccTmp == mcc
                                && cellMncTmp == mnc) {
                            cellTower.setLac(((CellInfoLte) cell)
                                    .getCellIdentity().getTac());
                            cellTower.setCid(((CellInfoLte) cell)
                                    .getCellIdentity().getCi());
                            cellTower.setPci(((CellInfoLte) cell)
                                    .getCellIdentity().getPci());

                            if (Build.VERSION.SDK_INT > 23) {
                                cellTower.setRfcn(((CellInfoLte) cell)
                                        .getCellIdentity().getEarfcn());
                            }

                            cellTower.setTechClass(
                                    CLASS_4G);
                            break;
                        }
                    }
                }
            }
        }

        // deprecated method
        if (Build.VERSION.SDK_INT < 21) {
            // Before API 21 the deprecated getCellLocation fills LAC and CID when no list was
            // given or either is still the error code. It overwrites both values set from the
            // list.
            if (cellInfos == null
                    || cellTower.getLac() == TUException.getDefaultErrorCode()
                    || cellTower.getCid() == TUException.getDefaultErrorCode()) {
                try {
                    CellLocation cellLocation = telephonyManager.getCellLocation();
                    if (cellLocation instanceof GsmCellLocation) {
                        cellTower.setLac(((GsmCellLocation) cellLocation).getLac());
                        cellTower.setCid(((GsmCellLocation) cellLocation).getCid());
                        // A GsmCellLocation does not tell 2G from 3G, so the class is left
                        // unknown.
                        cellTower.setTechClass(CLASS_UNKNOWN);
                    } else if (cellLocation instanceof CdmaCellLocation) {
                        cellTower.setLac(((CdmaCellLocation) cellLocation).getNetworkId());
                        cellTower.setCid(((CdmaCellLocation) cellLocation).getBaseStationId());
                        cellTower.setTechClass(CLASS_CDMA);
                    }
                } catch (Exception exeption) {
                    Logger.log(LogLevel.INFO.maxCode, TAG,
                            "TelephonyManager.getCellLocation failure: " + exeption.getMessage(),
                            exeption);
                }

                // the fake CDMA mcc marks a CDMA cell
                if (mcc == TUException.getHalfErrorCode()) {
                    // check for CDMA technology
                    if (mnc >= 0
                            && cellTower.getTechClass() != CLASS_CDMA) {
                        // A not-applicable MCC with a non-negative MNC marks a CDMA cell. The
                        // class is therefore forced to CDMA even when the location was GSM or
                        // missing.
                        cellTower.setTechClass(CLASS_CDMA);
                    }
                }
            }
        }

        return cellTower;
    }
}
