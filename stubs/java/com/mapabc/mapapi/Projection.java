// Stand-in for the mapabc map SDK (com.mapabc.mapapi), which is not available here: a plain
// map with no tiles, on which overlays draw through a linear projection around the centre.
package com.mapabc.mapapi;

import android.graphics.Point;

/** Maps points linearly around the map's centre: 256 * 2^zoom pixels cover 360 degrees. */
public class Projection {
	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	private double degreesPerPixel() {
		return 360.0 / (256.0 * Math.pow(2, mapView.zoom));
	}

	public GeoPoint fromPixels(int x, int y) {
		double d = degreesPerPixel();
		double lat = mapView.center.getLatitudeE6() / 1E6 - (y - mapView.getHeight() / 2.0) * d;
		double lon = mapView.center.getLongitudeE6() / 1E6 + (x - mapView.getWidth() / 2.0) * d;
		return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null)
			out = new Point();
		double d = degreesPerPixel();
		out.x = (int) Math.round(mapView.getWidth() / 2.0 + (in.getLongitudeE6() - mapView.center.getLongitudeE6()) / 1E6 / d);
		out.y = (int) Math.round(mapView.getHeight() / 2.0 - (in.getLatitudeE6() - mapView.center.getLatitudeE6()) / 1E6 / d);
		return out;
	}
}
