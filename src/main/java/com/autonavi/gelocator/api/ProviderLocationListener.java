/*
 * Copies each location update into lbsManager. GPS-provider fixes overwrite gpsFix and
 * network-provider fixes overwrite networkFix, so each holds only its own provider's latest
 * position and accuracy. Updates from any other provider, and all provider status callbacks, are
 * ignored.
 */
package com.autonavi.gelocator.api;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

final class ProviderLocationListener implements LocationListener
{
	private LbsManager lbsManager;
	
	ProviderLocationListener(LbsManager lbsManager)
	{
		this.lbsManager = lbsManager;
	}
	
	public final void onLocationChanged(Location location)
	{
		if(location.getProvider().equals(android.location.LocationManager.GPS_PROVIDER))
		{    
			// reset() zeros the slot first, then all three fields are written from the same
			// Location.
			lbsManager.gpsFix.reset();
	    	lbsManager.gpsFix.latitude = location.getLatitude();
	    	lbsManager.gpsFix.longitude = location.getLongitude();
	    	lbsManager.gpsFix.accuracy = location.getAccuracy();
		}					
		else if(location.getProvider().equals(android.location.LocationManager.NETWORK_PROVIDER))
		{
			lbsManager.networkFix.reset();
			lbsManager.networkFix.latitude = location.getLatitude();
			lbsManager.networkFix.longitude = location.getLongitude();
			lbsManager.networkFix.accuracy = location.getAccuracy();
		}
	}
	public final void onProviderEnabled(String provider) 
	{
	}
	public final void onProviderDisabled(String provider)
	{
	}
	public final void onStatusChanged(String provider, int status, Bundle extras) 
	{
	}    
}
