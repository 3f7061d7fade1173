/*
 * Runs one background connection loop at a time. onBind, onStartCommand and a connectivity change
 * to a usable network each call startHeart, which starts a HeartThread only when none is alive;
 * lost connectivity and onDestroy call stopHeart. The thread waits for a usable network, a
 * security code and a non-negative selfId, then logs in with an online line through
 * MamsSocket.heartSocket. listen then hands each pushed line to disposeLine until the connection
 * ends, and the thread closes the socket and backs off before trying again. disposeLine stores
 * chat lines, plays the notice and broadcasts list refreshes, or passes call signals to audioChat.
 */
package com.elbefen.hhgnews.server;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.KickOut;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.helper.CheckDispose;
import com.elbefen.hhgnews.helper.MamsSocket;
import com.elbefen.hhgnews.helper.MsgDispose;
import com.elbefen.hhgnews.helper.MsgNotification;
import com.elbefen.hhgnews.helper.PhoneListenerDispose;
import com.elbefen.hhgnews.schedule.InteractionAlarms;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 消息服务 of version b: keeps the user's connection to the server ("online", then a "heart"
 * line whenever the line has been quiet for HEART_TIME), stores the chat messages pushed on it
 * through MsgDispose and notifies them through MsgNotification, opens the call screen for a call
 * request and hands other call signals on as the broadcast android.intent.action.voicechat. A
 * -400 line kicks the user out.
 */
public class MamsServer extends Service {
	/**
	 * listen takes its connection from these three fields and returns at once while any of them is
	 * null; nothing in this class assigns them.
	 */
	public static Socket heartsc = null;
	public static PrintWriter heartouts = null;
	public static BufferedReader heartins = null;
	public static Socket contentsc = null;
	public static boolean netUsable = false;
	public static String netType = "";
	public static boolean mGpsStatus = false;
	public static AudioManager audioManager = null;
	public static JSONObject usersObj = null;
	/**
	 * The user whose call request last opened the call screen, -1 before any; audioChat compares
	 * later requests against it to tell a new caller from the current one.
	 */
	public static int currentChatID = -1;
	/**
	 * While true, audioChat broadcasts a call request instead of opening the call screen; nothing
	 * in this class sets it.
	 */
	public static boolean intoVoiceChat = false;
	private static TextToSpeech tts = null;

	/** 心跳间隔 */
	public static int HEART_TIME = 30 * 1000;
	private Context context;
	private MyReceiver receiver;
	/**
	 * Replaced and cleared only under the service's lock in startHeart and stopHeart; a
	 * HeartThread compares itself with it before closing the socket.
	 */
	private HeartThread heartThread = null;

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		checkNet();
		try {
			LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			mGpsStatus = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception e) {
			mGpsStatus = false;
		}
		try {
			tts = new TextToSpeech(getApplicationContext(), null);
		} catch (Exception e) {
			tts = null;
		}
		receiver = new MyReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(receiver, filter);
		// 来电显示：响铃时按来电号码从通讯录找出来电人，显示悬浮窗
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	private PhoneStateListener phoneListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			if (state == TelephonyManager.CALL_STATE_RINGING && ApplicationApp.showphonefloat) {
				PhoneListenerDispose.addPopFloatView(incomingNumber);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		startHeart();
		return new Binder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// startHeart does nothing while a heart thread is alive, so repeated start commands do not
		// open a second loop; START_STICKY asks the system to recreate the service after it is
		// killed.
		startHeart();
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		try {
			unregisterReceiver(receiver);
			((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		} catch (Exception e) {
		}
		stopHeart();
		if (tts != null) {
			tts.shutdown();
			tts = null;
		}
		super.onDestroy();
	}

	private void checkNet() {
		try {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			netUsable = info != null && info.isAvailable();
			netType = info == null || info.getTypeName() == null ? "" : info.getTypeName();
		} catch (Exception e) {
			netUsable = false;
			netType = "";
		}
	}

	private class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every connectivity broadcast refreshes the flags, announces network_ok or
			// network_error on android.intent.action.netchange, then starts or stops the loop to
			// match.
			checkNet();
			Intent netchange = new Intent("android.intent.action.netchange");
			netchange.putExtra("action", netUsable ? "network_ok" : "network_error");
			context.sendBroadcast(netchange);
			if (netUsable) {
				startHeart();
			} else {
				stopHeart();
			}
		}
	}

	private synchronized void startHeart() {
		if (heartThread == null || !heartThread.isAlive()) {
			heartThread = new HeartThread();
			heartThread.start();
		}
	}

	/**
	 * Only clears isRunning and forgets the thread; the thread ends at its next check of
	 * isRunning, and closeSocket is called even when no thread was running.
	 */
	private synchronized void stopHeart() {
		if (heartThread != null) {
			heartThread.isRunning = false;
			heartThread = null;
		}
		MamsSocket.closeSocket();
	}

	class HeartThread extends Thread {
		public volatile boolean isRunning = true;

		public void run() {
			int errorcount = 0;
			while (isRunning) {
				try {
					if (!netUsable || ApplicationApp.securitycode == null
							|| ApplicationApp.securitycode.isEmpty() || ApplicationApp.selfId < 0) {
						Thread.sleep(3000);
						continue;
					}
					// Login line: a JSON array of "online", the URL-encoded selfId and the
					// URL-encoded security code, e.g. ["online","42",...] for selfId 42.
					JSONArray online = new JSONArray();
					online.put("online");
					online.put(URLEncoder.encode("" + ApplicationApp.selfId, "UTF-8"));
					online.put(URLEncoder.encode(ApplicationApp.securitycode, "UTF-8"));
					String result = MamsSocket.heartSocket(online.toString(), 30000);
					// Result 0 means the login was accepted and the connection is read until it
					// ends; any other result with a non-empty reply goes to errorReturn, and
					// results 1 to 4 also end this thread. A null or empty reply just leads to
					// another attempt.
					int checktype = CheckDispose.CheckStrReturn(result);
					if (checktype == 0) {
						errorcount = 0;
						listen();
					} else if (result != null && result.length() > 0) {
						errorReturn(checktype);
						if (checktype >= 1 && checktype <= 4) {
							isRunning = false;
						}
					}
					// Closes only while this is still the service's current thread, so a thread
					// that stopHeart has dropped does not call closeSocket after a newer thread
					// has taken over.
					synchronized (MamsServer.this) {
						if (heartThread == this) {
							MamsSocket.closeSocket();
						}
					}
					// Back-off: 3 s after the first failed attempt, 6 s after the second, capped
					// at 30 s from the tenth on; after a session that ended normally errorcount
					// goes from 0 to 1, so the reconnect waits 3 s.
					if (isRunning) {
						errorcount++;
						Thread.sleep(Math.min(errorcount, 10) * 3000);
					}
				} catch (Exception e) {
					ApplicationApp.Loge(ApplicationApp.TAG, "MamsServer HeartThread exception " + e);
				}
			}
		}

		/** Reads the pushed lines until the connection ends or a heart goes unanswered. */
		private void listen() throws Exception {
			Socket sc = heartsc;
			BufferedReader ins = heartins;
			PrintWriter outs = heartouts;
			if (sc == null || ins == null || outs == null) {
				return;
			}
			// Each read waits at most HEART_TIME; the first timeout sends a heart and a second
			// timeout with no line in between ends the listen, so with 30 s the connection is
			// given up after 60 s of silence.
			sc.setSoTimeout(HEART_TIME);
			boolean heartSent = false;
			while (isRunning) {
				String line;
				try {
					line = ins.readLine();
				} catch (SocketTimeoutException e) {
					if (heartSent) {
						return;
					}
					outs.print("[\"heart\"]\r\n");
					// PrintWriter does not throw on write errors; checkError flushes and reports
					// them, and a failed write ends the listen.
					if (outs.checkError()) {
						return;
					}
					heartSent = true;
					continue;
				}
				if (line == null) {
					return;
				}
				heartSent = false;
				// A line that ends the connection also stops this thread, so run does not log in
				// again.
				if (!disposeLine(line)) {
					isRunning = false;
					return;
				}
			}
		}
	}

	/**
	 * -400 (bad security code) and -500 (expired) open KickOut, which clears the login and offers
	 * Login again; the other codes are acted on as CheckDispose does.
	 */
	void errorReturn(int checktype) {
		// Only results 4 and 5 open KickOut, with a re-login message for a login elsewhere or an
		// expired login; FLAG_ACTIVITY_NEW_TASK is needed because the context is a service.
		if (checktype == 4 || checktype == 5) {
			Intent intent = new Intent(context, KickOut.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("kickout_con", checktype == 4 ? "您的账号已在别处登录，请重新登录！" : "登录已过期，请重新登录！");
			context.startActivity(intent);
		} else {
			CheckDispose.errorReturn(checktype, context);
		}
	}

	/**
	 * One pushed line: "+" answers a heart, "+{..}" is a chat message or a call signal, an error
	 * code is acted on (false when it ends the connection).
	 */
	boolean disposeLine(String line) {
		// Error lines come first: results 1 to 4 make the caller end the connection, other error
		// results leave it open.
		int checktype = CheckDispose.CheckStrReturn(line);
		if (checktype != 0) {
			errorReturn(checktype);
			return !(checktype >= 1 && checktype <= 4);
		}
		if (line.length() <= 1) {
			return true;
		}
		int saved;
		try {
			// The first character is a marker and is skipped; the rest must be a JSON object, and
			// any parse or database failure is only logged while the connection stays open.
			JSONObject json = new JSONObject(line.substring(1));
			if (json.has("audio_chat")) {
				audioChat(json.getJSONObject("audio_chat"));
			} else if ((saved = MsgDispose.saveHistoryMsg(json)) >= 0) {
				if (saved == 1) {// 别人设的闹钟: 同步自己的闹钟
					new InteractionAlarms(context).downMyAlarms();
				}
				playNotice(json.getJSONObject("headers"));
				// The group key finds the conversation's MsgGroupList row; the notification shows
				// its lastmessage, or an empty string when no row matches.
				String group = sendGroup(json.getJSONObject("headers").getJSONArray("elbefen-send-group"));
				Cursor last = ApplicationApp.db.rawQuery("select lastmessage from MsgGroupList where username=? and usergroupid=?",
						new String[] { "" + ApplicationApp.mamsname, group });
				MsgNotification.addMsgNotificaction(last.moveToFirst() ? last.getString(0) : "");
				last.close();
				Intent list = new Intent("android.intent.action.msglistpage");
				list.putExtra("action", "refresh");
				sendBroadcast(list);
				Intent page = new Intent("android.intent.action.MY_RECEIVER");
				page.putExtra("action", "getmsglist");
				page.putExtra("sendgroup", group);
				sendBroadcast(page);
			}
		} catch (Exception e) {
			ApplicationApp.Loge(ApplicationApp.TAG, "MamsServer disposeLine exception " + e);
		}
		return true;
	}

	/** The member set as MsgDispose stores it: the ids sorted, once each, as strings. */
	static String sendGroup(JSONArray group) throws Exception {
		// Example: [5,3,5] sorts to 3,5,5 and gives ["3","5"]; an empty array gives []. A
		// non-numeric id throws to the caller.
		long[] ids = new long[group.length()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = group.getLong(i);
		}
		Arrays.sort(ids);
		JSONArray sorted = new JSONArray();
		for (int i = 0; i < ids.length; i++) {
			if (i == 0 || ids[i] != ids[i - 1]) {
				sorted.put(ids[i] + "");
			}
		}
		return sorted.toString();
	}

	/** A call request opens the call screen; during a call another user's request is a new_call; other signals go to it. */
	private void audioChat(JSONObject signal) throws Exception {
		// Example: a video_request from user 12 while intoVoiceChat is false opens the call screen
		// with connectionType 1 and sets currentChatID to 12. While intoVoiceChat is true, a
		// request from user 15 is broadcast as new_call with userId 15, and a request from 12 or
		// any non-request action is broadcast unchanged.
		int from = signal.getInt("from");
		String action = signal.getString("action");
		if (action.endsWith("_request") && !intoVoiceChat) {
			Intent intent = new Intent();
			intent.setClassName(context, "com.elbefen.hhgnews.chat.VoiceChatPage");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Bundle bundle = new Bundle();
			bundle.putInt("user_id", from);
			bundle.putInt("type", 1);
			bundle.putInt("connectionType", action.startsWith("video") ? 1 : 0);
			intent.putExtras(bundle);
			currentChatID = from;
			startActivity(intent);
		} else {
			Intent intent = new Intent("android.intent.action.voicechat");
			intent.putExtra("action", action.endsWith("_request") && from != currentChatID ? "new_call" : action);
			intent.putExtra("userId", from);
			intent.putExtra("new_connectionType", action.startsWith("video") ? 1 : 0);
			sendBroadcast(intent);
		}
	}

	/** 朗读文字; queueMode 1 adds to what is being read, else replaces it. */
	public static void playTTS(String text, int queueMode) {
		if (tts != null) {
			tts.speak(text, queueMode == 1 ? TextToSpeech.QUEUE_ADD : TextToSpeech.QUEUE_FLUSH, null, null);
		}
	}

	public static void stopTTS() {
		if (tts != null) {
			tts.stop();
		}
	}

	private static MediaPlayer noticePlayer = null;

	/**
	 * 新消息的提示音: 按消息的警告级别(alarm-level 1..5, 其他按3)取 RingsSetPage 存的设置,
	 * "rings"+级别 为空时是自带铃声, "client" 为静音, 否则是铃声地址; "volume"+级别 是音量, "vibrate"+级别 是震动
	 */
	void playNotice(JSONObject headers) {
		// Example: alarm-level 7 or no level at all gives 3, so rings3, volume3 and vibrate3 are
		// read.
		int level = headers.optInt("alarm-level", 3);
		if (level < 1 || level > 5) {
			level = 3;
		}
		String ring = ApplicationApp.preferences.getString("rings" + level, "");
		try {
			if (!ring.equals("client")) {
				if (noticePlayer != null) {
					noticePlayer.release();
				}
				noticePlayer = new MediaPlayer();
				if (ring.length() > 0) {
					noticePlayer.setDataSource(context, Uri.parse(ring));
				} else {
					int[] raws = { R.raw.level1, R.raw.level2, R.raw.level3, R.raw.level4, R.raw.level5 };
					setDataSourceFromResource(getResources(), noticePlayer, raws[level - 1]);
				}
				noticePlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
				// Sets the device's alarm stream volume (default 7), which stays changed after the
				// sound ends.
				audioManager.setStreamVolume(AudioManager.STREAM_ALARM, ApplicationApp.preferences.getInt("volume" + level, 7), 0);
				noticePlayer.prepare();
				noticePlayer.start();
			}
		} catch (Exception e) {
			ApplicationApp.Loge(ApplicationApp.TAG, "MamsServer playNotice exception " + e);
		}
		// Vibration is decided outside the try, so it still happens when the sound is muted with
		// client or fails.
		if (ApplicationApp.preferences.getBoolean("vibrate" + level, false)) {
			((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
		}
	}

	/** Sets a raw resource as the player's source. */
	public static void setDataSourceFromResource(Resources resources, MediaPlayer player, int res) {
		try {
			// The descriptor points into the app package, so the start offset and length select
			// just this resource; it is closed once setDataSource returns. On failure the player
			// has no source and a later prepare fails.
			AssetFileDescriptor afd = resources.openRawResourceFd(res);
			if (afd != null) {
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			}
		} catch (Exception e) {
			ApplicationApp.Loge(ApplicationApp.TAG, "MamsServer setDataSourceFromResource exception " + e);
		}
	}
}
