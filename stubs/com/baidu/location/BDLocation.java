/*
 * Stand-in for the Baidu location SDK's BDLocation: one position report. getLocType() is 61 for
 * a GPS fix, 161 for a network fix and 62 when no position could be had.
 */
package com.baidu.location;

public class BDLocation {
	private final int locType;
	private final double latitude;
	private final double longitude;
	private final float radius;
	private final float derect;
	private final String time;
	private final String addrStr;

	BDLocation(int locType, double latitude, double longitude, float radius, float derect,
			String time, String addrStr) {
		this.locType = locType;
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
		this.derect = derect;
		this.time = time;
		this.addrStr = addrStr;
	}

	public int getLocType() {
		return locType;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/** Accuracy radius in metres. */
	public float getRadius() {
		return radius;
	}

	/** Direction of travel, degrees from north. */
	public float getDerect() {
		return derect;
	}

	public String getTime() {
		return time;
	}

	/** The stand-in has no address server: always null, the callers then reverse geocode. */
	public String getAddrStr() {
		return addrStr;
	}
}
