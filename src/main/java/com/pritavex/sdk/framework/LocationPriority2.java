/*
 * Pairs each constant with the matching Play services LocationRequest priority; getPriorityValue
 * returns that integer for LocationRequest.setPriority.
 */
package com.pritavex.sdk.framework;

import com.google.android.gms.location.LocationRequest;

enum LocationPriority2
{
		PRIORITY_BALANCED_POWER_ACCURACY( 	LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY),
		PRIORITY_HIGH_ACCURACY(								LocationRequest.PRIORITY_HIGH_ACCURACY),
		PRIORITY_LOW_POWER(										LocationRequest.PRIORITY_LOW_POWER),
		PRIORITY_NO_POWER(										LocationRequest.PRIORITY_NO_POWER);
		
		private final int priorityValue;
		
		LocationPriority2 ( int requestType)
		{
				this.priorityValue = requestType;
		}
		
		protected int getPriorityValue()
		{
				return this.priorityValue;
		}
}
