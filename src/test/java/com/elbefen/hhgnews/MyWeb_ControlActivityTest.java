/*
 * Checks the channel screen and the start screens of the news app against the StubServer that the
 * StandIn rule starts before each test. In the first test, tabs appear once the channel list
 * arrives. The second page then loads HTML with its list.php address as base, and a link in it
 * starts Web1_Activity. Recreating the screen must make the restored pages load again. The second
 * test checks that StartDataActivity saves the channel list to arraydata.obj and then opens
 * Activity_Main, and that LoadingActivity opens Activity_Main after three seconds of main-looper
 * time.
 */
package com.elbefen.hhgnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.elbefen.hhgnews.activity.Activity_Main;
import com.elbefen.hhgnews.newslist.StartDataActivity;

import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Version a0, the web channels: channel pages from /cms/typename.php, a link opens
 * Web1_Activity; and the start screens that load the channel list (or the splash picture) before the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MyWeb_ControlActivityTest {
	/**
	 * The rule also grants the storage and phone-state permissions, and stops the server and waits
	 * out running AsyncTasks after each test.
	 */
	@Rule
	public StandIn standIn = StandIn.withStorageAndPhone();

	@Test
	public void channelPagesOpenTheirLinks() throws Exception {
		ActivityController<MyWeb_ControlActivity> screen = Robolectric.buildActivity(MyWeb_ControlActivity.class).setup();
		MyWeb_ControlActivity a = screen.get();
		final LinearLayout tabs = (LinearLayout) a.findViewById(R.id.my_line);
		// More than one tab means the channel list has arrived with at least two channels, so
		// index 1 below exists.
		StandIn.waitFor(() -> tabs.getChildCount() > 1);
		ViewPager pager = (ViewPager) a.findViewById(R.id.viewpager);
		pager.setCurrentItem(1);
		// The wait below needs a view on this fragment, so it ends only if the adapter hands back
		// the fragment the pager actually attached.
		final MyFragment page = (MyFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(1);
		// The page loads asynchronously and posts to the main thread, so the test polls until the
		// WebView has had loadDataWithBaseURL called.
		StandIn.waitFor(() -> page.getView() != null
				&& ((ShadowWebView) shadowOf((WebView) page.getView().findViewById(R.id.web_view))).getLastLoadDataWithBaseURL() != null);
		WebView web = (WebView) page.getView().findViewById(R.id.web_view);
		ShadowWebView.LoadDataWithBaseURL shown = shadowOf(web).getLastLoadDataWithBaseURL();
		// Page index 1 must use the typeid of entry 1 of the activity's arraydata, so page order
		// follows the channel array order.
		assertEquals("http://" + ApplicationApp.ipAdd + "/cms/list.php?typeid=" + a.arraydata.getJSONObject(1).getString("typeid"),
				shown.baseUrl);
		// The first href in the page is host-relative, which is why the host is prefixed to form
		// the full url.
		Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(shown.data);
		assertTrue(link.find());
		String url = "http://" + ApplicationApp.ipAdd + link.group(1);
		// A true result means the WebViewClient consumed the link instead of letting the WebView
		// navigate, and the started intent carries it instead.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
		Intent opened = shadowOf(a).getNextStartedActivity();
		assertEquals(Web1_Activity.class.getName(), opened.getComponent().getClassName());
		assertEquals(url, opened.getStringExtra("url"));
		// a page's address keeps its case as the base for its links
		String mixed = shown.baseUrl + "&From=App";
		page.loadWebUrl(mixed);
		StandIn.waitFor(() -> mixed.equals(shadowOf(web).getLastLoadDataWithBaseURL().baseUrl));

		// the system recreates the screen, and its saved pages load their addresses again
		final List<Fragment> restored = screen.recreate().get().getSupportFragmentManager().getFragments();
		StandIn.waitFor(() -> !restored.isEmpty() && restored.stream().allMatch(f -> f.getView() != null
				&& shadowOf((WebView) f.getView().findViewById(R.id.web_view)).getLastLoadDataWithBaseURL() != null));
	}

	@Test
	public void startScreenLoadsChannelsThenOpensHome() throws Exception {
		final StartDataActivity a = Robolectric.buildActivity(StartDataActivity.class).setup().get();
		// Peeking leaves the intent queued, so the next line still gets it.
		StandIn.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(Activity_Main.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath("arraydata.obj").length() > 0);

		LoadingActivity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		// idleFor advances the looper's clock by three seconds without real waiting, which runs
		// the splash screen's delayed start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(Activity_Main.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}
}
