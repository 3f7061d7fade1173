/*
 * Logs two users in through StandIn, starts MamsServer as a Robolectric service, sends a text
 * message from the first user to the second over MamsSocket, then polls the app database until the
 * message row appears. One joined query checks the text, the sender id, the group members and the
 * unread count, so rows must exist in all three tables for the test to pass. setUp starts StandIn
 * before each test, and tearDown destroys the service, if one was built, before stopping StandIn.
 */
package com.elbefen.hhgnews.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.StandIn;
import com.elbefen.hhgnews.helper.MamsSocket;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;


/** A chat message sent to the user reaches the phone through MamsServer and is stored. */
@RunWith(RobolectricTestRunner.class)
public class MamsServerTest {

	private StandIn standIn;
	private ServiceController<MamsServer> service;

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
	public void pushedChatMessageIsStored() throws Exception {
		JSONArray sender = StandIn.login("zhangsan", "123456");
		JSONArray me = StandIn.logIn("lisi", "123456");
		service = Robolectric.buildService(MamsServer.class).create().startCommand(0, 1);

		JSONArray items = new JSONArray();
		items.put(new JSONObject().put("type", "text").put("encode", "").put("content", "hello lisi"));
		// The send command is a JSON array of strings: the command name, the first two values of
		// the sender's login, the receiver id list, the options and the items, with each nested
		// structure serialized to a string.
		JSONArray send = new JSONArray();
		send.put("send");
		send.put(sender.getString(0));
		send.put(sender.getString(1));
		send.put(new JSONArray().put(me.getLong(0)).toString());
		send.put(new JSONObject().put("alarm-level", 0).toString());
		send.put(items.toString());
		// The send counts as accepted only when the reply starts with "+"; MamsSocket is given a
		// limit of 10000 for the reply.
		assertTrue(MamsSocket.mySocket(send.toString(), 10000).startsWith("+"));

		String content = null;
		// The row is written some time after the push arrives, so the query is retried every 100
		// ms for up to 100 tries (about 10 s), and the loop stops once a row has been read.
		for (int i = 0; i < 100 && content == null; i++) {
			Thread.sleep(100);
			Cursor c = ApplicationApp.mamsDB.querySQL("select c.content,l.fromid,g.usergroupid,g.unreadcount from MsgList l"
					+ " join MsgContent c on c.msgid=l.id join MsgGroupList g on g.id=l.groupid where l.username='lisi'");
			if (c.moveToFirst()) {
				content = c.getString(0);
				// The expected values are sender id 101, a group listing ids 101 and 102, and
				// exactly one unread message.
				assertEquals(101, c.getLong(1));
				assertEquals("[\"101\",\"102\"]", c.getString(2));
				assertEquals(1, c.getInt(3));
			}
			c.close();
		}
		assertEquals("hello lisi", content);
	}
}
