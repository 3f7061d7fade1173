/*
 * Groups a list of MamsMapContent items with one shared display string and colour, held in public
 * fields set by the constructor.
 */
package com.elbefen.hhgnews.datacontent;

import java.util.List;

/**
 * 图层数据内容
 */
public class MamsMapLayContent {
	public List<MamsMapContent> data = null;
	public String display = "";
	public String color = "";

	public MamsMapLayContent(List<MamsMapContent> data, String display,
			String color) {
		this.data = data;
		this.display = display;
		this.color = color;
	}
}
