/*
 * Treats null, the empty string and the literal text "null" all as empty.
 */
package com.elbefen.mynciclib.helper;

/**
 * 字符串工具类
 */
public class ElbefenString
{

	/**
	 * 判断是否为空，字符串"null"也视为空
	 *
	 * @param content
	 * @return
	 */
	public static boolean isEmpty(String content)
	{
		if (content == null || content.isEmpty()|| content.equals("null"))
		{
			return true;
		}
		return false;
	}
}
