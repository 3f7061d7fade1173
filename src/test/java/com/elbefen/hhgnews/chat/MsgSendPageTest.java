package com.elbefen.hhgnews.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.StandIn;
import com.elbefen.hhgnews.datacontent.MsgSendContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
		final MsgSendPage got = open(MsgSendPage.class, "sendgroup", GROUP);
		StandIn.waitFor(() -> shows(got, MsgSendPage.MSG_GET, "text", "hello lisi"));
	}
}
