/*
 * Checks the kick-out path end to end. A logged-in session starts MamsServer, StandIn kicks the
 * user, and the test expects KickOut to open, the stored login to be cleared, and its button to
 * lead to Login. setUp and tearDown start and stop StandIn, and tearDown destroys the service only
 * if the test created it.
 */
package com.elbefen.hhgnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.elbefen.hhgnews.server.MamsServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The server's kick-out opens KickOut, which clears the login and offers Login. */
@RunWith(RobolectricTestRunner.class)
public class KickOutTest {
	StandIn standIn;
	ServiceController<MamsServer> service;

	@Before
	public void setUp() throws Exception {
		standIn = new StandIn().start();
	}

	@After
	public void tearDown() {
		if (service != null) {
			service.destroy();
		}
		standIn.stop();
	}

	@Test
	public void kickedUserIsLoggedOutAndOfferedLogin() throws Exception {
		// Element 1 of the reply is stored as the security preference, and element 0 is the user
		// id later passed to kick.
		JSONArray me = StandIn.logIn("lisi", "123456");
		ApplicationApp.preferences.edit().putString("security", me.getString(1)).commit();
		service = Robolectric.buildService(MamsServer.class).create().startCommand(0, 1);
		final Application app = RuntimeEnvironment.getApplication();
		// Waits for the heartbeat connection, so the kick is sent only after the service is
		// connected.
		StandIn.waitFor(() -> MamsServer.heartsc != null && MamsServer.heartsc.isConnected());

		standIn.server.kick(me.getLong(0));
		StandIn.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(KickOut.class.getName(), intent.getComponent().getClassName());

		KickOut page = Robolectric.buildActivity(KickOut.class, intent).setup().get();
		assertFalse(((TextView) page.findViewById(R.id.kickout_content)).getText().toString().isEmpty());
		// By the time the page is set up, the id, the code and the stored preference have all been
		// reset.
		assertEquals(-1, ApplicationApp.selfId);
		assertEquals("", ApplicationApp.securitycode);
		assertEquals("", ApplicationApp.preferences.getString("security", ""));
		((Button) page.findViewById(R.id.kickout)).performClick();
		assertEquals(Login.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
	}
}
