package com.pritavex.sdk.framework;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

/**
 * 
 * LocationService should facilitate gathering and dissemination of location information.
 *
 */
class LocationService implements
				GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
		
		// Tag for logging
		private static final String	logTag					= "TUGoogleLocationService";	
		/**
		 * The required version is the Play Services client library's own version code, so
		 * isPlayServicesUpToDate rejects devices whose installed package reports a lower
		 * versionCode.
		 */
		private static final int minPlayServicesVersion	= GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;
	 
	 /**
	  * Shared by every instance. startLocationUpdates replaces it, and stopLocationUpdates
	  * disconnects and drops it.
	  */
	 private static GoogleApiClient googleApiClient	= null;
	 
	 // location
	 private static double latitude	= TUException.getDefaultErrorCode();
	 private static double longitude	= TUException.getDefaultErrorCode();
	 private static double altitude	= TUException.getDefaultErrorCode();
	 private static double speed	= TUException.getDefaultErrorCode();
	 private static double bearing	= TUException.getDefaultErrorCode();
	 private static double accuracy	= TUException.getDefaultErrorCode();
	 /**
	  * Never reassigned in this class, so it always holds the unset value when it is sent as the
	  * fifth element of the location broadcast.
	  */
	 private static double fallbackValue = TUException.getDefaultErrorCode();
	 
	protected static double getFallbackValue() {	return fallbackValue; }
	
	// 	flag to track whether a connection attempt is in progress
	private static boolean	connecting	= false;	
	/**
	 * Set connecting.
	 * @param isConnecting true or false.
	 */
	private static void setConnecting(boolean isConnecting) {		connecting = isConnecting;	}

	
	private static boolean background	= false;
	protected static boolean isBackground() {		return background;	}
		
	private Context	context				= null;
	
	private static boolean	connected	= false;
	private static boolean wasConnected(){ return connected; }
	protected static void setConnected(boolean isConnected){ connected = isConnected; }

	/**
	 * Asks the client first. If that call throws, including IncompatibleClassChangeError from a
	 * mismatched library class, the flag set by onConnected and createClient is used instead.
	 */
	protected static boolean isConnected () {
			if (googleApiClient == null)   return false;	
			try
			{	
					return googleApiClient.isConnected();	
			}
			catch( IncompatibleClassChangeError ice)
			{
					// Fall back to the last known connection state
					return wasConnected();
			}
			catch( Exception e)
			{
					return wasConnected();
			}	
	}
	
	
	/**
	 * Same fallback as isConnected, using the flag that startLocationUpdates sets and the
	 * connection callbacks clear.
	 */
	protected static boolean isConnecting(){
		if (googleApiClient == null)   return false;	
		try
		{	
				return googleApiClient.isConnecting();	
		}
		catch( IncompatibleClassChangeError ice)
		{
				// Fall back to the last known connecting state
				return connecting;
		}
		catch( Exception e)
		{
				return connecting;
		}	
	}	
	
	private LocationRequest locationRequest = new LocationRequest();
	
	private boolean requestUpdates	= false;	
	
	
	
	/**
	 * Wall-clock milliseconds of the last fix processed while the SDK was allowed to run; 0 until
	 * the first one. isLocationFresh reads it.
	 */
	private static long	lastUpdateTime	= 0;
	// Wall-clock milliseconds of the last location broadcast; 0 until the first one.
	private static long	lastBroadcastTime	= 0;
	private long		minDistance		= 20;							// smallest displacement in meters between location updates
	private long 						fastestInterval		= 10000;	// Pass fastest interval to GoogleApi
	/**
	 * Static, unlike the other request settings, because LocationTask reads it to throttle
	 * broadcasts. The default of 900000 ms is 15 minutes.
	 */
	private static long	updateInterval	= 900000;		// pass interval to google api
	private static boolean locationAvailable	= true;
	/**
	 * Set by LocationTask once the SDK should no longer run. From then on handleLocation and
	 * queued tasks drop fixes until startLocationUpdates clears it.
	 */
	private static boolean stopped		= false;
	
	private LocationPriority2 priority	= LocationPriority2.PRIORITY_BALANCED_POWER_ACCURACY;
	
	private static final Object connectLock	= new Object();
	
	private static final Object updateLock	= new Object();	
	
	protected static double getLatitude() {		return latitude;	}

	protected static double getLongitude() {		return longitude;	}
	
	protected static double getAltitude() {		return altitude;	}
	
	protected static double getSpeed() {		return speed;	}
	
	private static double getBearing() {		return bearing;	}
	
	protected static double getAccuracy() {		return accuracy;	}
	
	protected static String getSpeedAndBearingText()
    {return "[" + getSpeed() + "," + getBearing() + "]";}
	
	/**
	 * Check if both latitude and longitude of a <i>Location</i> object are in the expected range.
	 * @param location The <i>Location</i> object to validate.
	 * @return Valid (<i>true</i>) or not (<i>false</i>).
	 */
	protected static boolean isValidLocation(Location location)
	{ return isValidCoordinate(location.getLatitude(), location.getLongitude()); }
	
	/**
	 * Check if latitude and longitude are in an expected range.
	 * @param latitude The latitude for which you need validation.
	 * @param longitude The longitude for which you need validation.
	 * @return Latitude and longitude are both in the expected range (<i>true</i>) or not (<i>false</i>).
	 */
	protected static boolean isValidCoordinate(double latitude, double longitude)
    {
        final double minLatitude = -90;
        final double maxLatitude = 90;
        final double minLongitude = -180;
        final double maxLongitude = 180;
        return (minLatitude <= latitude && latitude <= maxLatitude) &&
                (minLongitude <= longitude && longitude <= maxLongitude);
    }
	
	/**
	 * Check whether a given <i>Location</i> object is located inside of a given viewport.
	 * @param location The <i>Location</i> object to test.
	 * @param viewportMinLatitude The minimum latitude of the viewport.
	 * @param viewportMinLongitude The minimum longitude of the viewport.
	 * @param viewportMaxLatitude The maximum latitude of the viewport.
	 * @param viewportMaxLongitude The maximum longitude of the viewport.
	 * @return If the location falls within the bounds of the viewport.
	 */
	protected static boolean isInBounds(Location location, double viewportMinLatitude, double viewportMinLongitude,
																double viewportMaxLatitude, double viewportMaxLongitude) {
		return (viewportMinLatitude <= location.getLatitude() && location.getLatitude() <= viewportMaxLatitude) &&
						(viewportMinLongitude <= location.getLongitude() && location.getLongitude() <= viewportMaxLongitude);
	}
	
	protected long getMinDistance() {
		return minDistance;
	}
	
	protected long getFastestInterval() {
		return fastestInterval;
	}
	
	protected LocationPriority2 getPriority() {
		return priority;
	}
	
	
	/**
	 * Configures and connects the location client, optionally requesting location updates.
	 */
	protected void startLocationUpdates (	Context context,
																				boolean requestLocationUpdates,
																				long updateDistanceInMeters,
																				long updateTimeActive,
																				long updateTimePassive,
																				LocationPriority2 locationType,
																				boolean isBackground)
	{
		// These flags are set before the permission check, so they change even when the method
		// returns early.
		background	= isBackground;
		setConnecting(true);
		stopped = false;
		
		try 
		{	
			this.context				= context;	
			if (googleApiClient != null)
			{
					// Tearing down the old client also clears requestUpdates, which is why the
					// parameter is assigned only after this call.
					stopLocationUpdates();
			}
			this.requestUpdates			= requestLocationUpdates;
			this.fastestInterval		= updateTimePassive;
			updateInterval			= updateTimeActive;
			this.minDistance			= updateDistanceInMeters;
			this.priority				= locationType;
			// Without permission the new settings are kept, but no client is built or connected.
			if (!AppInfo2.hasLocationPermission(context)){
					Logger.log(LogLevel.WARNING.minCode, logTag, "No Location permissions enabled.", null);
					return;
			}
			
			createClient();
			
			// A client fresh from createClient is not yet connected, so this normally connects,
			// and onConnected then requests the updates.
			if (!isConnected() && googleApiClient != null) {
				googleApiClient.connect();
			}
			else if (requestUpdates && googleApiClient != null){
					requestUpdates();
			}	
		}
		catch (Exception e)
		{
			Logger.log(LogLevel.ERROR.minCode, logTag, "Failed connect to Google Play Services", e);
		} 	
	}
	
	/**
	 * Held under connectLock so concurrent callers cannot interleave replacing the shared client.
	 */
	private void createClient()
	{
		synchronized(connectLock)
		{
				try
				{
						setConnected(false);
						googleApiClient = new GoogleApiClient.Builder(context)
			            							.addConnectionCallbacks(this)
			            							.addOnConnectionFailedListener(this)
			            							.addApi(LocationServices.API)
			            							.build();
							// Built from the fields startLocationUpdates has just assigned, so
							// those must be set before createClient runs.
							buildLocationRequest();
				}
				catch( Exception e)
				{
						Logger.log(LogLevel.WARNING.maxCode, logTag, "Failed to retrieve Google Play Service client", e);
				}
		}
	}
	
	/**
	 * The cached fix is cleared so consumers see unset values rather than a stale position after a
	 * failed connection.
	 */
	@Override
	public void onConnectionFailed( ConnectionResult result)
	{
		Logger.log(LogLevel.INFO.maxCode, logTag, "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode(), null);
		setConnecting(false);
		latitude	= TUException.getDefaultErrorCode();
		longitude	= TUException.getDefaultErrorCode();
		altitude	= TUException.getDefaultErrorCode();
		accuracy	= TUException.getDefaultErrorCode();
		speed		= TUException.getDefaultErrorCode();
		bearing		= TUException.getDefaultErrorCode();
			
		if (result.hasResolution())
		{
				try
				{
						// Starting a resolution needs an Activity. With an application or service
						// context the failure is only logged.
						if(this.context instanceof Activity)
						{
								Logger.log(LogLevel.INFO.maxCode, logTag, "Failed but starting resolution", null);
								result.startResolutionForResult((Activity)context, 9000);
						}
						else
						{
								Logger.log(LogLevel.INFO.maxCode, logTag, "Failed and not starting resolution", null);
						}
				}
				catch (IntentSender.SendIntentException e)
        {
        		Logger.log(LogLevel.INFO.maxCode, logTag, "Failed and error trying to find resolution", e);        		
        }	
		}
		else
		{
				Logger.log(LogLevel.INFO.maxCode, logTag, "Failed and no resolution.", null);
		}	
	}
	
	@SuppressLint("MissingPermission")
	@Override
	public void onConnected(Bundle bundle)
	{
		try
		{			
			setConnecting(false);
			setConnected(true);	
			Intent locationServiceConnectedIntent	= new Intent();
			locationServiceConnectedIntent.setAction(BroadcastActionNames.getLocationServiceConnected());	
			LocalBroadcastManager.getInstance(context).sendBroadcast(locationServiceConnectedIntent);
			
			// The last known fix is dispatched at once so a position exists before the first
			// periodic update. getLastLocation may return null, which LocationTask ignores.
			handleLocation(LocationServices.FusedLocationApi.getLastLocation(googleApiClient));	
			
			if	(requestUpdates)
			{
					requestUpdates();
			}
		} 
		catch( SecurityException e)
		{
			// A SecurityException here means permission was lost after the check in
			// startLocationUpdates.
			Logger.log(LogLevel.WARNING.maxCode, logTag, "Error in GooglePlay onConnected: " + e.getMessage(), e);
		}	
	}
	
	/**
	 * Reconnects straight away. onConnected then requests updates again if requestUpdates is still
	 * set.
	 */
	public void onConnectionSuspended( int arg0)
	{
		if( googleApiClient != null)
		{
				googleApiClient.connect();
		}	
	}
	
	/**
	 * The fastest interval and smallest displacement come from the passive interval and the
	 * distance given to startLocationUpdates.
	 */
	private void buildLocationRequest()
	{
		locationRequest = new LocationRequest();
		locationRequest.setInterval(updateInterval);
		locationRequest.setFastestInterval(fastestInterval);
		locationRequest.setSmallestDisplacement(minDistance);
		locationRequest.setPriority(priority.getPriorityValue());
	}
	
	@SuppressLint("MissingPermission")
	/**
	 * If requesting location updates
	 */
	private void requestUpdates ()
	{
		try 
		{	
			// With no client activity at all, the whole start sequence is rerun. The (int) casts
			// truncate values above Integer.MAX_VALUE.
			if(!isConnected())
			{
				if(!isConnecting())
				{
					startLocationUpdates(context, requestUpdates, (int)minDistance, (int)updateInterval, fastestInterval, priority, background);
				}
			}
			else if(requestUpdates)
			{
				LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, locationCallback, null);
			}		
		}
		catch( SecurityException e)
		{
			Logger.log(LogLevel.WARNING.maxCode, logTag, "Error start location updates: " + e.getMessage(), e);
		}
		catch( Exception e)
		{
			Logger.log(LogLevel.WARNING.maxCode, logTag, "Cant start location updates: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Always clears requestUpdates. Updates are removed when connected, and a client that is
	 * connected or still connecting is disconnected and dropped.
	 */
	protected void stopLocationUpdates ()
	{
		try
		{
			requestUpdates	= false;	
			if (isConnected())
			{
					LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationCallback);
			}
			if (googleApiClient != null)
			{
					googleApiClient.disconnect();	
					googleApiClient	= null;
			}	
		}
		catch( Exception e )
		{
			Logger.log(LogLevel.WARNING.maxCode, logTag, "Error remove location updates: " + e.getMessage(), e);
		}	
	}
	
	private LocationCallback locationCallback = new LocationCallback()
	{
		@Override
		public void onLocationResult( LocationResult result)
		{
			handleLocation( result.getLastLocation());
			
		}	
		@Override
    public void onLocationAvailability( LocationAvailability locationAvailability)
    {
        // Only recorded here; isLocationFresh reads it.
        locationAvailable = locationAvailability.isLocationAvailable(); 
        Logger.log(LogLevel.DEBUG.minCode, logTag, "Location up to date = " + locationAvailable, null);
    }
	};
	
	/**
	 * Fixes that arrive after stopped is set are dropped here. Fixes already queued are dropped by
	 * LocationTask's own check.
	 */
	private void handleLocation( Location newLocation)
	{
		synchronized(updateLock)
		{
				if ( stopped )
				{
						return;
				}
				dispatchLocation( this.context, newLocation);
		}
		
	}
	
	private static void broadcastLocation( Context context )
	{
		//Broadcast our new location
		Intent locationIntent	= new Intent();
		locationIntent.setAction(BroadcastActionNames.getLocationChange());
		// Receivers index this array by position: latitude, longitude, altitude, accuracy,
		// fallback value.
		locationIntent.putExtra(BroadcastActionNames.getLocationChangeExtra1(), new double[] { getLatitude(), getLongitude(), getAltitude(), getAccuracy(), getFallbackValue() });
		LocalBroadcastManager.getInstance(context).sendBroadcast(locationIntent);	
	}	
	
	
	/**
	 * Writes the shared static fields. Each value comes from the fix when it is present and in
	 * range; otherwise it is set to the invalid marker. Unset thus means no fix yet, and invalid
	 * means a fix lacking that value.
	 */
	private static final class LocationTask implements Runnable {
		Location location;
		Context context;
		LocationTask (Context context, Location loc)
		{
				this.location	= loc;
				this.context	= context;
		}
		
		@Override
		public void run()
		{
				try
				{
						if(stopped)
						{
								return;
						}
						if(location == null)
						{
								return;
						}
							
						long thisTime	= System.currentTimeMillis(); 
						
						if(location.getLatitude() >= -90 && location.getLatitude() <= 90)
						{
								latitude = location.getLatitude();
						}
						else
						{
								latitude = TUException.getDefaultErrorCode();
						}
						
						if(location.getLongitude() >= -180 && location.getLongitude() <= 180)
						{
								longitude	= location.getLongitude();
						}
						else
						{
								longitude	= TUException.getDefaultErrorCode();
						}						
						
						if(location.hasAltitude())
						{
								// Altitude and accuracy are truncated to whole meters, e.g. 12.7
								// is stored as 12.0.
								altitude	= (int) location.getAltitude();
						}
						else
						{
								altitude = TUException.getDefaultErrorCode();
						}
						
						if(location.hasSpeed())
						{
							speed	= location.getSpeed();
						}
						else
						{
								speed = TUException.getDefaultErrorCode();
						}
						
						if(location.hasBearing())
						{
								bearing	= location.getBearing();
						}
						else
						{
								bearing = TUException.getDefaultErrorCode();
						}				
						
						if(location.hasAccuracy())
						{
								accuracy 	= (int) location.getAccuracy();
						}
						else
						{
								accuracy = TUException.getDefaultErrorCode();
						}				
						
						if ( AppInfo2.isInLocationFilter( context))
						{
							// A fix is broadcast only if at least updateInterval minus 1 s has
							// passed. With the default, a gap of 899500 ms broadcasts and a gap of
							// 600000 ms does not.
							if ( (thisTime - lastBroadcastTime) >= (updateInterval - 1000L) )
							{
									//Broadcast our new location
									broadcastLocation( context);							
									lastBroadcastTime	= thisTime;
							}
							// This moves on every fix; the gap above is measured from the
							// previous broadcast.
							lastUpdateTime	= thisTime;					
						}
						else
						{
								// Marks the service stopped before stopping the SDK, so later
								// fixes are discarded.
								stopped = true;
								AutomatedCollector.stopSdk( false, true);
								return;
						}			
				}
				catch (Exception e)
				{
						Logger.log(LogLevel.WARNING.maxCode, logTag, "Error during updating location: " + e.getMessage(), e);
				}
		}	
	}
	private static void dispatchLocation( Context context, Location newInputLocation )
	{
		//Dispatch the location change to the queue.
	  SdkState.getLocationExecutor().execute( new LocationTask( context, newInputLocation));
	}	
	
	/**
	 * Only latitude and longitude are copied, and either may be the unset or invalid marker.
	 */
	static Location getLastKnownLocation(){
		
		Location lastKnownLocation = new Location("");
		lastKnownLocation.setLatitude(LocationService.getLatitude());
		lastKnownLocation.setLongitude(LocationService.getLongitude());
		return lastKnownLocation;
		
	}
	
	/**
	 * Fresh means connected, a fix received, and availability reported as true. While availability
	 * is false, a fix processed after lastConnectionTS still counts, unless lastConnectionTS is 0.
	 */
	protected static boolean isLocationFresh(long lastConnectionTS) {
        // The API must be connected.
        if(googleApiClient == null || !googleApiClient.isConnected())
        {
            return false;
        }
        
        // No location has been received yet.
        if(latitude == TUException.getDefaultErrorCode() || longitude == TUException.getDefaultErrorCode())
        {
            return false;
        }
        
        // Location is not available, but an update arrived after the last connection.
        if(!locationAvailable && lastConnectionTS != 0 && lastUpdateTime > lastConnectionTS)
        {
            return true;
        }
        
        return locationAvailable;
    }
	protected static int getPlayServicesVersion( Context context)
	{
			// Stays -1 when the package is missing or the lookup throws, so it compares below any
			// required version.
			int version	= -1;
			try
			{
					version	= context.getPackageManager().getPackageInfo( "com.google.android.gms", 0).versionCode;
			}
			catch(Exception e)
			{}
			return version;
	}
	
	/**
	 * Checks if the device's Google Play Service version is up to date or not.
	 * @param context the context used to query Google Play Services.
	 * @return true if Google Play Services is available and at least the required version.
	 */
	protected static boolean isPlayServicesUpToDate( Context context)
	{
			// Availability is checked first, so a missing or disabled Play Services returns false
			// without a version lookup.
			boolean valid	= false;
			try
			{
					if( GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable( context) != ConnectionResult.SUCCESS)
					{ return valid; }
					
					int deviceGooglePlayServiceVersion	= getPlayServicesVersion( context);
					
					if ( deviceGooglePlayServiceVersion  < minPlayServicesVersion ) { return valid; }
					valid	= true;
			}
			catch( Exception e )
			{
					Logger.log(LogLevel.WARNING.maxCode, logTag, "Error in isGooglePlayServiceVersionUpToDate.", e);
			}
			return valid;
		}
}
