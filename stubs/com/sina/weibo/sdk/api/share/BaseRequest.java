// Stand-in for the Sina Weibo share SDK's request base.
package com.sina.weibo.sdk.api.share;

public class BaseRequest {
	public String transaction;
}
