/*
 * Starts Activity_Main and compares what it shows with what the same server returns when asked
 * directly through HttpGetHtml. Channel tabs are compared with typename.php, and list rows with
 * content.php pages flattened by items. Rows are read by walking views for visible TextViews whose
 * id name matches "item_.*title". They are opened by clicking the nearest ancestor that has a
 * click listener. pageList and scrollToEnd wait on StandIn, so loading can finish before anything
 * is read.
 */
package com.elbefen.hhgnews.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.StandIn;
import com.elbefen.hhgnews.helper.HttpGetHtml;
import com.elbefen.hhgnews.newslist.New_MyFragmentListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 2 and 3: the home screen's channel tabs, each channel's news list and its paging, the
 * offline cache of the channels, and the "more" grid.
 */
@RunWith(RobolectricTestRunner.class)
public class Activity_MainTest {
	StandIn standIn;
	/**
	 * Set by startMainAndReadTabs and read by the other helpers, so that method must run first in
	 * each test.
	 */
	Activity_Main main;
	/**
	 * Read once per test in setUp, before the home screen starts.
	 */
	JSONArray channels;

	@Before
	public void setUp() throws Exception {
		standIn = new StandIn().start().grantStorageAndPhone();
		channels = new JSONArray(served("/cms/m/typename.php"));
	}

	@After
	public void tearDown() {
		standIn.stop();
	}

	private static String served(String path) {
		return HttpGetHtml.getCookieHtmlData("http://" + ApplicationApp.ipAdd + path).data;
	}

	private List<String> startMainAndReadTabs() throws Exception {
		main = Robolectric.buildActivity(Activity_Main.class).setup().get();
		final LinearLayout tabs = (LinearLayout) main.findViewById(R.id.head_line_ll);
		// Waits for one tab per served channel; any other count leaves this wait unmet.
		StandIn.waitFor(() -> tabs.getChildCount() == channels.length());
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < tabs.getChildCount(); i++) {
			names.add(((TextView) tabs.getChildAt(i)).getText().toString());
		}
		return names;
	}

	private List<String> channelNames() throws Exception {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < channels.length(); i++) {
			names.add(channels.getJSONObject(i).getString("typename"));
		}
		return names;
	}

	private ListView pageList(int tab) throws Exception {
		final ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
		pager.setCurrentItem(tab);
		// The page is taken from the adapter's getItem and used only once its view exists and its
		// list has at least one row.
		final New_MyFragmentListView page = (New_MyFragmentListView) ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab);
		StandIn.waitFor(() -> page.getView() != null && ((ListView) page.getView().findViewById(R.id.mynewsmainlist)).getChildCount() > 0);
		return (ListView) page.getView().findViewById(R.id.mynewsmainlist);
	}

	/** the title views the list shows, in order */
	private static void titles(View v, List<TextView> out) {
		// The id check comes first because getResourceEntryName throws for NO_ID. For example,
		// "item_title" and "item_big_title" match, while a view group is searched child by child.
		if (v instanceof TextView && v.getId() != View.NO_ID && v.getVisibility() == View.VISIBLE
				&& v.getResources().getResourceEntryName(v.getId()).matches("item_.*title")) {
			out.add((TextView) v);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				titles(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	private static void clickRowOf(TextView title) {
		View v = title;
		// Climbs from the title to the first view with a click listener. Some ancestor must have
		// one, or the walk runs out of parents and fails.
		while (!v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		v.performClick();
	}

	/**
	 * Handles two page shapes: {"body":[{"list":[a,b]},{"list":[c]}]} gives a, b, c, and
	 * {"list":[a]} gives a. A page with neither gives an empty list, which callers treat as the
	 * last page.
	 */
	private static List<JSONObject> items(JSONObject page) throws Exception {
		List<JSONObject> out = new ArrayList<JSONObject>();
		JSONArray body = page.optJSONArray("body");
		if (body != null) {
			for (int i = 0; i < body.length(); i++) {
				JSONArray list = body.getJSONObject(i).getJSONArray("list");
				for (int j = 0; j < list.length(); j++) {
					out.add(list.getJSONObject(j));
				}
			}
		} else if (page.optJSONArray("list") != null) {
			JSONArray list = page.getJSONArray("list");
			for (int j = 0; j < list.length(); j++) {
				out.add(list.getJSONObject(j));
			}
		}
		return out;
	}

	@Test
	public void tabsFromServerAndNewsOpenTheirScreens() throws Exception {
		assertEquals(channelNames(), startMainAndReadTabs());

		String typeid = channels.getJSONObject(0).getString("typeid");
		List<JSONObject> served = items(new JSONObject(served("/cms/m/content.php?ajax&typeid=" + typeid)));
		ListView list = pageList(0);
		List<TextView> shown = new ArrayList<TextView>();
		titles(list, shown);
		assertTrue(shown.size() > 0);
		assertEquals(served.get(0).getString("title"), shown.get(0).getText().toString());

		JSONObject article = served.get(0);
		// The first item must have no link type, so a tap opens the article screen with its id.
		assertTrue(article.optString("linktype").isEmpty());
		clickRowOf(findTitle(list, article.getString("title")));
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(Activity_WebContent.class.getName(), opened.getComponent().getClassName());
		assertEquals(article.getString("id"), opened.getStringExtra("aid"));

		// a link item, from the first paged channel that lists one
		JSONObject link = null;
		int tab = 0;
		// tab is raised after each channel, so once the link is found it points one past that
		// channel, hence tab - 1 below. If no channel lists a link, getJSONObject fails past the
		// last channel.
		for (; link == null; tab++) {
			String id = channels.getJSONObject(tab).getString("typeid");
			// Typeids "" and "0" match "0?" and are skipped as unpaged. Pages are read from 1
			// until the first empty one.
			for (int p = 1; !id.matches("0?") && link == null; p++) {
				List<JSONObject> page = items(new JSONObject(served("/cms/m/content.php?ajax&typeid=" + id + "&page=" + p)));
				if (page.isEmpty()) {
					break;
				}
				for (JSONObject o : page) {
					if (link == null && o.optString("linktype").equals("url")) {
						link = o;
					}
				}
			}
		}
		list = pageList(tab - 1);
		// Scrolls to the end first, so the link's row, which may sit on a later page, has been
		// loaded.
		scrollToEnd(list);
		clickRowOf(findTitle(list, link.getString("title")));
		opened = shadowOf(main).getNextStartedActivity();
		assertEquals(Activity_Web.class.getName(), opened.getComponent().getClassName());
		// The item's url is a path, so the expected address is prefixed with the server.
		assertEquals("http://" + ApplicationApp.ipAdd + link.getString("url"), opened.getStringExtra("url"));
	}

	/** scrolls down until the list shows its end */
	private static void scrollToEnd(final ListView list) throws Exception {
		final View end = list.findViewById(R.id.nonecontent);
		// Each pass jumps to the current last row, which can load the next page, until the end
		// marker becomes visible.
		StandIn.waitFor(() -> {
			list.setSelection(list.getCount() - 1);
			return end.getVisibility() == View.VISIBLE;
		});
	}

	/** renders the list's rows and finds the one showing the title */
	private static TextView findTitle(ListView list, String title) {
		// Each row is rendered fresh with a null convertView, so rows off screen are searched too.
		for (int pos = 0; pos < list.getAdapter().getCount(); pos++) {
			List<TextView> shown = new ArrayList<TextView>();
			titles(list.getAdapter().getView(pos, null, list), shown);
			for (TextView t : shown) {
				if (t.getText().toString().equals(title)) {
					return t;
				}
			}
		}
		throw new AssertionError("not shown: " + title);
	}

	@Test
	public void moreGridJumpsToChosenTab() throws Exception {
		startMainAndReadTabs();
		main.findViewById(R.id.mymorebut).performClick();
		GridView grid = (GridView) main.findViewById(R.id.myGridView1);
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(channels.length(), grid.getAdapter().getCount());
		int last = channels.length() - 1;
		// Clicking the last cell, e.g. cell 5 of 6 channels, must select pager item 5 and hide the
		// grid.
		grid.getAdapter().getView(last, null, grid).performClick();
		assertEquals(last, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
		assertEquals(View.GONE, grid.getVisibility());
	}

	@Test
	public void pagingLoadsEveryPageAndStopsAtTheFirstEmptyOne() throws Exception {
		startMainAndReadTabs();
		int tab = 0;
		// Same skip rule as above: the first channel whose typeid is not "" or "0".
		while (channels.getJSONObject(tab).getString("typeid").matches("0?")) {
			tab++;
		}
		String typeid = channels.getJSONObject(tab).getString("typeid");
		List<String> served = new ArrayList<String>();
		for (int p = 1;; p++) {
			List<JSONObject> items = items(new JSONObject(served("/cms/m/content.php?ajax&typeid=" + typeid + "&page=" + p)));
			if (items.isEmpty()) {
				break;
			}
			for (JSONObject o : items) {
				served.add(o.getString("title"));
			}
		}
		final ListView list = pageList(tab);
		scrollToEnd(list);
		// One more jump to the last row after the end has shown; the titles below must still match
		// the server's exactly.
		list.setSelection(list.getCount() - 1);
		StandIn.waitFor(() -> true);
		List<String> shown = new ArrayList<String>();
		for (int pos = 0; pos < list.getAdapter().getCount(); pos++) {
			List<TextView> row = new ArrayList<TextView>();
			titles(list.getAdapter().getView(pos, null, list), row);
			for (TextView t : row) {
				shown.add(t.getText().toString());
			}
		}
		// small items are shown in pairs, so the order may change; each item is shown once
		java.util.Collections.sort(served);
		java.util.Collections.sort(shown);
		assertEquals(served, shown);
	}

	@Test
	public void channelsComeFromTheCacheWhenTheServerFails() throws Exception {
		List<String> online = startMainAndReadTabs();
		main.finish();
		// Stopping StandIn before the second start takes the server away. The tabs must then match
		// the online run, and the load error image must stay hidden.
		standIn.stop();
		assertEquals(online, startMainAndReadTabs());
		assertEquals(View.GONE, main.findViewById(R.id.load_err_img).getVisibility());
	}

	@Test
	public void anInterruptedPermissionRequestAnswersWithNothing() throws Exception {
		startMainAndReadTabs();
		// Request code 10500 arrives with empty arrays; the test passes as long as the call does
		// not throw.
		main.onRequestPermissionsResult(10500, new String[0], new int[0]);
	}
}
