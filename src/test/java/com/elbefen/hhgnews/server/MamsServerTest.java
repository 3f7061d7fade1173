package com.elbefen.hhgnews.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.helper.DataDispose;
import com.elbefen.hhgnews.helper.MamsSocket;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import server.StubServer;

/** Job: a chat message sent to the user reaches the phone through MamsServer and is stored. */
@RunWith(RobolectricTestRunner.class)
public class MamsServerTest {

	private StubServer server;
	private ServiceController<MamsServer> service;

	@Before
	public void setUp() throws Exception {
		server = new StubServer(new File("stubs/server/data"), 0, 0, 0);
		server.start();
		ApplicationApp.ipAdd = "127.0.0.1";
		ApplicationApp.port = server.getLinePort();
	}

	@After
	public void tearDown() {
		if (service != null) {
			service.destroy();
		}
		server.stop();
	}

	private JSONArray login(String user, String pwd) throws Exception {
		long check = System.currentTimeMillis();
		JSONArray login = new JSONArray();
		login.put("login");
		login.put(user);
		login.put(DataDispose.getMD5(DataDispose.getMD5(pwd) + "<LOGIN_SALT>" + check));
		login.put(check + "");
		login.put("1");
		login.put("");
		return new JSONArray(MamsSocket.mySocket(login.toString(), 10000).substring(1));
	}

	@Test
	public void pushedChatMessageIsStored() throws Exception {
		JSONArray sender = login("zhangsan", "123456");
		JSONArray me = login("lisi", "123456");
		ApplicationApp.selfId = me.getLong(0);
		ApplicationApp.securitycode = me.getString(1);
		ApplicationApp.mamsname = "lisi";
		service = Robolectric.buildService(MamsServer.class).create().startCommand(0, 1);

		JSONArray items = new JSONArray();
		items.put(new JSONObject().put("type", "text").put("encode", "").put("content", "hello lisi"));
		JSONArray send = new JSONArray();
		send.put("send");
		send.put(sender.getString(0));
		send.put(sender.getString(1));
		send.put(new JSONArray().put(me.getLong(0)).toString());
		send.put(new JSONObject().put("alarm-level", 0).toString());
		send.put(items.toString());
		assertTrue(MamsSocket.mySocket(send.toString(), 10000).startsWith("+"));

		String content = null;
		for (int i = 0; i < 100 && content == null; i++) {
			Thread.sleep(100);
			Cursor c = ApplicationApp.mamsDB.querySQL("select c.content,l.fromid,g.usergroupid,g.unreadcount from MsgList l"
					+ " join MsgContent c on c.msgid=l.id join MsgGroupList g on g.id=l.groupid where l.username='lisi'");
			if (c.moveToFirst()) {
				content = c.getString(0);
				assertEquals(101, c.getLong(1));
				assertEquals("[\"101\",\"102\"]", c.getString(2));
				assertEquals(1, c.getInt(3));
			}
			c.close();
		}
		assertEquals("hello lisi", content);
	}
}
