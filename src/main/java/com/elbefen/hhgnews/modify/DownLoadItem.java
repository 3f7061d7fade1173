/*
 * Holds one download's address, target path, file name, running flags and progress. Strings start
 * empty, flags false and numbers zero until the caller sets them.
 */
package com.elbefen.hhgnews.modify;

/**
 * 一个下载任务：地址、保存路径和下载状态
 */
public class DownLoadItem {

	private String downFileUrl = "";
	private String fileSdPath = "";
	private String downFileName = "";
	private boolean temp_downLoading = false;
	private boolean temp_downSuccess = false;
	private int temp_downMaxValues = 0;
	/**
	 * Kept as a long, so counts beyond the int range still fit.
	 */
	private long temp_downProgress = 0;

	public String getDownFileUrl() {
		return downFileUrl;
	}

	public void setDownFileUrl(String downFileUrl) {
		this.downFileUrl = downFileUrl;
	}

	public String getFileSdPath() {
		return fileSdPath;
	}

	public void setFileSdPath(String fileSdPath) {
		this.fileSdPath = fileSdPath;
	}

	public void setDownFileName(String downFileName) {
		this.downFileName = downFileName;
	}

	public void setTemp_downLoading(boolean temp_downLoading) {
		this.temp_downLoading = temp_downLoading;
	}

	public void setTemp_downSuccess(boolean temp_downSuccess) {
		this.temp_downSuccess = temp_downSuccess;
	}

	public void setTemp_downMaxValues(int temp_downMaxValues) {
		this.temp_downMaxValues = temp_downMaxValues;
	}

	public long getTemp_downProgress() {
		return temp_downProgress;
	}

	public void setTemp_downProgress(long temp_downProgress) {
		this.temp_downProgress = temp_downProgress;
	}
}
