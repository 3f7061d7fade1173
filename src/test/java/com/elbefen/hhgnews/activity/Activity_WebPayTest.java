/*
 * Checks that a web page's pay request becomes a WeChat PayReq filled from the server's order.
 * WeChat's answer goes back through WXPayEntryActivity: a cancel leaves the page open, and a
 * success shows a toast and closes the page. setUp logs in and wraps the WeChat API so each
 * request it sends is recorded in ShareTest.sent.
 */
package com.elbefen.hhgnews.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.StandIn;
import com.elbefen.hhgnews.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * A web page's WeChat Pay order goes to WeChat, and WeChat's answer reaches the page.
 */
@RunWith(RobolectricTestRunner.class)
public class Activity_WebPayTest {
	StandIn standIn;
	Application app;
	Activity_Web web;

	@Before
	public void setUp() throws Exception {
		standIn = new StandIn().start();
		app = RuntimeEnvironment.getApplication();
		// Paying needs a logged-in user, so the test stops here unless login returns 0.
		assertEquals(0, Robolectric.buildActivity(Activity_Login.class).create().get().login("13800000001", "123456"));
		ApplicationApp.shareSDK.wxapi = ShareTest.recording(ApplicationApp.shareSDK.wxapi);
	}

	@After
	public void tearDown() {
		standIn.stop();
	}

	/** opens a web page and lets its script ask to pay the order */
	private PayReq payFromPage(String order) throws Exception {
		Intent intent = new Intent(app, Activity_Web.class);
		intent.putExtra("url", "http://" + ApplicationApp.ipAdd + "/web/notice.html").putExtra("title", "pay");
		web = Robolectric.buildActivity(Activity_Web.class, intent).setup().get();
		WebView page = (WebView) web.findViewById(R.id.webview);
		((Activity_Web.JavascriptInterface) shadowOf(page).getJavascriptInterface("elbefen")).wxpay_app_callback(order);
		StandIn.waitFor(() -> !ShareTest.sent.isEmpty());
		// recording() clears the list in setUp, so index 0 is this page's request.
		return (PayReq) ShareTest.sent.get(0);
	}

	/** WeChat's answer to the pay request, as WeChat hands it to the app */
	private void answer(PayReq req, int errCode) {
		PayResp resp = new PayResp();
		resp.errCode = errCode;
		// The answer carries the request's prepayId so that it matches the order that was sent.
		resp.prepayId = req.prepayId;
		Bundle b = new Bundle();
		resp.toBundle(b);
		MMessageActV2.Args args = new MMessageActV2.Args();
		args.targetPkgName = app.getPackageName();
		args.targetClassName = WXPayEntryActivity.class.getName();
		args.bundle = b;
		// The SDK starts WXPayEntryActivity of this package with the bundle; Robolectric only
		// records that start.
		MMessageActV2.send(app, args);
		// WeChat marks its answers with its token
		Intent fromWeChat = shadowOf(app).getNextStartedActivity().putExtra("wx_token_key", "com.tencent.mm.openapi.token");
		// The recorded intent is used to build WXPayEntryActivity, and the main looper is idled so
		// its posted work reaches the page.
		Robolectric.buildActivity(WXPayEntryActivity.class, fromWeChat).setup();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void pageOrderIsPaidThroughWeChat() throws Exception {
		PayReq req = payFromPage("5001");
		// The expected order fields are read from the same orders.json entry the server answers
		// with for order 5001.
		JSONObject order = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data/orders.json")), "UTF-8"))
				.getJSONObject("5001");
		assertEquals(order.getString("appid"), req.appId);
		assertEquals(order.getString("partnerid"), req.partnerId);
		assertEquals(order.getString("prepayid"), req.prepayId);
		assertEquals(order.getString("package"), req.packageValue);
		assertEquals(order.getString("noncestr"), req.nonceStr);
		assertEquals(order.getString("timestamp"), req.timeStamp);
		assertEquals(order.getString("sign"), req.sign);

		// not paid (cancelled): the page stays open
		answer(req, PayResp.ErrCode.ERR_USER_CANCEL);
		assertNull(ShadowToast.getTextOfLatestToast());
		assertFalse(web.isFinishing());
	}

	@Test
	public void paidAnswerClosesThePage() throws Exception {
		// A successful answer must show the success toast and finish the web page.
		answer(payFromPage("5001"), PayResp.ErrCode.ERR_OK);
		assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
		assertTrue(web.isFinishing());
	}
}
