package com.elbefen.hhgnews.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.StandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A link item opens its page in the app's web screen, with its title bar, back and close;
 * a page's file field opens the picker and gets the chosen file.
 */
@RunWith(RobolectricTestRunner.class)
public class Activity_WebTest {
	@Rule
	public StandIn standIn = new StandIn();

	/** the intent the news list sends for a link item */
	static Intent linkIntent(String path, String title) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Activity_Web.class);
		i.putExtra("url", "http://" + ApplicationApp.ipAdd + path);
		i.putExtra("title", title);
		i.putExtra("imgpath", "");
		i.putExtra("imgurl", "");
		i.putExtra("web_type", "web_content");
		return i;
	}

	@Test
	public void linkPageLoadsWithItsTitleBarBackAndClose() throws Exception {
		String url = "http://" + ApplicationApp.ipAdd + "/web/notice.html";
		Activity_Web a = Robolectric.buildActivity(Activity_Web.class, linkIntent("/web/notice.html", "Notice: water works")).setup().get();
		WebView web = (WebView) a.findViewById(R.id.webview);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		assertEquals("Notice: water works", a.titletext.getText().toString());
		assertEquals(View.VISIBLE, a.rightView.getVisibility());
		// the page's own title replaces it
		shadowOf(web).getWebChromeClient().onReceivedTitle(web, "Notice");
		assertEquals("Notice", a.titletext.getText().toString());

		// a followed link stays in the screen; back returns to the first page, then closes (the
		// shadow WebView keeps no history of its own, so the visited pages are recorded here)
		String next = "http://" + ApplicationApp.ipAdd + "/web/mail.html";
		shadowOf(web).pushEntryToHistory(url);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, next);
		assertEquals(next, shadowOf(web).getLastLoadedUrl());
		shadowOf(web).pushEntryToHistory(next);
		a.leftView.performClick();
		assertFalse(a.isFinishing());
		assertEquals(url, web.getUrl());
		a.leftView.performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void fileFieldOpensThePickerAndGetsTheChosenFile() throws Exception {
		Activity_Web a = Robolectric.buildActivity(Activity_Web.class, linkIntent("/web/notice.html", "Notice")).setup().get();
		WebView web = (WebView) a.findViewById(R.id.webview);
		final List<Uri[]> chosen = new ArrayList<Uri[]>();
		assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, new ValueCallback<Uri[]>() {
			@Override
			public void onReceiveValue(Uri[] value) {
				chosen.add(value);
			}
		}, null));
		Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
		Intent get = picker.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
		assertTrue(get.hasCategory(Intent.CATEGORY_OPENABLE));

		Uri file = Uri.parse("content://files/report.pdf");
		shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
		assertEquals(1, chosen.size());
		assertEquals(file, chosen.get(0)[0]);
	}
}
