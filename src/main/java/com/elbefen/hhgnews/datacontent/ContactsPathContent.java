package com.elbefen.hhgnews.datacontent;

/**
 * One step of the path shown above the contacts group list: its label and group id.
 */
public class ContactsPathContent {

	private String path = "";
	
	private long groupid = 0;

	public ContactsPathContent(String path,long groupid){
		this.path = path;
		this.groupid = groupid;
	}

	public String getPath() {
		return path;
	}

	public long getGroupid() {
		return groupid;
	}
}
