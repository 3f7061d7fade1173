/*
 * Drives the Setting activity under Robolectric against a local server that is started fresh in
 * setUp and stopped in tearDown. One test ticks an option and checks it lands in shared
 * preferences. It then changes the server address and confirms, and checks that the new address is
 * stored, the login flag is cleared, the group-list table is emptied and Login is started. The
 * other test clicks the update check and accepts the offer. It checks that the downloaded file
 * matches the served package's length and is handed to a view intent through the file provider.
 */
package com.elbefen.hhgnews.modify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.Login;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.StandIn;
import com.elbefen.hhgnews.schedule.AlarmsJobTest;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The options of modify/Setting are stored where the code reads them; a new server IP clears
 * the chat data and sends the user to Login; the update check against the stand-in offers the
 * newer package, downloads it and hands it to the installer.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingJobTest {
	/**
	 * Local server for this test; starting it in setUp and stopping it in tearDown keeps each
	 * test's server state apart.
	 */
	StandIn standIn;

	@Before
	public void setUp() throws Exception {
		standIn = new StandIn().start();
	}

	@After
	public void tearDown() {
		standIn.stop();
	}

	@Test
	public void newServerIpClearsChatDataAndOpensLogin() throws Exception {
		// Uses the login helper from AlarmsJobTest, which logs in on the server and also sets
		// ApplicationApp.logintrue and MamsServer.netUsable, so Setting opens as a logged-in,
		// online user.
		AlarmsJobTest.login("lisi");
		// Seeds one group-list row so that the later count of zero shows the address change
		// emptied the table.
		ApplicationApp.mamsDB.execSQL("insert into MsgGroupList(username,usergroupid) values('lisi','[\"101\",\"102\"]')");
		Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
		((CheckBox) setting.findViewById(R.id.setting_outvoice)).setChecked(true);
		assertTrue(ApplicationApp.preferences.getBoolean("invoice", false));

		// The address is edited only while the lock box is checked; unchecking it afterwards is
		// the step that raises the confirmation dialog read below.
		CheckBox locker = (CheckBox) setting.findViewById(R.id.ipadd_locker);
		locker.setChecked(true);
		((EditText) setting.findViewById(R.id.setting_ipet)).setText("127.0.0.9");
		locker.setChecked(false);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(ask).getMessage().toString().contains("清除所有聊天数据"));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// Both the stored address and the finishing activity are polled together, because they are
		// only true some time after the positive button's click returns.
		StandIn.waitFor(() -> "127.0.0.9".equals(ApplicationApp.preferences.getString("IP", "")) && setting.isFinishing());
		StandIn.waitFor(() -> shadowOf(setting).peekNextStartedActivity() != null);
		assertEquals(Login.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
		assertEquals("127.0.0.9", ApplicationApp.ipAdd);
		assertFalse(ApplicationApp.logintrue);
		Cursor c = ApplicationApp.mamsDB.querySQL("select count(*) from MsgGroupList");
		c.moveToFirst();
		assertEquals(0, c.getInt(0));
		c.close();
	}

	@Test
	public void newerPackageIsOfferedDownloadedAndInstalled() throws Exception {
		Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
		setting.findViewById(R.id.check_update).performClick();
		// The update check asks the server first, so the offer dialog is awaited until it exists
		// and is showing.
		StandIn.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog offer = ShadowDialog.getLatestDialog();
		View root = offer.getWindow().getDecorView();
		// Searches the dialog's whole view tree for any TextView naming the version the local
		// server offers.
		assertNotNull(AlarmsJobTest.find(root, v -> v instanceof TextView
				&& ((TextView) v).getText().toString().contains("Version 1.5")));
		// The confirm button is found by its text in the view tree; if none matched, find would
		// return null and the click would throw.
		AlarmsJobTest.find(root, v -> v instanceof Button && "确定".equals(((Button) v).getText().toString())).performClick();

		StandIn.waitFor(() -> shadowOf(setting).peekNextStartedActivity() != null);
		Intent install = shadowOf(setting).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("com.elbefen.hhgnews.fileprovider", install.getData().getAuthority());
		// The download must land in the activity's cache directory under update.apk with the same
		// byte length as the package file the server serves.
		File apk = new File(setting.getCacheDir(), "update.apk");
		assertEquals(new File("stubs/server/data/im_client/hhgnews.apk").length(), apk.length());
	}
}
