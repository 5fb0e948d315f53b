package com.pritavex.sdk.framework;

/**
 * The configuration of the system as it relates to specific app configurations of the internet
 * test suite as well as version configurations.
 */
class SystemConfig {
    /**
     * The current SDK version.
     */
    private static final String SDK_VERSION_STRING = "4.6.130";

    /**
     * The patch version in the SDK_VERSION_STRING.
     */
    private static final int VERSION_PATCH = 0;
    /**
     * The minor version in the SDK_VERSION_STRING
     */
    private static final int VERSION_MINOR = 9;
    /**
     * This string array holds the names of every permission needed by the SDK.
     */
    private static String[] REQUIRED_PERMISSIONS =
            {
                    "android.permission.ACCESS_NETWORK_STATE",
                    "android.permission.ACCESS_WIFI_STATE",
                    "android.permission.INTERNET"};
    /**
     * The tag for logging related to the system configuration
     */
    private static final String LOG_TAG = "TNAT_SDK_SysConfig";

    /**
     * Set the new file size limitation.
     *
     * @param byteLimit the new file size limitation
     */
    static void setSoftFileSizeLimitation(long byteLimit) {
        // The value is stored under a key spelled like the getter's name. The setter and the
        // getter must use the same literal, or reads fall back to the default.
        PreferenceStore.putLong(SdkState.getContext(),
                "TNAT_SDK_SystemConfiguration.getSoftFileSizeLimitation()", byteLimit);
    }

    /**
     * Sets the hard file size limitation.
     * @param byteLimit The desired hard file size limitation.
     */
    static void setHardFileSizeLimitation(long byteLimit) {
        PreferenceStore.putLong(SdkState.getContext(),
                "TNAT_SDK_SystemConfiguration.getHardFileSizeLimitation()", byteLimit);
    }

    /**
     * Gets the stored soft file size limitation, or the default limitation if none was set.
     *
     * @return the default file size limitation or the one the end user has set
     */
    static long getSoftFileSizeLimitation() {
        // With nothing stored, the default is 1024 * 1024 * 5 = 5,242,880 bytes.
        return PreferenceStore.getLongOrDefault(SdkState.getContext(),
                "TNAT_SDK_SystemConfiguration.getSoftFileSizeLimitation()",
                1024 * 1024 * 5);
    }

    /**
     * Gets the stored hard file size limitation, or the default limitation if none was set.
     * @return The hard file size limitation
     */
    static long getHardFileSizeLimitation() {
        // With nothing stored, the default is 8,388,608 bytes. The setters accept any value, so
        // nothing here keeps hard at or above soft.
        return PreferenceStore.getLongOrDefault(SdkState.getContext(),
                "TNAT_SDK_SystemConfiguration.getHardFileSizeLimitation()",
                1024 * 1024 * 8);
    }

    /**
     * Gets the String representation of the current SDK version
     *
     * @return The SDK version
     */
    static String getVersion() {
        // The minor and patch getters return their own constants; they are not parsed from this
        // string.
        return SDK_VERSION_STRING;
    }

    /**
     * Gets the patch value from the current SDK version
     * @return The SDK version patch value
     */
    static int getVersionPatch() {
        return VERSION_PATCH;
    }

    /**
     * Gets the minor value from the current SDK version
     * @return The SDK version minor value
     */
    static int getVersionMinor() {
        return VERSION_MINOR;
    }

    /**
     * Gets the String[] of required permissions of the SDK
     *
     * @return getRequiredPermissions - the String array of required permissions
     */
    static String[] getRequiredPermissions() {
        // This returns the shared static array itself, so a caller that changes an element changes
        // it for every later caller.
        return REQUIRED_PERMISSIONS;
    }
}
