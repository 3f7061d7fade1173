/*
 * Stand-in for the Baidu search SDK's MKRoute. The stand-in search has no road data, so a route
 * is the straight line between its two ends, with that line's length in metres.
 */
package com.baidu.mapapi.search;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MKRoute {
	private final GeoPoint start;
	private final GeoPoint end;
	private final int distance;

	MKRoute(GeoPoint start, GeoPoint end) {
		this.start = start;
		this.end = end;
		// great-circle distance (haversine) on a sphere of the earth's mean radius
		double lat1 = Math.toRadians(start.getLatitudeE6() / 1e6);
		double lat2 = Math.toRadians(end.getLatitudeE6() / 1e6);
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians((end.getLongitudeE6() - start.getLongitudeE6()) / 1e6);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		this.distance = (int) Math.round(2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(a))));
	}

	/** Length of the route in metres. */
	public int getDistance() {
		return distance;
	}
}
