package com.elbefen.hhgnews.datacontent;

/**
 * A ringtone: its shown name and its path or uri.
 */
public class RongsContent {

	private String name = "";
	
	private String path = "";

	public RongsContent(String name,String path){
		this.name = name;
		this.path = path;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}
}
