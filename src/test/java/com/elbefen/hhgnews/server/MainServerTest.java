/*
 * Tests MainServer's news path against a local server started per test with storage and phone
 * permissions granted. Helpers read an expected item from the news.json the server serves, check
 * the hhgNews table for an id, and find a notification by title that also has a registered
 * channel. The first test logs in, waits for stored news and has the server push item 105. It then
 * follows that item through the notification, the home-screen dot, the Activity_MSG row and its
 * click. The second writes 35 items through DataDisposeLayer and checks the list's first page and
 * the loading of older items.
 */
package com.elbefen.hhgnews.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.StandIn;
import com.elbefen.hhgnews.activity.Activity_LoginTest;
import com.elbefen.hhgnews.activity.Activity_MSG;
import com.elbefen.hhgnews.activity.Activity_Main;
import com.elbefen.hhgnews.activity.Activity_WebContent;
import com.elbefen.hhgnews.helper.DataDisposeLayer;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * News pushed by the server reach MainServer's connection, are stored, notified, listed
 * in Activity_MSG (30 a page, read and unread) and marked on the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainServerTest {
	StandIn standIn;
	/**
	 * Built only by the first test; tearDown destroys it when present.
	 */
	ServiceController<MainServer> mainServer;

	@Before
	public void setUp() throws Exception {
		standIn = new StandIn().start().grantStorageAndPhone();
	}

	@After
	public void tearDown() {
		if (mainServer != null) {
			mainServer.destroy();
		}
		standIn.stop();
	}

	/**
	 * Reads the same file the server serves, so expectations match the pushed data; an unknown aid
	 * fails with the aid as the message.
	 */
	static JSONObject newsItem(String aid) throws Exception {
		JSONArray all = new JSONArray(new String(Files.readAllBytes(new File("stubs/server/data/news.json").toPath()), "UTF-8"));
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getString("aid").equals(aid)) {
				return all.getJSONObject(i);
			}
		}
		throw new AssertionError(aid);
	}

	static boolean stored(String aid) {
		// The id is joined into the SQL text as is, so callers pass numeric strings.
		Cursor c = ApplicationApp.mamsDB.querySQL("select * from hhgNews where newsid=" + aid);
		boolean found = c.moveToFirst();
		c.close();
		return found;
	}

	static Notification notified(String title) {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			// A match also needs a registered channel, so a notification posted to a channel that
			// doesn't exist isn't accepted.
			if (title.equals(shadowOf(n).getContentTitle().toString()) && nm.getNotificationChannel(n.getChannelId()) != null) {
				return n;
			}
		}
		return null;
	}

	@Test
	public void pushedNewsIsStoredNotifiedListedAndOpened() throws Exception {
		// The service is created before the login so it is already running when the login happens.
		mainServer = Robolectric.buildService(MainServer.class).create();
		Activity_LoginTest.logIn("13800000001", "123456");
		final ActivityController<Activity_Main> mainCtl = Robolectric.buildActivity(Activity_Main.class).setup();
		final View dot = mainCtl.get().findViewById(R.id.noti_unread_point);
		// after the login MainServer connects again and asks the news kept for the user
		StandIn.waitFor(() -> stored("101"));

		final JSONObject item = newsItem("105");
		// pushNews is retried inside the poll until it reports true and row 105 exists.
		StandIn.waitFor(() -> standIn.server.pushNews("105") && stored("105"));
		StandIn.waitFor(() -> notified(item.getString("title")) != null);
		// tapping the notification opens the article
		Intent tap = shadowOf(notified(item.getString("title")).contentIntent).getSavedIntent();
		assertEquals(Activity_WebContent.class.getName(), tap.getComponent().getClassName());
		assertEquals("105", tap.getStringExtra("aid"));
		StandIn.waitFor(() -> dot.getVisibility() == View.VISIBLE);

		ActivityController<Activity_MSG> msgCtl = Robolectric.buildActivity(Activity_MSG.class).setup();
		ListView list = (ListView) msgCtl.get().findViewById(R.id.msg_listview);
		// The newest item is the last row, as the list keeps newest at the bottom.
		int newest = list.getAdapter().getCount() - 1;
		View row = list.getAdapter().getView(newest, null, list);
		TextView title = (TextView) row.findViewById(R.id.item_normal_title);
		assertEquals(item.getString("title"), title.getText().toString());
		row.findViewById(R.id.newslist_item_normal).performClick();
		Intent open = shadowOf(msgCtl.get()).getNextStartedActivity();
		assertEquals(Activity_WebContent.class.getName(), open.getComponent().getClassName());
		assertEquals("105", open.getStringExtra("aid"));
		// Opening the row records it in ApplicationApp.clickLink under its aid with the value "1".
		assertEquals("1", ApplicationApp.clickLink.optString("105"));

		// leaving the list marks everything read, and the home screen's dot goes
		msgCtl.pause().stop().destroy();
		StandIn.waitFor(() -> dot.getVisibility() == View.GONE);
	}

	@Test
	public void messageListShowsThirtyAPageAndLoadsOlderAtTheTop() throws Exception {
		// Sets the account without logging in; the items below are written straight through
		// DataDisposeLayer rather than pushed.
		ApplicationApp.accountName = "13800000001";
		for (int i = 1; i <= 35; i++) {
			// Push times rise with i, so n35 is newest and n1 oldest; aids run from 1001 to 1035.
			JSONObject o = new JSONObject().put("aid", 1000 + i).put("title", "n" + i).put("pushtime", 1700000000L + i);
			DataDisposeLayer.disposeNews(RuntimeEnvironment.getApplication(), o);
		}
		// a finger works the list (the list keeps its place by position only in touch mode)
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		Activity_MSG msg = Robolectric.buildActivity(Activity_MSG.class).setup().get();
		final ListView list = (ListView) msg.findViewById(R.id.msg_listview);
		// Only the newest 30 of the 35 load at first, n6 through n35, so n1 to n5 wait for the
		// older-page load.
		assertEquals(30, list.getAdapter().getCount());
		// newest at the bottom
		assertEquals("n35", ((TextView) list.getAdapter().getView(29, null, list).findViewById(R.id.item_normal_title)).getText().toString());
		assertEquals("n6", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.item_normal_title)).getText().toString());
		// Selecting the top row inside the poll keeps asking for older items until all 35 are
		// listed, with n1 at position 0.
		StandIn.waitFor(() -> {
			list.setSelection(0);
			return list.getAdapter().getCount() == 35;
		});
		assertEquals("n1", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.item_normal_title)).getText().toString());
		// The last item written, aid 1000 + 35, must be in hhgNews after the older page has
		// loaded.
		assertTrue(stored("1035"));
	}
}
