/*
 * Covers four older screens, each against the StubServer with permissions granted. TheMoreActivity
 * builds its grid from the channel JSON cached in arraydata.obj. InterceptWebActivity, after a
 * login stored in ApplicationApp, loads its loadUrl extra and shows the server's JSON reply.
 * ImgPreviewActivity pages through a JSON array of picture urls passed as the imgurl extra.
 * TestMainActivity loads a fixed url into a WebView found by walking its views.
 */
package com.elbefen.hhgnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.elbefen.hhgnews.helper.HttpGetHtml;
import com.elbefen.hhgnews.newslist.SaveForFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** Version a0's other news screens: the channel grid, the page fetched with the login cookies, the picture pager, the test page. */
@RunWith(RobolectricTestRunner.class)
public class OlderNewsScreensTest {
	@Rule
	public StandIn standIn = StandIn.withStorageAndPhone();

	@Test
	public void moreGridShowsTheCachedChannels() throws Exception {
		// The channel list is fetched from the server and saved under the same file name
		// StartDataActivity writes, so the grid has it when the activity is created.
		String channels = HttpGetHtml.getCookieHtmlData("http://" + ApplicationApp.ipAdd + "/cms/m/typename.php").data;
		new SaveForFile().savefile(RuntimeEnvironment.getApplication(), channels, "arraydata.obj");
		TheMoreActivity a = Robolectric.buildActivity(TheMoreActivity.class).setup().get();
		GridView grid = (GridView) a.findViewById(R.id.myGridView1);
		JSONArray served = new JSONArray(channels);
		// One grid cell per channel, and cell 1 is a Button labelled with entry 1's typename.
		assertEquals(served.length(), grid.getAdapter().getCount());
		assertEquals(served.getJSONObject(1).getString("typename"), ((Button) grid.getAdapter().getView(1, null, grid)).getText().toString());
	}

	@Test
	public void interceptPageIsFetchedWithTheLoginCookies() throws Exception {
		// logIn stores the uid and security code in ApplicationApp before the activity starts, so
		// its request carries the session.
		StandIn.logIn("zhangsan", "123456");
		Intent start = new Intent(RuntimeEnvironment.getApplication(), InterceptWebActivity.class)
				.putExtra("loadUrl", "http://" + ApplicationApp.ipAdd + "/web/jiaodangfei_proxy.php?action=wxpayapi&id=5001");
		InterceptWebActivity a = Robolectric.buildActivity(InterceptWebActivity.class, start).setup().get();
		final ShadowWebView web = shadowOf((WebView) a.findViewById(R.id.my_web_view));
		StandIn.waitFor(() -> web.getLastLoadDataWithBaseURL() != null);
		// The loaded data is the server's JSON reply, and its errorcode must be 0.
		assertEquals(0, new JSONObject(web.getLastLoadDataWithBaseURL().data).getInt("errorcode"));
	}

	@Test
	public void picturePreviewPagesThePictures() throws Exception {
		JSONArray pics = new JSONArray().put("http://" + ApplicationApp.ipAdd + "/uploads/news1.jpg")
				.put("http://" + ApplicationApp.ipAdd + "/uploads/news2.jpg");
		Intent start = new Intent(RuntimeEnvironment.getApplication(), ImgPreviewActivity.class).putExtra("imgurl", pics.toString());
		ImgPreviewActivity a = Robolectric.buildActivity(ImgPreviewActivity.class, start).setup().get();
		ViewPager pager = (ViewPager) a.findViewById(R.id.previewviewpager);
		// Two urls give two pages; after moving to index 1, the title ends in "2/2", a 1-based
		// position over the count.
		assertEquals(2, pager.getAdapter().getCount());
		pager.setCurrentItem(1);
		assertTrue(((TextView) a.findViewById(R.id.text_title)).getText().toString().endsWith("2/2"));
	}

	@Test
	public void testPageOpensItsUrl() {
		TestMainActivity a = Robolectric.buildActivity(TestMainActivity.class).setup().get();
		assertEquals("http://www.baidu.com", shadowOf(findWeb(a.getWindow().getDecorView())).getLastLoadedUrl());
	}

	/**
	 * Depth-first search returning the first WebView or null; for a view that is not a group, the
	 * loop condition fails at once.
	 */
	private static WebView findWeb(android.view.View v) {
		if (v instanceof WebView) {
			return (WebView) v;
		}
		for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
			WebView w = findWeb(((android.view.ViewGroup) v).getChildAt(i));
			if (w != null) {
				return w;
			}
		}
		return null;
	}
}
