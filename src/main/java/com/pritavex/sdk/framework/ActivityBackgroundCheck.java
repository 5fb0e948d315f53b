package com.pritavex.sdk.framework;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks whether the app is in the foreground from activity start and stop callbacks. All state is
 * static and shared by every instance.
 */
class ActivityBackgroundCheck implements Application.ActivityLifecycleCallbacks {

	/**  Boolean tracking if we are in the background */
	private static boolean inBackground = false;
	private static boolean skipBackgroundCheck = false;

	private static boolean isSkippingBackgroundCheck(){ return skipBackgroundCheck; }
	private static void setSkipBackgroundCheck(Boolean ignore){ skipBackgroundCheck = ignore; }
	private static MemoryConfigCallbacks memoryCallbacks = new MemoryConfigCallbacks();
	private static boolean pendingExport = false;

	/**
	 * Registers the component and activity lifecycle callbacks with the application.
	 * 
	 * @param natApplication
	 *            Application to register the callbacks with
	 * @throws TUException 		Throws exception
	 */
	static void startBackgroundCheck(Application natApplication, ActivityBackgroundCheck mActivityBackgroundCheck) throws TUException {

		// A null application is rejected even when the SDK is already registered.
		if (natApplication == null) {
			throw new TUException("This device is currently not registered. Please register the SDK using the API call provided to continue.");
		}

		// Registration happens once. Later calls while registered do nothing, so callbacks are
		// never added twice.
		if(!SdkState.isRegistered()){

			// Activity lifecycle callbacks need API 14 or later.
			if (Build.VERSION.SDK_INT < 14) {
				throw new TUException("This device is currently not supported.");
			}

			SdkState.setApplication(natApplication);

			natApplication.registerComponentCallbacks(memoryCallbacks);
			natApplication.registerActivityLifecycleCallbacks(mActivityBackgroundCheck);

			SdkState.setRegistered(true);
		}
	}

	/**
	 * Unregisters the component and activity lifecycle callbacks from the application.
	 * 
	 * @param natApplication
	 *            Application to unregister the callbacks from
	 * @throws TUException 		Throws exception
	 */
	static void stopBackgroundCheck(Application natApplication, ActivityBackgroundCheck mActivityBackgroundCheck) throws TUException {
		if (natApplication == null) {
			throw new TUException("This device is currently not registered. Please register the SDK using the API call provided to continue.");
		}
		// Mirrors startBackgroundCheck: it only unregisters while registered, then clears the
		// flag.
		if(SdkState.isRegistered()){
			if (Build.VERSION.SDK_INT < 14) {
				throw new TUException("This device is currently not supported.");
			}
			natApplication.unregisterComponentCallbacks(memoryCallbacks);
			natApplication.unregisterActivityLifecycleCallbacks(mActivityBackgroundCheck);

			SdkState.setRegistered(false);
		}
	}

	static void updateBackgroundState(boolean backFlag, boolean fromInit){
		inBackground = backFlag;
		// Location updates are refreshed only on API 23 and later, with location active, the SDK
		// running and the location service connected or connecting.
		if (Build.VERSION.SDK_INT > 22 && LocationTracker.isLocationActive() && SdkState.isRunning() && (LocationService.isConnected() || LocationService.isConnecting())){

			//If the background state changed, refresh the location updates
			if (LocationService.isBackground() != inBackground){
				AutomatedCollector.refreshLocation();
			}
		}

		//When initializing in the background, resume once an activity comes to the foreground
		if (fromInit && backFlag) {
			pendingExport = true;
		}
	}

	static boolean isInBackground() {
		return inBackground;
	}
	/**
	 * Keyed by local class name, so instances of the same activity class share one entry. A value
	 * of 1 means started and 0 means stopped.
	 */
	static HashMap<String, Integer> activityStates = new HashMap<String, Integer>();

	protected ActivityBackgroundCheck() {
		super();
		initActivityStates();
	}

	/**
	 * This replaces the static map, so each new instance forgets states tracked by earlier ones.
	 */
	private void initActivityStates() {
		activityStates = new HashMap<String, Integer>();
	}

	@Override
	public void onActivityCreated(Activity act, Bundle arg1) {
	}

	@Override
	public void onActivityDestroyed(Activity act) {
	}

	@Override
	public void onActivityPaused(Activity act) {
	}

	@Override
	public void onActivityResumed(Activity act) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity act, Bundle arg1) {
	}

	@Override
	public void onActivityStarted(Activity act) {
		// After a configuration change, the stop and the following start of the recreated activity
		// are both ignored. Only the start clears the flag, so the app is not seen to leave the
		// foreground.
		if(!isSkippingBackgroundCheck()){

			activityStates.put(act.getLocalClassName(), 1);
			checkBackgroundState();
		}
		else{

			setSkipBackgroundCheck(false);
		}
	}

	@Override
	public void onActivityStopped(Activity act) {
		if(!isSkippingBackgroundCheck()){

			activityStates.put(act.getLocalClassName(), 0);
			checkBackgroundState();
		}		
	}

	/**
	 * Determines whether all tracked activities have been stopped
	 * 
	 * @return true if all activities are stopped, false if not
	 */
	static boolean areAllActivitiesStopped() {

		// An empty map counts as all stopped.
		for (Map.Entry<String, Integer> entry : activityStates.entrySet()) {

			if (activityStates.get(entry.getKey()) == 1) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Updates the background state after an activity was started or stopped
	 */
	private static void checkBackgroundState() {
		try {			
			if (areAllActivitiesStopped()) {
				ErrorReporter.logCodedError(LogLevel.INFO.minCode, "TNAT_SDK_BackgroundCheck", "Application has entered background", null);
				updateBackgroundState(true, false);

				// Remember to resume on the next foreground start if the SDK was running or an
				// init was pending.
				pendingExport = SdkState.isRunning() || AutomatedCollector.initPending ? true : false;
			} else if (pendingExport) {

				pendingExport = false;

				// Falls back to the stored deployment key when the token is empty.
				if (SdkState.getDeploymentToken().equals("")) {
					SdkState.setDeploymentToken(SdkSettings.getDeploymentKey(SdkState.getContext()));
				}

				AutomatedCollector.resumeOnForeground(SdkState.getContext(), SdkState.getDeploymentToken());
			}
		} catch (TUException e) {
			e.printStackTrace();
		}
	}

	/**
	 * onConfigurationChange Callback Wrapper
	 */
	protected static class MemoryConfigCallbacks implements ComponentCallbacks2 {

		@Override
		public void onConfigurationChanged(Configuration arg0) {
			setSkipBackgroundCheck(true);
			ErrorReporter.logInfo("ConfigurationChanged", "The configurationChanged has changed");
		}

		@Override
		public void onLowMemory() {
		}

		@Override
		public void onTrimMemory(int arg0) {
		}
	}


}
