/*
 * Runs MessageService against StandIn and records every broadcast carrying the reload action, the
 * id action or this package's push action. The first test waits for registration, reads the
 * broadcast id, and sends a channel message through the push port. It then checks that the service
 * rebroadcasts the inner message text as the "data" extra. The second test changes the static
 * boardcastid so the service's own line traffic goes to another channel, then replays the alarm's
 * restart intent so the service checks the line and reconnects. count and got filter the recorded
 * intents by action.
 */
package com.elbefen.mynciclib.pushmessage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.StandIn;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * 推送服务: 注册设备、监听频道、转发频道消息；线路沉默时断开重连
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MessageServiceTest.ShadowBinderActivityManager.class)
public class MessageServiceTest {
	/** 真机上运行中的服务列表经Binder传来，是ArrayList(MessageService按ArrayList转换) */
	@Implements(ActivityManager.class)
	public static class ShadowBinderActivityManager extends ShadowActivityManager {
		@Implementation
		protected List<ActivityManager.RunningServiceInfo> getRunningServices(int maxNum) {
			return new ArrayList<>(super.getRunningServices(maxNum));
		}
	}

	StandIn standIn;
	Application app;
	ServiceController<MessageService> service;
	/**
	 * The receiver registered in setUp fills this list on the main looper, and the tests read it
	 * only after waiting or idling.
	 */
	final List<Intent> got = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		standIn = new StandIn();
		// StandIn gets the service's port before start(), so that both the service and the send
		// helper reach it at MessageService.port.
		standIn.pushPort = MessageService.port;
		standIn.start();
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter("android.intent.action.pushreload");
		filter.addAction("android.intent.action.boardcastid");
		filter.addAction(app.getPackageName() + ".pushmessage");
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent);
			}
		}, filter);
		// The service starts only after the receiver is registered, so its first reload and id
		// broadcasts are not missed.
		service = Robolectric.buildService(MessageService.class).create().startCommand(0, 1);
	}

	@After
	public void tearDown() {
		service.destroy();
		standIn.stop();
	}

	@Test
	public void registersListensAndRebroadcastsAChannelMessage() throws Exception {
		StandIn.waitFor(() -> count("android.intent.action.pushreload") == 1);
		String id = got(0, "android.intent.action.boardcastid").getStringExtra("boardcastid");
		assertEquals(MessageService.boardcastid, id);

		// The outer JSON names this app's package as appid and carries the payload as an escaped
		// JSON string, which the service must unwrap to {"t":"hello"}.
		String message = "{\"mps\":{\"appid\":\"" + app.getPackageName() + "\"},\"message\":\"{\\\"t\\\":\\\"hello\\\"}\"}";
		// The command line is "sendcmdbc", then the channel MPNS_ plus the broadcast id, then "+"
		// followed by the message, and the expected reply is "+1".
		assertEquals("+1", send("sendcmdbc MPNS_" + id + " +" + message));
		StandIn.waitFor(() -> count(app.getPackageName() + ".pushmessage") == 1);
		assertEquals("{\"t\":\"hello\"}", got(0, app.getPackageName() + ".pushmessage").getStringExtra("data"));
	}

	@Test
	public void aSilentLineIsClosedAndListenedAgainOnTheAlarmsChecks() throws Exception {
		StandIn.waitFor(() -> count("android.intent.action.pushreload") == 1);
		String id = MessageService.boardcastid;
		// 服务每30秒由AlarmManager重新启动一次，每次启动检查线路
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm();
		assertEquals(30000, alarm.interval);
		Intent restart = shadowOf(alarm.operation).getSavedIntent();

		// 服务器转发到别的频道，本线路收不到自己的心跳
		MessageService.boardcastid = "000000000000";
		// After the first replayed restart and 10.5 s of waiting, there must still be just one
		// reload broadcast. Only the next restart brings the second reload and puts the original
		// id back into boardcastid.
		Thread.sleep(2100);
		service.withIntent(restart).startCommand(0, 2);
		Thread.sleep(10500);
		// Delivers broadcasts still queued on the main looper, so the count below includes every
		// intent sent so far.
		ShadowLooper.idleMainLooper();
		assertEquals(1, count("android.intent.action.pushreload"));
		service.withIntent(restart).startCommand(0, 3);

		StandIn.waitFor(() -> count("android.intent.action.pushreload") == 2);
		assertEquals(id, MessageService.boardcastid);
	}

	/**
	 * Counts the recorded intents with the given action; for example, after one reload and one id
	 * broadcast, count of the reload action is 1.
	 */
	int count(String action) {
		int n = 0;
		for (Intent i : got) {
			if (i.getAction().equals(action)) {
				n++;
			}
		}
		return n;
	}

	Intent got(int index, String action) {
		for (Intent i : got) {
			// index is decremented only for intents whose action matches, because && skips index--
			// otherwise. So got(0, action) returns the first match, and null is returned when
			// there are too few matches.
			if (i.getAction().equals(action) && index-- == 0) {
				return i;
			}
		}
		return null;
	}

	/**
	 * Sends one CRLF-terminated line to the push port as a fresh client. It returns the first
	 * reply line, or null if the peer closes without replying.
	 */
	String send(String line) throws Exception {
		try (Socket s = new Socket(ApplicationApp.ipAdd, MessageService.port)) {
			PrintWriter out = new PrintWriter(s.getOutputStream());
			out.print(line + "\r\n");
			out.flush();
			return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
		}
	}
}
