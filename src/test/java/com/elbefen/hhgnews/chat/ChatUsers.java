package com.elbefen.hhgnews.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.StandIn;
import com.elbefen.hhgnews.datacontent.MsgSendContent;
import com.elbefen.hhgnews.helper.GetDataFunction;
import com.elbefen.hhgnews.helper.MamsSocket;
import com.elbefen.hhgnews.server.MamsServer;
import com.elbefen.mynciclib.fileexplorer.FileExplorerTabActivity;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Test base for the chat jobs: the stand-in, users logged in on this device one after the other
 * (the app keeps each user's chat rows apart by name), and the receiving user's MamsServer.
 */
public abstract class ChatUsers {
	/** zhangsan (101) and lisi (102), as MsgDispose stores a member set */
	static final String GROUP = "[\"101\",\"102\"]";
	static List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();
	StandIn standIn;
	ServiceController<MamsServer> service;

	@Before
	public void startStandIn() throws Exception {
		standIn = new StandIn().start();
		// a Wi-Fi network with its type name, as a device reports it
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
		StandIn.mountStorage();
	}

	@After
	public void stopStandIn() {
		screens.clear();
		if (service != null) {
			service.destroy();
		}
		standIn.stop();
	}

	/** [uid, scode] of a login as Login sends it */
	static JSONArray login(String user) throws Exception {
		return StandIn.login(user, password(user));
	}

	static String password(String user) {
		return user.equals("wangwu") ? "abc123" : "123456";
	}

	/** Logs the user in on this device as Login does and syncs the directory. */
	public static void as(String user) throws Exception {
		StandIn.logIn(user, password(user));
		ApplicationApp.logintrue = true;
		GetDataFunction.get_Contacts(RuntimeEnvironment.getApplication(), null, true);
	}

	/** The user sends these items from another device. */
	static void sendFromElsewhere(String user, String to, JSONArray items) throws Exception {
		JSONArray me = login(user);
		JSONArray send = new JSONArray().put("send").put(me.getString(0)).put(me.getString(1))
				.put(to).put("{}").put(items.toString());
		MamsSocket.mySocket(send.toString(), 10000);
	}

	/** The user's connection from another device, online until closed */
	static Socket onlineElsewhere(String user) throws Exception {
		JSONArray me = login(user);
		Socket socket = new Socket(ApplicationApp.ipAdd, ApplicationApp.port);
		socket.getOutputStream().write(("[\"online\",\"" + me.getString(0) + "\",\"" + me.getString(1) + "\"]\r\n").getBytes());
		socket.getInputStream().read();
		return socket;
	}

	/** Logs the user in and starts the message service, which takes in what waits for the user. */
	void receiveAs(String user) throws Exception {
		if (service != null) {
			service.destroy();
		}
		closeScreens();
		as(user);
		service = Robolectric.buildService(MamsServer.class).create().startCommand(0, 1);
	}

	/** Waits until the current user holds a message content row of this type, and returns it. */
	static String awaitContent(final String type) throws Exception {
		final String[] found = new String[1];
		StandIn.waitFor(() -> {
			Cursor c = ApplicationApp.mamsDB.querySQL("select c.content from MsgList l join MsgContent c on c.msgid=l.id"
					+ " where l.username='" + ApplicationApp.mamsname + "' and l.sendtype=0 and c.type='" + type + "'");
			found[0] = c.moveToFirst() ? c.getString(0) : null;
			c.close();
			return found[0] != null;
		});
		return found[0];
	}

	/** Waits until MamsServer has handed on n messages (it asks an open chat to reload each). */
	static void awaitArrived(final int n) throws Exception {
		StandIn.waitFor(() -> {
			int got = 0;
			// a copy: the service's thread may broadcast meanwhile
			for (Object i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().toArray()) {
				if ("getmsglist".equals(((Intent) i).getStringExtra("action"))) {
					got++;
				}
			}
			return got == n;
		});
	}

	static <T extends Activity> T open(Class<T> screen, String... extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		Bundle b = new Bundle();
		for (int i = 0; i < extras.length; i += 2) {
			b.putString(extras[i], extras[i + 1]);
		}
		intent.putExtras(b);
		ActivityController<T> screenController = Robolectric.buildActivity(screen, intent).setup();
		screens.add(screenController);
		return screenController.get();
	}

	/** Closes the screens opened so far, as when another user takes the device. */
	static void closeScreens() {
		for (ActivityController<?> screen : screens) {
			screen.pause().stop().destroy();
		}
		screens.clear();
	}

	static void click(Activity a, int id) {
		ApplicationApp.clickTime = 0;
		a.findViewById(id).performClick();
	}

	/** Picks the file in FileExplorerTabActivity, which the button of the page opens. */
	static void pick(Activity page, int button, String name) {
		click(page, button);
		Intent started = nextStarted(page);
		FileExplorerTabActivity explorer = Robolectric.buildActivity(FileExplorerTabActivity.class, started).setup().get();
		ListView list = (ListView) explorer.findViewById(com.elbefen.mynciclib.R.id.lib_file_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(list.getAdapter().getItem(i))) {
				list.performItemClick(null, i, i);
			}
		}
		shadowOf(page).receiveResult(started, shadowOf(explorer).getResultCode(), shadowOf(explorer).getResultIntent());
	}

	/** The file's row of the chat: its download button, then yes in the question. */
	static void download(MsgSendPage page, int row) {
		View view = page.adapter.getView(row, null, MsgSendPage.listView);
		view.findViewById(R.id.filesend).performClick();
		press(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
	}

	static boolean press(View v, String text) {
		if (v instanceof TextView && v.hasOnClickListeners() && text.equals(((TextView) v).getText().toString())) {
			return v.performClick();
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (press(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	static int rowOf(MsgSendPage page, int sendtype, String type, String part) {
		for (int i = 0; i < page.sendlistData.size(); i++) {
			MsgSendContent m = page.sendlistData.get(i);
			if (m.getSendtype() == sendtype && m.getMsgtype().equals(type) && m.getContent().contains(part)) {
				return i;
			}
		}
		return -1;
	}

	/** Messages of the current user with this send state and type */
	static int count(int sendtype, String type) {
		Cursor c = ApplicationApp.mamsDB.querySQL("select count(*) from MsgList l join MsgContent c on c.msgid=l.id"
				+ " where l.username='" + ApplicationApp.mamsname + "' and l.sendtype=" + sendtype + " and c.type='" + type + "'");
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	static Intent nextStarted(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}
}
