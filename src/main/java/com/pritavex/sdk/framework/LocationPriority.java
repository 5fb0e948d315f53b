/*
 * Defines four location priority levels with integer codes 0 to 3 and converts in both directions.
 * fromValue turns a code back into a constant, falling back to balanced accuracy with a logged
 * error when no code matches. toRequestPriority turns a constant into its LocationPriority2
 * counterpart.
 */
package com.pritavex.sdk.framework;

/**
 * Four priorities numbered 0 to 3. toRequestPriority maps each one to the LocationPriority2
 * constant of the same name.
 */
enum LocationPriority {
    /**
     * Passive.
     */
    PRIORITY_NO_POWER(0),
    /**
     * Network.
     */
    PRIORITY_BALANCED_POWER_ACCURACY(1),
    /**
     * High accuracy.
     */
    PRIORITY_HIGH_ACCURACY(2),
    /**
     * Low power.
     */
    PRIORITY_LOW_POWER(3);

    /**
     * The -1 initializer is always replaced, because the only constructor assigns the code.
     */
    int priority = -1;

    private final static String TAG = LocationPriority.class.getSimpleName();

    LocationPriority(int prior) {
        priority = prior;
    }

    protected int getPriority() {
        return priority;
    }

    protected static LocationPriority2 toRequestPriority(LocationPriority natRequestType) {
        switch (natRequestType) {
            case PRIORITY_HIGH_ACCURACY:
                return LocationPriority2.PRIORITY_HIGH_ACCURACY;
            case PRIORITY_BALANCED_POWER_ACCURACY:
                return LocationPriority2.PRIORITY_BALANCED_POWER_ACCURACY;
            case PRIORITY_LOW_POWER:
                return LocationPriority2.PRIORITY_LOW_POWER;
            case PRIORITY_NO_POWER:
                return LocationPriority2.PRIORITY_NO_POWER;
            default:
                return LocationPriority2.PRIORITY_BALANCED_POWER_ACCURACY;
        }
    }

    /**
     * Scans values() in declaration order and returns the first constant whose code equals the
     * argument. For example, 2 gives PRIORITY_HIGH_ACCURACY, while 7 or -1 matches nothing and
     * reaches the error log and the default.
     */
    protected static LocationPriority fromValue(int natRequestType) {
        for (LocationPriority loc : LocationPriority.values()) {
            if (loc.getPriority() == natRequestType)
                return loc;
        }
        ErrorReporter.logErrorStackTrace(TAG, "Wrong value for location type: " + natRequestType,
                "Value passed in method is out of range <0,3>");
        return LocationPriority.PRIORITY_BALANCED_POWER_ACCURACY;
    }
}
