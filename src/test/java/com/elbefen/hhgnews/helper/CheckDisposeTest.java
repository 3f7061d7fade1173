/*
 * Checks how CheckDispose maps server replies to numeric codes, and which codes wipe local data in
 * hhgNews and MsgUserInf. The table test seeds a news row through DataDisposeLayer before each
 * reply, so a clear shows as an empty table. One test runs a StandIn server and the MainServer
 * service, kicks the logged-in user on the server side, and follows the app through logout, the
 * dialog and the process kill.
 */
package com.elbefen.hhgnews.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.Cursor;
import android.widget.TextView;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.StandIn;
import com.elbefen.hhgnews.activity.Activity_Application;
import com.elbefen.hhgnews.activity.Activity_LoginTest;
import com.elbefen.hhgnews.server.MainServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The server's reply codes as CheckDispose reads them, and the kick-out that a refused security
 * code brings.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckDisposeTest {

	private static int newsRows() {
		Cursor c = ApplicationApp.mamsDB.querySQL("select * from hhgNews");
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void checkReturnCodesAndWhichOnesClearTheLocalData() throws Exception {
		// Parallel arrays: a "+" reply gives 0, -100 to -500 give 1 to 5, anything else gives -1,
		// and only codes 1 to 4 clear the news table.
		String[] replies = { "+[1]", "-100", "-200", "-300", "-400", "-500", "?" };
		int[] codes = { 0, 1, 2, 3, 4, 5, -1 };
		boolean[] clears = { false, true, true, true, true, false, false };
		for (int i = 0; i < replies.length; i++) {
			// Each round uses a fresh aid, so every round starts with at least one row even after
			// the previous round cleared the table.
			DataDisposeLayer.disposeNews(RuntimeEnvironment.getApplication(), new JSONObject().put("aid", 500 + i).put("title", "t"));
			assertTrue(newsRows() > 0);
			// The reply is passed as the assertion message, so a failure names which reply caused
			// it.
			assertEquals(replies[i], codes[i], CheckDispose.checkReturn(replies[i], RuntimeEnvironment.getApplication()));
			assertEquals(replies[i], clears[i], newsRows() == 0);
		}
	}

	@Test
	public void aRefusedSecurityCodeLogsOutAndClosesTheScreens() throws Exception {
		StandIn standIn = new StandIn().start();
		// MainServer is created here and destroyed in finally together with the StandIn server,
		// even when an assertion fails.
		ServiceController<MainServer> mainServer = Robolectric.buildService(MainServer.class).create();
		try {
			Activity_LoginTest.logIn("13800000001", "123456");
			// the server ends the session (the user logged in elsewhere)
			standIn.server.kick(101);
			final Activity_Application centre = Robolectric.buildActivity(Activity_Application.class).setup().get();
			StandIn.waitFor(() -> centre.isFinishing());
			assertEquals(-1, ApplicationApp.selfId);
			assertEquals("", ApplicationApp.securitycode);
			// The stored security preference is emptied rather than removed; if it were removed,
			// the default "x" would be returned.
			assertEquals("", ApplicationApp.preferences.getString("security", "x"));
			Dialog told = ShadowDialog.getLatestDialog();
			assertTrue(told.isShowing());
			assertEquals("安全码不正确", ((TextView) told.findViewById(R.id.lib_dialog_content)).getText().toString());
			told.findViewById(R.id.dialogsure).performClick();
			// Confirming the dialog kills the process, which Robolectric records instead of
			// carrying out.
			assertTrue(org.robolectric.shadows.ShadowProcess.wasKilled(android.os.Process.myPid()));
		} finally {
			mainServer.destroy();
			standIn.stop();
		}
	}

	@Test
	public void replyCodes() {
		assertEquals(0, CheckDispose.CheckStrReturn("+[101,\"x\"]"));
		assertEquals(1, CheckDispose.CheckStrReturn("-100"));
		assertEquals(2, CheckDispose.CheckStrReturn("-200"));
		assertEquals(3, CheckDispose.CheckStrReturn("-300"));
		assertEquals(4, CheckDispose.CheckStrReturn("-400"));
		assertEquals(5, CheckDispose.CheckStrReturn("-500"));
		// Other negative numbers, the empty string and null all map to -1.
		assertEquals(-1, CheckDispose.CheckStrReturn("-1"));
		assertEquals(-1, CheckDispose.CheckStrReturn(""));
		assertEquals(-1, CheckDispose.CheckStrReturn(null));
	}

	private int users() {
		Cursor c = ApplicationApp.mamsDB.querySQL("select * from MsgUserInf");
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void onlyLoginErrorsClearTheUser() {
		// One user row is seeded as the local data that errorReturn may clear.
		ApplicationApp.mamsDB.execSQL("insert into MsgUserInf(username,id,loginname) values('a','7','b')");
		CheckDispose.errorReturn(5, RuntimeEnvironment.getApplication());
		CheckDispose.errorReturn(-1, RuntimeEnvironment.getApplication());
		// Codes 5 and -1 leave the row in place; code 4 removes it.
		assertEquals(1, users());
		CheckDispose.errorReturn(4, RuntimeEnvironment.getApplication());
		assertEquals(0, users());
	}
}
