/*
 * Gathers device details: a rotating random device identifier, build and locale strings, a MAC
 * address, and advertising and telephony identifiers kept in the SDK's default preferences file.
 * getDeviceId reads the creation date and refresh interval from DeviceId and creates a new
 * identifier when none exists or the interval has passed. The three stored identifiers go through
 * the nested DeviceIdStore, which reads and writes them with SharedPreferences and can clear all
 * three at once. Most failures are logged and turned into null or empty-string results.
 */
package com.pritavex.sdk.framework;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

class DeviceInfo {
    private static final String LOG_TAG = "TUDeviceInfo";

    protected static String getDeviceId(Context context) {
        // Emulator builds always get this fixed value and never create or store an identifier.
        if (Build.MODEL.contains("Android SDK built")) {
            return "ANDROID_EMULATOR";
        }

        long deviceIDCreationDate = DeviceId.getDeviceCreationDate(context);
        // The frequency is in minutes and becomes milliseconds here: 1440 gives 86,400,000.
        long deviceIDRefreshFrequency = DeviceId.getRefreshFrequency(context) * 60L * 1000L;
        // A zero interval means the identifier never expires; only a missing stored value causes a
        // new one.
        if (deviceIDRefreshFrequency == 0) {
            String devID = DeviceId.getStoredDeviceId(context);
            if (devID == null)
                return createAndStoreDeviceId(context);
            else
                return devID;
        }
        if (deviceIDCreationDate == 0) {
            return createAndStoreDeviceId(context);
        }

        //For refresh frequencies of a day or more, use the day-based refresh check.
        if (deviceIDRefreshFrequency >= TestConfigDefaults.ONE_DAY_MILLIS) {
            // If this day-based check says no refresh is due, control falls through to the
            // elapsed-time check below.
            if (AppInfo2.isRefreshDue(deviceIDCreationDate, DeviceId.getRefreshFrequency(context))) {
                return createAndStoreDeviceId(context);
            }

        }
        //Regenerate when more time than the refresh interval has passed since the id was created.
        if ((deviceIDCreationDate + deviceIDRefreshFrequency) < System.currentTimeMillis()) {
            return createAndStoreDeviceId(context);
        }

        // A creation date without a stored identifier still yields a fresh one.
        String devID = DeviceId.getStoredDeviceId(context);
        if (devID == null) {
            devID = createAndStoreDeviceId(context);
        }
        return devID;
    }

    private static String createAndStoreDeviceId(Context cont) {
        String newDeviceID = DeviceId.generateRandomId();

        // Saving the date restarts the refresh interval. Failed saves are ignored, and the new
        // value is still returned.
        DeviceId.saveDeviceCreationDate(cont, System.currentTimeMillis());

        DeviceId.saveDeviceId(cont, newDeviceID);

        return newDeviceID;
    }

    protected static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    protected static String getModel() {
        return Build.MODEL;
    }

    protected static String getDisplayBuild() {
        return Build.DISPLAY;
    }

    /**
     * @param interfaceName e.g. wlan0
     * @return MAC address or empty string.
     */
    protected static String getMacAddress(String interfaceName) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                // A null name takes the first interface listed; otherwise non-matching interfaces
                // are skipped.
                if (interfaceName != null) {
                    if (!intf.getName().equalsIgnoreCase(interfaceName)) continue;
                }
                byte[] mac = intf.getHardwareAddress();
                // The first matching interface decides the result, and one with no hardware
                // address gives an empty string.
                if (mac == null) return "";
                StringBuilder buf = new StringBuilder();
                for (final byte bite : mac) {
                    // Each byte becomes two uppercase hex digits and a colon, so bytes 0x0A and
                    // 0x1B give 0A:1B after the trailing colon is dropped.
                    buf.append(String.format("%02X:", bite));
                }
                if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
                return buf.toString();
            }
        } catch (Exception ex) {
            // Any failure, including having no interfaces at all, falls through to the empty
            // string.
            Logger.log(LogLevel.WARNING.minCode, LOG_TAG, "Get device " +
                    "MAC failed " + ex.getMessage(), ex);
        }
        return "";
    }

    protected static String getAndroidVersion() {
        String release = Build.VERSION.RELEASE;
        // For example, release 13 gives Android_13.
        return "Android_" + release;
    }

    protected static String getLanguage() {
        return normalizeLanguage(Locale.getDefault());
    }

    private static String normalizeLanguage(Locale locale) {
        // Locale.getLanguage can return the older codes iw, in and ji, and these branches map them
        // to the current ISO codes.
        String lang = locale.getLanguage();
        if (lang.equalsIgnoreCase("IW")) { // Hebrew
            return "he";
        } else if (lang.equalsIgnoreCase("IN")) { // Indonesian
            return "id";
        } else if (lang.equalsIgnoreCase("JI")) { // Yiddish
            return "yi";
        }
        return lang;
    }

    protected static long getElapsedRealtime() {
        // Milliseconds since boot, including time spent asleep.
        return SystemClock.elapsedRealtime();
    }

    protected static String getAppAaid(Context context) {
        return DeviceIdStore.getAppAaid(context);
    }

    protected static String getImei(Context context) {
        return DeviceIdStore.getImei(context);
    }

    protected static String getImsi(Context context) {
        return DeviceIdStore.getImsi(context);
    }

    protected static void setAaid(String aaid, Context context) {
        DeviceIdStore.setAaid(aaid, context);
    }

    protected static void setImei(String imei, Context context) {
        DeviceIdStore.setImei(imei, context);
    }

    protected static void setImsi(String imsi, Context context) {
        DeviceIdStore.setImsi(imsi, context);
    }

    protected static void clearDeviceIdentifiers(Context context) {
        DeviceIdStore.removePreference(context, DeviceIdStore.KEY_ANDROID_AAID);
        DeviceIdStore.removePreference(context, DeviceIdStore.KEY_ANDROID_ID_IMEI);
        DeviceIdStore.removePreference(context, DeviceIdStore.KEY_ANDROID_ID_IMSI);
    }

    protected static String getUserAgent() {
        // May be null when the property is not set.
        return System.getProperty("http.agent");
    }

    /**
     * Used to store identifiers directly into/from a SharedPreference file.
     */
    private static class DeviceIdStore {

        //Use these keys for searching or setting values in a preferences file
        private static final String KEY_ANDROID_AAID = "AppAAID";
        private static final String KEY_ANDROID_ID_IMEI = "ANDROID_ID_IMEI";
        private static final String KEY_ANDROID_ID_IMSI = "ANDROID_ID_IMSI";

        private static String getAppAaid(Context context) {
            String aaid = null;

            try {
                // All three identifiers share the SDK's default preferences file in private mode.
                // null means the key is absent or the read failed.
                SharedPreferences sharedPreferences = context.getSharedPreferences(SdkSettings.getDefaultPrefsName(context), Context.MODE_PRIVATE);

                aaid = sharedPreferences.getString(KEY_ANDROID_AAID, null);
            } catch (Exception e) {
                Logger.log(LogLevel.WARNING.minCode, LOG_TAG,
                        "Get Android Ad ID failed " + e.getMessage(), e);
            }
            return aaid;
        }

        private static String getImei(Context context) {
            String imei = null;

            try {
                SharedPreferences sharedPreferences = context.getSharedPreferences(SdkSettings.getDefaultPrefsName(context), Context.MODE_PRIVATE);

                imei = sharedPreferences.getString(KEY_ANDROID_ID_IMEI, null);
            } catch (Exception e) {
                Logger.log(LogLevel.WARNING.minCode, LOG_TAG,
                        "Get Android IMEI failed " + e.getMessage(), e);
            }
            return imei;
        }

        private static String getImsi(Context context) {
            String imei = null;

            try {
                SharedPreferences sharedPreferences = context.getSharedPreferences(SdkSettings.getDefaultPrefsName(context), Context.MODE_PRIVATE);

                imei = sharedPreferences.getString(KEY_ANDROID_ID_IMSI, null);
            } catch (Exception e) {
                Logger.log(LogLevel.WARNING.minCode, LOG_TAG,
                        "Get Android IMSI failed " + e.getMessage(), e);
            }
            return imei;
        }

        private static void setAaid(String aaid, Context context) {
            //Clear stored identifiers instead of updating them when this check fails
            if (!AppInfo2.isInLocationFilter(context) && LocationService.isLocationFresh(0L)) {
                DeviceInfo.clearDeviceIdentifiers(context);
                return;
            }

            // aaid must not be null, since split runs outside the try. Exactly three parts, such
            // as a_b_c, store a as the ad ID, b as the IMEI and c as the IMSI. Trailing empty
            // parts are dropped, so a_b_ splits into two parts and is stored whole.
            String[] values = aaid.split("_");
            if (values.length == 3) {
                // The recursive call re-runs the guard above and, since the first part contains no
                // underscore, stores it as the ad ID.
                setAaid(values[0], context);
                setImei(values[1], context);
                setImsi(values[2], context);
            } else {
                try {
                    SharedPreferences sharedPreferences = context.getSharedPreferences(SdkSettings.getDefaultPrefsName(context), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();

                    editor.putString(KEY_ANDROID_AAID, aaid);
                    // apply writes asynchronously, so a failure to persist is not reported here.
                    editor.apply();
                } catch (Exception e) {
                    Logger.log(LogLevel.WARNING.minCode, LOG_TAG,
                            "Set Android Ad ID failed " + e.getMessage(), e);
                }
            }
        }

        private static void setImei(String imei, Context context) {
            try {
                SharedPreferences sharedPreferences = context.getSharedPreferences(SdkSettings.getDefaultPrefsName(context), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();

                editor.putString(KEY_ANDROID_ID_IMEI, imei);
                editor.apply();
            } catch (Exception e) {
                Logger.log(LogLevel.WARNING.minCode, LOG_TAG,
                        "Set Android IMEI failed " + e.getMessage(), e);
            }
        }

        private static void setImsi(String imsi, Context context) {
            try {
                SharedPreferences sharedPreferences = context.getSharedPreferences(SdkSettings.getDefaultPrefsName(context), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();

                editor.putString(KEY_ANDROID_ID_IMSI, imsi);
                editor.apply();
            } catch (Exception e) {
                Logger.log(LogLevel.WARNING.minCode, LOG_TAG,
                        "Set Android IMSI failed " + e.getMessage(), e);
            }
        }

        /**
         * Used by clearDeviceIdentifiers for each of the three keys.
         */
        protected static void removePreference(Context context, String key) {
            try {
                SharedPreferences sharedPreferences = context.getSharedPreferences(SdkSettings.getDefaultPrefsName(context), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();

                editor.remove(key);
                editor.apply();
            } catch (Exception e) {
                Logger.log(LogLevel.WARNING.minCode, LOG_TAG,
                        "Removing " + key + " failed. " + e.getMessage(), e);
            }
        }

    }
}
