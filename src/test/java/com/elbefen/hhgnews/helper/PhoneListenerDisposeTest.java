/*
 * Checks that MamsServer shows the caller card when a ringing number matches a synced colleague.
 * setUp logs in as ContactsPageTest.ME against a StandIn server. The test then syncs the directory
 * with get_Contacts, turns on showphonefloat, starts the service and drives the shadow
 * TelephonyManager. PhoneListenerDispose.isaddview tells whether the card was added, and
 * ApplicationApp.view shows what it holds.
 */
package com.elbefen.hhgnews.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.StandIn;
import com.elbefen.hhgnews.contacts.ContactsPageTest;
import com.elbefen.hhgnews.server.MamsServer;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** A ringing call from a colleague's number shows the caller-ID card from the directory. */
@RunWith(RobolectricTestRunner.class)
public class PhoneListenerDisposeTest {
	StandIn standIn;
	ServiceController<MamsServer> service;

	@Before
	public void setUp() throws Exception {
		standIn = new StandIn().start();
		StandIn.logIn(ContactsPageTest.ME, "123456");
	}

	@After
	public void tearDown() {
		// service is only set inside the test, so this line expects the test to have reached the
		// service start.
		service.destroy();
		standIn.stop();
	}

	@Test
	public void ringingColleagueShowsCard() throws Exception {
		// The directory is synced first; the card's name and group are checked against it.
		assertTrue(GetDataFunction.get_Contacts(ApplicationApp.context, null, true));
		ApplicationApp.showphonefloat = true;
		// startCommand(0, 1) passes no flags and start id 1.
		service = Robolectric.buildService(MamsServer.class).create().startCommand(0, 1);
		TelephonyManager tm = (TelephonyManager) ApplicationApp.context.getSystemService(Context.TELEPHONY_SERVICE);

		// An unknown number adds no card.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "13800000099");
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(PhoneListenerDispose.isaddview);
		// This number differs from a colleague's only in its first digit and still adds no card,
		// so the whole number must match.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "23800000003");
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(PhoneListenerDispose.isaddview);

		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "13800000003");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(PhoneListenerDispose.isaddview);
		assertEquals("wangwu", ((TextView) ApplicationApp.view.findViewById(R.id.popname)).getText().toString());
		assertEquals("Sales", ((TextView) ApplicationApp.view.findViewById(R.id.popgroupname)).getText().toString());
		// The card is attached to a window, not merely inflated.
		assertTrue(ApplicationApp.view.isAttachedToWindow());

		// the card goes away by itself
		shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS);
		assertFalse(PhoneListenerDispose.isaddview);
	}
}
