/*
 * Covers the long-press menu of a chat row, and sharing from other apps into a chat. send types
 * into MsgSendPage and waits until both the stored count and the shown list grow by one. choose
 * long-presses a row and presses a dialog button by its label. The first test forwards, deletes
 * and clears in that order, each step relying on the rows the previous one left. The second shows
 * that sharing while logged out leads to Login; then, with a conversation present, it routes
 * shared text and a file into that chat.
 */
package com.elbefen.hhgnews.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.Login;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.StandIn;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 32 and 33: forwarding a message to another app, sharing into a chat; deleting and clearing. */
@RunWith(RobolectricTestRunner.class)
public class MsgActionsTest extends ChatUsers {

	static void send(final MsgSendPage page, String words) throws Exception {
		// The stored count of sent text messages is read before sending, so the wait below works
		// whatever earlier sends left.
		final int sent = count(MsgSendPage.MSG_SEND, "text");
		((EditText) page.findViewById(R.id.msgcontentEt)).setText(words);
		click(page, R.id.sendBtn);
		// Waiting on both the stored count and sendlistData keeps the next step from meeting a row
		// that is saved but not yet shown.
		StandIn.waitFor(() -> count(MsgSendPage.MSG_SEND, "text") == sent + 1 && page.sendlistData.size() == sent + 1);
	}

	static void choose(MsgSendPage page, int row, String action) {
		// The row view is built fresh from the adapter, with MsgSendPage.listView as parent. Its
		// long click on linearcon opens the action dialog, and press then finds the button
		// labelled action in that dialog's window.
		page.adapter.getView(row, null, MsgSendPage.listView).findViewById(R.id.linearcon).performLongClick();
		press(ShadowDialog.getLatestDialog().getWindow().getDecorView(), action);
	}

	@Test
	public void messageIsForwardedDeletedAndHistoryCleared() throws Exception {
		as("zhangsan");
		final MsgSendPage page = open(MsgSendPage.class, "sendgroup", GROUP);
		send(page, "one");
		send(page, "two");

		// Forwarding row 0 ("one") wraps an ACTION_SEND intent carrying the text inside a chooser.
		choose(page, 0, "分享转发");
		Intent chooser = nextStarted(page);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent forward = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, forward.getAction());
		assertEquals("one", forward.getStringExtra(Intent.EXTRA_TEXT));

		// Deleting row 0 leaves one stored text, and "two" moves up to row 0.
		choose(page, 0, "删除信息");
		assertEquals(1, count(MsgSendPage.MSG_SEND, "text"));
		assertEquals("two", page.sendlistData.get(0).getContent());

		// The clear menu item first asks for confirmation; the confirm button then empties both
		// the store and the list.
		shadowOf(page).clickMenuItem(R.id.sendm_clear);
		press(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
		assertEquals(0, count(MsgSendPage.MSG_SEND, "text"));
		assertEquals(0, page.sendlistData.size());
	}

	@Test
	public void sharedTextAndFileGoIntoTheChosenChat() throws Exception {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setClass(RuntimeEnvironment.getApplication(), MsgAddSharePage.class);
		File file = new File(Environment.getExternalStorageDirectory(), "notes.txt");
		Files.write(file.toPath(), "meeting at nine".getBytes());
		share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		share.putExtra(Intent.EXTRA_TEXT, "see the notes");

		// With logintrue false, the share page sends the user to Login instead of listing chats.
		ApplicationApp.logintrue = false;
		MsgAddSharePage out = Robolectric.buildActivity(MsgAddSharePage.class, share).setup().get();
		assertEquals(Login.class.getName(), nextStarted(out).getComponent().getClassName());

		// One incoming message from lisi gives zhangsan one conversation, so the share list has
		// exactly one row.
		sendFromElsewhere("lisi", "[101]", ConversationsTest.text("hello"));
		receiveAs("zhangsan");
		awaitContent("text");
		MsgAddSharePage in = Robolectric.buildActivity(MsgAddSharePage.class, share).setup().get();
		android.widget.ListView chats = (android.widget.ListView) in.findViewById(R.id.addsharelist);
		assertEquals(1, chats.getAdapter().getCount());
		chats.getAdapter().getView(0, null, chats).performClick();
		Intent chat = nextStarted(in);
		assertEquals(GROUP, chat.getStringExtra("sendgroup"));
		// Opening the chat with the share intent's extras still attached sends one text message
		// and one file.
		Robolectric.buildActivity(MsgSendPage.class, chat).setup();
		StandIn.waitFor(() -> count(MsgSendPage.MSG_SEND, "text") == 1 && count(MsgSendPage.MSG_FILESEND, "file") == 1);
	}
}
