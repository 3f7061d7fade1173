/*
 * Stand-in for the Sina Weibo SDK's WeiboMultiMessage: a share holding a media object.
 */
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
	public WebpageObject mediaObject;
}
