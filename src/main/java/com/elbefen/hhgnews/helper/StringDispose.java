package com.elbefen.hhgnews.helper;

public class StringDispose {
	/** @Description: string 是null, empty, "null" 均返回true
	 * @param content 字符串
	 * @return _boolean 字符串是否空
	 */
	public static boolean StringIsEmpty(String content) {
		if (content == null||content.isEmpty()||content.equals("null"))
			return true;
		return false;
	}
}
