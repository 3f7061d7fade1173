/*
 * Drives the contacts screens under Robolectric against a StandIn server that is started before
 * each test and stopped after it, with the user logged in as ME. Each test makes the page sync the
 * directory into the MsgUserInf table, then checks the rows through column() and the page's
 * adapter. ask() and row() let a test read the server's copy of a user and seed local rows first,
 * so the test can see whether sync keeps, replaces or deletes them. pullToSync() is the shared
 * order of steps: wait for the held rows, trigger the header refresh, then wait for the synced
 * count.
 */
package com.elbefen.hhgnews.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.ShadowSandboxAuthority;
import com.elbefen.hhgnews.StandIn;
import com.elbefen.hhgnews.helper.MamsSocket;
import com.elbefen.hhgnews.lib.PullToRefreshListView;
import com.elbefen.hhgnews.lib.UpPullToRefreshView;
import com.elbefen.hhgnews.modify.DetailInfPage;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The directory, synced from the stand-in, and what its entries open; the sync rules and the A-Z grouping. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSandboxAuthority.class)
public class ContactsPageTest {
	/** lisi logs in with the phone number, as version b's own row is found by it */
	public static final String ME = "13800000002";
	StandIn standIn;

	@Before
	public void setUp() throws Exception {
		standIn = new StandIn().start();
		StandIn.logIn(ME, "123456");
	}

	@After
	public void tearDown() {
		standIn.stop();
	}

	/** a request of the line protocol as the logged-in user; the reply without its "+" */
	public static String ask(String cmd, String... args) throws Exception {
		// The request is a JSON array: the command, the logged-in id and security code, then each
		// argument URL-encoded as UTF-8. setUp's logIn must therefore have filled selfId and
		// securitycode before this runs.
		JSONArray a = new JSONArray().put(cmd).put("" + ApplicationApp.selfId).put(ApplicationApp.securitycode);
		for (String s : args) {
			a.put(URLEncoder.encode(s, "UTF-8"));
		}
		// The timeout is ten seconds. A reply that does not start with "+" fails the test with the
		// reply as its message, so callers only ever get the success body.
		String r = MamsSocket.mySocket(a.toString(), 10000);
		assertTrue(r, r.startsWith("+"));
		return r.substring(1);
	}

	static String column(long id, String col) {
		// Rows are keyed by the owning username as well as by id, so only rows stored for ME are
		// seen. Both id and col come from test code and are joined straight into the SQL.
		Cursor c = ApplicationApp.mamsDB.querySQL("select " + col + " from MsgUserInf where username='" + ME + "' and id=" + id);
		// Gives null when the row is absent, which is how the tests detect a deleted user or one
		// not yet synced.
		String v = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return v;
	}

	static void row(long id, String letter, String loginname, String groupname, String hash) {
		// replace into overwrites any existing row with the same key, so a test can put a row in a
		// known state before sync. Fields not under test get fixed blanks and ids of 1.
		ApplicationApp.mamsDB.execSQL("replace into MsgUserInf(username,id,letter,phone,loginname,groupname,groupid,rolename,roleid,faceurl,hash)"
				+ " values(?,?,?,'',?,?,1,'',1,'',?)", new Object[] { ME, id, letter, loginname, groupname, hash });
	}

	/** once the page shows the held rows, pulls the list down and waits until admin, whom no test holds before, has come */
	private ContactsPage pullToSync(final int held, final int rows) throws Exception {
		final ContactsPage page = Robolectric.buildActivity(ContactsPage.class).setup().get();
		// Waiting for the held count first keeps the pull from starting before the page has shown
		// its local rows.
		StandIn.waitFor(() -> page.adapter.getCount() == held);
		((UpPullToRefreshView) page.findViewById(R.id.contactsList)).headerRefreshing();
		// Row 342 appearing shows the sync has written the table; the count check then waits until
		// the adapter has reloaded as well.
		StandIn.waitFor(() -> column(342, "id") != null && page.adapter.getCount() == rows);
		return page;
	}

	@Test
	public void pullSyncsDirectoryAndEntryOpensProfile() throws Exception {
		// setup() takes the main contacts screen through create, start and resume; the list,
		// departments and roles pages live inside it as local activities.
		ActivityController<ContactsMainPage> screen = Robolectric.buildActivity(ContactsMainPage.class).setup();
		ContactsMainPage main = screen.get();
		// the guide shows the first time
		Intent guide = shadowOf(main).getNextStartedActivity();
		assertEquals(ContactsGuideSlidePage.class.getName(), guide.getComponent().getClassName());

		Activity page = main.getLocalActivityManager().getActivity("activity01");
		final ListView list = (ListView) page.findViewById(R.id.contactslistview);
		((UpPullToRefreshView) page.findViewById(R.id.contactsList)).headerRefreshing();
		StandIn.waitFor(() -> list.getAdapter().getCount() == 1 + 3);
		assertEquals("Office", column(101, "groupname"));

		// Clicking position 1 must open the profile page with a positive id extra.
		shadowOf(list).performItemClick(1);
		Intent profile = shadowOf(main).getNextStartedActivity();
		assertEquals(DetailInfPage.class.getName(), profile.getComponent().getClassName());
		assertTrue(profile.getLongExtra("id", -1) > 0);

		// to the departments page, pulled down to load the departments and roles
		page.findViewById(R.id.but_movechangenext).performClick();
		// Idling the main looper runs the posted page switch before the pager position is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, main.contactsViewPager.getCurrentItem());
		Activity groups = main.getLocalActivityManager().getActivity("activity02");
		PullToRefreshListView pull = (PullToRefreshListView) groups.findViewById(R.id.contactsgroupList);
		final ListView departments = pull.getRefreshableView();
		long t = SystemClock.uptimeMillis();
		// A drag from y=10 down to y=400, one event every 50 ms and ending with an up event at
		// 400, pulls the departments list's header into refresh.
		int[] ys = { 10, 200, 400, 400 };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < ys.length; i++) {
			pull.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, actions[i], 50, ys[i], 0));
		}
		StandIn.waitFor(() -> departments.getAdapter().getCount() == 2);
		// Department order comes from the server, so the Sales position is read from the loaded
		// data: 0 if the first entry is Sales, otherwise 1.
		int sales = "Sales".equals(((ContactsGroupPage) groups).totalData.get(0).get(0).getJsonObject().getString("name")) ? 0 : 1;
		ApplicationApp.clickTime = 0;
		shadowOf(departments).performItemClick(sales);
		shadowOf(Looper.getMainLooper()).idle();
		// Choosing a department switches back to pager item 1, and the list now holds only that
		// department's user.
		assertEquals(1, main.contactsViewPager.getCurrentItem());
		assertEquals(1 + 1, list.getAdapter().getCount());
		assertEquals("wangwu", ((ContactsPage) page).adapter.listData.get(0).getLoginname());

		// a role chosen by its name
		groups.findViewById(R.id.cgsearchTextView).performClick();
		ContactsGroupSearchPage search = Robolectric.buildActivity(ContactsGroupSearchPage.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		ListView roles = (ListView) search.findViewById(R.id.cgsearchlistView);
		// Each row is rendered through the adapter to find the one whose name reads Manager,
		// because role order is not fixed.
		for (int i = 0; i < roles.getAdapter().getCount(); i++) {
			View row = roles.getAdapter().getView(i, null, roles);
			if ("Manager".equals(((TextView) row.findViewById(R.id.searchname)).getText().toString())) {
				ApplicationApp.clickTime = 0;
				shadowOf(roles).performItemClick(i);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		// The chosen role's id lands in the static ContactsPage.roleid.
		assertEquals(1, ContactsPage.roleid);

		// the list's loads end, and the closed screen lets go of its receivers
		StandIn.waitFor(() -> StandIn.noThreadIn(ContactsPage.class));
		screen.destroy();
		// Receivers are matched by package name, so a receiver of any class from the contacts
		// package still registered fails the test.
		assertTrue(shadowOf(main.getApplication()).getRegisteredReceivers().stream()
				.noneMatch(w -> w.broadcastReceiver.getClass().getName().startsWith(ContactsPage.class.getPackage().getName())));
	}

	@Test
	public void syncTakesOnlyNewChangedAndDeletedUsers() throws Exception {
		// Storing the server's current hash for user 101 makes the local row count as unchanged.
		String hash101 = new JSONObject(ask("get_user_info", "101")).getString("hash");
		row(101, "ZHANG", "zhangsan", "kept", hash101);
		row(103, "WANG", "wangwu", "old group", "old hash");
		row(999, "WANG", "wangjiu", "Sales", "gone");

		// Three rows before and three after: 101 is kept, 103 is refreshed, 999 is removed and 342
		// is added.
		pullToSync(3, 3);
		// The value kept shows that the matching hash stopped 101 from being fetched again, while
		// 103's stale hash brought the server's group.
		assertEquals("kept", column(101, "groupname"));
		assertEquals("Sales", column(103, "groupname"));
		assertEquals(null, column(999, "groupname"));
		assertEquals("admin", column(342, "loginname"));
	}

	@Test
	public void namesAreGroupedByTheirSurnamesPinyin() throws Exception {
		// 单 reads shan as a surname (its first sound alone gives d); 马 is not in the surname table
		JSONArray reg = new JSONArray().put("reg").put("13900000001").put("pw").put(URLEncoder.encode("单丽", "UTF-8"))
				.put("2").put("Sales").put("Clerk");
		assertEquals("+ok", MamsSocket.mySocket(reg.toString(), 10000));
		// The same array is reused for the second user, with index 1 (the phone number) and index
		// 3 (the name) replaced.
		reg.put(1, "13900000002").put(3, URLEncoder.encode("马力", "UTF-8"));
		assertEquals("+ok", MamsSocket.mySocket(reg.toString(), 10000));

		// No rows are held before this sync, and five are expected after it.
		ContactsPage page = pullToSync(0, 5);
		// The section position is one more than the listData index, so one is subtracted.
		int shan = page.adapter.getPositionForSection('S') - 1;
		assertEquals("单丽", page.adapter.listData.get(shan).getLoginname());
		assertEquals("马力", page.adapter.listData.get(page.adapter.getPositionForSection('M') - 1).getLoginname());
		// -1 means no entry is filed under D.
		assertEquals(-1, page.adapter.getPositionForSection('D'));
		// the surname's letter comes first: admin (A) .. 单丽 (SHAN) .. zhangsan
		assertTrue(shan < page.adapter.listData.size() - 1);

		// Setting the search text filters the adapter at once. sl matches the initials of the
		// surname reading; dl, built from the first sound alone, matches nothing.
		page.consearchEt.setText("sl");
		assertEquals(1, page.adapter.getCount());
		assertEquals("单丽", page.adapter.listData.get(0).getLoginname());
		page.consearchEt.setText("dl");
		assertEquals(0, page.adapter.getCount());
		assertFalse(ApplicationApp.preferences.getBoolean("contactsguide", false));
	}
}
