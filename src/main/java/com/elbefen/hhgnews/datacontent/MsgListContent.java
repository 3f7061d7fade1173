/*
 * Value holder for one conversation row; only name and unread can change after construction, so a
 * list can rename an entry or reset its unread count in place.
 */
package com.elbefen.hhgnews.datacontent;

/**
 * One conversation of the message list (a row of MsgGroupList).
 */
public class MsgListContent {

	private long id = 0;
	
	/**
	 * Kind of conversation as a number; this class gives the values no meaning.
	 */
	private int type = 0;
	
	private long time = 0;
	
	private String name = "";
	
	private String sendgroup = "";
	
	private String lastmessage = "";
	
	private String facepath = "";
	
	/**
	 * Kept apart from unread; this class does not tie the two together.
	 */
	private int count = 0;
	
	private int unread = 0;

	public MsgListContent(long id,int type,long time,String name,String sendgroup,String lastmessage,String facepath,int count,int unread){
		this.id = id;
		this.type = type;
		this.time = time;
		this.name = name;
		this.sendgroup = sendgroup;
		this.lastmessage = lastmessage;
		this.facepath = facepath;
		this.count = count;
		this.unread = unread;
	}

	public long getId() {
		return id;
	}

	public int getType() {
		return type;
	}

	public long getTime() {
		return time;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSendgroup() {
		return sendgroup;
	}

	public String getLastmessage() {
		return lastmessage;
	}

	public String getFacepath() {
		return facepath;
	}

	public int getCount() {
		return count;
	}

	public int getUnread() {
		return unread;
	}

	/**
	 * Changes only this object; nothing here writes to the database.
	 */
	public void setUnread(int unread) {
		this.unread = unread;
	}
}
