/*
 * Validates a key, decides whether this app's copy of the SDK may run, and then starts
 * TutelaSDKService. On Android O and later, initialization first registers sisterAppReceiver and
 * broadcasts a timestamped request. WaitForSdkTask then waits up to three seconds, and unless a
 * copy with an older timestamp answers, it starts through initWithApplication (API key) or
 * startDeploymentService (deployment key). checkInitAllowed gates both paths using priority ids
 * and the fail and non-usage windows kept through SdkSettings, and can ask a running service to
 * stop through an uninstall request broadcast. An API key with no stored deployment key goes
 * through DeploymentKeyRegistrar, whose result reaches initReceiver with up to two delayed
 * retries; serviceStartedReceiver then starts the service and reports the outcome through
 * broadcastDeploymentKeyStatus. Static flags are shared by all instances and receivers, and
 * setConfig must be called before any initialize method.
 */
package com.pritavex.sdk.framework;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

class TutelaSDKStandard implements TutelaSDK {

    /**
     * The log tag is the runtime class name, so a subclass logs under its own name.
     */
    private final String logTag = getClass().getName();
    /**
     * Delays before each DeploymentKeyRegistrar retry. The array length (2) is also the retry
     * limit checked in initReceiver, and RetryTokenCheckTask indexes it with the stored attempt
     * count: attempt 0 waits 2000 ms and attempt 1 waits 4000 ms.
     */
    private final int[] retryDelaysMs = {2000, 4000};
    private Application application = null;
    /**
     * Default config used until setConfig replaces it; its referrer is what the API key path
     * passes to registration.
     */
    private TutelaSDKConfig config = TutelaSDKConfig.builder().build();
    /**
     * 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms (three days), which fits in an int. In
     * checkInitAllowed, a lower-priority SDK may take over only after this long has passed since
     * the top SDK's last recorded behavior time.
     */
    private static final int NON_USAGE_EXPIRY_MS = 3 * 24 * 60 * 60 * 1000;

/* Service Running */

    private void startTutelaService(Context app) {
        // Creates the shared static intent once from the application context, so stopSdkService
        // later targets the same component. Any exception from startService is logged and
        // swallowed, so callers never see a failed start.
        try {
            if (serviceIntent == null) {
                serviceIntent = new Intent(app.getApplicationContext(), TutelaSDKService.class);
            }

            app.startService(serviceIntent);

        } catch (Exception e) {
            Log.e(logTag, "Error Starting TutelaSDK service: " + e.getMessage());
        }
    }

    @Override
    public void stopTutelaService(Context cont) {
        // Delegates to the static helper, which reuses the shared intent or creates it.
        stopSdkService(cont);
    }

    @Override
    public boolean isTutelaServiceActive(Context cont) {
        // Reports a running TutelaSDKService from any app, because checkSelfOnly is false here.
        boolean value = isServiceRunning(cont);

        return value;
    }

    /**
     * Shared by every instance and by the static sisterAppReceiver; whichever of start or stop
     * runs first creates it.
     */
    private static Intent serviceIntent = null;

    /**
     * Scans the running services for one whose class name contains the simple name of
     * serviceClass. With checkSelfOnly, the service's package name must also contain this app's
     * package name; without it, a match from any app counts.
     */
    private static boolean isServiceActive(Class<?> serviceClass, Context cont, boolean checkSelfOnly) {
        ActivityManager manager = (ActivityManager) cont.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> list = manager.getRunningServices(Integer.MAX_VALUE); // list of all services
        // A null list is treated as "running", which makes callers such as startDeploymentService
        // and initWithApplication return without starting.
        if (list == null){
            return true;
        }
        // Above N_MR1 (API 25) an empty list means not running. At or below it, an empty list is
        // treated like null, as running.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            if (list.isEmpty()) {
                return false;
            }
        }else{
            if (list.isEmpty()) {
                return true;
            }
        }
        for (ActivityManager.RunningServiceInfo service : list) {
            // This is a substring match, so any class name containing "TutelaSDKService" matches,
            // for example a class named "MyTutelaSDKServiceHelper".
            if (service.service.getClassName().contains(serviceClass.getSimpleName())) { // className of each service
                if (!checkSelfOnly) {
                    return true;
                }
                // Also a substring test. With package "com.x", a service in "com.x.other" counts
                // as this app's own.
                if (service.service.getPackageName().contains(cont.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isServiceRunning(Context cont) {
        // Checks every app, not only this one.
        return isServiceActive(TutelaSDKService.class, cont, false);
    }

    private static boolean isServiceRunningInSameApp(Context cont) {
        // Restricted to services whose package contains this app's package name.
        return isServiceActive(TutelaSDKService.class, cont, true);
    }

    /**
     * Static so the static sisterAppReceiver can call it; it shares the intent with
     * startTutelaService.
     */
    private static void stopSdkService(Context context) {

        if (serviceIntent == null) {
            serviceIntent = new Intent(context.getApplicationContext(), TutelaSDKService.class);
        }

        context.stopService(serviceIntent);
    }


/* Helpers */

    private static BroadcastReceiver sisterAppReceiver = new BroadcastReceiver() {
        // Settles which app's copy runs on Android O and later. The copy with the smaller (older)
        // registration timestamp wins, and the other copy aborts a pending start or stops its
        // service.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Skips broadcasts that carry this app's own package name. Intents without the package
            // extra are still processed.
            if (intent.getStringExtra(SDK_REQUEST_PACKAGE_EXTRA) != null) {
                if (intent.getStringExtra(SDK_REQUEST_PACKAGE_EXTRA).equals(context.getPackageName())) {
                    return;
                }
            }

            if (intent.getAction().equals(SDK_REQUEST_ACTION)) {
                // A request without the timestamp extra defaults to our own timestamp. That value
                // is not smaller than ours, so we answer with a response instead of backing off.
                long sisterAPPBroadcastTimestamp = intent.getLongExtra(SDK_REQUEST_TS_EXTRA, sdkRunningTimestamp);
                // Example: we registered at 1000 and the sister sent 900, so the sister is older.
                // We unregister and clear sdkStartAllowed, which makes WaitForSdkTask end its wait
                // and abort the start.
                if (sisterAPPBroadcastTimestamp < sdkRunningTimestamp) {
                    unregisterSisterReceiver(context);
                    sdkStartAllowed = false;

                    // If the start already completed or SdkState reports running, the service must
                    // be halted. A service belonging to this app is stopped directly; otherwise
                    // SdkState is flagged through setAndroidOStopped.
                    if (startFinished || SdkState.isRunning()) {
                        if (isServiceRunningInSameApp(context)) {
                            stopSdkService(context);
                        } else {
                            SdkState.setAndroidOStopped(true);
                        }
                    }

                } else {
                    // Our timestamp is older or equal, so we reply with ours and the requester
                    // backs off when it compares the two.
                    broadcastSdkRunningResponse(context);
                }
            } else if (intent.getAction().equals(SDK_RESPONSE_ACTION)) {
                // Mirrors the request case, but acts on a running service only when startFinished
                // is set. While a start is still pending, clearing sdkStartAllowed is enough to
                // abort it.
                if (intent.getLongExtra(SDK_REQUEST_TS_EXTRA, sdkRunningTimestamp) < sdkRunningTimestamp) {
                    unregisterSisterReceiver(context);
                    sdkStartAllowed = false;

                    if (startFinished) {
                        if (isServiceRunningInSameApp(context)) {
                            stopSdkService(context);
                        } else {
                            SdkState.setAndroidOStopped(true);
                        }
                    }
                }
            }
        }
    };

    /**
     * Action and extra names exchanged with other apps' copies of this class. Every participating
     * copy must use the same values for the coordination to work.
     */
    private static final String SDK_REQUEST_ACTION = "REQUEST_SDK_RUNNING_ACTION";
    private static final String SDK_RESPONSE_ACTION = "RESPONSE_SDK_RUNNING_ACTION";
    private static final String SDK_REQUEST_TS_EXTRA = "REQUEST_SDK_RUNNING_TS_EXTRA";
    private static final String SDK_REQUEST_PACKAGE_EXTRA = "REQUEST_SDK_RUNNING_PACKAGE_EXTRA";
    /**
     * How long WaitForSdkTask waits for a sister app to answer before starting.
     */
    private static final int SERVICE_WAIT_TIMEOUT_MS = 3000;

    private static boolean sisterReceiverRegistered = false;
    /**
     * Cleared by sisterAppReceiver when an older copy exists. WaitForSdkTask polls it while
     * waiting, and onPostExecute uses it to choose between starting and aborting.
     */
    private static boolean sdkStartAllowed = true;
    /**
     * Selects which start path WaitForSdkTask.onPostExecute takes; it is set just before each task
     * is executed.
     */
    private static boolean usingApiKey = true;
    /**
     * False while a WaitForSdkTask is pending and true once its onPostExecute has finished,
     * whatever the outcome.
     */
    private static boolean startFinished = false;
    /**
     * Registration time in milliseconds, sent with every request and response; it is 0 while the
     * receiver is unregistered.
     */
    private static long sdkRunningTimestamp = 0;

    protected static void registerSisterReceiver(Context context) {
        // Only the first registration sets a new timestamp and resets sdkStartAllowed, so a
        // repeated initialize call keeps the original timestamp.
        if (!sisterReceiverRegistered) {
            sdkStartAllowed = true;
            IntentFilter intentFilter = new IntentFilter(SDK_REQUEST_ACTION);
            intentFilter.addAction(SDK_RESPONSE_ACTION);
            // Registered directly on the context rather than through LocalBroadcastManager, so
            // broadcasts from other apps can reach it.
            context.registerReceiver(sisterAppReceiver, intentFilter);

            sdkRunningTimestamp = System.currentTimeMillis();
            sisterReceiverRegistered = true;
        }
    }

    protected static void unregisterSisterReceiver(Context context) {
        if (sisterReceiverRegistered) {
            // The next registerSisterReceiver call stamps a fresh time.
            sdkRunningTimestamp = 0;
            context.unregisterReceiver(sisterAppReceiver);
            sisterReceiverRegistered = false;
        }
    }

    private void broadcastSdkRunningRequest(Context context) {
        // Carries this package and our timestamp, so receivers can ignore their own message and
        // compare ages. sdkRunningTimestamp must already be set by registerSisterReceiver.
        Intent broadcastIntent = new Intent(SDK_REQUEST_ACTION);
        broadcastIntent.putExtra(SDK_REQUEST_PACKAGE_EXTRA, context.getPackageName());
        broadcastIntent.putExtra(SDK_REQUEST_TS_EXTRA, sdkRunningTimestamp);
        context.sendBroadcast(broadcastIntent);
    }

    private static void broadcastSdkRunningResponse(Context context) {
        // Static because the static sisterAppReceiver calls it.
        Intent broadcastIntent = new Intent(SDK_RESPONSE_ACTION);
        broadcastIntent.putExtra(SDK_REQUEST_PACKAGE_EXTRA, context.getPackageName());
        broadcastIntent.putExtra(SDK_REQUEST_TS_EXTRA, sdkRunningTimestamp);
        context.sendBroadcast(broadcastIntent);
    }

    /**
     * Runs on Android O and later between sending the request broadcast and actually starting, so
     * sister apps have time to reply.
     */
    private class WaitForSdkTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            // Clearing this flag before the wait means the response branch of sisterAppReceiver
            // will not stop a service while the start is still pending.
            startFinished = false;
        }

        @Override
        protected String doInBackground(String... paramArray) {

            // The deadline is the current time plus 3000 ms.
            long timeout = System.currentTimeMillis() + SERVICE_WAIT_TIMEOUT_MS;

            // Polls every 250 ms, so there are about 12 checks before the deadline. The loop ends
            // early as soon as a sister clears sdkStartAllowed.
            while (sdkStartAllowed && System.currentTimeMillis() < timeout) {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    // An interrupt only ends that one sleep; the loop keeps going until the
                    // deadline or until the flag clears.
                    e.printStackTrace();
                }
            }

            // The key given to execute is passed through unchanged to onPostExecute.
            return paramArray[0];
        }

        @Override
        protected void onPostExecute(String key) {

            // Runs on the main thread. If the start is still allowed, it uses the path chosen by
            // usingApiKey. A TUException unregisters the sister receiver, so a later initialize
            // call registers again with a new timestamp.
            if (sdkStartAllowed) {
                if (usingApiKey) {
                    try {
                        initWithApplication(key, config.getReferrer(), application);
                    } catch (TUException e) {
                        Log.e(logTag, "Tutela Intialization failed: #E1");
                        unregisterSisterReceiver(application.getApplicationContext());
                    }
                } else {
                    try {
                        startDeploymentService(application, key);
                    } catch (TUException e) {
                        Log.e(logTag, "Tutela Intialization failed: #E2");
                        unregisterSisterReceiver(application.getApplicationContext());
                    }
                }

            } else {
                // Start was refused by an older sister app, so only the receiver is released.
                Log.w(logTag, "Tutela start aborted #E3");
                unregisterSisterReceiver(application.getApplicationContext());
            }

            // Set after either outcome, so sister messages arriving later will stop a running
            // service.
            startFinished = true;
        }
    }

/* BroadcastReceivers */

    private final BroadcastReceiver serviceStartedReceiver = new BroadcastReceiver() {
        // Listens for the local init-complete broadcast registered in startRunningService. It
        // unregisters first, so only one result is handled.
        @Override
        public void onReceive(Context context, Intent intent) {
            unregisterServiceStartedReceiver();

            try {
                // A missing extra reads as false and counts as failure.
                boolean success = intent.getBooleanExtra(TestConfigDefaults.getInitSuccessKey(), false);
                boolean dsc = intent.getBooleanExtra(TestConfigDefaults.getInitIncomingDscKey(), false);

                if (success) {
                    // On success the service is started. On failure the initializing-id claim is
                    // released (-1 means no claim) and sister coordination ends.
                    startTutelaService(context);
                } else {
                    SdkSettings.setInitializingSdkId(application.getApplicationContext(), -1);
                    unregisterSisterReceiver(application.getApplicationContext());
                }

                // Host app listeners receive the result as a local broadcast in both cases.
                broadcastDeploymentKeyStatus(success);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * A null application throws before userConsent is called. Consent is recorded before
     * initialization, so it is stored even when initialization returns early or throws.
     */
    @Override
    public void initializeWithApiKey(String apiKey, Application application, boolean collectionAllowed) throws TUException {

        if (application == null) {
            throw new TUException("Missing application reference. Please initialize with application reference.");
        }

        userConsent(application.getApplicationContext(), collectionAllowed);
        initializeWithApiKey(apiKey, application);
    }

    @Override
    public void initializeWithApiKey(String apiKey, Application app) throws TUException {

        // On unsupported API levels the call returns silently, without throwing or broadcasting.
        if (!SdkSettings.isApiLevelSupported()) {
            return;
        }

        // Stored before validation so that broadcastDeploymentKeyStatus, which does nothing while
        // application is null, can report the key errors below.
        application = app;

        if (application == null) {
            throw new TUException("Missing application reference. Please initialize with application reference.");
        } else if (apiKey == null) {
            broadcastDeploymentKeyStatus(false);
            throw new TUException("Missing API key. Please initialize with a valid API key.");
        } else if (apiKey.equalsIgnoreCase("Your Tutela API Key")) {
            broadcastDeploymentKeyStatus(false);
            throw new TUException("Your Tutela API Key is an invalid API key. Please initialize with a valid API key.");
        }

        // checkInitAllowed may record priority ids, claim the initializing id, or ask another
        // service to stop. A false result means the start is refused or deferred without an error.
        if (!checkInitAllowed(apiKey, config.getReferrer(), false)) {
            return;
        }

        // Below O the start happens immediately. From O on, registration must come first because
        // it sets the timestamp the request carries; the wait task is then started and the request
        // broadcast sent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            initWithApplication(apiKey, config.getReferrer(), app);
        } else {
            registerSisterReceiver(app.getApplicationContext());
            usingApiKey = true;
            new WaitForSdkTask().execute(apiKey);
            broadcastSdkRunningRequest(app.getApplicationContext());
        }
    }

    /**
     * Same flow as initializeWithApiKey, but no referrer is used and the start path skips key
     * registration.
     */
    protected void initializeWithDeploymentKey(String deploymentKey, Application app) throws TUException {

        if (!SdkSettings.isApiLevelSupported()) {
            return;
        }

        application = app;

        if (application == null) {
            throw new TUException("Missing application reference. Please initialize with application reference.");
        } else if (deploymentKey == null) {
            broadcastDeploymentKeyStatus(false);
            throw new TUException("Missing API key. Please initialize with a valid API key.");
        } else if (deploymentKey.equalsIgnoreCase("Your Tutela Deployment Key")) {
            broadcastDeploymentKeyStatus(false);
            throw new TUException("Your Tutela API Key is an invalid API key. Please initialize with a valid API key.");
        }

        if (!checkInitAllowed(deploymentKey, null, false)) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            startDeploymentService(app, deploymentKey);
        } else {
            registerSisterReceiver(app.getApplicationContext());
            usingApiKey = false;
            new WaitForSdkTask().execute(deploymentKey);
            broadcastSdkRunningRequest(app.getApplicationContext());
        }
    }

    /**
     * Returns silently if a TutelaSDKService from any app is running. Throws after broadcasting
     * failure when the manifest does not declare the service.
     */
    private void startDeploymentService(Context app, String deploymentKey) throws TUException {
        if (isServiceRunning(app)) {
            return;
        }

        if (!AppInfo2.isServiceAvailable(application.getApplicationContext(), TutelaSDKService.class)) {
            broadcastDeploymentKeyStatus(false);
            throw new TUException("Missing TutelaSDKService declaration. Please add the `com.pritavex.sdk.framework.TutelaSDKService` to your app manifest");
        }

        // Saves the key and starts collection.
        startWithDeploymentKey(deploymentKey);
    }


    /**
     * Must be called before initialization: it throws once the service-started or init receiver is
     * registered. The notification settings from the config are copied into TutelaSDKService's
     * static setters.
     */
    @Override
    public void setConfig(TutelaSDKConfig tutelaSDKConfig) throws TUException {
        if (tutelaSDKConfig == null) {
            throw new TUException("TutelaSDKConfig is null. Please add valid TutelaSDKConfig");
        } else if (serviceStartedReceiverRegistered || initReceiverRegistered) {
            throw new TUException("SDK has already been initialized. Please set the configuration before calling initialize methods");
        }

        config = tutelaSDKConfig;
        TutelaSDKService.setForegroundService(config.isForegroundService());
        TutelaSDKService.setSmallIcon(config.getSmallIcon());
        TutelaSDKService.setLargeIcon(config.getLargeBitmap());
        TutelaSDKService.setText(config.getText());
        TutelaSDKService.setTitle(config.getTitle());
        TutelaSDKService.setLaunchIntent(config.getLaunchIntent());
        TutelaSDKService.setTicker(config.getTicker());
    }

    /**
     * Has three outcomes. It returns if any TutelaSDKService is running. It starts directly when a
     * deployment key was stored earlier. Otherwise it registers initReceiver and asks
     * DeploymentKeyRegistrar to exchange the key, with or without a referrer, and the result
     * arrives later through initReceiver.
     */
    private void initWithApplication(String key, String referrer, Application application) throws TUException {

        if (isServiceRunning(application.getApplicationContext())) {
            return;
        }

        if (!AppInfo2.isServiceAvailable(application.getApplicationContext(), TutelaSDKService.class)) {
            broadcastDeploymentKeyStatus(false);
            throw new TUException("Missing TutelaSDKService declaration. Please add the `com.pritavex.sdk.framework.TutelaSDKService` to your app manifest");
        }

        String storedKey = getStoredApiKey();
        // A null or empty stored key both mean there is no stored deployment key.
        if (storedKey == null || storedKey.equals("")) {
            if (!SdkSettings.isApiLevelSupported()) {
                broadcastDeploymentKeyStatus(false);
                return;
            }

            // Registered before the registration call so the callback broadcast cannot be missed.
            registerInitReceiver(application.getApplicationContext());

            if (referrer != null) {
                DeploymentKeyRegistrar.initWithKeyAndReferrer(application, key, referrer);
            } else {
                DeploymentKeyRegistrar.initWithKey(application, key);
            }
        } else {
            startWithDeploymentKey(storedKey);
        }
    }

    /**
     * Uses reflection to look for a class by that name. Returns true only when the class loads but
     * none of its public methods has a name containing "getSdkId". A missing class gives false,
     * and a class with such a method also gives false.
     */
    private static boolean isTnatSdkPresent() {
        boolean classExists = false;
        boolean methodsExists = false;
        try {
            final String natPackage = "com.pritavex.nat.sdk.TNAT_SDK";
            Class<?> tnatSDK = Class.forName(natPackage);
            classExists = true;
            for (Method method : tnatSDK.getMethods()) {
                if (method.getName().contains("getSdkId")) {
                    methodsExists = true;
                    break;
                }
            }
        } catch (ClassNotFoundException e) {
        }

        if (classExists && !methodsExists) {
            return true;
        } else {
            return false;
        }
    }

    private boolean checkInitAllowed(String key, String referrer, boolean isDK) {
        // When that check is true, initialization never proceeds.
        if (isTnatSdkPresent()){
            return false;
        }

        // The gates run in a fixed order: fail window, priority, initializing claim, same-app
        // running check, and then clearing preferences.
        SdkSettings.checkLastRunningSdkExists(application.getApplicationContext());
        // This SDK's own id, compared against the stored priority and claim ids.
        int currentId = SystemConfig.getVersionPatch();


        String lastInitTime = SdkSettings.getLastSdkFailTime(application.getApplicationContext());
        if (lastInitTime != null && !lastInitTime.equals("")) {
            // Example: a failure stored at time T blocks initialization until T + 172,800,000 ms
            // (48 hours). After that, the stored fail time is cleared.
            final long hasFailTimePassed = Long.parseLong(lastInitTime) + (48 * 60 * 60 * 1000);
            final long currentTime = System.currentTimeMillis();

            if (currentTime < hasFailTimePassed) { /* Still in Failure Period or not passed since failure */
                System.out.println("API key failure, next available init: " + hasFailTimePassed);
                return false;
            } else { /* Successfully passed Failure Period */
                SdkSettings.setLastSdkFailTime(application.getApplicationContext(), "");
            }
        }


        // recordSdkId adds the id once and refreshes the sorted priority list.
        recordSdkId(application.getApplicationContext(), currentId);


        if (!SdkSettings.isHighestPrioritySdk(application.getApplicationContext(), currentId)) {
            // we are not the highest priority
            long lastTopSDKBehaviourTime = SdkSettings.getLastRunningSdkBehaviorTime(application.getApplicationContext());
            // Example: last behavior at time T. One day later this SDK is refused; four days later
            // the id list is reset so that only this id is recorded. A stored time of -1 also
            // refuses.
            final long nonUsageExpirationTime = lastTopSDKBehaviourTime + NON_USAGE_EXPIRY_MS;
            if (lastTopSDKBehaviourTime == -1 || System.currentTimeMillis() < nonUsageExpirationTime) {
                 /* Still in Non-Usage Period or Non-Usage not yet applied*/
                return false;
            } else { // Past Non-Usage Period
                SdkSettings.setInitializationSdkIds(application.getApplicationContext(), new ArrayList<String>());
                recordSdkId(application.getApplicationContext(), currentId);
            }
        }

        // An id of -1 means no SDK claims initialization. The claim is taken when it is free or
        // already ours, and the behavior time is stamped; a claim held by another id refuses the
        // start.
        int getInitializingSDKId = SdkSettings.getInitializingSdkId(application.getApplicationContext());

        if (currentId == getInitializingSDKId || getInitializingSDKId == -1) {
            SdkSettings.setLastRunningSdkBehaviorTime(application.getApplicationContext(), System.currentTimeMillis());
            SdkSettings.setInitializingSdkId(application.getApplicationContext(), currentId);
        } else {
            return false;
        }

        // A service from this app is already running. If it was started by this same id, the claim
        // is released. Otherwise, if priority ids are known, the running service is asked to stop
        // and unInitReceiver resumes the start later. In every case this returns false.
        if (isServiceRunningInSameApp(application.getApplicationContext())) {
            int lastRunningSDKId = SdkSettings.getLastRunningSdkId(application.getApplicationContext());
            if (lastRunningSDKId == currentId){
                SdkSettings.setInitializingSdkId(application.getApplicationContext(), -1);
                return false;
            }

            if (!SdkSettings.getSortedPriorityIds(application.getApplicationContext()).isEmpty()) {
                registerUnInitReceiver(application.getApplicationContext());
                broadcastInitRequest(key, referrer, isDK);
            } else {
                SdkSettings.setInitializingSdkId(application.getApplicationContext(), -1);
            }
            return false;
        }

        int lastRunningSDK = SdkSettings.getLastRunningSdkId(application.getApplicationContext());

        // When a different SDK id ran last, its stored preferences are cleared before starting; -1
        // means no id was recorded.
        if (currentId != lastRunningSDK && lastRunningSDK != -1){
            AppInfo2.clearPreferences(application.getApplicationContext());
        }

        return true;
    }


    /**
     * Adds the id as a string only if it is absent, so it never appears twice. The priority order
     * is refreshed after each addition.
     */
    private void recordSdkId(Context context, int currentId) {
        ArrayList<String> list  = SdkSettings.getInitializationSdkIds(application.getApplicationContext());
        if (!list.contains(String.valueOf(currentId))) {
            list.add(String.valueOf(currentId));
            SdkSettings.setInitializationSdkIds(context, list);
            SdkSettings.updateSortedPriorityIds(context);
        }
    }

    /**
     * An instance flag, unlike the static flags used for the other receivers.
     */
    private boolean unInitReceiverRegistered = false;
    private void unregisterUnInitReceiver(Context cont) {

        if (unInitReceiverRegistered) {
            if (unInitReceiver != null){
                cont.unregisterReceiver(unInitReceiver);
            }
            unInitReceiverRegistered = false;
        }
    }

    /**
     * Registered directly on the context to receive a regular (non-local) broadcast. A
     * registration exception is printed, and the flag then stays false.
     */
    private void registerUnInitReceiver(Context cont) {

        try {
            IntentFilter unInitFilter = new IntentFilter(BroadcastActionNames.getUninstallAlternateSdkResponse());
            cont.registerReceiver(unInitReceiver, unInitFilter);

            unInitReceiverRegistered = true;
        } catch (Exception e) {
            System.out.println("Unexpected exception during BroadcastReceiver registration.");
        }
    }

    private void broadcastInitRequest(String key, String referrer, boolean isDK) {
        // Carries the key, referrer, isDK flag and this package. unInitReceiver only accepts a
        // response whose package extra matches this app's package.
        Intent intent = new Intent(BroadcastActionNames.getUninstallAlternateSdkRequest());
        intent.putExtra(BroadcastActionNames.getUninstallAlternateSdkKey(), key);
        intent.putExtra(BroadcastActionNames.getUninstallAlternateSdkReferrer(), referrer);
        intent.putExtra(BroadcastActionNames.getUninstallAlternateSdkIsDk(), isDK);
        intent.putExtra(BroadcastActionNames.getUninstallAlternateSdkPackage(), application.getApplicationContext().getPackageName());
        application.getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Handles the reply after the running service was asked to stop. If the last running id
     * differs from ours, preferences are cleared first. The start then resumes through
     * initWithApplication or startDeploymentService, using the key and referrer taken from the
     * reply's extras.
     */
    private final BroadcastReceiver unInitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String packageName = intent.getStringExtra(BroadcastActionNames.getUninstallAlternateSdkPackage());
                // If the package extra is missing, this line throws and the catch below drops the
                // message.
                if (!packageName.equals(context.getPackageName())) {
                    return; /* Message not meant for us. */
                }

                unregisterUnInitReceiver(context);

                String key = intent.getStringExtra(TestConfigDefaults.getNatUninitCompleteKeyExtra());
                String referrer = intent.getStringExtra(TestConfigDefaults.getUninitCompleteReferrerExtra());
                // A missing isDK extra defaults to false, which selects the API key path.
                Boolean isDK = intent.getBooleanExtra(TestConfigDefaults.getUninitCompleteIsDkExtra(), false);

                {// alternate service has been stopped
                    if (SystemConfig.getVersionPatch() != SdkSettings.getLastRunningSdkId(application.getApplicationContext())) {
                        AppInfo2.clearPreferences(application.getApplicationContext());
                    }

                    if (!isDK) {
                        initWithApplication(key, referrer, application);
                    } else {
                        startDeploymentService(context, key);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * On supported API levels, a non-empty key is saved under "lastKnownDKKey" and the service
     * starts with the saved value. A null or empty key falls back to the key saved previously.
     */
    private void startWithDeploymentKey(String deploymentKey) throws TUException {

        if (!SdkSettings.isApiLevelSupported()) {
            broadcastDeploymentKeyStatus(false);
            return;
        }

        if (deploymentKey != null && !deploymentKey.equals("")) {
            saveDeploymentKey(deploymentKey);
        }

        startRunningService(loadDeploymentKey());
    }

    private String loadDeploymentKey(){
        return SdkSettings.getStringPref(application.getApplicationContext(),  "lastKnownDKKey");
    }

    private void saveDeploymentKey(String deploymentKey){
        SdkSettings.setStringPref(application.getApplicationContext(), "lastKnownDKKey", deploymentKey);
    }

    private String getStoredApiKey(){
        return SdkSettings.getDeploymentKey(application.getApplicationContext());
    }

    private void startRunningService(String deploymentKey) throws TUException {
        // Registered before initialization starts, so the completion broadcast from
        // AutomatedCollector is caught.
        registerServiceStartedReceiver();
        AutomatedCollector.initializeRunningInService(deploymentKey, application);
    }

    /**
     * Also checked by setConfig, which rejects a new config once this is set.
     */
    private static boolean serviceStartedReceiverRegistered = false;

    private void registerServiceStartedReceiver() {
        if (!serviceStartedReceiverRegistered) {
            IntentFilter intentFilter = new IntentFilter(TestConfigDefaults.getInitCompleteKey());
            LocalBroadcastManager.getInstance(application.getApplicationContext()).registerReceiver(serviceStartedReceiver, intentFilter);
            serviceStartedReceiverRegistered = true;
        }
    }

    private void unregisterServiceStartedReceiver() {
        try {
            if (serviceStartedReceiverRegistered) {
                LocalBroadcastManager.getInstance(application.getApplicationContext()).unregisterReceiver(serviceStartedReceiver);
                serviceStartedReceiverRegistered = false;
            }
        } catch (Exception e) {

        }
    }

    /**
     * Sends a local broadcast to host app listeners. The action and extra names are the strings
     * those listeners filter on. Nothing is sent while no application is known.
     */
    private void broadcastDeploymentKeyStatus(boolean successful) {
        if (application == null) {
            return;
        }
        Intent deploymentKeyBroadcast = new Intent("tutelaSdkDeploymentKeyBroadcast");
        deploymentKeyBroadcast.putExtra("tutelaSdkDeploymentKeyStatusExtra", successful);
        LocalBroadcastManager.getInstance(application.getApplicationContext()).sendBroadcast(deploymentKeyBroadcast);
    }

    /**
     * Set while waiting for the DeploymentKeyRegistrar callback; setConfig also checks it.
     */
    private static boolean initReceiverRegistered = false;

    private void registerInitReceiver(Context cont) {
        if (!initReceiverRegistered) {
            IntentFilter initBroadcast = new IntentFilter(BroadcastActionNames.getDeploymentKeyCallbackReceived());
            LocalBroadcastManager.getInstance(cont).registerReceiver(initReceiver, initBroadcast);
            initReceiverRegistered = true;
        }
    }

    private void unregisterInitReceiver(Context cont) {
        try {
            if (initReceiverRegistered) {
                LocalBroadcastManager.getInstance(cont).unregisterReceiver(initReceiver);
                initReceiverRegistered = false;
            }
        } catch (Exception e) {

        }
    }

    /**
     * The attempt count is kept as a string preference. A missing preference is initialized to "0"
     * and 0 is returned.
     */
    private int getRetryAttempts(Context cont){
        String attempts =  SdkSettings.getStringPref(cont,  "GetDKFromKeyRetryAttempts");

        int numAttempts = 0;

        if (attempts == null) {
            SdkSettings.setStringPref(cont, "GetDKFromKeyRetryAttempts", "0");
        } else {
            numAttempts = Integer.parseInt(attempts);
        }

        return numAttempts;
    }

    /**
     * A missing preference counts as 0, so the first increment stores "1".
     */
    private void incrementRetryAttempts(Context cont){
        String attempts =  SdkSettings.getStringPref(cont,  "GetDKFromKeyRetryAttempts");

        int numAttempts = 0;
        if (attempts != null){
            numAttempts = Integer.parseInt(attempts);
        }

        numAttempts ++;

        SdkSettings.setStringPref(cont, "GetDKFromKeyRetryAttempts", String.valueOf(numAttempts));
    }

    /**
     * Called after success or after the last retry; it also resets the registrar's error code.
     */
    private void resetRetryAttempts(Context cont) {
        SdkSettings.setStringPref(cont, "GetDKFromKeyRetryAttempts", "0");
        DeploymentKeyRegistrar.resetErrorCode();
    }

    /**
     * Handles the registrar result. Anything other than an AppSession under the success key
     * abandons the attempt: the receiver is unregistered, the claim released, and the started
     * receiver dropped. On success, the retry count is reset and the service starts with the
     * returned deployment key.
     */
    private final BroadcastReceiver initReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();


            Object object = extras.getSerializable(BroadcastActionNames.getDeploymentKeySuccess());

            if (!(object instanceof AppSession)) {
                unregisterInitReceiver(context);
                SdkSettings.setInitializingSdkId(application.getApplicationContext(), -1);

                if (serviceStartedReceiverRegistered) {
                    unregisterServiceStartedReceiver();
                }

                return;
            }

            AppSession tutInit = (AppSession) object;

            if (tutInit.getSuccessful()) {
                resetRetryAttempts(tutInit.getApplication().getApplicationContext());
                try {
                    startWithDeploymentKey(tutInit.getDepKey());
                } catch (TUException e) {
                    Log.e(logTag, e.getMessage());
                }
            } else /*failed*/ {
                boolean success = false;
                if (tutInit != null) {
                    success = tutInit.getSuccessful();
                    int retryCountListInt = retryDelaysMs.length;
                    int retryAttempts = getRetryAttempts(tutInit.getApplication().getApplicationContext());
                    // Example: 0 attempts retries after 2000 ms, 1 attempt retries after 4000 ms,
                    // and 2 attempts gives up. The early return keeps this receiver registered so
                    // the retry result still arrives here.
                    if (retryAttempts < retryCountListInt) {
                        retryRegistration(tutInit);
                        return;
                    }

                    resetRetryAttempts(tutInit.getApplication().getApplicationContext());
                }

                // Reached only after retries are exhausted, so listeners receive false and the
                // claim is released.
                broadcastDeploymentKeyStatus(success);

                SdkSettings.setInitializingSdkId(application.getApplicationContext(), -1);
            }

            // Unregistered only after a success or a final failure.
            unregisterInitReceiver(context);
        }

        private void retryRegistration(AppSession tutInit) {
            AsyncTask<AppSession, Void, AppSession> tokenCheckRetry = new TutelaSDKStandard.RetryTokenCheckTask();
            // Copies the session's fields into a new AppSession for the retry task.
            tokenCheckRetry.execute(new AppSession(tutInit.getApplication(), tutInit.getDepKey(), tutInit.getKey(), tutInit.isFromCreate(), tutInit.shouldBroadcast(), tutInit.getReferrer()));
        }
    };

    @Override
    public void setAaid(String aaid, Context context) {
        DeviceInfo.setAaid(aaid, context);
    }

    /**
     * Stores consent and, when the SDK is running, pushes the new state into the live config.
     * Stored app data usage is deleted if usage is no longer allowed, or if the app is outside the
     * location filter and the last location is fresh. Revoked consent also clears device
     * identifiers, whether or not the SDK is running.
     */
    @Override
    public void userConsent(Context context, boolean isConsent) {
        AutomationConfig.ConsentState userConsent = AutomationConfig.setCollectionConsent(context, isConsent);
        boolean hasLocationFresh = false;

        if (SdkState.isRunning()) {
            SdkState.getConfig().userConsent = userConsent;
            if(!SdkState.getConfig().isAppDataUsageAllowed()) {
                AppDataUsageTable.deleteAll(true);
            } else if(!AppInfo2.isInLocationFilter(context)) {
                hasLocationFresh = LocationService.isLocationFresh(SdkState.getLastScts());
                if (hasLocationFresh) {
                    AppDataUsageTable.deleteAll(true);
                }
            }
        }

        if(!isConsent) {
            DeviceInfo.clearDeviceIdentifiers(context);
        }
    }

    /**
     * Sleeps for the delay of the current attempt, increments the stored count, and then re-runs
     * registration on the main thread; the result returns to the still-registered initReceiver.
     */
    class RetryTokenCheckTask extends AsyncTask<AppSession, Void, AppSession> {

        @Override
        protected AppSession doInBackground(AppSession... params) {
            int retryAttempts = getRetryAttempts(params[0].getApplication().getApplicationContext());
            try {
                // The index is the stored attempt count. initReceiver starts this task only while
                // the count is below 2, so the index stays inside the array.
                Thread.sleep(retryDelaysMs[retryAttempts]);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            incrementRetryAttempts(params[0].getApplication().getApplicationContext());
            return params[0];
        }

        @Override
        protected void onPostExecute(AppSession tutInit) {
            super.onPostExecute(tutInit);
            try {
                if (tutInit.getReferrer() != null) {
                    DeploymentKeyRegistrar.initWithKeyAndReferrer(tutInit.getApplication(), tutInit.getKey(), tutInit.getReferrer());
                } else {
                    DeploymentKeyRegistrar.initWithKey(tutInit.getApplication(), tutInit.getKey());
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean checkLocationPermissions(Activity act) {
        // The check is made against the application context, not the activity.
        return AppInfo2.hasLocationPermission(act.getApplicationContext());
    }

    @Override
    public void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter intentFilter) {
        if (context != null && receiver != null && intentFilter != null) {
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter);
        } else {
            throw new RuntimeException("All arguments must be initialized: Context is null:=" + ((context == null) ? "true" : "false") + " BroadcastReceiver is null:=" + ((receiver == null) ? "true" : "false") + " IntentFilter is null:=" + ((intentFilter == null) ? "true" : "false"));
        }
    }

    @Override
    public void unRegisterReceiver(Context context, BroadcastReceiver receiver) {
        // Mirrors registerReceiver. The receiver must be the same instance that was registered.
        if (context != null && receiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        } else {
            throw new RuntimeException("All arguments must be initialized: Context is null:=" + ((context == null) ? "true" : "false") + " BroadcastReceiver is null:=" + ((receiver == null) ? "true" : "false"));
        }
    }
}
