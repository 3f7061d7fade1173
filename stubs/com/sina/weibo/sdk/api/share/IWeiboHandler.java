// Stand-in for the Sina Weibo share SDK's response callback.
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {

	public interface Response {
		public void onResponse(BaseResponse baseResp);
	}
}
