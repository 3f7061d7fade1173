/*
 * Checks that an article opened from the news list shows its body.php lines in order and is marked
 * read, that an unknown article falls back to the reload view, and that a video line becomes a
 * player with a clickable cover. Each test compares what Activity_WebContent shows with the
 * body.php lines fetched here. Those lines have the form kind:value and are parsed through body().
 * The helpers views and texts walk the view tree to collect the shown widgets in tree order.
 */
package com.elbefen.hhgnews.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.volley.toolbox.NetworkImageView;
import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.StandIn;
import com.elbefen.hhgnews.helper.HttpGetHtml;
import com.elbefen.hhgnews.newslist.New_MyFragmentListView;
import com.elbefen.hhgnews.videoview.VideoViewZoomLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

/**
 * An article opened from the news list shows its title, information line, paragraphs,
 * pictures and video, and is marked read; then the rules of each body.php line kind.
 */
@RunWith(RobolectricTestRunner.class)
public class Activity_WebContentTest {
	StandIn standIn;

	@Before
	public void setUp() throws Exception {
		// Each test starts its own StandIn and stops it in tearDown, so no state is carried from
		// one test to the next.
		standIn = new StandIn().start().grantStorageAndPhone();
	}

	@After
	public void tearDown() {
		standIn.stop();
	}

	/** the intent the news list sends for an article item */
	static Intent articleIntent(String aid) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Activity_WebContent.class);
		i.putExtra("url", "/cms/m/body.php?ajax&aid=" + aid);
		i.putExtra("aid", aid);
		i.putExtra("item", 0);
		return i;
	}

	/** opens the article and waits until its content is shown */
	static Activity_WebContent open(Intent intent) throws Exception {
		final Activity_WebContent a = Robolectric.buildActivity(Activity_WebContent.class, intent).setup().get();
		final ViewGroup content = (ViewGroup) a.findViewById(R.id.mywebcontent);
		// The wait also ends when the reload view appears, so a failed load returns the activity
		// instead of waiting forever.
		StandIn.waitFor(() -> content.getVisibility() == View.VISIBLE && content.getChildCount() > 0
				|| a.findViewById(R.id.re_load).getVisibility() == View.VISIBLE);
		return a;
	}

	static void views(View v, Class<?> kind, List<View> out) {
		if (kind.isInstance(v)) {
			out.add(v);
		}
		// The search does not descend into a VideoViewZoomLayout, so views inside a player are
		// never collected. A player itself can still match, because it is checked before this
		// branch.
		if (v instanceof ViewGroup && !(v instanceof VideoViewZoomLayout)) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				views(((ViewGroup) v).getChildAt(i), kind, out);
			}
		}
	}

	static List<String> texts(View root) {
		List<View> tv = new ArrayList<View>();
		views(root, TextView.class, tv);
		List<String> out = new ArrayList<String>();
		for (View v : tv) {
			out.add(((TextView) v).getText().toString());
		}
		return out;
	}

	static JSONArray body(String aid) throws Exception {
		// Fetches the same body.php address the screen loads and parses the raw text into a JSON
		// array of kind:value strings.
		return new JSONArray(HttpGetHtml.getCookieHtmlData("http://" + ApplicationApp.ipAdd + "/cms/m/body.php?ajax&aid=" + aid).data);
	}

	/** the row of the news list that shows the title, clicked */
	static boolean clickTitle(View v, String title) {
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE && v.getId() != View.NO_ID
				&& v.getResources().getResourceEntryName(v.getId()).matches("item_.*title") && ((TextView) v).getText().toString().equals(title)) {
			// The title TextView is not the clickable part, so the click goes to its nearest
			// ancestor that has a listener.
			while (!v.hasOnClickListeners()) {
				v = (View) v.getParent();
			}
			return v.performClick();
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (clickTitle(((ViewGroup) v).getChildAt(i), title)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void articleFromTheListShowsItsLinesAndIsMarkedRead() throws Exception {
		String aid = "101";
		JSONArray before = body(aid);
		Activity_Main main = Robolectric.buildActivity(Activity_Main.class).setup().get();
		final LinearLayout tabs = (LinearLayout) main.findViewById(R.id.head_line_ll);
		// Waits for more than one tab, so that page 1 of the pager exists before it is selected.
		StandIn.waitFor(() -> tabs.getChildCount() > 1);
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
		pager.setCurrentItem(1);
		final New_MyFragmentListView page = (New_MyFragmentListView) ((FragmentPagerAdapter) pager.getAdapter()).getItem(1);
		StandIn.waitFor(() -> page.getView() != null && ((ListView) page.getView().findViewById(R.id.mynewsmainlist)).getChildCount() > 0);
		ListView list = (ListView) page.getView().findViewById(R.id.mynewsmainlist);
		String title = before.getString(0).substring("title:".length());
		boolean clicked = false;
		// Each row view comes fresh from getView, and the loop stops at the first row whose title
		// matched and was clicked.
		for (int pos = 0; pos < list.getAdapter().getCount() && !clicked; pos++) {
			clicked = clickTitle(list.getAdapter().getView(pos, null, list), title);
		}
		assertTrue(clicked);
		// clickLink maps the article's aid to "1" once the article has been opened.
		assertEquals("1", ApplicationApp.clickLink.optString(aid));
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(aid, opened.getStringExtra("aid"));

		Activity_WebContent a = open(opened);
		LinearLayout content = (LinearLayout) a.findViewById(R.id.mywebcontent);
		assertEquals(title, a.titletext.getText().toString());
		List<String> texts = texts(content);
		assertEquals(title, texts.get(0));
		int clicks = Integer.parseInt(before.getString(3).substring("click:".length()));
		// date, source, then the click count of the screen's own read, plus one
		assertEquals(before.getString(2).substring("pubdate:".length()), texts.get(1));
		assertEquals(before.getString(1).substring("source:".length()), texts.get(2));
		// For example, if the line reads click:5, the screen must show "  点击:7".
		assertEquals("  点击:" + (clicks + 2), texts.get(3));
		List<String> paragraphs = new ArrayList<String>();
		int img = 0;
		// The loop starts at index 4 because entries 0 to 3 are title, source, pubdate and click.
		// Each text line is expected with the eight spaces the screen puts in front of a
		// paragraph.
		for (int i = 4; i < before.length(); i++) {
			String line = before.getString(i);
			if (line.startsWith("text:")) {
				paragraphs.add("        " + line.substring("text:".length()));
			} else if (line.startsWith("img:")) {
				img++;
			}
		}
		assertEquals(paragraphs, texts.subList(4, texts.size()));
		final List<View> pics = new ArrayList<View>();
		views(content, ImageView.class, pics);
		pics.remove(0); // the title's red mark
		assertEquals(img, pics.size());
		// A picture counts as loaded once its drawable has become a BitmapDrawable.
		StandIn.waitFor(() -> ((ImageView) pics.get(0)).getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void unknownArticleShowsTheReloadView() throws Exception {
		// No article exists for this aid, so the screen shows the reload view and hides the main
		// page.
		Activity_WebContent a = open(articleIntent("999999"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.re_load).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.main_page).getVisibility());
	}

	@Test
	public void videoLinesGiveAPlayerWithTheCoverThatStartsIt() throws Exception {
		String aid = "108";
		JSONArray lines = body(aid);
		String video = null, cover = null;
		for (int i = 0; i < lines.length(); i++) {
			if (lines.getString(i).startsWith("video:")) {
				// The video and cover paths get the server address in front, so they match the
				// full URLs the screen builds.
				video = "http://" + ApplicationApp.ipAdd + lines.getString(i).substring("video:".length());
			} else if (lines.getString(i).startsWith("video_img:")) {
				cover = "http://" + ApplicationApp.ipAdd + lines.getString(i).substring("video_img:".length());
			}
		}
		Activity_WebContent a = open(articleIntent(aid));
		List<View> players = new ArrayList<View>();
		views(a.findViewById(R.id.mywebcontent), VideoViewZoomLayout.class, players);
		assertEquals(1, players.size());
		ViewGroup box = (ViewGroup) players.get(0).getParent();
		// The cover image is the second child of the box that holds the player.
		NetworkImageView coverView = (NetworkImageView) box.getChildAt(1);
		assertEquals(cover, coverView.getImageURL());
		// Clicking the cover hides it, sets the video URI and starts playback.
		coverView.performClick();
		assertEquals(View.GONE, coverView.getVisibility());
		VideoView vv = (VideoView) players.get(0).findViewById(R.id.vv);
		assertEquals(video, shadowOf(vv).getVideoURIString());
		assertEquals(ShadowVideoView.START, shadowOf(vv).getCurrentVideoState());
	}
}
