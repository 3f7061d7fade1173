package com.elbefen.hhgnews.datacontent;

public class MamsPathContent {

	/**
	 * All fields start as "", but the constructor assigns whatever is passed, including null.
	 */
	private String path = "";
	private String pointtype = "";
	private String tabletype = "";
	private String classid = "";
	private String finaltype = "";
	private String appid = "";
	
	/**
	 * Note the order: finaltype comes before classid here, unlike the fields. All six are Strings,
	 * so swapped arguments compile without error.
	 */
	public MamsPathContent(String path,String pointtype,String tabletype,String finaltype,String classid,String appid){
		this.path = path;
		this.pointtype = pointtype;
		this.tabletype = tabletype;
		this.classid = classid;
		this.finaltype = finaltype;
		this.appid = appid;
	}
	
	/**
	 * @return the appid
	 */
	public String getAppid() {
		return appid;
	}

	/**
	 * @param appid the appid to set
	 */
	public void setAppid(String appid) {
		this.appid = appid;
	}

	/**
	 * @return the classid
	 */
	public String getClassid() {
		return classid;
	}

	/**
	 * @param classid the classid to set
	 */
	public void setClassid(String classid) {
		this.classid = classid;
	}

	/**
	 * @return the finaltype
	 */
	public String getFinaltype() {
		return finaltype;
	}

	/**
	 * @param finaltype the finaltype to set
	 */
	public void setFinaltype(String finaltype) {
		this.finaltype = finaltype;
	}


	/**
	 * @return the path
	 */
	public String getPath() {
		return path;
	}

	/**
	 * @param path the path to set
	 */
	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * @return the pointtype
	 */
	public String getPointtype() {
		return pointtype;
	}

	/**
	 * @param pointtype the pointtype to set
	 */
	public void setPointtype(String pointtype) {
		this.pointtype = pointtype;
	}

	/**
	 * @return the tabletype
	 */
	public String getTabletype() {
		return tabletype;
	}

	/**
	 * @param tabletype the tabletype to set
	 */
	public void setTabletype(String tabletype) {
		this.tabletype = tabletype;
	}
	
}
