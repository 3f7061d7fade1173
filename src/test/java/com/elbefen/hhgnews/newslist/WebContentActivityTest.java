/*
 * Loads an article into WebContentActivity and checks both the text shown and what sharing sends.
 * Expected values come from the server: first the opening item of the type-1 list, then that
 * item's article, a JSON array whose text parts start with "text:". The activity is started with
 * the extras a list item carries, and the content layout's text views are collected recursively.
 * Sharing is captured by putting a proxy in ApplicationApp.api that records each sendReq argument,
 * after a package named com.tencent.mm is registered with the package manager shadow.
 */
package com.elbefen.hhgnews.newslist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.StandIn;
import com.elbefen.hhgnews.helper.HttpGetHtml;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Version a0: an article is read from the server and what is shared is the article's. */
@RunWith(RobolectricTestRunner.class)
public class WebContentActivityTest {
	@Rule
	public StandIn standIn = StandIn.withStorageAndPhone();

	@Test
	public void showsTheArticleAndSharesIt() throws Exception {
		JSONObject item = new JSONObject(HttpGetHtml.getCookieHtmlData("http://" + ApplicationApp.ipAdd + "/cms/m/content.php?ajax&typeid=1&page=")
				.data).getJSONArray("list").getJSONObject(0);
		// The item's url is a path on the server; the activity gets the same path prefixed with
		// the server address.
		JSONArray article = new JSONArray(HttpGetHtml.getCookieHtmlData("http://" + ApplicationApp.ipAdd + item.getString("url")).data);
		String firstText = null;
		// Scans until the first "text:" part and drops that five-character prefix; with no such
		// part getString throws once i passes the end of the array.
		for (int i = 0; firstText == null; i++) {
			if (article.getString(i).startsWith("text:")) {
				firstText = article.getString(i).substring(5);
			}
		}
		Intent start = new Intent(RuntimeEnvironment.getApplication(), WebContentActivity.class);
		start.putExtra("url", "http://" + ApplicationApp.ipAdd + item.getString("url"));
		start.putExtra("title", item.getString("title"));
		start.putExtra("click", item.getString("click"));
		start.putExtra("pubdate", item.getString("stime"));
		start.putExtra("aid", item.getString("id"));
		start.putExtra("source", item.getString("source"));
		final WebContentActivity a = Robolectric.buildActivity(WebContentActivity.class, start).setup().get();
		final LinearLayout content = (LinearLayout) a.findViewById(R.id.mywebcontent);
		// Polled because the article is fetched after setup returns; the content only counts as
		// ready once it is visible and has more than two children.
		StandIn.waitFor(() -> content.getVisibility() == View.VISIBLE && content.getChildCount() > 2);
		List<String> shown = new ArrayList<String>();
		texts(content, shown);
		assertTrue(shown.toString(), shown.contains(item.getString("title")));
		// Body paragraphs are shown indented by eight spaces, so the expected string prepends them
		// to the raw text part.
		assertTrue(shown.toString(), shown.contains("        " + firstText));

		final List<BaseReq> sent = new ArrayList<BaseReq>();
		// Every call on the proxy reaches the handler; only sendReq calls add their request to
		// sent, and the handler's result is the add's boolean.
		ApplicationApp.api = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[] { IWXAPI.class },
				(proxy, m, args) -> m.getName().equals("sendReq") && sent.add((BaseReq) args[0]));
		PackageInfo wechat = new PackageInfo();
		wechat.packageName = "com.tencent.mm";
		shadowOf(a.getPackageManager()).installPackage(wechat);
		a.findViewById(R.id.content_but_share).performClick();
		Dialog share = ShadowDialog.getLatestDialog();
		share.findViewById(R.id.sharebut_weixin).performClick();
		// The first recorded request must be the WeChat message: the item's title, the first text
		// part as description, and the full article URL as the page object.
		SendMessageToWX.Req req = (SendMessageToWX.Req) sent.get(0);
		assertEquals(item.getString("title"), req.message.title);
		assertEquals(firstText, req.message.description);
		assertEquals("http://" + ApplicationApp.ipAdd + item.getString("url"), ((WXWebpageObject) req.message.mediaObject).webpageUrl);
	}

	/**
	 * Depth-first in child order: a TextView adds its text, a ViewGroup recurses into each child,
	 * and any other view adds nothing.
	 */
	private static void texts(View v, List<String> out) {
		if (v instanceof TextView) {
			out.add(((TextView) v).getText().toString());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
