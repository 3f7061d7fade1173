package com.elbefen.hhgnews;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import com.elbefen.hhgnews.activity.Activity_Main;
import com.elbefen.hhgnews.chat.MsgSendPage;
import com.elbefen.hhgnews.contacts.ContactsPage;
import com.elbefen.hhgnews.helper.DataDispose;
import com.elbefen.hhgnews.helper.MamsSocket;
import com.elbefen.hhgnews.helper.MsgDispose;
import com.elbefen.hhgnews.helper.PhoneListenerDispose;
import com.elbefen.hhgnews.helper.PushSocket;
import com.elbefen.hhgnews.mams.MamsMainPage;
import com.elbefen.hhgnews.mams.MyWebview;
import com.elbefen.hhgnews.server.MamsServer;
import com.elbefen.mynciclib.helper.ElbefenSocket;
import com.elbefen.mynciclib.pushmessage.MessageService;

import server.StubServer;

/**
 * Test helper: the server stand-in on its own loopback address (HTTP on port 80 as version a's
 * URLs expect, free line and push ports), with the app's address settings pointed at it. As a
 * rule ({@code @Rule public StandIn standIn = ...}) it starts before each test and stops after it.
 */
public class StandIn extends ExternalResource {
	/** what the stand-in writes into its data folder (uploads, faces, files) */
	static final String[] WRITTEN = { "files", "fileup", "style/face/upload" };
	public StubServer server;
	/** 0 = a free port; the library's push service needs 2195 (its own loopback address keeps that free) */
	public int pushPort = 0;
	private boolean grant;

	/** a rule whose stand-in also grants the storage and phone-state permissions the news screens ask for */
	public static StandIn withStorageAndPhone() {
		StandIn standIn = new StandIn();
		standIn.grant = true;
		return standIn;
	}

	@Override
	protected void before() throws IOException {
		start();
		if (grant) {
			grantStorageAndPhone();
		}
	}

	@Override
	protected void after() {
		stop();
	}

	public StandIn start() throws IOException {
		fresh();
		Random r = new Random();
		for (int i = 0;; i++) {
			String host = "127.0." + (1 + r.nextInt(254)) + "." + (2 + r.nextInt(250));
			try {
				server = new StubServer(new File("stubs/server/data"), host, 0, 80, pushPort);
				server.start();
				ApplicationApp.ipAdd = host;
				break;
			} catch (IOException e) {
				server.stop();
				if (i > 20) {
					throw e;
				}
			}
		}
		ApplicationApp.port = server.getLinePort();
		ApplicationApp.httpport = "";
		ApplicationApp.elbefenSocket = new ElbefenSocket(ApplicationApp.ipAdd, ApplicationApp.port);
		return this;
	}

	/**
	 * Robolectric makes a new Application for each test but keeps the app's classes loaded, so the
	 * statics that onCreate doesn't set go back to their values at a process start here, and the
	 * stand-in's data folder loses what an earlier test wrote into it.
	 */
	static void fresh() {
		ApplicationApp.clickTime = 0;
		ApplicationApp.logintrue = false;
		ApplicationApp.mamsname = "";
		ApplicationApp.selfName = "";
		ApplicationApp.selfFace = "";
		ApplicationApp.getonlinetime = 0;
		ApplicationApp.isonline = new JSONObject();
		ApplicationApp.memoryCache.clear();
		ApplicationApp.pushSocket = new PushSocket();
		ApplicationApp.rings_choose_listData.clear();
		Activity_Main.isDestroy = true;
		PhoneListenerDispose.isaddview = false;
		MessageService.boardcastid = "";
		MamsServer.netUsable = false;
		MamsServer.netType = "";
		MamsServer.usersObj = null;
		MamsServer.currentChatID = -1;
		MamsServer.intoVoiceChat = false;
		MsgSendPage.groupid = 0;
		MsgSendPage.tuyaPath = "";
		MsgSendPage.uploadfileSendData.clear();
		MsgSendPage.deleteAlarmJson = null;
		MsgDispose.uFile = null;
		ContactsPage.roleid = -1;
		ContactsPage.groupid = -1;
		MamsMainPage.pathlist.clear();
		MamsMainPage.isclickitem = false;
		MyWebview.imageList.clear();
		((List<?>) ReflectionHelpers.getStaticField(AppObserverManager.class, "observers")).clear();
		for (String dir : WRITTEN) {
			File[] written = new File("stubs/server/data", dir).listFiles();
			for (int i = 0; written != null && i < written.length; i++) {
				if (written[i].isFile() && !written[i].getName().equals(".gitignore")) {
					written[i].delete();
				}
			}
		}
	}

	/** the storage and phone-state permissions the news screens ask for */
	public StandIn grantStorageAndPhone() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_PHONE_STATE);
		return this;
	}

	/** external storage mounted, and the app's save folder as it is when storage is mounted at its start */
	public static void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ApplicationApp.savePath = Environment.getExternalStorageDirectory() + "/Elbefen/.hhgnews";
		((ApplicationApp) RuntimeEnvironment.getApplication()).createFileDir();
	}

	public void stop() {
		if (server != null) {
			server.stop();
			server = null;
		}
		// each test's Application makes its own request queue: its threads end with the test
		if (ApplicationApp.mQueue != null) {
			ApplicationApp.mQueue.stop();
		}
		// the screens' AsyncTasks end (the server gone, they fail at once) before the next test,
		// whose statics they would set, and whose tasks would wait behind them
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + 10000;
		for (int idle = 0; idle < 3 && System.currentTimeMillis() < end;) {
			idle = tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty() ? idle + 1 : 0;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** the line protocol's login request as Login sends it: the password's MD5, salted with the time */
	public static JSONArray loginRequest(String user, String pwd) throws Exception {
		long check = System.currentTimeMillis();
		return new JSONArray().put("login").put(user)
				.put(DataDispose.getMD5(DataDispose.getMD5(pwd) + "<LOGIN_SALT>" + check)).put("" + check).put("1").put("");
	}

	/** [uid, scode] of the user's login */
	public static JSONArray login(String user, String pwd) throws Exception {
		return new JSONArray(MamsSocket.mySocket(loginRequest(user, pwd).toString(), 10000).substring(1));
	}

	/** Logs the user in on this device: the session (id, security code, names) that Login keeps; returns [uid, scode]. */
	public static JSONArray logIn(String user, String pwd) throws Exception {
		JSONArray me = login(user, pwd);
		ApplicationApp.selfId = me.getLong(0);
		ApplicationApp.securitycode = me.getString(1);
		ApplicationApp.mamsname = user;
		ApplicationApp.accountName = user;
		return me;
	}

	/**
	 * Runs the main looper until the condition holds (the app loads on its own threads and posts
	 * to the main thread).
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			if (condition.call()) {
				return;
			}
			Thread.sleep(30);
		}
		throw new AssertionError("timed out waiting");
	}

	/** No live thread runs code of c's inner classes, such as the workers that c starts. */
	public static boolean noThreadIn(Class<?> c) {
		return Thread.getAllStackTraces().values().stream().noneMatch(stack -> java.util.Arrays.stream(stack)
				.anyMatch(frame -> frame.getClassName().startsWith(c.getName() + "$")));
	}
}
