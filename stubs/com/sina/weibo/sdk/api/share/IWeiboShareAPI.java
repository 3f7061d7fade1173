// Stand-in for the Sina Weibo share SDK: no Weibo client is installed, so getWeiboAppSupportAPI
// answers -1, sendRequest delivers nothing and returns false, and a response is "failed".
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Intent;

public class IWeiboShareAPI {
	private String appKey;

	IWeiboShareAPI(String appKey) {
		this.appKey = appKey;
	}

	public boolean registerApp() {
		return appKey != null && appKey.length() > 0;
	}

	public int getWeiboAppSupportAPI() {
		return -1;
	}

	public boolean sendRequest(Activity activity, BaseRequest request) {
		return false;
	}

	public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response response) {
		BaseResponse resp = new BaseResponse();
		resp.errCode = BaseResponse.ERR_FAIL;
		resp.errMsg = "no Weibo client";
		response.onResponse(resp);
		return true;
	}
}
