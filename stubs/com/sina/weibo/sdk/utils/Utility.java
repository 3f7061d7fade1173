/*
 * Stand-in for the Sina Weibo SDK's Utility: the GUID that names a share's media object.
 */
package com.sina.weibo.sdk.utils;

import java.util.UUID;

public class Utility {
	public static String generateGUID() {
		return UUID.randomUUID().toString();
	}
}
