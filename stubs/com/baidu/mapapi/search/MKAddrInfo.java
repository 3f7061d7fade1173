/*
 * Stand-in for the Baidu search SDK's MKAddrInfo: the answer to a reverse geocode.
 */
package com.baidu.mapapi.search;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MKAddrInfo {
	public String strAddr;
	public GeoPoint geoPt;
}
