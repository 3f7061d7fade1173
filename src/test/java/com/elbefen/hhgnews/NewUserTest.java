/*
 * Registers users through NewUser against a StubServer started by hand before each test and
 * stopped after it. The fill helper sets every form field, idles the main looper and presses the
 * submit button. A new phone number should bring up a dialog whose 确定 button opens Login and
 * finishes the page. An empty phone number, or one the server already holds, should show only a
 * toast, with no dialog.
 */
package com.elbefen.hhgnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Register on version b's NewUser against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NewUserTest {
	StandIn standIn;
	NewUser page;

	@Before
	public void setUp() throws Exception {
		// The server is started directly rather than as a rule, so no permissions are granted
		// here.
		standIn = new StandIn().start();
		page = Robolectric.buildActivity(NewUser.class).setup().get();
	}

	@After
	public void tearDown() {
		standIn.stop();
	}

	private void fill(String phone, String name) {
		((EditText) page.findViewById(R.id.user_number)).setText(phone);
		((EditText) page.findViewById(R.id.user_password1)).setText("abc123");
		((EditText) page.findViewById(R.id.user_password2)).setText("abc123");
		((EditText) page.findViewById(R.id.user_name)).setText(name);
		((RadioButton) page.findViewById(R.id.man)).setChecked(true);
		((RadioButton) page.findViewById(R.id.partyno)).setChecked(true);
		// Runs the main-looper work queued by the text and radio changes before the submit click
		// reads the form.
		shadowOf(page.getMainLooper()).idle();
		((Button) page.findViewById(R.id.but_put)).performClick();
	}

	/**
	 * Depth-first search for the first Button whose text equals the given text exactly, returning
	 * null if none matches; the dialog's buttons are found by label, not by id.
	 */
	private static Button findButton(View v, String text) {
		if (v instanceof Button && text.equals(((Button) v).getText().toString())) {
			return (Button) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Button b = findButton(((ViewGroup) v).getChildAt(i), text);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	@Test
	public void registeredUserGoesBackToLogin() throws Exception {
		fill("13900000077", "赵六");
		// The dialog shows only after the server's reply is posted back, so the test polls for it.
		StandIn.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		findButton(dialog.getWindow().getDecorView(), "确定").performClick();
		assertEquals(Login.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
		assertTrue(page.isFinishing());
	}

	@Test
	public void existingPhoneAndBadFormAreRefused() throws Exception {
		// An empty phone number is refused with a toast and no dialog.
		fill("", "赵六");
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(ShadowToast.shownToastCount() > 0);
		// This number already exists in the server's data, so the failure toast's exact text is
		// awaited.
		fill("13800000001", "钱七");
		StandIn.waitFor(() -> "账号已存在！注册失败！".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(ShadowDialog.getLatestDialog());
	}
}
