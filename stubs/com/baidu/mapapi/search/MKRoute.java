/*
 * Stand-in for the Baidu search SDK's MKRoute. The stand-in search has no road data, so a route
 * is the straight line between its two ends.
 */
package com.baidu.mapapi.search;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MKRoute {
	private final GeoPoint start;
	private final GeoPoint end;

	MKRoute(GeoPoint start, GeoPoint end) {
		this.start = start;
		this.end = end;
	}
}
