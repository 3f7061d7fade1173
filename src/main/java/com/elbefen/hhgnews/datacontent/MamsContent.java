package com.elbefen.hhgnews.datacontent;

import org.json.JSONObject;

/**
 * Holds one JSON object with its id and type. The constructor overwrites the "" and null defaults,
 * so null can come in from the caller.
 */
public class MamsContent {

	private String id = "";
	
	private JSONObject datacon = null;
	
	private String type = "";

	public MamsContent(String id,JSONObject datacon,String type){
		this.id = id;
		this.datacon = datacon;
		this.type = type;
	}
	
	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return the datacon
	 */
	public JSONObject getDatacon() {
		return datacon;
	}

	/**
	 * @param datacon the datacon to set
	 */
	public void setDatacon(JSONObject datacon) {
		this.datacon = datacon;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}
	
}
