// Stand-in for the mapabc map SDK (com.mapabc.mapapi), which is not available here: a plain
// map with no tiles, on which overlays draw through a linear projection around the centre.
package com.mapabc.mapapi;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public int setZoom(int zoom) {
		mapView.zoom = Math.max(1, Math.min(19, zoom));
		mapView.requestLayout();
		mapView.invalidate();
		return mapView.zoom;
	}

	public void animateTo(GeoPoint point) {
		mapView.center = point;
		mapView.requestLayout();
		mapView.invalidate();
	}
}
