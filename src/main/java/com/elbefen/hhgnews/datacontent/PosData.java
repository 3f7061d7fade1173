package com.elbefen.hhgnews.datacontent;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * One place of the position lists: its point (may be null), name and address.
 */
public class PosData {

	private GeoPoint gp = null;
	
	private String name = "";
	
	private String address = "";

	public PosData(GeoPoint gp,String name,String address){
		this.gp = gp;
		this.name = name;
		this.address = address;
	}

	public GeoPoint getGp() {
		return gp;
	}

	public void setGp(GeoPoint gp) {
		this.gp = gp;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}
