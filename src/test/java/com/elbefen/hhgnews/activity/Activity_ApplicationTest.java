/*
 * Tests the app centre opened from the home screen's application button. Before each test it
 * starts the StubServer with permissions and creates the MainServer service, and it tears both
 * down after. The logged-in test waits for the application icon to download. It then opens
 * Activity_Application and compares its first row with entries 1 and 2 of the server's apps.json.
 * It checks that the cached icon matches the served file, and that tapping the first app opens
 * Activity_Web with a proxy.php link that the server accepts. Without a session, the same button
 * opens Activity_Login.
 */
package com.elbefen.hhgnews.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.StandIn;
import com.elbefen.hhgnews.helper.HttpGetHtml;
import com.elbefen.hhgnews.server.MainServer;
import com.elbefen.mynciclib.helper.DataDispose;

import java.io.File;
import java.net.URLEncoder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The app centre from the home screen's application button, its apps from getapplist
 * with their icons, a web app opened through proxy.php; without a login the button opens the
 * login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Activity_ApplicationTest {
	StandIn standIn;
	ServiceController<MainServer> mainServer;

	@Before
	public void setUp() throws Exception {
		standIn = new StandIn().start().grantStorageAndPhone();
		mainServer = Robolectric.buildService(MainServer.class).create();
	}

	@After
	public void tearDown() {
		mainServer.destroy();
		standIn.stop();
	}

	/**
	 * The path where the test expects a downloaded image: savePath, then img/imgcache, then the
	 * url's MD5 string with "1" appended.
	 */
	static File cached(String url) {
		return new File(ApplicationApp.savePath + "/img/imgcache/" + DataDispose.getStringMD5(url) + "1");
	}

	@Test
	public void appCentreListsTheServersAppsAndOpensAWebApp() throws Exception {
		Activity_LoginTest.logIn("13800000001", "123456");
		Activity_Main main = Robolectric.buildActivity(Activity_Main.class).setup().get();
		// the home screen's application button shows the icon named by globalparameter.php
		final String icon = "http://" + ApplicationApp.ipAdd + "/uploads/icon.png";
		// The icon file appearing in the cache is the sign that globalparameter.php's reply was
		// handled; the preference is checked after it.
		StandIn.waitFor(() -> cached(icon).isFile());
		assertEquals(icon, ApplicationApp.preferences.getString("applicationiconurl", ""));

		// clickTime is reset just before the click, the same value StandIn.fresh restores between
		// tests.
		ApplicationApp.clickTime = 0;
		main.findViewById(R.id.application_lay).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(Activity_Application.class.getName(), open.getComponent().getClassName());
		Activity_Application centre = Robolectric.buildActivity(Activity_Application.class, open).setup().get();
		final ListView list = (ListView) centre.findViewById(R.id.mainListView);
		StandIn.waitFor(() -> list.getAdapter().getCount() > 0);

		// A row built with no convertView holds up to three apps. With two apps in apps.json, the
		// third slot is INVISIBLE, so it keeps its space but is not shown.
		View row = list.getAdapter().getView(0, null, list);
		JSONObject apps = new JSONObject(new String(java.nio.file.Files.readAllBytes(new File("stubs/server/data/apps.json").toPath()), "UTF-8"));
		JSONObject mail = apps.getJSONObject("1"), work = apps.getJSONObject("2");
		assertEquals(mail.getString("name"), ((TextView) row.findViewById(R.id.mamsItemText1)).getText().toString());
		assertEquals(work.getString("name"), ((TextView) row.findViewById(R.id.mamsItemText2)).getText().toString());
		assertEquals(View.INVISIBLE, row.findViewById(R.id.itemlayout3).getVisibility());
		final String mailIcon = "http://" + ApplicationApp.ipAdd + mail.getString("iconurl");
		StandIn.waitFor(() -> cached(mailIcon).isFile());
		// Equal MD5 sums mean the cached icon has the same bytes as the file the server serves.
		assertEquals(DataDispose.FileMD5("stubs/server/data" + mail.getString("iconurl")), DataDispose.FileMD5(cached(mailIcon).getPath()));

		row.findViewById(R.id.itemlayout1).performClick();
		Intent web = shadowOf(centre).getNextStartedActivity();
		assertEquals(Activity_Web.class.getName(), web.getComponent().getClassName());
		// The uid is the one the server gives this login. The app's mams_action is URL-encoded as
		// the url parameter beside the security code and clienttype=1.
		String url = "http://" + ApplicationApp.ipAdd + "/web/proxy.php?uid=101&scode=" + ApplicationApp.securitycode
				+ "&clienttype=1&url=" + URLEncoder.encode(mail.getString("mams_action"), "UTF-8");
		assertEquals(url, web.getStringExtra("url"));
		assertEquals(mail.getString("name"), web.getStringExtra("title"));
		// the server takes the session the link carries
		assertTrue(HttpGetHtml.getCookieHtmlData(url).data.contains(mail.getString("mams_action")));
	}

	@Test
	public void withoutLoginTheButtonOpensLogin() throws Exception {
		// A selfId of -1 leaves the app without a session.
		ApplicationApp.selfId = -1;
		Activity_Main main = Robolectric.buildActivity(Activity_Main.class).setup().get();
		ApplicationApp.clickTime = 0;
		main.findViewById(R.id.application_lay).performClick();
		assertEquals(Activity_Login.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
