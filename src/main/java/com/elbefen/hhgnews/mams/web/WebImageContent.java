/*
 * Holds the state of one image to download: its URL, its relative and absolute storage paths, the
 * content view with its progress text, the loaded size, and flags for downloaded and downloading.
 */
package com.elbefen.hhgnews.mams.web;

import android.view.View;
import android.widget.TextView;

import com.elbefen.hhgnews.R;

/**
 * 图片文件内容类
 * */
public class WebImageContent {
	private String imageUrl = "";//图片的地址
	private String filename = "";//图片存储的相对路径
	/**
	 * Stays null until set, while the URL and relative path start as empty strings.
	 */
	private String imagepath = null;//图片存储的绝对路径
	private View 	view = null;//内容布局
	private TextView proTView = null;//显示下载进度
	private int  loadsize = 0;
	private boolean isload = false;//是否已下载
	private boolean isloading = false;//标记是否正在下载
	/**
	 * Starts at 1.0f and changes only through setOriginalsize.
	 */
	private float originalsize = 1.0f;
	
	public WebImageContent( String imageUrl, String filename) {
		super();
		this.imageUrl = imageUrl;
		this.filename = filename;
	}

	public int getLoadsize() {
		return loadsize;
	}

	public void setLoadsize(int loadsize) {
		this.loadsize = loadsize;
	}

	public View getView() {
		return view;
	}
	
	public void setView(View view) {
		this.view = view;
		// The view must contain a protv TextView; getTextView returns null until setView has been
		// called.
		proTView = (TextView)(view.findViewById(R.id.protv));
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}
	
	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public TextView getTextView() {
		return proTView;
	}

	public String getImagepath() {
		return imagepath;
	}

	public void setImagepath(String imagepath) {
		this.imagepath = imagepath;
	}

	public boolean isIsload() {
		return isload;
	}

	public void setIsload(boolean isload) {
		this.isload = isload;
	}

	public boolean isIsloading() {
		return isloading;
	}

	public void setIsloading(boolean isloading) {
		this.isloading = isloading;
	}

	public float getOriginalsize() {
		return originalsize;
	}

	public void setOriginalsize(float originalsize) {
		this.originalsize = originalsize;
	}
}
