/*
 * Stand-in for the Baidu location SDK's LocationClientOption: the settings of a LocationClient.
 * The stand-in client reads openGps, priority and scanSpan; the rest is only kept.
 */
package com.baidu.location;

public class LocationClientOption {
	/** Priority: ask the GPS provider before the network provider. */
	public static final int GpsFirst = 1;

	boolean openGps;
	String coorType;
	int scanSpan;
	int priority;
	String prodName;
	boolean disableCache;
	boolean poiExtraInfo;
	String addrType;

	public void setOpenGps(boolean open) {
		openGps = open;
	}

	public void setCoorType(String type) {
		coorType = type;
	}

	/** Milliseconds between reports; under 1000 a started client reports once. */
	public void setScanSpan(int span) {
		scanSpan = span;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setProdName(String name) {
		prodName = name;
	}

	public void disableCache(boolean disable) {
		disableCache = disable;
	}

	public void setPoiExtraInfo(boolean extra) {
		poiExtraInfo = extra;
	}

	public void setAddrType(String type) {
		addrType = type;
	}
}
