/*
 * A mutable latitude/longitude/accuracy holder; the constructor and reset() both set all three to
 * zero, and toString() prints them on one line.
 */
package com.autonavi.gelocator.api;

/**
 * <br>
 * class description：位置信息<br>
 * PS:Define the Location struct<br>
 */
final class LocationFix {
	public double latitude;
	public double longitude;
	public float accuracy;

	public LocationFix() {
		latitude = 0;
		longitude = 0;
		accuracy = 0;
	}

	public final void reset() {
		latitude = 0;
		longitude = 0;
		accuracy = 0;
	}
	
	public final String toString() {
		return "lat="+String.valueOf(latitude)+
			   "; lon="+String.valueOf(longitude)+
			   "; accuracy ="+String.valueOf(accuracy)+
			   ";\n";
	}
}
