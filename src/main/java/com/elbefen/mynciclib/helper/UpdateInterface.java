/*
 * Single-method callback for an update check, where an empty string in place of the reply marks a
 * failure.
 */
package com.elbefen.mynciclib.helper;

/**
 * 更新检查回调，data为服务器返回的JSON字符串，失败时为""
 */
public interface UpdateInterface {
	public void getUpdateContent(String data);
}
