package com.elbefen.hhgnews.datacontent;

import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

public class ToolAppContent {

	private JSONObject data;
	
	private String packageName = "";
	
	private String apkurl = "";
	
	private String appName = "";
	
	private String apkmd5 = "";
	
	private String lable = "";
	
	private String apkiconurl = "";
	
	private View view;
	
	/**
	 * Reads package, url, md5, icon_url and label in that order. A missing key throws
	 * JSONException, which is caught: fields read before it keep their values and the rest stay
	 * "". A null data throws NullPointerException out of the constructor.
	 */
	public ToolAppContent(JSONObject data,View view){
		this.data = data;
		this.view = view;
		try {
			this.packageName = data.getString("package");
			this.apkurl = data.getString("url");
			this.apkmd5 = data.getString("md5");
			this.apkiconurl = data.getString("icon_url");
			this.lable = data.getString("label");
			this.appName = this.apkurl.substring(this.apkurl.lastIndexOf("/") + 1,this.apkurl.length());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return the data
	 */
	public JSONObject getData() {
		return data;
	}

	/**
	 * @param data the data to set
	 */
	public void setData(JSONObject data) {
		this.data = data;
	}

	/**
	 * @return the view
	 */
	public View getView() {
		return view;
	}

	/**
	 * @param view the view to set
	 */
	public void setView(View view) {
		this.view = view;
	}

	/**
	 * @return the packageName
	 */
	public String getPackageName() {
		return packageName;
	}

	/**
	 * @param packageName the packageName to set
	 */
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	/**
	 * @return the apkurl
	 */
	public String getApkurl() {
		return apkurl;
	}

	/**
	 * @param apkurl the apkurl to set
	 */
	public void setApkurl(String apkurl) {
		this.apkurl = apkurl;
	}

	/**
	 * @return the apkiconurl
	 */
	public String getApkiconurl() {
		return apkiconurl;
	}

	/**
	 * @param apkiconurl the apkiconurl to set
	 */
	public void setApkiconurl(String apkiconurl) {
		this.apkiconurl = apkiconurl;
	}

	/**
	 * @return the appName
	 */
	public String getAppName() {
		return appName;
	}

	/**
	 * @param appName the appName to set
	 */
	public void setAppName(String appName) {
		this.appName = appName;
	}

	/**
	 * @return the apkmd5
	 */
	public String getApkmd5() {
		return apkmd5;
	}

	/**
	 * @param apkmd5 the apkmd5 to set
	 */
	public void setApkmd5(String apkmd5) {
		this.apkmd5 = apkmd5;
	}

	/**
	 * @return the lable
	 */
	public String getLable() {
		return lable;
	}

	/**
	 * @param lable the lable to set
	 */
	public void setLable(String lable) {
		this.lable = lable;
	}
	
}
