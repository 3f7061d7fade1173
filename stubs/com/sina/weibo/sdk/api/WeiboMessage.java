/*
 * Stand-in for the Sina Weibo SDK's WeiboMessage: a share holding one media object.
 */
package com.sina.weibo.sdk.api;

public class WeiboMessage {
	public WebpageObject mediaObject;
}
