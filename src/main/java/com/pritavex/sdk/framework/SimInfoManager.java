package com.pritavex.sdk.framework;

import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects information about SIMs on the device.
 *
 */

class SimInfoManager {
    final private String LOG_TAG = "TUSimManager";
    private List<SimConfig> simList = new ArrayList<>();
    private Context context = null;
    private int activeSimCount = 0;
    private int simCount = 0;
    private static final int SDK_VERSION = Build.VERSION.SDK_INT;
    private int defaultDataPhoneId = 0;
    private int defaultVoicePhoneId = 0;
    private int defaultDataSubscriptionId = -1;
    /**
     * Set once from the API level: true from API 22, the same level at which refresh starts
     * reading SubscriptionManager.
     */
    private boolean multiSimCapable = SDK_VERSION > 21;
    private final int MAX_SIM_SLOTS = 3;
    private boolean subscriptionListAvailable = false;

    protected SimInfoManager(Context context) {
        this.context = context;
        // Must come after the context assignment because refresh reads it. On API 21 and above a
        // null context fails inside refresh and leaves a single no-argument SimConfig in the list.
        refresh();
    }

    /**
     * Updates configuration based on SIM information.
     *
     * <p>In API 21 and above, this will refresh the SIM information for all ready SIMs and configure them.</p>
     * <p>Before API 21, only one SIM is supported. This will refresh the configuration for the one available SIM.</p>
     */
    protected void refresh() {
        try {
            //Reseting counts before re-creating them in simList
            activeSimCount = 0;
            simCount = 0;
            //clear the list before re-creating sim object again
            simList.clear();
            if (SDK_VERSION >= 21) // Lollipop (API Level 21)
            {
                TelephonyManager telephonyManager = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                readSimCount(telephonyManager);
                // Counts of 0 or 1 take the single-SIM path.
                if (simCount < 2) {
                    //For single sim will keep the simId as 0.
                    simList.add(new SimConfig(context));
                    // A SIM counts as active only when getMcc is positive. Otherwise simList
                    // still holds one entry while activeSimCount stays 0.
                    if (simList.get(0).getMcc() > 0) {
                        activeSimCount = 1;
                    }
                } else {
                    // Without the phone-state permission the subscription list stays null, and
                    // each SimConfig is built with null.
                    subscriptionListAvailable = AppInfo2.hasPhoneStatePermission(context);
                    List<SubscriptionInfo> subscriptionInfoList = null;
                    if (SDK_VERSION > 21) // Lollipop MR1 (API Level 22)
                    {
                        SubscriptionManager subscriptionManager =
                                (SubscriptionManager) context.getSystemService(Context
                                        .TELEPHONY_SUBSCRIPTION_SERVICE);
                        readDefaultPhoneIds(subscriptionManager);
                        if (subscriptionListAvailable) {
                            try {
                                subscriptionInfoList =
                                        subscriptionManager.getActiveSubscriptionInfoList();
                            } catch (Exception e) {
                                Logger.log(LogLevel.INFO.minCode, LOG_TAG,
                                        "GetActiveSubscriptionInfoList threw exception: ", e);
                                subscriptionInfoList = null;
                                subscriptionListAvailable = false;
                            }
                        }
                    }
                    // Probes all three slots regardless of what simCount says.
                    for (int i = 0; i < MAX_SIM_SLOTS; i++) {
                        String simStateString =
                                SimConfig.findStringMethodResult(telephonyManager, "getSimState", i);
                        if (simStateString != null){
                            // A non-numeric result throws here, and the outer catch then appends a
                            // no-argument SimConfig after any SIMs already added.
                            int simStateInt = Integer.parseInt(simStateString);
                            if (simStateInt == 5) // 5 is SIM_STATE_READY
                                {
                                activeSimCount++;
                                simList.add(new SimConfig(telephonyManager,
                                        subscriptionInfoList, i));
                            }
                        }
                    }
                    // Keeps simCount from falling below the number of ready SIMs found.
                    if (simCount < activeSimCount) {
                        simCount = activeSimCount;
                    }
                }
            } else {
                // Before API 21 exactly one active SIM is assumed, without checking its state.
                activeSimCount = 1;
                simCount = 1;
                simList.add(new SimConfig(context));
            }
        }
        catch (Exception e) {
            Logger.log(LogLevel.ERROR.minCode, LOG_TAG, "Error trying to refresh SIM information.",
                    e);
            // After any failure the list holds at least one entry.
            simList.add(new SimConfig());
        }
    }

    /**
     * Use {@link TelephonyManager#getSimCount()} and {@link TelephonyManager#getPhoneCount()} to
     * get Sim count in the device. A result of -1 means the method is unavailable.
     */
    private void readSimCount(TelephonyManager telephonyManager) {
        simCount = SimConfig.invokeIntMethod(
                telephonyManager.getClass(), "getSimCount", telephonyManager);
        if (simCount == -1) {
            simCount = SimConfig.invokeIntMethod(
                    telephonyManager.getClass(), "getPhoneCount", telephonyManager);
        }
        // 1 is the final fallback when both reflective calls are unavailable.
        if (simCount == -1) {
            simCount = 1;
        }
    }

    /**
     * Returns the list of SIMs found on the last refresh.
     * @return the list of configuration for available SIMs.
     */
    public List<SimConfig> getSimList() {
        // Returns the live list. A later refresh clears and refills this same object.
        return simList;
    }

    protected int getActiveSimCount() {
        return activeSimCount;
    }

    protected int getDefaultDataPhoneId() {
        return defaultDataPhoneId;
    }

    protected int getSimCount() {
        return this.simCount;
    }

    protected boolean isMultiSimCapable() {
        return multiSimCapable;
    }

    protected int getDefaultDataSubscriptionId() {
        return defaultDataSubscriptionId;
    }

    /**
     * Both ids start at 0, so this is true until the lookups run, and whenever both lookups return
     * the same value.
     */
    protected boolean isDefaultDataAndVoiceSame() {
        return defaultDataPhoneId == defaultVoicePhoneId;
    }

    private void readDefaultPhoneIds(SubscriptionManager subscriptionManager) {
        defaultDataPhoneId = SimConfig.invokeIntMethod(subscriptionManager.getClass(),
                "getDefaultDataPhoneId", subscriptionManager);
        defaultVoicePhoneId = SimConfig.invokeIntMethod(subscriptionManager.getClass(),
                "getDefaultVoicePhoneId", subscriptionManager);
        // Read only above API 23. Otherwise the id stays -1.
        if (SDK_VERSION > 23) {
            defaultDataSubscriptionId = SimConfig.invokeIntMethod(
                    subscriptionManager.getClass(), "getDefaultDataSubscriptionId",
                    subscriptionManager);
        }
    }
}
