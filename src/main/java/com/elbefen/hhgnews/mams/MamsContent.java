/*
 * Holds one item of a data set as parsed in MamsActivity2: its id, node id, display strings and an
 * optional JSON object from the reply's "copy" field. Every value is set once by the constructor
 * and read through getters.
 */
package com.elbefen.hhgnews.mams;

import org.json.JSONObject;

/**
 * 监控集合里的一条数据：标题、内容、标签、图标、颜色和可跳转的链接
 */
public class MamsContent {

	private long id = 0;
	private String classId = "";
	private String title = "";
	private String contents = "";
	private String label = "";
	private String icon = "";
	private String color = "";
	private String backcolor = "";
	private String url = "";
	private String link_name = "";
	/**
	 * Null when the reply item has no "copy" object, since optJSONObject returns null then.
	 */
	private JSONObject copy_jsonObj = null;

	/**
	 * MamsActivity2 passes the reply keys id, classid, title, contents, label, icon, color,
	 * backcolor, url, link_name and copy in this order.
	 */
	public MamsContent(long id, String classId, String title, String contents, String label,
			String icon, String color, String backcolor, String url, String link_name,
			JSONObject copy_jsonObj) {
		this.id = id;
		this.classId = classId;
		this.title = title;
		this.contents = contents;
		this.label = label;
		this.icon = icon;
		this.color = color;
		this.backcolor = backcolor;
		this.url = url;
		this.link_name = link_name;
		this.copy_jsonObj = copy_jsonObj;
	}

	public long getId() {
		return id;
	}

	public String getClassId() {
		return classId;
	}

	public String getTitle() {
		return title;
	}

	public String getContents() {
		return contents;
	}

	public String getLabel() {
		return label;
	}

	public String getIcon() {
		return icon;
	}

	public String getColor() {
		return color;
	}

	public String getBackcolor() {
		return backcolor;
	}

	public String getUrl() {
		return url;
	}

	public String getLink_name() {
		return link_name;
	}

	public JSONObject getCopy_jsonObj() {
		return copy_jsonObj;
	}
}
