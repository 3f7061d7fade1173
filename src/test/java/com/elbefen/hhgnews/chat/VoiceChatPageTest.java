/*
 * Tests voice calls between lisi on this device and other users, each played by a Phone on the
 * line protocol. A Phone logs a user in and keeps an online socket. It sends audio_chat signals
 * addressed to 102 through MamsSocket, and reads lisi's signals from its socket. The first test
 * rings lisi and answers, then joins from a second AnyChatCoreSDK as the caller and checks that a
 * third caller hears voice_busy. It then hangs up and reads the call record from the database. The
 * second test dials out from a chat and gets a rejection, then a busy reply that leaves the screen
 * open.
 */
package com.elbefen.hhgnews.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.bairuitech.anychat.AnyChatCoreSDK;
import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.StandIn;
import com.elbefen.hhgnews.helper.MamsSocket;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowToast;

/** A voice call between lisi on this device and another user's phone, through the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VoiceChatPageTest.RealSleep.class)
public class VoiceChatPageTest extends ChatUsers {

	/** The ringing animation's thread paces itself with SystemClock.sleep, which must take real time here. */
	@Implements(SystemClock.class)
	public static class RealSleep extends ShadowPausedSystemClock {
		@Implementation
		protected static void sleep(long ms) {
			try {
				// Real sleeping replaces the paused clock's sleep, and an interrupt is re-flagged
				// rather than dropped.
				Thread.sleep(ms);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** Another user's phone: logged in, online, sending and hearing call signals on the line protocol. */
	static class Phone {
		final long id;
		final String scode;
		final BufferedReader in;

		Phone(String user) throws Exception {
			// The login reply's first item is the user id and its second the session code; both go
			// into every signal.
			JSONArray me = login(user);
			id = me.getLong(0);
			scode = me.getString(1);
			Socket online = onlineElsewhere(user);
			// A 15 second read timeout keeps a missing signal from blocking forever.
			online.setSoTimeout(15000);
			in = new BufferedReader(new InputStreamReader(online.getInputStream(), "UTF-8"));
		}

		/** Sends a call signal to lisi (102), once lisi's connection is there to take it. */
		void signal(final String action) throws Exception {
			// The request array is: command, sender id, session code, target list, action.
			final String req = new JSONArray().put("audio_chat").put(id).put(scode).put("[102]").put(action).toString();
			// Each try allows 10 seconds, and waitFor repeats the send until the reply is "+1".
			StandIn.waitFor(() -> "+1".equals(MamsSocket.mySocket(req, 10000)));
		}

		/** The action of the next call signal from lisi (this device's screens run meanwhile). */
		String heard() throws Exception {
			while (true) {
				// Waiting on ready before readLine keeps the test thread from blocking in a read
				// while the device's screens need to run.
				StandIn.waitFor(in::ready);
				String line = in.readLine();
				// Lines that are not call signals are skipped.
				if (line.contains("audio_chat")) {
					// The first character is dropped before the rest is parsed as a JSON object.
					JSONObject signal = new JSONObject(line.substring(1)).getJSONObject("audio_chat");
					assertEquals(102, signal.getLong("from"));
					return signal.getString("action");
				}
			}
		}
	}

	static String text(VoiceChatPage page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	static String lastRecord() {
		// Joins each list entry to its content and takes lisi's newest; it returns null when there
		// is none.
		Cursor c = ApplicationApp.mamsDB.querySQL("select c.content from MsgList l join MsgContent c on c.msgid=l.id"
				+ " where l.username='lisi' order by l.id desc");
		String content = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return content;
	}

	@Test
	public void callRingsIsAnsweredInTheRoomAndHungUp() throws Exception {
		Phone zhangsan = new Phone("zhangsan");
		receiveAs("lisi");
		zhangsan.signal("voice_request");
		// The incoming request starts VoiceChatPage from the application context, not from an
		// activity.
		StandIn.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent ring = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		ActivityController<VoiceChatPage> screen = Robolectric.buildActivity(VoiceChatPage.class, ring).setup();
		final VoiceChatPage page = screen.get();
		assertEquals("zhangsan", text(page, R.id.chat_name));
		assertEquals("邀请您进行语音聊天", text(page, R.id.chat_statue));
		// While ringing, the answer controls are visible.
		assertEquals(View.VISIBLE, page.findViewById(R.id.anwser_chat_layout).getVisibility());

		click(page, R.id.accept_chat);
		// Accepting sends voice_receive back to the caller.
		assertEquals("voice_receive", zhangsan.heard());
		// this side logs in to the video service and enters the caller's room
		StandIn.waitFor(() -> page.findViewById(R.id.calling_layout).getVisibility() == View.GONE);
		// A second SDK instance, logged in as zhangsan and in room 101, plays the caller's side of
		// the room.
		AnyChatCoreSDK other = new AnyChatCoreSDK();
		other.Connect(ApplicationApp.ipAdd, 8906);
		other.Login("zhangsan", "");
		other.EnterRoom(101, "");
		final AnyChatCoreSDK mine = AnyChatCoreSDK.getInstance(page);
		// The room must show exactly one other user, who is speaking.
		StandIn.waitFor(() -> mine.GetOnlineUser().length == 1 && mine.GetSpeakState(mine.GetOnlineUser()[0]) == 1);

		// a third user calling meanwhile hears busy
		Phone wangwu = new Phone("wangwu");
		wangwu.signal("voice_request");
		assertEquals("voice_busy", wangwu.heard());

		zhangsan.signal("voice_close");
		StandIn.waitFor(() -> page.isFinishing());
		assertEquals("对方已挂断", ShadowToast.getTextOfLatestToast());
		// After the hang-up, a call record starting with the duration text is stored; lastRecord
		// is re-read on each check.
		StandIn.waitFor(() -> lastRecord() != null && lastRecord().startsWith("通话时长"));
		// The extra SDK and the screen are released explicitly at the end of the test.
		other.Release();
		screen.destroy();
	}

	@Test
	public void rejectedCallEndsBusyCallWaits() throws Exception {
		Phone zhangsan = new Phone("zhangsan");
		receiveAs("lisi");
		MsgSendPage chat = open(MsgSendPage.class, "sendgroup", GROUP);
		// The voice_chat button starts the dial-out screen.
		click(chat, R.id.voice_chat);
		Intent dial = nextStarted(chat);
		ActivityController<VoiceChatPage> first = Robolectric.buildActivity(VoiceChatPage.class, dial).setup();
		assertEquals("请求语音通话中", text(first.get(), R.id.chat_statue));
		// Dialing sends voice_request to zhangsan.
		assertEquals("voice_request", zhangsan.heard());
		zhangsan.signal("voice_reject");
		StandIn.waitFor(() -> first.get().isFinishing());
		assertEquals("对方拒绝了邀请", ShadowToast.getTextOfLatestToast());
		// The rejection is stored as lisi's newest record.
		assertEquals("语音通话邀请被拒绝", lastRecord());
		first.destroy();

		// The same dial intent starts a second call once the first screen is destroyed.
		ActivityController<VoiceChatPage> second = Robolectric.buildActivity(VoiceChatPage.class, dial).setup();
		assertEquals("voice_request", zhangsan.heard());
		zhangsan.signal("voice_busy");
		StandIn.waitFor(() -> "对方正在通话中，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
		// A busy reply only raises a toast; the screen stays open.
		assertFalse(second.get().isFinishing());
		second.destroy();
	}
}
