package com.elbefen.hhgnews.datacontent;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * 地图上的一个地点：坐标、名称和地址
 */
public class PosData {

	private GeoPoint gp = null;
	private String name = "";
	private String address = "";

	public PosData(GeoPoint gp, String name, String address) {
		this.gp = gp;
		this.name = name;
		this.address = address;
	}

	public GeoPoint getGp() {
		return gp;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	public void setGp(GeoPoint gp) {
		this.gp = gp;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}
