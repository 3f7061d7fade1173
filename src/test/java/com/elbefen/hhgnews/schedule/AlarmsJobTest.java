/*
 * Exercises the alarm screens end to end against a local server started per test, and provides the
 * login, click and view-search helpers other tests here reuse. The first test fills SetAlarm's
 * dialogs one by one and saves. It then checks the local alarms table, the server's schedule
 * reply, the DeskClockMainActivity row count, the time set with AlarmManager, and the notification
 * shown once the alarm's PendingIntent is sent. The second saves a group alarm and checks the
 * result it returns. The third uploads two alarms as one user and sends a setalarm chat item. It
 * then logs in as the receiver and starts MamsServer to see both stored locally.
 */
package com.elbefen.hhgnews.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.StandIn;
import com.elbefen.hhgnews.helper.MamsSocket;
import com.elbefen.hhgnews.lib.PullToRefreshListView;
import com.elbefen.hhgnews.server.MamsServer;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * An alarm set in SetAlarm is stored by the stand-in, synced back, set with the host's
 * AlarmManager, listed, and shows its reminder when it fires; a chat "setalarm" item sets the
 * alarm another user stored for the receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmsJobTest {
	StandIn standIn;
	Context app;
	/**
	 * Only the setalarm test builds the service, so tearDown destroys it only when it was set.
	 */
	ServiceController<MamsServer> service;

	@Before
	public void setUp() throws Exception {
		standIn = new StandIn().start();
		app = RuntimeEnvironment.getApplication();
		// Gives every media source a 1000 ms duration and no preparation delay, since
		// ShadowMediaPlayer needs media info for any source it is handed when a ring is prepared.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@After
	public void tearDown() {
		if (service != null) {
			service.destroy();
		}
		standIn.stop();
	}

	/**
	 * Logs in on the server with the fixed password, then sets the app's login flag and
	 * MamsServer's network flag directly, so screens and the service behave as logged in and
	 * online.
	 */
	public static void login(String user) throws Exception {
		StandIn.logIn(user, "123456");
		ApplicationApp.logintrue = true;
		MamsServer.netUsable = true;
	}

	/**
	 * Each click starts from a zeroed ApplicationApp.clickTime rather than the value the previous
	 * click left.
	 */
	private static void click(View v) {
		ApplicationApp.clickTime = 0;
		v.performClick();
	}

	/** The first view under v that the test accepts. */
	public static View find(View v, java.util.function.Predicate<View> test) {
		// Pre-order search: v is tested before its children and children in index order; returns
		// null when nothing matches.
		if (test.test(v)) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Counts local alarm rows with this label; the label is passed as a bound argument, so quotes
	 * in it need no escaping.
	 */
	private static int localAlarms(String label) {
		android.database.Cursor c = ApplicationApp.db.rawQuery("select * from alarms where message=?", new String[] { label });
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void alarmSetInSetAlarmIsStoredSetListedAndFires() throws Exception {
		login("lisi");
		Intent intent = new Intent(app, SetAlarm.class).putExtra("action", " ").putExtra("groupid", " ")
				.putExtra("msgUserInf", "").putExtra("needback", "no");
		SetAlarm page = Robolectric.buildActivity(SetAlarm.class, intent).setup().get();

		// Choosing everyday and confirming is what later makes the server's stored schedule list
		// the weekdays 1,2,3,4,5,6,7.
		click(page.findViewById(R.id.alarm_repeat));
		Dialog repeat = ShadowDialog.getLatestDialog();
		repeat.findViewById(R.id.alert_everyday).performClick();
		repeat.findViewById(R.id.dialogsure).performClick();

		// Two hours ahead, wrapped past midnight: at 23:xx this gives (23 + 2) % 24 = 1.
		int hour = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 2) % 24;
		// a 540 px screen gets wheels no narrower than a 480 px one, whose hour wheel is 110 wide
		ApplicationApp.preferences.edit().putInt("dialogWidth", 540).commit();
		click(page.findViewById(R.id.alarm_time));
		Dialog time = ShadowDialog.getLatestDialog();
		assertTrue(time.findViewById(R.id.hour).getLayoutParams().width >= 110);
		((WheelView) time.findViewById(R.id.hour)).setCurrentItem(hour);
		((WheelView) time.findViewById(R.id.mins)).setCurrentItem(15);
		time.findViewById(R.id.dialogsure).performClick();

		// the end-date row sets the end date, a year on, and leaves the start date at today
		int year = Calendar.getInstance().get(Calendar.YEAR);
		click(page.findViewById(R.id.alarm_repeat_endime));
		Dialog end = ShadowDialog.getLatestDialog();
		((WheelView) end.findViewById(R.id.year)).setCurrentItem(year + 1 - 2000);
		end.findViewById(R.id.dialogsure).performClick();

		// the silent row of the ring chooser
		click(page.findViewById(R.id.alarm_rings));
		// Feeds the ring chooser's result straight back with request code 3 and path "client"; the
		// saved alert column is checked against that path below.
		shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivity(), 3, new Intent().putExtra("title", "静音").putExtra("path", "client"));

		click(page.findViewById(R.id.alarm_label));
		Dialog label = ShadowDialog.getLatestDialog();
		View labelView = label.getWindow().getDecorView();
		((EditText) find(labelView, v -> v instanceof EditText)).setText("Stand-up");
		find(labelView, v -> v instanceof Button && "确定".equals(((Button) v).getText().toString())).performClick();

		DeskClockMainActivity list = Robolectric.buildActivity(DeskClockMainActivity.class).setup().get();
		final ListView rows = ((PullToRefreshListView) list.findViewById(R.id.alarms_list)).getRefreshableView();
		// The list is opened before saving so the wait below can see its row count grow by exactly
		// one.
		int before = rows.getAdapter().getCount();

		click(page.findViewById(R.id.alarm_save));
		assertTrue(page.isFinishing());
		StandIn.waitFor(() -> localAlarms("Stand-up") == 1);
		// A getschedule request of user id, security code and user id again, with 10000 passed as
		// the wait; the reply is raw text searched for the label and weekday list.
		String stored = MamsSocket.mySocket(new JSONArray().put("getschedule").put("" + ApplicationApp.selfId)
				.put(ApplicationApp.securitycode).put("" + ApplicationApp.selfId).toString(), 10000);
		assertTrue(stored, stored.contains("\"Stand-up\"") && stored.contains("1,2,3,4,5,6,7"));
		StandIn.waitFor(() -> rows.getAdapter().getCount() == before + 1);
		android.database.Cursor saved = ApplicationApp.db.rawQuery("select starttime, endtime, _id, alert from alarms where message=?", new String[] { "Stand-up" });
		saved.moveToFirst();
		// Start time is compared as formatted with Alarms.ALARMFORMAT, the form kept in the
		// starttime column.
		assertEquals(Alarms.ALARMFORMAT.format(new java.util.Date()), saved.getString(0));
		assertTrue(saved.getString(1), saved.getString(1).startsWith((year + 1) + "-"));
		assertEquals("client", saved.getString(3));
		// reopened, the daily alarm keeps its repeat when the repeat dialog is confirmed as it opens
		int id = saved.getInt(2);
		SetAlarm edit = Robolectric.buildActivity(SetAlarm.class, new Intent(intent).putExtra("alarm_id", id)).setup().get();
		saved.close();
		click(edit.findViewById(R.id.alarm_repeat));
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogsure).performClick();
		assertEquals("每天响铃", ((android.widget.TextView) edit.findViewById(R.id.alarm_repeat_summary)).getText().toString());

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(next.getTriggerAtMs());
		assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(15, at.get(Calendar.MINUTE));

		// Sending the scheduled PendingIntent plays the alarm firing; the reminder must then
		// appear as a notification whose text is the label.
		next.operation.send();
		StandIn.waitFor(() -> !shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().isEmpty());
		Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0);
		assertEquals("Stand-up", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// reopened as a monthly alarm, it tells its day of the month
		ApplicationApp.db.execSQL("update alarms set repeatday=? where _id=?", new Object[] { 5, id });
		edit = Robolectric.buildActivity(SetAlarm.class, new Intent(intent).putExtra("alarm_id", id)).setup().get();
		assertEquals("每月5号响铃", ((android.widget.TextView) edit.findViewById(R.id.alarm_repeat_summary)).getText().toString());
	}

	@Test
	public void groupAlarmAnswersWithTheMembersItReached() throws Exception {
		login("zhangsan");
		Intent intent = new Intent(app, SetAlarm.class).putExtra("action", "setalarm").putExtra("groupid", "[\"101\",\"102\"]")
				.putExtra("msgUserInf", "{\"102_ln\":\"lisi\"}").putExtra("needback", "");
		SetAlarm page = Robolectric.buildActivity(SetAlarm.class, intent).setup().get();
		click(page.findViewById(R.id.alarm_save));
		StandIn.waitFor(page::isFinishing);
		assertEquals(26, shadowOf(page).getResultCode());
		// msgUserInf names only lisi, and the reached names come back each followed by a comma.
		assertEquals("lisi,", shadowOf(page).getResultIntent().getStringExtra("successName"));
		// Waits until no thread running SetAlarm code remains, so work the save started can't run
		// on into the next test.
		StandIn.waitFor(() -> StandIn.noThreadIn(SetAlarm.class));
	}

	@Test
	public void setalarmItemSetsTheAlarmSentToTheReceiver() throws Exception {
		login("zhangsan");
		Alarm alarm = new Alarm();
		alarm.hour = 9;
		alarm.minutes = 0;
		// Bit index 0 is Monday in DaysOfWeek; the receiver's row is later expected to hold the
		// coded value 1.
		alarm.daysOfWeek.set(0, true);
		alarm.repeatType = "week";
		alarm.label = "Report due";
		// Stored on the server for id 102, the same id the chat item is sent to below.
		assertTrue(new InteractionAlarms(app, alarm).uploadAlarm("102"));
		// a one-off alarm for tomorrow, at an hour already past today
		Alarm trip = new Alarm();
		trip.minutes = 0;
		trip.label = "Trip";
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_YEAR, 1);
		trip.startTime = Alarms.ALARMFORMAT.format(tomorrow.getTime());
		assertTrue(new InteractionAlarms(app, trip).uploadAlarm("102"));
		// The setalarm chat item names lisi in its content, and the send's reply must check out as
		// 0.
		JSONArray items = new JSONArray().put(new JSONObject().put("type", "setalarm").put("encode", "").put("content", "lisi"));
		assertEquals(0, com.elbefen.hhgnews.helper.CheckDispose.CheckStrReturn(MamsSocket.sendMsg(new JSONArray().put(102), items)));

		login("lisi");
		// Starting MamsServer as lisi is the step after which both alarms are expected to appear
		// in the local table.
		service = Robolectric.buildService(MamsServer.class).create().startCommand(0, 1);
		StandIn.waitFor(() -> localAlarms("Report due") == 1);
		android.database.Cursor c = ApplicationApp.db.rawQuery("select creator,hour,daysofweek from alarms where message='Report due'", null);
		c.moveToFirst();
		assertEquals(101, c.getInt(0));
		assertEquals(9, c.getInt(1));
		assertEquals(1, c.getInt(2));
		c.close();
		StandIn.waitFor(() -> localAlarms("Trip") == 1);
		c = ApplicationApp.db.rawQuery("select enabled from alarms where message='Trip'", null);
		c.moveToFirst();
		// Tomorrow's one-off must be stored enabled even though its default hour may already have
		// passed today.
		assertEquals(1, c.getInt(0));
		c.close();
	}
}
