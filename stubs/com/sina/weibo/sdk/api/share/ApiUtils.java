// Stand-in for the Sina Weibo share SDK: the API level from which a Weibo client takes
// multi-message shares.
package com.sina.weibo.sdk.api.share;

public class ApiUtils {
	public static final int BUILD_INT_VER_2_2 = 10351;
}
