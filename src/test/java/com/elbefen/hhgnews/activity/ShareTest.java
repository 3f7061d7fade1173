package com.elbefen.hhgnews.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.StandIn;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.newslist.ShareIntegration;
import com.elbefen.mynciclib.dataget.DataInfServer;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Sharing an article hands the title, text, page and picture on screen to the share
 * channels; the click is counted through DataInfServer.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	StandIn standIn;
	/** what the app hands to WeChat's API (which answers as it does without a WeChat app) */
	static List<BaseReq> sent = new ArrayList<BaseReq>();

	/** the app's IWXAPI, recording each request before handing it on */
	static IWXAPI recording(final IWXAPI api) {
		sent.clear();
		return (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[] { IWXAPI.class },
				(proxy, m, args) -> {
					if (m.getName().equals("sendReq")) {
						sent.add((BaseReq) args[0]);
					}
					return m.invoke(api, args);
				});
	}

	@Before
	public void setUp() throws Exception {
		standIn = new StandIn().start();
		ApplicationApp.api = recording(ApplicationApp.api);
	}

	@After
	public void tearDown() {
		standIn.stop();
	}

	private static Object shared(String field) throws Exception {
		Field f = ShareIntegration.class.getDeclaredField(field);
		f.setAccessible(true);
		return f.get(ApplicationApp.shareSDK);
	}

	/** the article's first picture, once added (it is laid out with margins when it has loaded) */
	private static ImageView picture(LinearLayout content) {
		for (int i = 0; i < content.getChildCount(); i++) {
			if (content.getChildAt(i) instanceof ImageView) {
				return (ImageView) content.getChildAt(i);
			}
		}
		return null;
	}

	@Test
	public void articleIsSharedAsShown() throws Exception {
		String page = "http://" + ApplicationApp.ipAdd + "/cms/m/body.php?ajax&aid=101";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_WebContent.class);
		intent.putExtra("aid", "101").putExtra("url", page);
		Activity_WebContent screen = Robolectric.buildActivity(Activity_WebContent.class, intent).setup().get();
		final LinearLayout content = (LinearLayout) screen.findViewById(R.id.mywebcontent);
		StandIn.waitFor(() -> picture(content) != null
				&& ((LinearLayout.LayoutParams) picture(content).getLayoutParams()).topMargin == 50);
		String title = screen.titletext.getText().toString();
		String text = "";
		for (int i = content.getChildCount() - 1; i >= 0; i--) {
			if (content.getChildAt(i) instanceof TextView) {
				text = ((TextView) content.getChildAt(i)).getText().toString().trim();
			}
		}
		Bitmap picture = ((BitmapDrawable) picture(content).getDrawable()).getBitmap();

		screen.rightView.performClick();
		Intent counted = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DataInfServer.class.getName(), counted.getComponent().getClassName());
		assertEquals("share", counted.getStringExtra("clicktype"));

		Dialog choices = ShadowDialog.getLatestDialog();
		choices.findViewById(R.id.sharebut_weixin).performClick();
		choices.findViewById(R.id.sharebut_weixinpyq).performClick();
		assertEquals(2, sent.size());
		for (int i = 0; i < 2; i++) {
			SendMessageToWX.Req req = (SendMessageToWX.Req) sent.get(i);
			assertEquals(i, req.scene);
			assertEquals(title, req.message.title);
			assertEquals(text, req.message.description);
			assertEquals(page, ((WXWebpageObject) req.message.mediaObject).webpageUrl);
		}
		// the picture on screen (and its address, for QQ) is the one WeChat's and Weibo's thumbnails are made from
		assertSame(picture, shared("bitmap"));
		assertEquals("http://" + ApplicationApp.ipAdd + "/uploads/news1.jpg", shared("imgUrl"));

		// QQ and Weibo: no share service here, and the user is told so
		choices.findViewById(R.id.sharebut_QQ).performClick();
		StandIn.waitFor(() -> "取消分享".equals(ShadowToast.getTextOfLatestToast()));
		choices.findViewById(R.id.sharebut_weibo).performClick();
		assertEquals("请检查您的手机是否安装了微博！", ShadowToast.getTextOfLatestToast());
	}
}
