// Stand-in for the Sina Weibo share SDK's response: its error code and message.
package com.sina.weibo.sdk.api.share;

public class BaseResponse {
	public static final int ERR_OK = 0;
	public static final int ERR_CANCEL = 1;
	public static final int ERR_FAIL = 2;
	public int errCode;
	public String errMsg;
}
