package com.elbefen.hhgnews.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.StandIn;
import com.elbefen.hhgnews.datacontent.MsgSendContent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/** Jobs 26-30: messages of each kind sent from MsgSendPage reach the other user. */
@RunWith(RobolectricTestRunner.class)
public class MsgSendPageTest extends ChatUsers {

	static boolean shows(final MsgSendPage page, int sendtype, String type, String part) {
		for (MsgSendContent m : page.sendlistData) {
			if (m.getSendtype() == sendtype && m.getMsgtype().equals(type) && m.getContent().contains(part)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void textIsSentAndArrivesEmptyTextIsRefused() throws Exception {
		as("zhangsan");
		final MsgSendPage page = open(MsgSendPage.class, "sendgroup", GROUP);
		click(page, R.id.sendBtn);
		StandIn.waitFor(() -> "请输入信息内容！".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(page.sendlistData.isEmpty());

		((EditText) page.findViewById(R.id.msgcontentEt)).setText("hello lisi");
		click(page, R.id.sendBtn);
		StandIn.waitFor(() -> shows(page, MsgSendPage.MSG_SEND, "text", "hello lisi"));

		receiveAs("lisi");
		assertEquals("hello lisi", awaitContent("text"));
		final ShadowNotificationManager nm = shadowOf(ApplicationApp.nm);
		StandIn.waitFor(() -> nm.getNotification(ApplicationApp.msgID) != null);
		assertEquals("你有1条未读消息", shadowOf(nm.getNotification(ApplicationApp.msgID)).getContentText());
		final MsgSendPage got = open(MsgSendPage.class, "sendgroup", GROUP);
		StandIn.waitFor(() -> shows(got, MsgSendPage.MSG_GET, "text", "hello lisi"));

		// a message that arrives while the chat is open shows there
		sendFromElsewhere("zhangsan", "[102]", new JSONArray().put(new JSONObject().put("type", "text").put("encode", "").put("content", "second")));
		StandIn.waitFor(() -> shows(got, MsgSendPage.MSG_GET, "text", "second"));
	}
}
