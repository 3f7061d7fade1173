/*
 * Stand-in for the Baidu map SDK's MapController: keeps the centre and the zoom level of its
 * MapView. Animations are not played; animateTo moves at once.
 */
package com.baidu.mapapi.map;

import android.os.Message;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController {
	static final int MIN_ZOOM = 3;
	static final int MAX_ZOOM = 19;

	private final MapView mapView;
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 12;
	boolean clickEnabled = true;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		if (point == null)
			return;
		center = point;
		mapView.refresh();
	}

	public int setZoom(int level) {
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
		mapView.refresh();
		return zoom;
	}

	public void enableClick(boolean enable) {
		clickEnabled = enable;
	}

	public void animateTo(GeoPoint point) {
		animateTo(point, null);
	}

	/** Moves to point, then sends msg (if any) as the end of the animation. */
	public void animateTo(GeoPoint point, Message msg) {
		setCenter(point);
		mapView.animationFinished();
		if (msg != null)
			msg.sendToTarget();
	}
}
