package com.pritavex.sdk.framework;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/**
 * Public entry point, obtained through TutelaSDKFactory.getTheSDK. The action and extra strings
 * below are compile-time constants, so they are copied into client code at build time. Changing
 * them leaves apps that are already built using the old text until they are rebuilt.
 */
public interface TutelaSDK {

    /**
     * Static string returned with the initialization complete action.
     */
    String INITIALIZATION_COMPLETE_ACTION = "tutelaSdkDeploymentKeyBroadcast";

    /** Initialization complete action extra key. */
    String INITIALIZATION_COMPLETE_EXTRA = "tutelaSdkDeploymentKeyStatusExtra";

    /**
     * This comes from a method call, so it is not a constant expression. It is read from
     * SystemConfig at run time when the interface is initialized and is never copied into client
     * code.
     */
    String VERSION_2 = SystemConfig.getVersion();

    /**
     * This method is used to initialize the SDK. The configuration should be set before calling this method.
     *
     * @param deploymentKey Deployment key
     * @param application   The application instance
     * @throws TUException Thrown if there is any issue while registering / initializing the SDK
     */
    void initializeWithApiKey(String deploymentKey, Application application) throws TUException;

    /**
     * This method is used to initialize the SDK. The configuration should be set before calling this method.
     *
     * @param apiKey                   The API key
     * @param application              The application instance
     * @param shouldCollectIdentifiers Set to true if user would like identifier data to be collected.
     * @throws TUException Thrown if there is any issue while registering / initializing the SDK
     */
    void initializeWithApiKey(String apiKey, Application application, boolean shouldCollectIdentifiers) throws TUException;

    /**
     * This method is used to notify the SDK of the user's consent to collect the data.
     *
     * @param context Application context
     * @param consent Set to true for consenting.
     */
    void userConsent(Context context, boolean consent);

    /**
     * This method should be used to set the {@link TutelaSDKConfig} if the user would like custom configuration options.
     *
     * @param config Instance of {@link TutelaSDKConfig} or a subclass instance of the class
     * @throws TUException Thrown if there is any issue while setting the configuration
     */
    void setConfig(TutelaSDKConfig config) throws TUException;

    /**
     * This method should be called to stop the SDK service.
     *
     * @param context Application context
     */
    void stopTutelaService(Context context);

    /**
     * This method should be called to know if the SDK service is running.
     *
     * @param context Application context.
     * @return returns true if service is running.
     */
    boolean isTutelaServiceActive(Context context);


    /**
     * Helper to check that location permissions were granted.
     *
     * @param activity The activity to use for the permissions check.
     */
    boolean checkLocationPermissions(Activity activity);

    /**
     * Registers the receiver with the SDK so that it receives the SDK's broadcasts.
     *
     * @param context        The application context to access methods on
     * @param receiver       The receiver to register to the broadcasts
     * @param receiverFilter The receiver filter to control which alerts get sent
     */
    void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter receiverFilter);

    /**
     * Unregisters the provided receiver from the SDK.
     *
     * @param context  The application context to access methods on
     * @param receiver The receiver to unregister from the broadcasts
     */
    void unRegisterReceiver(Context context, BroadcastReceiver receiver);

    /**
     * This method should be called with the Ad id of the User.
     *
     * @param aaid    Advertisement ID of the user
     * @param context Application context
     */
    void setAaid(String aaid, Context context);
}
