package com.pritavex.sdk.framework;

import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

/**
 * SimManager is used to store information about the different SIMs in a device. It
 * also detects the current active SIM.
 */
class SimManager {
    private static final String logTag = "TUSimManager";

    private Context context = null;

    private int activeSimCount = 0;

    private int simCount = 0;

    private static final int sdkVersion = Build.VERSION.SDK_INT;
    private int defaultDataPhoneId = 0;
    private int defaultVoicePhoneId = 0;
    /**
     * This stays INVALID_SUBSCRIPTION_ID unless readDefaultPhoneIds runs on API 24 or later.
     */
    private int defaultDataSubscriptionId = android.telephony.SubscriptionManager.INVALID_SUBSCRIPTION_ID;
    /**
     * This is true on API 22 and later, the same level the subscription branch below requires
     * (LOLLIPOP is 21).
     */
    private boolean supportsSubscriptions = sdkVersion > 21;
    private static final int maxSimSlots = 3;
    private boolean subscriptionsAvailable = false;
    /**
     * Because it starts as an empty SimConfig and is only ever replaced by non-null slots,
     * getCurrentSim never returns null.
     */
    private SimConfig currentSim = new SimConfig();

    /**
     * Constructor. Calls the refreshSimInfo method to refresh the different SIM Slots.
     *
     * @param context The current application context.
     */
    protected SimManager(Context context) {
        this.context = context;
        refreshSimInfo();
    }

    protected void refreshSimInfo() {
        try {
            // The counts are reset first so a repeated refresh does not add to the previous
            // totals. An exception later leaves them at whatever they had reached.
            activeSimCount = 0;
            simCount = 0;

            // Telephony manager APIs (get SIM state, get SIM count) not available prior to Lollipop, so use legacy method
            if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
                TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                readSimCount(manager);

                // if handset has less than 2 SIMs, use the single SIM path
                if (simCount < 2) {
                    // This early return skips readDefaultPhoneIds, so the default phone IDs and
                    // subscriptionsAvailable keep their previous values.
                    currentSim = new SimConfig(context);
                    if (currentSim.getMcc() > 0) {
                        activeSimCount = 1;
                    }
                    return;
                } else {
                    // subscriptions are read only with the phone state permission
                    subscriptionsAvailable = AppInfo2.hasPhoneStatePermission(context);
                }

                SubscriptionManager subManager = null;
                List<?> subList = null;

                // the subscription API was not released until API 22
                if (sdkVersion > Build.VERSION_CODES.LOLLIPOP) {
                    subManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                    readDefaultPhoneIds(subManager);

                    if (subscriptionsAvailable) {
                        try {
                            // On failure, the slots are built with a null list and subscriptions
                            // are treated as unavailable.
                            subList = subManager.getActiveSubscriptionInfoList();
                        } catch (Exception e) {
                            Logger.log(LogLevel.INFO.minCode, logTag, "GetActiveSubscriptionInfoList threw exception: ", e);
                            subList = null;
                            subscriptionsAvailable = false;
                        }
                    }
                }

                // Check each SIM slot's state.
                List<SimConfig> simSlotList = new ArrayList<SimConfig>();

                // Slots 0 to 2 are probed whatever simCount says.
                for (int index = 0; index < maxSimSlots; index++) {
                    // A non-numeric state makes parseInt throw NumberFormatException, which the
                    // outer catch turns into an empty current SIM.
                    String stateString = SimConfig.findStringMethodResult(manager, "getSimState", index);
                    // SIM is ready. Create SIMSlot entries.
                    if (stateString != null && Integer.parseInt(stateString) == TelephonyManager.SIM_STATE_READY) {
                        activeSimCount++;
                        simSlotList.add(new SimConfig(manager, subList, index));
                    }
                }

                // If the API reports fewer SIMs than are active, use the active SIM count.
                if (simCount < activeSimCount) {
                    simCount = activeSimCount;
                }

                selectCurrentSim(simSlotList);
            }
            // pre-Android 5.0
            else {
                // if we're running on anything less than Lollipop there's only one SIM
                currentSim = new SimConfig(context);

                if (currentSim.getMcc() > 0) {
                    activeSimCount = 1;
                    simCount = 1;
                }
            }
        } catch (Exception e) {
            // Any failure, such as a null context on the Lollipop path, leaves an empty SimConfig as
            // the current SIM.
            Logger.log(LogLevel.ERROR.minCode, logTag, "Error trying to refresh SIM information.", e);
            currentSim = new SimConfig();
        }
    }

    /**
     * The last match wins. If no slot matches defaultDataPhoneId, currentSim keeps its previous
     * value.
     */
    private void selectCurrentSim(List<SimConfig> listOfSims) {
        // picks the SIM whose phone ID matches the default data phone ID
        for (SimConfig sim : listOfSims) {
            if (sim.getSlotIndex() == defaultDataPhoneId) {
                currentSim = sim;
            }
        }
    }

    protected SimConfig getCurrentSim() {
        return currentSim;
    }

    /**
     * -1 marks a failed read. The fallback order is getSimCount, then getPhoneCount, then an
     * assumed 1.
     */
    private void readSimCount(TelephonyManager theManager) {
        // fetch the number of SIMs the phone can see, if available
        simCount = SimConfig.invokeIntMethod(theManager.getClass(), "getSimCount", theManager);

        // if simCount could not be read, fall back to the phone count
        if (simCount == -1) {
            simCount = SimConfig.invokeIntMethod(theManager.getClass(), "getPhoneCount", theManager);
        }

        // if simCount read failed again for some reason, we have to assume there's one SIM
        if (simCount == -1) {
            simCount = 1;
        }
    }

    protected int getActiveSimCount() {
        return activeSimCount;
    }

    protected int getSimCount() {
        return simCount;
    }

    protected boolean supportsSubscriptionApi() {
        return supportsSubscriptions;
    }

    protected int getDefaultDataSubscriptionId() {
        return defaultDataSubscriptionId;
    }

    /**
     * Both IDs start at 0 and are read only on the multi-SIM, API 22+ path, so this returns true
     * when they were never read.
     */
    protected boolean isDefaultDataSameAsVoice() {
        return defaultDataPhoneId == defaultVoicePhoneId;
    }

    private void readDefaultPhoneIds(SubscriptionManager subscriptionManager) {
        defaultDataPhoneId = SimConfig.invokeIntMethod(subscriptionManager.getClass(), "getDefaultDataPhoneId", subscriptionManager);
        defaultVoicePhoneId = SimConfig.invokeIntMethod(subscriptionManager.getClass(), "getDefaultVoicePhoneId", subscriptionManager);

        if (sdkVersion > 23) {
            defaultDataSubscriptionId = SimConfig.invokeIntMethod(subscriptionManager.getClass(), "getDefaultDataSubscriptionId", subscriptionManager);
        }
    }
}
