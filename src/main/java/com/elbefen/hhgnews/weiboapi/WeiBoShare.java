/*
 * The constructor creates the share API with APP_KEY and registers the app before any request is
 * sent. Callers pick the sendMessage overload, with canSendMulMessage telling whether the
 * installed client supports multi-part messages; each request is tagged with the current time in
 * milliseconds as its transaction. The host activity has to forward its onActivityResult here so
 * the client's answer reaches onResponse, which shows a toast for success, cancel or failure.
 */
package com.elbefen.hhgnews.weiboapi;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.ApiUtils;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;

/**
 * 微博分享: sends a message through the Weibo share API; the result comes back through
 * onActivityResult.
 */
public class WeiBoShare implements IWeiboHandler.Response {
	public static final String APP_KEY = "hhgnews";
	/**
	 * 微博客户端支持多消息的最低版本: the SDK's lowest API level with multi-message support
	 */
	private static final int SUPPORT_MULTI_MESSAGE = ApiUtils.BUILD_INT_VER_2_2;
	private Activity activity;
	private IWeiboShareAPI mWeiboShareAPI;

	public WeiBoShare(Activity activity) {
		this.activity = activity;
		mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(activity, APP_KEY);
		mWeiboShareAPI.registerApp();
	}

	public boolean canSendMulMessage() {
		return mWeiboShareAPI.getWeiboAppSupportAPI() >= SUPPORT_MULTI_MESSAGE;
	}

	public void sendMessage(WeiboMultiMessage weiboMessage) {
		SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
		request.transaction = String.valueOf(System.currentTimeMillis());
		request.multiMessage = weiboMessage;
		// sendRequest returns false when the request could not be handed to the client; the toast
		// asks the user to check that Weibo is installed.
		if (!mWeiboShareAPI.sendRequest(activity, request)) {
			Toast.makeText(activity, "请检查您的手机是否安装了微博！", Toast.LENGTH_SHORT).show();
		}
	}

	public void sendMessage(WeiboMessage weiboMessage) {
		SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
		request.transaction = String.valueOf(System.currentTimeMillis());
		request.message = weiboMessage;
		if (!mWeiboShareAPI.sendRequest(activity, request)) {
			Toast.makeText(activity, "请检查您的手机是否安装了微博！", Toast.LENGTH_SHORT).show();
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results without data are ignored; otherwise the SDK parses the answer and calls
		// onResponse on this object.
		if (data != null) {
			mWeiboShareAPI.handleWeiboResponse(data, this);
		}
	}

	@Override
	public void onResponse(BaseResponse baseResp) {
		if (baseResp.errCode == BaseResponse.ERR_OK) {
			Toast.makeText(activity, "分享成功", Toast.LENGTH_SHORT).show();
		} else if (baseResp.errCode == BaseResponse.ERR_CANCEL) {
			Toast.makeText(activity, "取消分享", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(activity, "分享失败", Toast.LENGTH_SHORT).show();
		}
	}
}
