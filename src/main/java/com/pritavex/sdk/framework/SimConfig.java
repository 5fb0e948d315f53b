/*
 * Holds the mobile country and network codes, operator name, slot and subscription identifiers for
 * one SIM. On API 22 and above the three-argument constructor reads a SubscriptionInfo entry when
 * the list is long enough. Otherwise it probes TelephonyManager by reflection for slot-indexed
 * methods. Either way, the operator name is then looked up reflectively, using the subscription id
 * when one was obtained. The reflection helpers find a public method by name with a single int
 * parameter and return its result as a string, or null on failure.
 */
package com.pritavex.sdk.framework;

import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.TelephonyManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

class SimConfig {

    private static final String LOG_TAG = "TU_SIM_Config";

    /**
     * Sentinel for an unknown slot or subscription. invokeIntMethod also returns it on a
     * reflective failure.
     */
    protected static final int SLOT_NONE = -1;

    protected static final int SLOT_FIRST = 0;

    protected static final int SLOT_SECOND = 1;

    /**
     * SlotIndex: 0 for the first sim and 1 for the second sim
     */
    private int slotIndex = SLOT_NONE;

    /**
     * Defaults use the half error code, while failed lookups later set the default error code
     * instead.
     */
    private int mcc = TUException.getHalfErrorCode();

    private int mnc = TUException.getHalfErrorCode();

    private String simOperatorName = String.valueOf(TUException.getHalfErrorCode());

    /**
     * Subscription Id from SubscriptionInfo (SDK version 22 and above)
     */
    private int subscriptionId = SLOT_NONE;

    /**
     * If these values are received from SubscriptionInfo then true
     */
    private boolean subscriptionInfoUsed = false;

    /**
     * From SubscriptionInfo
     */
    private int dataRoaming = -1;

    /**
     * Leaves every field at its default sentinel.
     */
    protected SimConfig() {
    }

    /**
     * Single-SIM form: the values come from ConnectionInformation and the slot is fixed at
     * SLOT_FIRST. subscriptionInfoUsed stays false.
     */
    protected SimConfig(Context context) {

        int[] mccMnc = ConnectionInformation.getSimMccMnc(context);
        this.mcc = mccMnc[0];
        this.mnc = mccMnc[1];
        this.simOperatorName = ConnectionInformation.getSimOperatorName(context);
        this.slotIndex = SLOT_FIRST;
    }

    /**
     * Uses SubscriptionInfo on API 22 and above, otherwise reflection on the TelephonyManager.
     */
    protected SimConfig(TelephonyManager telephonyManager,
                        List<?> subscriptionInfoList, int slotID) {

        // slotID is used as an index into the list, so the list must hold more than slotID entries
        // for this path. Otherwise the reflection path runs.
        if (Build.VERSION.SDK_INT >= 22 && subscriptionInfoList != null
                && subscriptionInfoList.size() > slotID) {

            try {
                this.mcc = ((SubscriptionInfo) subscriptionInfoList.get(slotID)).getMcc();
                this.mnc = ((SubscriptionInfo) subscriptionInfoList.get(slotID)).getMnc();
                this.subscriptionId = ((SubscriptionInfo) subscriptionInfoList.get(slotID)).getSubscriptionId();
                // slotIndex is taken from the record itself and can differ from the list index
                // passed in.
                this.slotIndex = ((SubscriptionInfo) subscriptionInfoList.get(slotID)).getSimSlotIndex();
                this.dataRoaming = ((SubscriptionInfo) subscriptionInfoList.get(slotID)).getDataRoaming();

                this.subscriptionInfoUsed = true;
            }
            catch (Exception e) {
                Logger.log(LogLevel.ERROR.minCode, LOG_TAG,
                    "Error trying to retrieve SIM information from SlotID:" + slotID, e);
                // On failure, both codes become the default error code and the slot falls back to
                // the requested index. subscriptionId keeps whatever was set before the exception.
                this.mcc = TUException.getDefaultErrorCode();
                this.mnc = TUException.getDefaultErrorCode();
                this.slotIndex = slotID;
            }
        }
        else {
            this.slotIndex = slotID;
            loadMccMnc(telephonyManager, slotID);
        }

        // Runs after subscriptionId is set, because loadSimOperatorName uses it for the
        // per-subscription method.
        loadSimOperatorName(telephonyManager, slotID);
    }

    protected int getSlotIndex() {
        return this.slotIndex;
    }

    protected int getMcc() {
        return mcc;
    }

    protected int getMnc() {
        return mnc;
    }

    protected String getSimOperatorName() {
        return simOperatorName;
    }

    protected int getSubscriptionId() {
        return this.subscriptionId;
    }

    protected boolean isSubscriptionInfoUsed() {
        return this.subscriptionInfoUsed;
    }

    @Override
    public String toString() {
        return "SlotID: " + slotIndex + " SP: " + simOperatorName + " mcc|mnc: " + mcc + "|" + mnc + " SubID: " + subscriptionId;
    }

    /**
     * Tried in order. The first method that exists with one int parameter and returns a non-empty
     * string wins.
     */
    private static final String[] simOperatorMethods = {
        "getSimOperatorNumericForPhone",
        "getSimOperator",
        "getSimOperatorNumeric",
    };

    private void loadMccMnc(TelephonyManager telephonyManager, int slotId) {

        try {

            String mccMnc = null;

            for (String methodName : SimConfig.simOperatorMethods) {
                mccMnc = SimConfig.findStringMethodResult(telephonyManager, methodName, slotId);
                if (mccMnc != null && mccMnc.length() > 0) {
                    break;
                }
            }

            // The first three digits are the MCC and the rest the MNC. "310026" gives 310 and 26,
            // since parseInt drops the leading zero. Three characters or fewer yield the error
            // code, and non-digit text throws NumberFormatException, which is handled below.
            this.mcc = (mccMnc != null && mccMnc.length() > 3) ? Integer.parseInt(mccMnc.substring(0, 3)) : TUException.getDefaultErrorCode();
            this.mnc = (mccMnc != null && mccMnc.length() > 3) ? Integer.parseInt(mccMnc.substring(3)) : TUException.getDefaultErrorCode();
        }
        catch (Exception e) {
            Logger.log(LogLevel.ERROR.minCode, LOG_TAG, "Error#1 while obtaining SIM config for Slot:" + slotId, e);
            this.mcc = TUException.getDefaultErrorCode();
            this.mnc = TUException.getDefaultErrorCode();
        }
    }

    private static final String[] simOperatorNameMethods = {
        "getSimOperatorNameForPhone",
        "getSimOperatorNameForSubscription"
    };

    private void loadSimOperatorName(TelephonyManager telephonyManager, int slotId) {

        String operatorName = null;

        try {
            for (String methodName : SimConfig.simOperatorNameMethods) {
                // The per-subscription method takes the subscription id, when one is known.
                int argument = (methodName.equals("getSimOperatorNameForSubscription")
                        && this.subscriptionId != SLOT_NONE) ? this.subscriptionId : slotId;
                operatorName = SimConfig.findStringMethodResult(telephonyManager, methodName, argument);

                if (operatorName != null && operatorName.length() > 0) {
                    break;
                }
            }

            // If every method returned null or empty text, the operator name becomes the default
            // error code as text.
            if (operatorName == null || operatorName.equals("")) {
                this.simOperatorName = String.valueOf(TUException.getDefaultErrorCode());
            }
            else {
                this.simOperatorName = operatorName;
            }
        }

        catch (Exception e) {
            Logger.log(LogLevel.ERROR.minCode, LOG_TAG, "Error#2 while obtaining SIM config for Slot:" + slotId, e);
            this.simOperatorName = String.valueOf(TUException.getDefaultErrorCode());
        }
    }

    /**
     * Invokes a no-argument int method via reflection
     */
    protected static int invokeIntMethod(Class<?> cl, String methodName, Object object) {

        try {
            // getMethod finds only public methods, inherited ones included. A missing method, an
            // access failure or an exception inside the target returns SLOT_NONE.
            Method method = cl.getMethod(methodName);

            Object o = method.invoke(object);

            return (Integer) o;

        }
        catch (NoSuchMethodException e) {
            Logger.log(LogLevel.WARNING.minCode, LOG_TAG, "NoSuchMethodException in " + methodName + " Reflection method.", e);

        }
        catch (IllegalAccessException e) {
            Logger.log(LogLevel.WARNING.minCode, LOG_TAG, "IllegalAccessException in " + methodName + " Reflection method.", e);

        }
        catch (InvocationTargetException e) {
            Logger.log(LogLevel.WARNING.minCode, LOG_TAG, "InvocationTargetException in " + methodName + " Reflection method.", e);
        }

        return SLOT_NONE;
    }

    protected static String findStringMethodResult(TelephonyManager telephonyManager,
                                                   String methodName, int slotId) {

        String reflectionMethod = null;
        String output = null;

        try {
            // Resolves the object's runtime class by name and scans its public methods.
            Class<?> telephonyClass = Class.forName(telephonyManager.getClass().getName());
            Method[] methods = telephonyClass.getMethods();

            for (Method method : methods) {
                String name = method.getName();
                if (name.equals(methodName)) {
                    Class<?>[] params = method.getParameterTypes();
                    // Only an overload with exactly one int parameter qualifies, since the slot or
                    // subscription id is the only argument passed. Other overloads with the same
                    // name are ignored.
                    if (params.length == 1 && params[0].getName().equals("int")) {
                        reflectionMethod = name;
                    }
                }
            }
        }
        catch (ClassNotFoundException e) {
            Logger.log(LogLevel.ERROR.minCode, LOG_TAG, "Error in reflection method getOutput1.", e);
        }

        // When no such overload exists, null is returned without invoking anything, and callers
        // move on to their next method name.
        if (reflectionMethod != null) {
            try {
                output = invokeStringMethod(telephonyManager, reflectionMethod, slotId);
            }
            catch (Exception e) {
                Logger.log(LogLevel.ERROR.minCode, LOG_TAG, "Error in reflection method getOutput2.", e);
            }
        }

        return output;
    }

    /**
     * Invokes a method taking the slot id via reflection and returns its result as a String
     */
    protected static String invokeStringMethod(TelephonyManager telephony,
                                               String predictedMethodName, int slotID) {

        String result = null;

        try {
            Class<?> telephonyClass = Class.forName(telephony.getClass().getName());

            Class<?>[] parameter = new Class[1];
            parameter[0] = int.class;
            // getMethod throws NoSuchMethodException rather than returning null, and the catch
            // below turns that into null.
            Method simIdMethod = telephonyClass.getMethod(predictedMethodName, parameter);

            Object[] obParameter = new Object[1];
            obParameter[0] = slotID;
            if (simIdMethod != null) {
                Object phoneResult = simIdMethod.invoke(telephony, obParameter);

                // A null return stays null. Anything else goes through toString, so an Integer
                // result becomes its decimal text.
                if (phoneResult != null) {
                    result = phoneResult.toString();
                }
            }
        }
        catch (Exception e) {
            // Reflection failed; no result is available
            return null;
        }

        return result;
    }
}
