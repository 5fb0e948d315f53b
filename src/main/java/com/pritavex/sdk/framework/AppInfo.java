/*
 * Caches the app's package name and a "versionName(versionCode)" string for later lookups, using
 * unknownString as the not-loaded and failed marker. Each getter returns the cached static value
 * unless it still equals the marker, in which case it calls its loader. The version loader first
 * reads a stored preference and only queries the PackageManager when that preference is missing.
 * On that path it also saves the target SDK version. Any exception while loading yields the
 * marker.
 */
package com.pritavex.sdk.framework;

import android.content.Context;
import android.content.pm.PackageInfo;

class AppInfo
{
		/**
		 * The default error code rendered as text; both fields start at it, so the getters treat
		 * it as "not loaded yet".
		 */
		final static String unknownString		= String.valueOf( TUException.getDefaultErrorCode());
		
		/* Internal Fields */
		private static String packageName				= unknownString;
		private static String versionNameAndCode		= unknownString;
	
		protected static String getPackageName( Context cont)
		{
			if( packageName.equals( unknownString))
			{
				return loadPackageName( cont);
			}
			return packageName;
		}
		

		protected static String getVersionNameAndCode( Context cont	)
		{
			if( versionNameAndCode.equals( unknownString))
			{
					return loadVersionNameAndCode( cont );
			}
			return versionNameAndCode;
		}

		
		
		/* Initialization Methods */
		private static String loadPackageName( Context cont)
		{
				packageName	= cont.getPackageName();
				// A null or empty name resets the field to the marker, so the next getPackageName
				// call tries to load it again.
				if ( packageName == null || packageName.equals( ""))
				{
						packageName = unknownString; 
				}
				return packageName;
		}
		
		
		private static String loadVersionNameAndCode( Context cont )
		{
				String vnvc		= unknownString;
				
				try
				{
						vnvc					= SdkSettings.getStringPref( cont, "VersionNameAndVersionCode"); 	
						
						//A stored value of zero is treated as missing.
						if ( vnvc == null  || vnvc.equals( "0" )	)
						{
							// Runs only when no usable value is stored; both preferences are
							// written, so a later call can return the stored string directly.
							PackageInfo info  	= cont.getPackageManager().getPackageInfo(cont.getPackageName(), 0);
							vnvc										= formatVersion( info );										
	
					    SdkSettings.setStringPref( cont, "AppSDKTargetVersion", String.valueOf( info.applicationInfo.targetSdkVersion	) );
	
					    SdkSettings.setStringPref( cont, "VersionNameAndVersionCode", vnvc );
					    return  formatVersion( info );
						}						
				}
				catch (Exception e)
				{
							return unknownString;
				}			
				return vnvc;
		}
		
		protected static String formatVersion( PackageInfo packageInfo)
		{
			// For example, versionName "2.1" and versionCode 14 give "2.1(14)".
			return packageInfo.versionName + "(" + String.valueOf(packageInfo.versionCode) + ")";
		}
}
