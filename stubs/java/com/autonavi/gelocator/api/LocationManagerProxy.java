// Stand-in for the missing parts of the autonavi location SDK (com.autonavi.gelocator.api); the
// SDK's own classes in src/main/java gather the fixes, cells and access points.
package com.autonavi.gelocator.api;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;

import java.util.Timer;

public class LocationManagerProxy {
	private static LocationManagerProxy instance;
	private final LbsManager lbsManager;
	private Timer timer;

	private LocationManagerProxy(Context context) {
		lbsManager = new LbsManager(context);
	}

	public static synchronized LocationManagerProxy getInstance(Context context) {
		if (instance == null)
			instance = new LocationManagerProxy(context.getApplicationContext());
		return instance;
	}

	/** Checks the position every minTime ms and reports it once it moved minDistance metres. */
	public void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener) {
		removeUpdates(listener);
		timer = new Timer();
		timer.schedule(new DistanceCheckTask(lbsManager, listener, minDistance), minTime, minTime);
	}

	public Location getCurrentLocation(String provider) {
		return lbsManager.getNowLocation();
	}

	public void removeUpdates(LocationListener listener) {
		if (timer != null)
			timer.cancel();
		timer = null;
	}

	public void destroy() {
		removeUpdates(null);
		lbsManager.destroy();
		synchronized (LocationManagerProxy.class) {
			if (instance == this)
				instance = null;
		}
	}
}
