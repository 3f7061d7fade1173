/*
 * Covers logging in, registration and the password page against the stub server. MainServer is
 * created for each test before any Activity_Login and destroyed before StandIn stops.
 * typeAndSubmit fills the two fields and clicks submit without waiting, while logIn builds a fresh
 * screen, submits and waits until it finishes; Activity_SettingTest reuses logIn to set up a
 * session. Results are read from ApplicationApp's static fields, its preferences and its database,
 * and from the intents the screens start.
 */
package com.elbefen.hhgnews.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.StandIn;
import com.elbefen.hhgnews.helper.HttpGetHtml;
import com.elbefen.hhgnews.server.MainServer;
import com.elbefen.mynciclib.dataget.DataInfServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 10, 11 and 12: log in on Activity_Login, register through the web page, the password
 * page; the screen's own checks and the server's refusals.
 */
@RunWith(RobolectricTestRunner.class)
public class Activity_LoginTest {
	StandIn standIn;
	ServiceController<MainServer> mainServer;

	@Before
	public void setUp() throws Exception {
		standIn = new StandIn().start();
		// Activity_Main starts the news service before any screen can open Activity_Login
		mainServer = Robolectric.buildService(MainServer.class).create();
	}

	@After
	public void tearDown() {
		mainServer.destroy();
		standIn.stop();
	}

	/**
	 * Returns the same screen so calls can be chained. It does not wait, so callers wait on a
	 * toast or on isFinishing themselves.
	 */
	static Activity_Login typeAndSubmit(Activity_Login login, String name, String pwd) {
		((EditText) login.findViewById(R.id.username)).setText(name);
		((EditText) login.findViewById(R.id.password)).setText(pwd);
		login.findViewById(R.id.submit).performClick();
		return login;
	}

	/** logs in through the screen, as the user does; returns the screen when it has finished */
	public static Activity_Login logIn(String name, String pwd) throws Exception {
		final Activity_Login login = typeAndSubmit(Robolectric.buildActivity(Activity_Login.class).setup().get(), name, pwd);
		// Finishing is the sign the login went through; a refused login leaves the screen open and
		// this wait does not end in success.
		StandIn.waitFor(() -> login.isFinishing());
		return login;
	}

	@Test
	public void loginStoresTheSessionAndTheAccountIsOfferedNextTime() throws Exception {
		Activity_Login login = logIn("13800000001", "123456");
		assertEquals(Activity_Main.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// 101, "zhangsan" and the phone number are the stub server's data for this account.
		assertEquals(101, ApplicationApp.selfId);
		assertEquals("13800000001", ApplicationApp.accountName);
		assertEquals("zhangsan", ApplicationApp.selfName);
		assertTrue(ApplicationApp.securitycode.length() > 0);
		// The id is stored as text in the preferences, while selfId holds it as an int.
		assertEquals("101", ApplicationApp.preferences.getString("selfId", ""));
		assertEquals(ApplicationApp.securitycode, ApplicationApp.preferences.getString("security", ""));
		Cursor c = ApplicationApp.mamsDB.querySQL("select * from MsgUserInf where id='101'");
		assertTrue(c.moveToFirst());
		assertEquals("13800000001", c.getString(c.getColumnIndex("phone")));
		c.close();

		// Logging in also starts DataInfServer with the click type "login" and the phone number.
		Intent statistic = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DataInfServer.class.getName(), statistic.getComponent().getClassName());
		assertEquals("login", statistic.getStringExtra("clicktype"));
		assertEquals("13800000001", statistic.getStringExtra("tel"));

		// next time the account is filled in and listed in the drop-down
		Activity_Login again = Robolectric.buildActivity(Activity_Login.class).setup().get();
		assertEquals("13800000001", ((EditText) again.findViewById(R.id.username)).getText().toString());
		again.findViewById(R.id.show).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView accounts = (ListView) popup.getContentView();
		// Exactly one row, as only one account has logged in during this test.
		assertEquals(1, accounts.getAdapter().getCount());
		TextView row = (TextView) accounts.getAdapter().getView(0, null, accounts).findViewById(R.id.accountnum);
		assertEquals("13800000001", row.getText().toString());
	}

	@Test
	public void refusedLoginsShowTheScreensMessages() throws Exception {
		Activity_Login login = Robolectric.buildActivity(Activity_Login.class).setup().get();
		// Each submit reuses the same screen, in this order: empty name, empty password, wrong
		// password, unknown user. Each one is waited on by its own toast.
		typeAndSubmit(login, "", "123456");
		StandIn.waitFor(() -> "请输入用户名!".equals(ShadowToast.getTextOfLatestToast()));
		typeAndSubmit(login, "13800000001", "");
		StandIn.waitFor(() -> "请输入密码!".equals(ShadowToast.getTextOfLatestToast()));
		typeAndSubmit(login, "13800000001", "wrong");
		StandIn.waitFor(() -> "用户密码不对,请重试!".equals(ShadowToast.getTextOfLatestToast()));
		// Waits until boolLogin is false again, so the next submit starts on a screen no longer
		// flagged as logging in.
		StandIn.waitFor(() -> !login.boolLogin);
		typeAndSubmit(login, "13899999999", "123456");
		StandIn.waitFor(() -> "用户不存在,请检查!".equals(ShadowToast.getTextOfLatestToast()));
		// -1 means nobody is logged in after all four refusals.
		assertEquals(-1, ApplicationApp.selfId);
		assertTrue(!login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void registerPageLogsInWithTheNewAccount() throws Exception {
		final Activity_Login login = Robolectric.buildActivity(Activity_Login.class).setup().get();
		login.findViewById(R.id.newuser).performClick();
		Intent open = shadowOf(login).getNextStartedActivity();
		assertEquals(Activity_Web.class.getName(), open.getComponent().getClassName());
		String url = "http://" + ApplicationApp.ipAdd + "/register/index.php";
		assertEquals(url, open.getStringExtra("url"));
		Activity_Web web = Robolectric.buildActivity(Activity_Web.class, open).setup().get();
		WebView view = (WebView) web.findViewById(R.id.webview);
		assertEquals(url, shadowOf(view).getLastLoadedUrl());

		// the user fills in the form; the page the server answers calls the app's JS
		String done = HttpGetHtml.getCookieHtmlData(url + "?phone=13900000009&name=newbie&pwd=secret9").data;
		// The returned page is passed as the failure message, so a mismatch shows what came back.
		assertTrue(done, done.contains("window.elbefen.mobile_register_complete(\"13900000009\",\"secret9\")"));
		Object js = shadowOf(view).getJavascriptInterface("elbefen");
		// Called by reflection, as the page's script would call it. The interface is looked up by
		// its registered name "elbefen".
		js.getClass().getMethod("mobile_register_complete", String.class, String.class).invoke(js, "13900000009", "secret9");
		assertTrue(web.isFinishing());

		// The web screen closing is not enough: the login screen must also log in with the new
		// account and finish.
		StandIn.waitFor(() -> login.isFinishing());
		assertEquals("13900000009", ApplicationApp.accountName);
		assertEquals("newbie", ApplicationApp.selfName);
		assertTrue(ApplicationApp.selfId > 0);
	}

	@Test
	public void passwordPageIsShown() throws Exception {
		Activity_Login login = Robolectric.buildActivity(Activity_Login.class).setup().get();
		login.findViewById(R.id.findpwd).performClick();
		Intent open = shadowOf(login).getNextStartedActivity();
		assertEquals(Activity_LocalWeb.class.getName(), open.getComponent().getClassName());
		assertEquals("http://" + ApplicationApp.ipAdd + "/web/return_password.php", open.getStringExtra("url"));
		Activity_LocalWeb page = Robolectric.buildActivity(Activity_LocalWeb.class, open).setup().get();
		final WebView view = (WebView) page.findViewById(R.id.web_view);
		// The page is shown through loadDataWithBaseURL only after the screen has started, hence
		// the wait.
		StandIn.waitFor(() -> shadowOf(view).getLastLoadDataWithBaseURL() != null);
		assertEquals(open.getStringExtra("url"), shadowOf(view).getLastLoadDataWithBaseURL().baseUrl);
		assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.contains("name=\"pwd\""));
		assertNotNull(page);
		// an address keeps its case as the base for the page's links
		open.putExtra("url", open.getStringExtra("url") + "?From=Login");
		final WebView mixed = (WebView) Robolectric.buildActivity(Activity_LocalWeb.class, open).setup().get().findViewById(R.id.web_view);
		StandIn.waitFor(() -> shadowOf(mixed).getLastLoadDataWithBaseURL() != null);
		assertEquals(open.getStringExtra("url"), shadowOf(mixed).getLastLoadDataWithBaseURL().baseUrl);
	}
}
