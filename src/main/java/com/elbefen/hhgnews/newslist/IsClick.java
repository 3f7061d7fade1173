/*
 * Holds one list entry's id, click count text, an int named mitm and a clicked flag; the fields
 * are public and also exposed through plain getters and setters.
 */
package com.elbefen.hhgnews.newslist;

//已经点击列表
public class IsClick {
	public String id;
	public String clicknum;
	public int mitm;
	public boolean isclick;

	public int getMitm() {
		return mitm;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getClicknum() {
		return clicknum;
	}

	public void setClicknum(String clicknum) {
		this.clicknum = clicknum;
	}

	public void setMitm(int mitm) {
		this.mitm = mitm;
	}

	public boolean isIsclick() {
		return isclick;
	}

	public void setIsclick(boolean isclick) {
		this.isclick = isclick;
	}
}
