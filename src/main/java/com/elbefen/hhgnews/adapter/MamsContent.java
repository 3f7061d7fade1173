/*
 * Holds one tile's id, its type string and the JSON object from which AppListViewAdapter reads the
 * "name", "iconhash", "iconurl", "type" and "mams_action" keys.
 */
package com.elbefen.hhgnews.adapter;

import org.json.JSONObject;

public class MamsContent {
	
	private String id = "";
	private JSONObject datacon = null;
	private String type = "";
	
	public MamsContent(String id,JSONObject datacon,String type){
		this.id = id;
		this.datacon = datacon;
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public JSONObject getDatacon() {
		return datacon;
	}

	public void setDatacon(JSONObject datacon) {
		this.datacon = datacon;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	
	
}
