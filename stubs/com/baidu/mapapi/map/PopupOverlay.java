/*
 * Stand-in for the Baidu map SDK's PopupOverlay. The callers show their own popup views as
 * children of the MapView, so this one only knows whether it is hidden.
 */
package com.baidu.mapapi.map;

public class PopupOverlay extends Overlay {
	private final MapView mapView;
	private final PopupClickListener listener;
	private boolean hidden = true;

	public PopupOverlay(MapView mapView, PopupClickListener listener) {
		this.mapView = mapView;
		this.listener = listener;
	}

	public void hidePop() {
		hidden = true;
	}
}
