// Stand-in for the Sina Weibo share SDK (com.sina.weibo.sdk.api.share): there is no Weibo client
// here, so requests are not delivered and answer "not shared".
package com.sina.weibo.sdk.api.share;

import android.content.Context;

public class WeiboShareSDK {

	public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
		return new IWeiboShareAPI(appKey);
	}
}
