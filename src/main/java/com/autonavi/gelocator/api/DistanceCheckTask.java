/*
 * On each run, measures how far lbsManager's current location has moved from
 * lbsManager.lastLocation, and passes the new location to the listener when the move reaches
 * minDistance.
 */
package com.autonavi.gelocator.api;

import android.location.Location;
import android.location.LocationListener;

import java.util.TimerTask;

final class DistanceCheckTask extends TimerTask
{
	
	private LbsManager lbsManager = null;
	private LocationListener listener = null;
	private float minDistance =0 ;
	
	public DistanceCheckTask(LbsManager lbsManager, LocationListener listener, float minDistance)
	{
		this.lbsManager = lbsManager;
	    this.listener = listener;
	    this.minDistance = minDistance;
	}
	
	public final void run()
	{
		Location nowLocation = lbsManager.getNowLocation();

		if(nowLocation != null)
		{
			float[] distance = new float[3];
			/* 计算两次最优位置的距离 */ 
			android.location.Location.distanceBetween(nowLocation.getLatitude(), 
					nowLocation.getLongitude(), 
					lbsManager.lastLocation.getLatitude(), 
					lbsManager.lastLocation.getLongitude(),
					distance);
			// lastLocation advances on every run, even when no callback fires, so each run
			// compares only against the previous run; with minDistance 50, two 30 m steps never
			// fire.
			lbsManager.lastLocation = nowLocation;

			if (distance[0] >= minDistance) 
			{
				listener.onLocationChanged(nowLocation);
	        }   
	    }
	}
}
