package com.elbefen.hhgnews.datacontent;

import org.json.JSONObject;

/**
 * One node of the contacts group tree: its id and the JSON object that describes it.
 */
public class ContactsGroupContent {

	private String id = "";
	
	private JSONObject jsonObject = null;

	public ContactsGroupContent(String id,JSONObject jsonObject){
		this.id = id;
		this.jsonObject = jsonObject;
	}

	public JSONObject getJsonObject() {
		return jsonObject;
	}
}
