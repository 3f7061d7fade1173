/*
 * Drives Activity_Search and checks its list against served, which asks search.php directly, page
 * by page, until a page has an empty "list". Each test gets a fresh StandIn and a fresh screen.
 * submit types the words and clicks search without waiting. The screen's own fields pagenumber,
 * adapter and myloadTask show how far loading went.
 */
package com.elbefen.hhgnews.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.StandIn;
import com.elbefen.hhgnews.helper.HttpGetHtml;

import java.net.URLEncoder;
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
import org.robolectric.shadows.ShadowToast;

/**
 * Searching news by title pages in every hit, stops at the last page and opens an article;
 * an empty query is refused and a query without hits shows the empty state.
 */
@RunWith(RobolectricTestRunner.class)
public class Activity_SearchTest {
	StandIn standIn;
	Activity_Search search;

	@Before
	public void setUp() throws Exception {
		standIn = new StandIn().start();
		search = Robolectric.buildActivity(Activity_Search.class).setup().get();
	}

	@After
	public void tearDown() {
		standIn.stop();
	}

	private void submit(String words) {
		((EditText) search.findViewById(R.id.search_view)).setText(words);
		search.findViewById(R.id.search).performClick();
	}

	/** the served pages of a query, until the first empty one */
	private static List<JSONObject> served(String q) throws Exception {
		// Pages start at 1 and the query is URL-encoded. The first page with an empty list ends
		// the loop, so the hits of all pages come back in order.
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (int p = 1;; p++) {
			JSONArray list = new JSONObject(HttpGetHtml.getCookieHtmlData("http://" + ApplicationApp.ipAdd
					+ "/cms/m/search.php?ajax&title=" + URLEncoder.encode(q, "UTF-8") + "&page=" + p).data).getJSONArray("list");
			if (list.length() == 0) {
				return out;
			}
			for (int i = 0; i < list.length(); i++) {
				out.add(list.getJSONObject(i));
			}
		}
	}

	@Test
	public void hitsPageInUntilTheLastPageAndOpenTheArticle() throws Exception {
		String q = "E";
		List<JSONObject> hits = served(q);
		// pagecount is read from the reply without a page parameter; "E" needs no encoding.
		int pages = new JSONObject(HttpGetHtml.getCookieHtmlData("http://" + ApplicationApp.ipAdd + "/cms/m/search.php?ajax&title=" + q)
				.data).getInt("pagecount");
		assertTrue(pages > 1);
		// Spaces around the query must not change the hits, which are compared with those served
		// for "E".
		submit(" " + q + " ");
		final ListView list = (ListView) search.findViewById(R.id.mynewsmainlist);
		// Loading is done when the screen's page number reaches the served page count.
		StandIn.waitFor(() -> search.pagenumber == pages);
		// scrolling at the end asks for no page past the last
		list.setSelection(list.getCount() - 1);
		StandIn.waitFor(() -> true);
		assertEquals(pages, search.pagenumber);
		assertEquals(hits.size(), search.adapter.getCount());
		// Each hit's row is rendered and only the text views equal to its title are kept. titles
		// and shown therefore match only if every row shows its own title once, in served order.
		List<String> shown = new ArrayList<String>(), titles = new ArrayList<String>();
		for (int i = 0; i < hits.size(); i++) {
			titles.add(hits.get(i).getString("title"));
			List<View> tv = new ArrayList<View>();
			Activity_WebContentTest.views(search.adapter.getView(i, null, list), TextView.class, tv);
			for (View v : tv) {
				if (((TextView) v).getText().toString().equals(hits.get(i).getString("title"))) {
					shown.add(((TextView) v).getText().toString());
				}
			}
		}
		assertEquals(titles, shown);
		assertEquals(View.INVISIBLE, search.findViewById(R.id.tip_layout).getVisibility());

		JSONObject article = null;
		for (JSONObject o : hits) {
			// The first hit that is not a link, so clicking it opens the article screen.
			if (article == null && !o.optString("linktype").equals("url")) {
				article = o;
			}
		}
		Activity_WebContentTest.clickTitle(search.adapter.getView(hits.indexOf(article), null, list), article.getString("title"));
		Intent opened = shadowOf(search).getNextStartedActivity();
		assertEquals(Activity_WebContent.class.getName(), opened.getComponent().getClassName());
		assertEquals(article.getString("id"), opened.getStringExtra("aid"));
	}

	@Test
	public void emptyQueryIsRefused() throws Exception {
		submit("   ");
		assertEquals("请输入搜索内容!", ShadowToast.getTextOfLatestToast());
		// myloadTask stays null, so no search was started for blank input.
		assertNull(search.myloadTask);
	}

	@Test
	public void queryWithoutHitsShowsTheEmptyState() throws Exception {
		submit("no such words");
		StandIn.waitFor(() -> "未查询到相关数据！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, search.adapter.getCount());
		assertEquals(View.VISIBLE, search.findViewById(R.id.tip_layout).getVisibility());
		// An empty result shows the page text "0/0" along with the tip layout.
		assertEquals("0/0", ((TextView) search.findViewById(R.id.pagetext)).getText().toString());
	}
}
