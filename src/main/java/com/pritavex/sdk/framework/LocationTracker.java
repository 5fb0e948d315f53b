/*
 * Starts and stops location updates on the shared LocationService kept in SdkState, and listens
 * for its location-change broadcasts through a LocalBroadcastManager receiver.
 * connectLocationServices registers the receiver once, which opens a ten second startup window. It
 * then starts updates with intervals from the configuration, converted from seconds to
 * milliseconds. disconnectLocationServices unregisters the receiver and stops the updates.
 * Broadcasts that arrive after the window can queue a LocationTask on the general executor, which
 * restarts automated collection. The static getters only forward the current values held by
 * LocationService.
 */
package com.pritavex.sdk.framework;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

/**
 * Listens for location updates and exposes the current location values
 */
class LocationTracker {
    private static final String logTag = "TNAT_LISTENER_Location";
    /**
     * Guards the receiver so it is registered at most once and unregistered only when registered.
     */
    private static boolean receiverRegistered = false;
    private static boolean locationActive = false;

    /**
     * Length of the window after registration in which broadcasts are not acted on: 10000 ms, so
     * ten seconds.
     */
    private final static long startupDelayMs = 10000L;
    //Ignore Location changes messages until this time
    private static long ignoreLocationsUntil = 0;

    /**
     * Creates a new Location List if one does not exist already
     */
    static void ensureLocationListExists() {
        // Creates an instance only when none exists, so repeated calls keep the same service and
        // its state.
        if (SdkState.getLocationList() == null) {
            SdkState.setLocationList(new LocationService());
        }
    }

    /**
     * Registers the location receiver and starts location updates
     *
     * @param isBackground whether the app is in the background
     */
    static void connectLocationServices(boolean isBackground) {
        ErrorReporter.logInfo(logTag, "connect To Location Services ");

        registerLocationReceiver();

        // Configuration values are in seconds; for example 30 becomes 30000 ms.
        long updateTimeActive = SdkState.getConfig().locationActiveUpdateTime * 1000L; //seconds to millisec
        long updateTimePassive = SdkState.getConfig().locationPassiveUpdateTime * 1000L; //seconds to millisec

        // Only on API level 23 and above, and only in the background, the active interval is
        // replaced by the background setting; the passive interval is unchanged in every case.
        if (isBackground && Build.VERSION.SDK_INT > 22) {
            updateTimeActive = SdkState.getConfig().locationBackgroundUpdateTime * 1000L;
        }

        ErrorReporter.logDebug(logTag, "Init GooglePlayServ - BG:" + isBackground + ",A:" + updateTimeActive + ", P:" + updateTimePassive);
        // getLocationList() is used without a null check, so ensureLocationListExists must have
        // run first. The request priority is mapped from the configured request type.
        SdkState.getLocationList().startLocationUpdates(SdkState.getContext(), true, SdkState.getConfig().locationUpdateDistance, updateTimeActive, updateTimePassive, LocationPriority.toRequestPriority(SdkState.getConfig().locationRequestType), isBackground);

        locationActive = true;
    }

    /**
     * Register a broadcast receiver to receive location updates
     */
    private static void registerLocationReceiver() {
        if (!receiverRegistered) {
            // The window is set only when the receiver is newly registered, so reconnecting while
            // already registered does not extend it. For example, registering at time T ignores
            // broadcasts until T + 10000.
            ignoreLocationsUntil = System.currentTimeMillis() + startupDelayMs;
            IntentFilter locationUpdates = new IntentFilter(BroadcastActionNames.getLocationChange());
            LocalBroadcastManager.getInstance(SdkState.getContext()).registerReceiver(locationReceiver, locationUpdates);
            receiverRegistered = true;
        }
    }

    /**
     * Removes all references to location services
     */
    static void disconnectLocationServices() {
        ErrorReporter.logInfo(logTag, "Removing location services");
        unregisterLocationReceiver();
        // The null check lets disconnect run even when no location service was ever created.
        if (SdkState.getLocationList() != null) {
            SdkState.getLocationList().stopLocationUpdates();
        }

        locationActive = false;
    }

    /**
     * If the receiver is registered, unregister it.
     */
    private static void unregisterLocationReceiver() {
        // Clearing the flag lets the next registration open a new startup window.
        if (receiverRegistered && locationReceiver != null) {
            LocalBroadcastManager.getInstance(SdkState.getContext()).unregisterReceiver(locationReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * Background receiver for new Location changes
     */
    private static BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context thisContext, Intent locationInformation) {
            ErrorReporter.logInfo(logTag, "new Location Received");
            Bundle locationExtras = locationInformation.getExtras();
            if (locationExtras != null) {
                // Only broadcasts that carry a double array under the location-change extra are
                // handled; a missing bundle or array is ignored.
                double[] locations = locationExtras.getDoubleArray(BroadcastActionNames.getLocationChangeExtra1());

                if (locations != null) {

                    //Location changes during the startup delay are not acted on
                    if (!isStartupDelayOver()) {
                        // Inside the window, the app data usage table is cleared when location
                        // permission or user consent is missing. The broadcast is then dropped in
                        // every case.
                        if (!(AppInfo2.hasLocationPermission(SdkState.getContext()) && SdkState.getConfig().hasUserConsent())) {
                            AppDataUsageTable.deleteAll(true);
                        }
                        return;
                    }

                    if (SdkState.getConfig().qosTestOnLocationChange) {
                        try {
                            // The restart runs on the general executor rather than in onReceive. A
                            // failure to submit, such as a rejected execution, is only logged.
                            SdkState.getGeneralExecutor().execute(new LocationTask());
                        } catch (Exception e) {
                            ErrorReporter.logThrowableError(logTag, "Error during submitting thread to ExecutorService.", e);
                        }
                    }
                }
            }
        }
    };

    /**
     * Notifies the collector of a location change
     */
    static class LocationTask implements Runnable {
        @Override
        public void run() {
            try {
                // Restarts collection with the LocationChange trigger and a 0L argument; any
                // exception is caught and logged so it does not escape the pool thread.
                AutomatedCollector.resetAndRestart(TriggerType.LocationChange, 0L);
            } catch (Exception e) {
                ErrorReporter.logThrowableError(logTag, "NEW Location Received Error.", e);
            }
        }
    }

    /**
     * @return whether the startup delay is over
     */
    private static boolean isStartupDelayOver() {
        // The comparison is strict, so a broadcast at exactly ignoreLocationsUntil still counts as
        // inside the window. Before any registration the field is 0, so the window counts as over.
        return System.currentTimeMillis() > ignoreLocationsUntil;
    }

    static double[] getLocationArray() {
        // Order is latitude, longitude, accuracy, speed, altitude, and getLocationString uses the
        // same order.
        double[] location = {0.0, 0.0, 0.0, 0.0, 0.0};
        location[0] = getLatitude();
        location[1] = getLongitude();
        location[2] = getAccuracy();
        location[3] = getSpeed();
        location[4] = getAltitude();
        return location;
    }

    /**
     * Returns latitude.
     */
    static double getLatitude() {
        return LocationService.getLatitude();
    }

    /**
     * Returns longitude.
     */
    static double getLongitude() {
        return LocationService.getLongitude();
    }

    /**
     * Returns location accuracy.
     */
    private static double getAccuracy() {
        return LocationService.getAccuracy();
    }

    /**
     * Returns speed
     */
    private static double getSpeed() {
        return LocationService.getSpeed();
    }

    /**
     * Returns altitude.
     */
    private static double getAltitude() {
        return LocationService.getAltitude();
    }

    /**
     * Gets array of current location parameters
     */
    static String getLocationString() {
        // The doubles are joined with Java's default formatting, for example
        // "[45.0,-75.0,10.0,0.0,70.0]".
        return "[" + getLatitude() + "," + getLongitude() + "," + getAccuracy() + "," + getSpeed() + "," + getAltitude() + "]";
    }

    protected static boolean isLocationActive() {
        // Set true only after startLocationUpdates returns, and false again after disconnect.
        return locationActive;
    }
}
