package com.pritavex.sdk.framework;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import java.util.List;

/**
 * Gathers device cell connection information and saves it.
 */

class CellConnectionInfo
        extends ConnectionInfoBase {

    /**
     * Every field starts at the default value, so a step that fails inside the constructor leaves
     * all later fields at the default instead of half filled.
     */
    private static final String LOG_TAG = "TUConnection_Cell_Info";

    private String networkOperator = "";
    private int    cid             = TUException.getHalfErrorCode();
    private int    lac             = TUException.getHalfErrorCode();
    /**
     * Index 0 is the MCC and index 1 the MNC, and they are passed to buildCellTower in that order.
     */
    private int[]  mccMnc          = { TUException.getHalfErrorCode(),
            TUException.getHalfErrorCode() };
    private int    mcc             = TUException.getHalfErrorCode();
    private int    mnc             = TUException.getHalfErrorCode();
    private int    pci             = TUException.getHalfErrorCode();
    private int    technology      = TUException.getHalfErrorCode();
    private int    mobileChannel   = TUException.getHalfErrorCode();
    private int    bsic            = TUException.getHalfErrorCode();

    /**
     * Create a cell information object in a synchronous fashion.
     * @param cont context
     * @param scts timestamp
     * @param connState connectivity state
     * @param activeData <true> if there is active data transferring
     */
    @SuppressLint("MissingPermission")
    CellConnectionInfo(Context cont,
            long scts,
            NetworkType connState,
            boolean activeData) {

        // The state passed here is provisional: the end of this constructor always overwrites it
        // using activeData and the roaming flag.
        super(scts, connState);

        final TelephonyManager telephonyManager = (TelephonyManager) cont.getSystemService(Context.TELEPHONY_SERVICE);
        boolean isMobileRoaming = false;

        try {
            // The cell list is only requested with location permission. Without it, cellInfos
            // stays null and the helpers below get hasPermission false.
            final boolean hasPermission = AppInfo2.hasLocationPermission(cont);
            List<CellInfo> cellInfos = null;
            if (hasPermission) {
                // A failing getAllCellInfo is logged at info level and leaves cellInfos null, so
                // the rest of the capture still runs.
                try {
                    cellInfos = telephonyManager.getAllCellInfo();
                } catch (Exception e) {
                    ErrorReporter.logCodedError(
                            LogLevel.INFO.minCode,
                            LOG_TAG,
                            "TelephonyManager.getAllCellInfo() threw exception: ",
                            e);
                }
            }
            // This is the default-SIM value. The multi-SIM branch below replaces it.
            int networkType = telephonyManager.getNetworkType();

            CellInfo2 cell_tower;
            // On multi-SIM devices, the operator, MCC/MNC and network type come from the data
            // SIM's config rather than the default TelephonyManager values.
            if (SdkSettings.hasMultipleSims(cont)) {
                SimConfig dataSIM = SdkSettings.getSimConfig(cont);
                networkOperator = ConnectionInformation.getOperatorNameForSim(cont,
                        telephonyManager, dataSIM);
                NetworkInfo networkInfo = null;
                // When data and voice are on different SIMs, the tower is an empty CellInfo2 and
                // networkInfo stays null. Roaming is then false and the network type comes from
                // the data SIM.
                if (SdkSettings.getSdkConfig(cont)
                        .isDefaultDataAndVoiceSame()) {
                    ConnectivityManager cn = (ConnectivityManager) cont.getSystemService(Context.CONNECTIVITY_SERVICE);
                    networkInfo = cn.getActiveNetworkInfo();
                    mccMnc = ConnectionInformation.getNetworkMccMnc(telephonyManager, hasPermission,
                            dataSIM);
                    cell_tower = ConnectionInformation.buildCellTower(cellInfos, telephonyManager,
                            hasPermission, mccMnc[0], mccMnc[1]);

                } else {
                    cell_tower = new CellInfo2();
                }
                // A subtype of 0 is treated as unset and falls back to the data SIM's network
                // type.
                networkType = networkInfo != null ? networkInfo.getSubtype() : 0;
                if (networkType == 0) {
                    networkType = ConnectionInformation.getNetworkTypeForSim(telephonyManager, dataSIM);
                }
                isMobileRoaming = networkInfo != null ? networkInfo.isRoaming() : false;
            } else {
                networkOperator = ConnectionInformation.getOperatorName(telephonyManager);
                mccMnc = ConnectionInformation.getMccMnc(telephonyManager, cellInfos, hasPermission);
                cell_tower = ConnectionInformation.buildCellTower(cellInfos, telephonyManager, hasPermission,
                        mccMnc[0], mccMnc[1]);
                isMobileRoaming = telephonyManager.isNetworkRoaming();
            }


            cid = cell_tower.getCid();
            lac = cell_tower.getLac();
            pci = cell_tower.getPci();
            mobileChannel = cell_tower.getRfcn();
            bsic = cell_tower.getBsic();
            mcc = cell_tower.getMcc();
            mnc = cell_tower.getMnc();

            // Combine the technology class of the cell with the technology of the network type
            technology = ConnectionInformation.filterTechnologyByClass(cell_tower.getTechClass(),
                    ConnectionInformation.getTechnology(networkType).getRepNumber());

            // On LTE an unset pci is reported with the error value instead of the default
            if (RadioTechnology.fromRepNumber(technology) == RadioTechnology.LTE && pci == TUException.getHalfErrorCode()) {
                pci = TUException.getDefaultErrorCode();
            }
        } catch (Exception e) {
            // Any failure keeps the values copied before it and leaves the rest at their defaults.
            // The connection state below is still set.
            Logger.log(LogLevel.WARNING.minCode, LOG_TAG, "Could not retrieve cell info when creating TUCell_Connection_Info object", e);
        }

        // With activeData false the state is always None, whatever connState was passed. With true
        // it is Mobile or MobileRoaming.
        if (activeData) {
            this.setConnectionState(toConnectionType(isMobileRoaming));
        } else {
            this.setConnectionState(NetworkType.None);
        }
    }

    private NetworkType toConnectionType(boolean isNetworkRoaming) {
        if (isNetworkRoaming) {
            return NetworkType.MobileRoaming;
        } else {
            return NetworkType.Mobile;
        }
    }

    /**
     * @return the technology
     */
    int getTechnology() {

        return technology;
    }

    /**
     * @return the networkOperator
     */
    String getNetworkOperator() {

        return networkOperator;
    }

    /**
     * @return the cid
     */
    int getCid() {

        return cid;
    }

    /**
     * @return the lac
     */
    int getLac() {

        return lac;
    }

    /**
     * @return the mcc
     */
    int getMcc() {

        return mcc;
    }

    /**
     * @return the mnc
     */
    int getMnc() {

        return mnc;
    }

    /**
     * @return the pci
     */
    int getPci() {

        return pci;
    }

    /**
     * @return the mobile channel
     */
    int getMobileChannel() {

        return mobileChannel;
    }

    /**
     * @return the bsic
     */
    int getBsic() {

        return bsic;
    }
}
