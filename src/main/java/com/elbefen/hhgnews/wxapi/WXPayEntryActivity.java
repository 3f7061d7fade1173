/*
 * handleIntent passes the WeChat result to onResp; when the intent is not one it handles, the
 * screen closes at once. Any response closes it, but only a payment response is broadcast,
 * restricted to this package, with the error code as a string.
 */
package com.elbefen.hhgnews.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.elbefen.hhgnews.ApplicationApp;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * 微信支付结果: WeChat opens this screen with the result; it is broadcast as
 * getPackageName()+".wxpay" with extras payid (the order sent last) and payresult (0 paid, -2
 * cancelled, other failed).
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	/**
	 * Echoed into the broadcast as payid; nothing here sets it, so it holds whatever was stored
	 * before the result arrived.
	 */
	public static String payid = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!ApplicationApp.shareSDK.wxapi.handleIntent(getIntent(), this)) {
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps getIntent in line with the newest result when the activity is reused.
		setIntent(intent);
		ApplicationApp.shareSDK.wxapi.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			Intent intent = new Intent(getPackageName() + ".wxpay");
			intent.setPackage(getPackageName());
			intent.putExtra("payid", payid);
			intent.putExtra("payresult", "" + resp.errCode);
			sendBroadcast(intent);
		}
		finish();
	}
}
