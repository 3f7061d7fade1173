/*
 * Each case builds a fresh MamsChoose after setting ApplicationApp.securitycode, where an empty
 * code gives the logged-out menu and "abc" the logged-in one, clicks one button and requires the
 * overlay to finish. click returns whichever outcome the button produced, a started activity or
 * the result. MamsChoose1 is checked on its own for closing on a touch.
 */
package com.elbefen.hhgnews.modify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.Login;
import com.elbefen.hhgnews.MamsChoose1;
import com.elbefen.hhgnews.MySelfSetting;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.mams.MamsMainPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The menu overlays MamsChoose and MamsChoose1 and what their buttons do. */
@RunWith(RobolectricTestRunner.class)
public class MamsChooseTest {

	private MamsChoose open(String securitycode) {
		ApplicationApp.securitycode = securitycode;
		return Robolectric.buildActivity(MamsChoose.class, new Intent()).setup().get();
	}

	private Intent click(int id, String securitycode) {
		MamsChoose menu = open(securitycode);
		menu.findViewById(id).performClick();
		assertTrue(menu.isFinishing());
		Intent next = shadowOf(menu).getNextStartedActivity();
		// With no started activity the result intent is returned with the result code added as
		// "code", so one Intent carries both; logout, for example, gives action "return" with code
		// 2.
		return next != null ? next : shadowOf(menu).getResultIntent().putExtra("code", shadowOf(menu).getResultCode());
	}

	@Test
	public void loggedOutMenuAsksToLogIn() {
		// Logged out, both the first and second buttons lead to Login.
		assertEquals(Login.class.getName(), click(R.id.choose_1, "").getComponent().getClassName());
		assertEquals(Login.class.getName(), click(R.id.choose_2, "").getComponent().getClassName());
	}

	@Test
	public void loggedInMenuOpensWorkSettingsAndReturnsItsChoice() {
		assertEquals(MamsMainPage.class.getName(), click(R.id.choose_2, "abc").getComponent().getClassName());
		assertEquals(MySelfSetting.class.getName(), click(R.id.choose_3, "abc").getComponent().getClassName());
		Intent logout = click(R.id.choose_1, "abc");
		assertEquals("return", logout.getStringExtra("action"));
		assertEquals(2, logout.getIntExtra("code", 0));
		// The fifth button returns action "exit".
		assertEquals("exit", click(R.id.choose_5, "abc").getStringExtra("action"));

		MamsChoose menu = open("abc");
		menu.findViewById(R.id.choose_4).performClick();
		// The fourth button opens a share dialog whose message button starts an SMS carrying the
		// app's link in its body.
		ShadowDialog.getLatestDialog().findViewById(R.id.sharebut_msg).performClick();
		Intent sms = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertTrue(sms.getStringExtra("sms_body").contains("http://app.example/"));
	}

	@Test
	public void moreInfoOverlayClosesOnTouch() {
		Activity more = Robolectric.buildActivity(MamsChoose1.class).setup().get();
		// A single down event at (100, 400) is enough to close the overlay.
		more.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 100, 400, 0));
		assertTrue(more.isFinishing());
	}
}
