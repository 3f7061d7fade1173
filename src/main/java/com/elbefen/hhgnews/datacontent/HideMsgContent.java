package com.elbefen.hhgnews.datacontent;

import org.json.JSONArray;

/**
 * Holds a JSON array together with the toid it belongs to. The array is stored by reference, so
 * later changes by the caller show through.
 */
public class HideMsgContent {

	private JSONArray contentArray = null;
	long toid = 0;
	
	public HideMsgContent(JSONArray contentArray,long toid){
		this.contentArray = contentArray;
		this.toid = toid;
	}

	/**
	 * @return the contentArray
	 */
	public JSONArray getContentArray() {
		return contentArray;
	}

	/**
	 * @param contentArray the contentArray to set
	 */
	public void setContentArray(JSONArray contentArray) {
		this.contentArray = contentArray;
	}

	/**
	 * @return the toid
	 */
	public long getToid() {
		return toid;
	}

	/**
	 * @param toid the toid to set
	 */
	public void setToid(long toid) {
		this.toid = toid;
	}

}
