/*
 * Stand-in for the Baidu map SDK's ItemizedOverlay: a list of marked items. The stand-in
 * MapView hands each tap to onTap(GeoPoint, MapView), which finds the item under the tap and
 * calls onTap(index).
 */
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

import android.graphics.drawable.Drawable;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final List<Item> items = new ArrayList<Item>();
	private final Drawable marker;
	private final MapView mapView;

	public ItemizedOverlay(Drawable marker, MapView mapView) {
		this.marker = marker;
		this.mapView = mapView;
	}

	public void addItem(Item item) {
		items.add(item);
	}

	public Item getItem(int index) {
		return createItem(index);
	}

	protected Item createItem(int index) {
		return items.get(index);
	}

	public int size() {
		return items.size();
	}

	protected boolean onTap(int index) {
		return false;
	}

	public boolean onTap(GeoPoint pt, MapView mapView) {
		for (int i = 0; i < size(); i++) {
			Item item = getItem(i);
			if (item != null && mapView.isNear(item.getPoint(), pt)) {
				return onTap(i);
			}
		}
		return false;
	}
}
