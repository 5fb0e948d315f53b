/*
 * Gives out one shared TutelaSDK, a TutelaSDKStandard built once when the class loads.
 */
package com.pritavex.sdk.framework;

final public class TutelaSDKFactory {

    private TutelaSDKFactory() {
    }


    private final static TutelaSDK instance = new TutelaSDKStandard();

    public static TutelaSDK getTheSDK() {
        return instance;
    }
}
