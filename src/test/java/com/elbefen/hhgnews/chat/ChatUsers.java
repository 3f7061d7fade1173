package com.elbefen.hhgnews.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.StandIn;
import com.elbefen.hhgnews.helper.DataDispose;
import com.elbefen.hhgnews.helper.GetDataFunction;
import com.elbefen.hhgnews.helper.MamsSocket;
import com.elbefen.hhgnews.server.MamsServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Test base for the chat jobs: the stand-in, users logged in on this device one after the other
 * (the app keeps each user's chat rows apart by name), and the receiving user's MamsServer.
 */
public abstract class ChatUsers {
	/** zhangsan (101) and lisi (102), as MsgDispose stores a member set */
	static final String GROUP = "[\"101\",\"102\"]";
	StandIn standIn;
	ServiceController<MamsServer> service;

	@Before
	public void startStandIn() throws Exception {
		standIn = new StandIn().start();
		ApplicationApp.clickTime = 0;
		// a Wi-Fi network with its type name, as a device reports it
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
	}

	@After
	public void stopStandIn() {
		if (service != null) {
			service.destroy();
		}
		standIn.stop();
	}

	/** Logs the user in as Login does and syncs the directory. */
	static void as(String user) throws Exception {
		long check = System.currentTimeMillis();
		JSONArray login = new JSONArray().put("login").put(user)
				.put(DataDispose.getMD5(DataDispose.getMD5("123456") + "<LOGIN_SALT>" + check))
				.put("" + check).put("1").put("");
		JSONArray me = new JSONArray(MamsSocket.mySocket(login.toString(), 10000).substring(1));
		ApplicationApp.selfId = me.getLong(0);
		ApplicationApp.securitycode = me.getString(1);
		ApplicationApp.mamsname = user;
		ApplicationApp.logintrue = true;
		GetDataFunction.get_Contacts(RuntimeEnvironment.getApplication(), null, true);
	}

	/** Logs the user in and starts the message service, which takes in what waits for the user. */
	void receiveAs(String user) throws Exception {
		if (service != null) {
			service.destroy();
		}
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

	static <T extends Activity> T open(Class<T> screen, String... extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		Bundle b = new Bundle();
		for (int i = 0; i < extras.length; i += 2) {
			b.putString(extras[i], extras[i + 1]);
		}
		intent.putExtras(b);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	static void click(Activity a, int id) {
		ApplicationApp.clickTime = 0;
		a.findViewById(id).performClick();
	}

	static Intent nextStarted(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}
}
