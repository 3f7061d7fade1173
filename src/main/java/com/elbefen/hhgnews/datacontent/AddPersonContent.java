package com.elbefen.hhgnews.datacontent;

/**
 * One person that can be added to a conversation: id, name and face path.
 */
public class AddPersonContent {

	private long id = 0;
	
	private String name = "";
	
	private String facePath = "";

	public AddPersonContent(long id,String name,String facePath){
		this.id = id;
		this.name = name;
		this.facePath = facePath;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getFacePath() {
		return facePath;
	}
}
