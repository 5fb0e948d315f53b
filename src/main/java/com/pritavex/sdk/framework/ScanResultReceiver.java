package com.pritavex.sdk.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that monitors the Android OS for available Wifi Scan Results.
 */
class ScanResultReceiver extends BroadcastReceiver {

	/**  Debug messages */
	static String logTag = "TNAT_LISTENER_Wifi";

	/**  minimum interval between each scan */
	final static int MIN_SCAN_INTERVAL_MS = 10000;

	/**  last scan timestamp */
	private long lastScanTime;

	/**  Scan results received. */
	List<ScanResult> scanResults;

	/**  A sorted list of scan results based upon signal strength. */
	List<ScanResult> sortedScanResults;
	
	/**  update time interval(10 mins) for scan results collection if there are no location changes */
	final static long RESCAN_TIMEOUT_MS = 10 * 60 * 1000;
	
	/**  time when the last scan results are sent to collectors. -1 means yet to be collected. */
	private long lastSentTime = -1;
	
	/**  latitude of the last collected scan result */
	double lastLatitude;
	
	/**  longitude of the last collected scan result */
	double lastLongitude;
	
	/**  latitude of the current location */
	double currentLatitude;
	
	/**  longitude of the current location */
	double currentLongitude;

	/**
	 * Default constructor for the Scan Result Receiver.
	 * 
	 * @param InitialScanTime
	 *            the timestamp of the initial scan results.
	 */
	protected ScanResultReceiver(long InitialScanTime) {
		// All four coordinates start at the error code, so the first valid fix always counts as a
		// location change and is collected.
		lastScanTime = InitialScanTime;
		lastLatitude = TUException.getDefaultErrorCode();
		lastLongitude = TUException.getDefaultErrorCode();
		currentLatitude = TUException.getDefaultErrorCode();
		currentLongitude = TUException.getDefaultErrorCode();
	}

	/**
	 * Handler for new Scan result broadcast from the Android OS. Scan results
	 * are sorted and inserted into the Data for the DB Insert.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		
		long newTime = System.currentTimeMillis();
		
		final long timeDiff = newTime - lastScanTime;
		// Broadcasts within 10000 ms of the last accepted one are dropped before any location or
		// Wifi check. If the wall clock is set back, the difference is negative and broadcasts are
		// dropped until the clock passes the old time plus 10 s.
		if (timeDiff < MIN_SCAN_INTERVAL_MS) {
			return;
		}
		
		// This is updated before the location check, so a broadcast dropped for lack of a location
		// still restarts the 10 s window.
		lastScanTime = newTime;

		if (!AutomatedCollector.isLocationAvailable()) {
			return;
		}

		currentLatitude = LocationTracker.getLatitude();
		currentLongitude = LocationTracker.getLongitude();

		if (currentLatitude != TUException.getDefaultErrorCode() &&
				currentLongitude != TUException.getDefaultErrorCode()) {

			// Collect on any exact change of coordinates, or after 600000 ms (10 min) at the same
			// spot. The timeout part stays off until the first send sets lastSentTime.
			if ( (currentLatitude != lastLatitude ||
					currentLongitude != lastLongitude) ||
					(lastSentTime != -1 && newTime - lastSentTime >= RESCAN_TIMEOUT_MS)) {

				// This is recorded before Wifi state and results are checked. A disabled radio or
				// an empty scan still counts as sent for this location until it changes or 10 min
				// pass.
				lastLatitude = currentLatitude;
				lastLongitude = currentLongitude;
				lastSentTime = lastScanTime;

				ErrorReporter.logInfo(logTag, "New Scan Results in");

				final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

				try {

					// Quick check to verify WIFI is on and if not return.
					if (!AppInfo2.isWifiEnabled(SdkState.getContext())) {

						return;
					}
					scanResults = wifiManager.getScanResults();

					if (scanResults == null) {
						return;
					}
					if (scanResults.size() == 0) {

						return;
					}
					// Sort List by Signal Level
					sortedScanResults = sortByLevel(scanResults);
					sendScanResults(sortedScanResults);
				}
				catch(Exception e) {
					String error = "Error Retrieving Scan Results";
					ErrorReporter.logThrowableError(logTag, error, e);
				}
			}
		}
	}

	/**
	 * Ordering function for the List of ScanResults. 
	 * 
	 * @param sortedScanResults
	 *            List of the ScanResults returned by the WIFI manager.
	 * 
	 * @return List of the Sorted Scan Results.
	 */
	private List<ScanResult> sortByLevel(List<ScanResult> sortedScanResults) {

		// Bubble sort, strongest level first, done in place on the list passed in. Equal levels
		// keep their order. Empty and single-item lists pass through unchanged.
		boolean swappedOnPrevRun = true;

		while (swappedOnPrevRun) {
			swappedOnPrevRun = false;

			for (int i = 0; i < sortedScanResults.size() - 1; ++i) {
				if (sortedScanResults.get(i).level < sortedScanResults.get(i+1).level) {
					swappedOnPrevRun = true;

					ScanResult temp = sortedScanResults.get(i);
					sortedScanResults.set(i, sortedScanResults.get(i+1));
					sortedScanResults.set(i+1, temp);
				}
			}
		}
		return sortedScanResults;
	}

	/**
	 * Place the Sorted Scan Results into a Bundle and dispatch an insert into
	 * the DB.
	 * 
	 * @param scanResults
	 *            List of ScanResults that will be sent to the DB.
	 */
	private void sendScanResults(List<ScanResult> scanResults) {
		long unixTimeStamp = AppInfo2.normalizeTimestamp(System.currentTimeMillis());

		final Bundle extras = new Bundle();
		// The cast needs the list to be an ArrayList. Otherwise the exception reaches the catch in
		// onReceive and nothing is inserted.
		extras.putParcelableArrayList("ScanResults", (ArrayList <? extends Parcelable>) scanResults);
		extras.putLong("TimeStamp", unixTimeStamp);
		extras.putString("Function", "ScanResultReceiver");

		// Capture location
		String locArray = LocationTracker.getLocationString();

		extras.putString("Location", locArray);
		
		DbInsertRunnable insertDBInfo = new DbInsertRunnable(extras);

		InsertDataHelper.dispatchInsert(insertDBInfo);
	}
}
