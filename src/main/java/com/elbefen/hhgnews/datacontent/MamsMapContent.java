package com.elbefen.hhgnews.datacontent;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * 图层数据内容
 */
public class MamsMapContent {

	private String display = null;
	private String icon = null;
	private String title = null;
	private String content = null;
	private String group_tmp = null;
	/**
	 * refresh has a setter but no getter here, so this class only writes it.
	 */
	private int refresh = 0;
	/**
	 * gp is a Baidu map GeoPoint, stored by reference.
	 */
	private GeoPoint gp = null;
	private String color = null;
	private int marker = 0;

	/**
	 * Arguments come in the order display, title, content, icon, refresh, gp, marker, color,
	 * group_tmp, not the field order. Most of them are Strings, so swapping two of them still
	 * compiles.
	 */
	public MamsMapContent(String display, String title, String content,
			String icon, int refresh, GeoPoint gp, int marker, String color,
			String group_tmp) {
		this.display = display;
		this.title = title;
		this.content = content;
		this.icon = icon;
		this.refresh = refresh;
		this.gp = gp;
		this.marker = marker;
		this.color = color;
		this.group_tmp = group_tmp;
	}

	/**
	 * @return the group_tmp
	 */
	public String getGroup_tmp() {
		return group_tmp;
	}

	/**
	 * @param group_tmp
	 *            the group_tmp to set
	 */
	public void setGroup_tmp(String group_tmp) {
		this.group_tmp = group_tmp;
	}

	/**
	 * @return the content
	 */
	public String getContent() {
		return content;
	}

	/**
	 * @param content
	 *            the content to set
	 */
	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * @return the marker
	 */
	public int getMarker() {
		return marker;
	}

	/**
	 * @param marker
	 *            the marker to set
	 */
	public void setMarker(int marker) {
		this.marker = marker;
	}

	/**
	 * @return the display
	 */
	public String getDisplay() {
		return display;
	}

	/**
	 * @param display
	 *            the display to set
	 */
	public void setDisplay(String display) {
		this.display = display;
	}

	/**
	 * @return the gp
	 */
	public GeoPoint getGp() {
		return gp;
	}

	/**
	 * @param gp the gp to set
	 */
	public void setGp(GeoPoint gp) {
		this.gp = gp;
	}

	/**
	 * @return the icon
	 */
	public String getIcon() {
		return icon;
	}

	/**
	 * @param icon the icon to set
	 */
	public void setIcon(String icon) {
		this.icon = icon;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @param refresh the refresh to set
	 */
	public void setRefresh(int refresh) {
		this.refresh = refresh;
	}

	/**
	 * @return the color
	 */
	public String getColor() {
		return color;
	}

	/**
	 * @param color the color to set
	 */
	public void setColor(String color) {
		this.color = color;
	}
}
