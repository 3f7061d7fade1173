/*
 * Both fields start as empty strings and change only through the setters, which store whatever
 * they are given.
 */
package com.elbefen.hhgnews.vchat;

/**
 * 视频房间里的一个用户：AnyChat的用户号和名字
 */
public class VideoRoleInfo {

	private String userID = "";
	private String name = "";

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
