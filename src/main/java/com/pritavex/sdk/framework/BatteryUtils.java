/*
 * Tracks the device battery through a single static receiver for the sticky battery-changed
 * broadcast and reports it as a Bundle. register creates and registers the receiver once, guarded
 * by a flag, and unregister removes it and drops the instance. The receiver keeps the latest
 * level, scale and status, and sends a local broadcast when the charge ratio changes.
 * getBatteryInfo reads the receiver's last values and maps Android's status codes to BatteryState
 * codes. Its answer is only current after register has run and a broadcast has arrived.
 */
package com.pritavex.sdk.framework;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;

class BatteryUtils {
    public static final String BATTERY_LEVEL_KEY = "BATTERY_LEVEL";
    public static final String BATTERY_STATE_KEY = "BATTERY_STATE";
    private static final String LOG_TAG = "TUDeviceBatteryReceiver";
    /**
     * Shared by register, unregister and getBatteryInfo. It is null after unregister, so a later
     * getBatteryInfo builds a fresh receiver that still holds only its default values.
     */
    private static BatteryReceiver batteryReceiver = null;
    private static boolean receiverRegistered = false;

    //Registers the battery receiver once; unregister removes it again
    protected static void register(Context context) {
        try {
            if (!receiverRegistered) {
                if (batteryReceiver == null) {
                    batteryReceiver = new BatteryReceiver();
                }
                // The battery-changed action is sticky, so registering hands the receiver the
                // latest battery state without waiting for a change. The flag is set only after
                // this call succeeds, so a failed registration can be retried.
                context.registerReceiver(batteryReceiver,
                        new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                receiverRegistered = true;
            }
        } catch (Exception e) {
            Logger.log(LogLevel.WARNING.maxCode, LOG_TAG, "Error during registering battery receiver.", e);
        }
    }

    protected static void unregister(Context context) {
        try {
            if (receiverRegistered) {
                // Must be given a Context that can unregister what register registered. If this
                // throws, the flag stays true and the receiver is kept.
                context.unregisterReceiver(batteryReceiver);
                batteryReceiver = null;
                receiverRegistered = false;
            }
        } catch (Exception e) {
            Logger.log(LogLevel.WARNING.minCode, LOG_TAG, "Error during removing battery receiver.", e);
        }
    }

    /**
     * @return Bundle with battery info
     */
    protected static Bundle getBatteryInfo() {
        Bundle mBundle = new Bundle();

        int status;

        if (batteryReceiver == null) {
            batteryReceiver = new BatteryReceiver();
        }

        try {

            // percentage is a ratio, not a percent: level 45 with scale 100 stores 0.45.
            mBundle.putDouble(BATTERY_LEVEL_KEY, batteryReceiver.percentage);
            status = batteryReceiver.status;
        } catch (Exception e) {
            mBundle.putDouble(BATTERY_LEVEL_KEY, TUException.getDefaultErrorCode());
            status = TUException.getDefaultErrorCode();
        }

        //convert battery status value into the SDK's representation
        if (status == TUException.getDefaultErrorCode()) {
            status = android.os.BatteryManager.BATTERY_STATUS_UNKNOWN;
        }
        if (status == android.os.BatteryManager.BATTERY_STATUS_UNKNOWN) {
            status = BatteryState.TUDeviceBatteryStateUnknown.getValue();
        } else if (status == android.os.BatteryManager.BATTERY_STATUS_CHARGING) {
            status = BatteryState.TUDeviceBatteryStateCharging.getValue();
        } else if (status == android.os.BatteryManager.BATTERY_STATUS_DISCHARGING) {
            status = BatteryState.TUDeviceBatteryStateDischarging.getValue();
        } else if (status == android.os.BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
            status = BatteryState.TUDeviceBatteryStateNotCharging.getValue();
        } else if (status == android.os.BatteryManager.BATTERY_STATUS_FULL) {
            status = BatteryState.TUDeviceBatteryStateFull.getValue();
        }

        mBundle.putLong(BATTERY_STATE_KEY, status);
        return mBundle;
    }

    private static class BatteryReceiver extends BroadcastReceiver {
        /**
         * level and scale are static, while status and percentage belong to the instance. A
         * receiver created after unregister therefore starts with the default error code for its
         * status and percentage.
         */
        private static int scale = TUException.getDefaultErrorCode();
        private static int level = TUException.getDefaultErrorCode();
        private int status = TUException.getDefaultErrorCode();
        private double percentage = TUException.getDefaultErrorCode();

        @Override
        public void onReceive(Context context, Intent intent) {
            level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, TUException.getDefaultErrorCode());
            scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, TUException.getDefaultErrorCode());
            status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, TUException.getDefaultErrorCode());

            // The float cast forces floating-point division; integer division would give 0 for any
            // level below scale.
            double newPercentage = (float) level / scale;

            // The local broadcast fires only when the ratio changes, so intents that change only
            // other battery fields are not rebroadcast.
            if (percentage != newPercentage) {
                percentage = newPercentage;
                Intent batteryChangedIntent = new Intent();
                batteryChangedIntent.setAction(BroadcastActionNames.getBatteryChange());
                batteryChangedIntent.putExtra(BroadcastActionNames.getBatteryLevel(), percentage);
                LocalBroadcastManager.getInstance(context).sendBroadcast(batteryChangedIntent);
            }
        }
    }
}
