/*
 * Persists the device identifier, its creation time and a refresh interval through SdkSettings
 * string preferences, and generates new random identifiers. Each save returns false instead of
 * throwing, and each read falls back to null, zero or a default. DeviceInfo.getDeviceId combines
 * these to decide when to replace the identifier.
 */
package com.pritavex.sdk.framework;

import android.content.Context;

import java.security.SecureRandom;

class DeviceId {
    private static final String LOG_TAG = "TUDeviceID";

    protected static boolean saveDeviceCreationDate(Context context, long cd) {
        try {
            // Stored as a decimal string of milliseconds, which getDeviceCreationDate parses back.
            SdkSettings.setStringPref(context, "DeviceCreationDate",
                    String.valueOf(cd));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static long getDeviceCreationDate(Context context) {
        // 0 stands for a missing or unparsable date, which DeviceInfo.getDeviceId treats as no
        // identifier yet.
        long cd = 0;
        try {
            String strCD = SdkSettings.getStringPref(context, "DeviceCreationDate");
            if (strCD != null) {
                cd = Long.parseLong(strCD);
            }
        } catch (Exception e) {
            cd = 0;
        }
        return cd;
    }

    /**
     * @param refreshFreq the interval to refresh device ID
     */
    protected static boolean saveRefreshFrequency(Context context, long refreshFreq) {
        try {
            SdkSettings.setStringPref(context, "DeviceIDRefreshFreq", String.valueOf(refreshFreq));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static long getRefreshFrequency(Context context) {
        long freq;
        try {
            // Read from ConfigAccessor rather than the preference written by saveRefreshFrequency.
            // DeviceInfo treats the value as minutes, and a failed read gives the minutes-per-day
            // default.
            freq = ConfigAccessor.getInstance(context).getDeviceIdRefreshFrequency();
        } catch (Exception e) {
            freq = SdkSettings.getMinutesPerDay();
        }
        return freq;
    }

    /**
     * @return random unique ID
     */
    static String generateRandomId() {
        // SecureRandom makes the value unpredictable.
        return HashUtil.randomHex(64, new SecureRandom());
    }

    /**
     * @return device ID stored in SDK's preferences
     */
    protected static String getStoredDeviceId(Context context) {
        // Stays null when the preference is absent or the read throws, and callers then create a
        // new identifier.
        String strID = null;
        try {
            strID = SdkSettings.getStringPref(context, "DeviceID");
        } catch (Exception e) {
            Logger.log(LogLevel.WARNING.minCode, LOG_TAG, "Could not retrieve " +
                    "device ID from pref: " + e.getMessage(), e);
        }
        return strID;
    }

    protected static boolean saveDeviceId(Context context, String deviceId) {
        try {
            SdkSettings.setStringPref(context, "DeviceID", deviceId);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
