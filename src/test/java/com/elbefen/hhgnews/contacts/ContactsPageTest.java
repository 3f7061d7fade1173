package com.elbefen.hhgnews.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.ShadowSandboxAuthority;
import com.elbefen.hhgnews.StandIn;
import com.elbefen.hhgnews.helper.DataDispose;
import com.elbefen.hhgnews.helper.MamsSocket;
import com.elbefen.hhgnews.lib.UpPullToRefreshView;
import com.elbefen.hhgnews.modify.DetailInfPage;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 36: the directory, synced from the stand-in, and what its entries open. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSandboxAuthority.class)
public class ContactsPageTest {
	StandIn standIn;

	@Before
	public void setUp() throws Exception {
		standIn = new StandIn().start();
		JSONArray me = login("lisi", "123456");
		ApplicationApp.selfId = me.getLong(0);
		ApplicationApp.securitycode = me.getString(1);
		ApplicationApp.mamsname = "lisi";
	}

	@After
	public void tearDown() {
		standIn.stop();
	}

	static JSONArray login(String user, String pwd) throws Exception {
		long check = System.currentTimeMillis();
		JSONArray login = new JSONArray();
		login.put("login");
		login.put(user);
		login.put(DataDispose.getMD5(DataDispose.getMD5(pwd) + "<LOGIN_SALT>" + check));
		login.put(check + "");
		login.put("1");
		login.put("");
		return new JSONArray(MamsSocket.mySocket(login.toString(), 10000).substring(1));
	}

	static int rows() {
		Cursor c = ApplicationApp.mamsDB.querySQL("select count(*) from MsgUserInf where username='lisi'");
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	@Test
	public void pullSyncsDirectoryAndEntryOpensProfile() throws Exception {
		ContactsMainPage main = Robolectric.buildActivity(ContactsMainPage.class).setup().get();
		// the guide shows the first time
		Intent guide = shadowOf(main).getNextStartedActivity();
		assertEquals(ContactsGuideSlidePage.class.getName(), guide.getComponent().getClassName());

		Activity page = main.getLocalActivityManager().getActivity("activity01");
		final ListView list = (ListView) page.findViewById(R.id.contactslistview);
		((UpPullToRefreshView) page.findViewById(R.id.contactsList)).headerRefreshing();
		StandIn.waitFor(() -> list.getAdapter().getCount() == 1 + 3);
		assertEquals(4, rows());

		shadowOf(list).performItemClick(1);
		Intent profile = shadowOf(main).getNextStartedActivity();
		assertEquals(DetailInfPage.class.getName(), profile.getComponent().getClassName());
		assertTrue(profile.getLongExtra("id", -1) > 0);
	}
}
