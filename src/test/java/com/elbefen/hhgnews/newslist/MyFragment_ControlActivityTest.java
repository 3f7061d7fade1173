/*
 * Runs the channel activity against a local server that the rule starts for each test with storage
 * and phone permissions granted. Each test first fetches the channel JSON itself through
 * HttpGetHtml and waits until the tab strip has one child per channel. The first test opens the
 * second channel's page and fetches that channel's first list item the same way. It then checks
 * that clicking the list's first data row starts WebContentActivity with that item's id and title.
 * The second test stops the server before a page loads, restarts it, and waits for the page's list
 * to fill.
 */
package com.elbefen.hhgnews.newslist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.StandIn;
import com.elbefen.hhgnews.helper.HttpGetHtml;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Version a0: channels from the server's JSON, each a news list; an item opens WebContentActivity. */
@RunWith(RobolectricTestRunner.class)
public class MyFragment_ControlActivityTest {
	@Rule
	public StandIn standIn = StandIn.withStorageAndPhone();

	/**
	 * Fetches a path from the address the app itself uses, so expected values come from the same
	 * server data the activity reads.
	 */
	private static String served(String path) {
		return HttpGetHtml.getCookieHtmlData("http://" + ApplicationApp.ipAdd + path).data;
	}

	@Test
	public void channelListsOpenTheirArticles() throws Exception {
		JSONArray channels = new JSONArray(served("/cms/m/typename.php"));
		final MyFragment_ControlActivity a = Robolectric.buildActivity(MyFragment_ControlActivity.class).setup().get();
		final LinearLayout tabs = (LinearLayout) a.findViewById(R.id.my_line);
		StandIn.waitFor(() -> tabs.getChildCount() == channels.length());
		// Index 1 is used here and below, so the served channel list must hold at least two
		// entries.
		assertEquals(channels.getJSONObject(1).getString("typename"), ((TextView) tabs.getChildAt(1)).getText().toString());

		ViewPager pager = (ViewPager) a.findViewById(R.id.viewpager);
		pager.setCurrentItem(1);
		// The wait below watches this fragment's view, so the test depends on getItem giving the
		// fragment instance the pager displays.
		final MyFragmentListView page = (MyFragmentListView) ((FragmentPagerAdapter) pager.getAdapter()).getItem(1);
		StandIn.waitFor(() -> page.getView() != null && ((ListView) page.getView().findViewById(R.id.mynewsmainlist)).getAdapter() != null);
		ListView list = (ListView) page.getView().findViewById(R.id.mynewsmainlist);
		// The same content request the list makes, with an empty page parameter; its first list
		// entry is what the first data row should open.
		JSONObject first = new JSONObject(served("/cms/m/content.php?ajax&typeid=" + channels.getJSONObject(1).getString("typeid") + "&page="))
				.getJSONArray("list").getJSONObject(0);
		// The first data row sits after any header views, so its position equals the header count;
		// with one header, position 1 is clicked.
		int pos = list.getHeaderViewsCount();
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		Intent opened = shadowOf(a).getNextStartedActivity();
		assertEquals(WebContentActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(first.getString("id"), opened.getStringExtra("aid"));
		assertEquals(first.getString("title"), opened.getStringExtra("title"));
	}

	@Test
	public void listThatFailedAtFirstIsShownWhenTheServerIsBack() throws Exception {
		JSONArray channels = new JSONArray(served("/cms/m/typename.php"));
		final MyFragment_ControlActivity a = Robolectric.buildActivity(MyFragment_ControlActivity.class).setup().get();
		final LinearLayout tabs = (LinearLayout) a.findViewById(R.id.my_line);
		StandIn.waitFor(() -> tabs.getChildCount() == channels.length());
		// Stopping the server only once the tabs are built lets the channel list load but makes
		// the last channel's first list load fail.
		standIn.stop();
		ViewPager pager = (ViewPager) a.findViewById(R.id.viewpager);
		pager.setCurrentItem(channels.length() - 1);
		final MyFragmentListView page = (MyFragmentListView) ((FragmentPagerAdapter) pager.getAdapter()).getItem(channels.length() - 1);
		StandIn.waitFor(() -> page.getView() != null);
		standIn.start();
		// the list refreshes itself every ten seconds until it has a copy to show
		StandIn.waitFor(() -> {
			// Each poll advances the main looper by one second, so the delayed refresh runs
			// without waiting in real time.
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			return ((ListView) page.getView().findViewById(R.id.mynewsmainlist)).getAdapter() != null;
		});
	}
}
