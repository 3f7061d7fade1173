/*
 * Drives Login through its form against StandIn. A good login must open Activity_Main and store
 * the session. The saved account list must stay at five names with the newest first. Empty or
 * wrong input must only raise a toast.
 */
package com.elbefen.hhgnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.elbefen.hhgnews.activity.Activity_Main;

import java.io.ObjectInputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Log in on version b's Login against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	StandIn standIn;
	Login login;

	@Before
	public void setUp() throws Exception {
		standIn = new StandIn().start();
		login = Robolectric.buildActivity(Login.class).setup().get();
	}

	@After
	public void tearDown() {
		standIn.stop();
	}

	/**
	 * Fills both fields and taps submit; the reply arrives asynchronously, so callers wait on its
	 * effects.
	 */
	private void submit(String user, String pwd) {
		((EditText) login.findViewById(R.id.username)).setText(user);
		((EditText) login.findViewById(R.id.password)).setText(pwd);
		((Button) login.findViewById(R.id.submit)).performClick();
	}

	@Test
	public void loginStoresSessionAndOpensHome() throws Exception {
		submit("zhangsan", "123456");
		StandIn.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(Activity_Main.class.getName(), next.getComponent().getClassName());
		assertTrue(ApplicationApp.selfId > 0);
		assertTrue(ApplicationApp.logintrue);
		// Both the security code and the id are written to preferences, the id as a string.
		assertEquals(ApplicationApp.securitycode, ApplicationApp.preferences.getString("security", ""));
		assertEquals("" + ApplicationApp.selfId, ApplicationApp.preferences.getString("selfId", ""));
	}

	@Test
	public void accountListKeepsTheNewLoginAndDropsTheOldest() throws Exception {
		// Five old names plus the new one make six, and the list written to account.obj keeps
		// five, so the oldest, a5, is dropped.
		login.mList.addAll(Arrays.asList("a1", "a2", "a3", "a4", "a5"));
		submit("zhangsan", "123456");
		StandIn.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		ObjectInputStream in = new ObjectInputStream(login.openFileInput("account.obj"));
		assertEquals(Arrays.asList("zhangsan", "a1", "a2", "a3", "a4"), in.readObject());
		in.close();
	}

	@Test
	public void emptyFieldAndWrongPasswordAreRefused() throws Exception {
		submit("", "123456");
		// Each step waits for its own toast, so the checks run in order: empty name, empty
		// password, then wrong password.
		StandIn.waitFor(() -> "请输入用户名!".equals(ShadowToast.getTextOfLatestToast()));
		submit("zhangsan", "");
		StandIn.waitFor(() -> "请输入密码!".equals(ShadowToast.getTextOfLatestToast()));
		submit("zhangsan", "wrong1");
		StandIn.waitFor(() -> "用户密码不对,请重试!".equals(ShadowToast.getTextOfLatestToast()));
		// No screen was opened, and the id stayed at its logged-out value of -1.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals(-1, ApplicationApp.selfId);
	}
}
