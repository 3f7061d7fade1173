/*
 * Drives the conversation list (MsgListPage) and the new-conversation flow through Robolectric
 * activities. The first test seeds two messages from other users and pulls the list to refresh. It
 * then starts the MamsServer service so the messages fill in last message and unread count, and
 * clicks a row to open MsgSendPage. The second test keeps lisi online through a socket and walks
 * MsgListPage to AddPersonPage to FriendListPage, filtering to online users. It passes the pick
 * back by hand with receiveResult and checks the chat intent that results.
 */
package com.elbefen.hhgnews.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.StandIn;
import com.elbefen.hhgnews.lib.PullToRefreshListView;

import java.net.Socket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 24 and 25: the list of conversations, and choosing the people of a new one. */
@RunWith(RobolectricTestRunner.class)
public class ConversationsTest extends ChatUsers {

	/**
	 * Builds the message body that sendFromElsewhere takes: a one-element array holding a text
	 * part with an empty encode field. MsgActionsTest reuses it.
	 */
	static JSONArray text(String words) throws Exception {
		return new JSONArray().put(new JSONObject().put("type", "text").put("encode", "").put("content", words));
	}

	@Test
	public void conversationsComeFromTheServerNewestFirstAndOpen() throws Exception {
		sendFromElsewhere("zhangsan", "[102]", text("first"));
		// The pause of over a second keeps the two messages' times apart, so the newest-first
		// order checked below is not a tie.
		Thread.sleep(1100);
		sendFromElsewhere("wangwu", "[102]", text("later"));
		as("lisi");
		final MsgListPage page = open(MsgListPage.class);
		// Nothing shows until the pull below asks the server.
		assertTrue(page.listData.isEmpty());
		PullToRefreshListView pull = (PullToRefreshListView) page.findViewById(R.id.msglist);
		// Reflection calls onPulled directly, in place of a drag gesture.
		ReflectionHelpers.callInstanceMethod(pull, "onPulled");
		StandIn.waitFor(() -> page.listData.size() == 2);
		// Row 0 is wangwu's later message, whose group joins 102 with the sender. Row 1 is
		// zhangsan's earlier one, which matches GROUP.
		assertEquals("[\"102\",\"103\"]", page.listData.get(0).getSendgroup());
		assertEquals("wangwu", page.listData.get(0).getName());
		assertEquals(GROUP, page.listData.get(1).getSendgroup());

		// the messages themselves arrive: last message and unread count
		service = Robolectric.buildService(com.elbefen.hhgnews.server.MamsServer.class).create().startCommand(0, 1);
		StandIn.waitFor(() -> page.listData.size() == 2 && "later".equals(page.listData.get(0).getLastmessage())
				&& page.listData.get(0).getUnread() == 1);

		// actualListView is the inner list the pull view wraps. Header views come before the data
		// rows in its positions, so header count plus one clicks data row 1.
		ListView list = ReflectionHelpers.getField(page, "actualListView");
		list.performItemClick(null, list.getHeaderViewsCount() + 1, 1);
		Intent chat = nextStarted(page);
		assertEquals(MsgSendPage.class.getName(), chat.getComponent().getClassName());
		// The opened chat carries the clicked row's group in the sendgroup extra.
		assertEquals(page.listData.get(1).getSendgroup(), chat.getStringExtra("sendgroup"));
	}

	@Test
	public void newConversationStartsWithPartnersChosenAmongOnlineUsers() throws Exception {
		// lisi's socket stays open for the whole test so the online list names lisi. The finally
		// closes it even when an assertion fails.
		Socket lisi = onlineElsewhere("lisi");
		try {
			receiveAs("zhangsan");
			// Clearing isonline lets the wait below tell a freshly arrived online list from a
			// value left by an earlier step.
			ApplicationApp.isonline = null;
			MsgListPage list = open(MsgListPage.class);
			click(list, R.id.sendmsg);
			AddPersonPage add = Robolectric.buildActivity(AddPersonPage.class, nextStarted(list)).setup().get();
			ViewGroup people = (ViewGroup) add.findViewById(R.id.personlayout);
			// Three children are awaited before the one at index 1 is clicked. After the friend is
			// added, the count must reach four.
			StandIn.waitFor(() -> people.getChildCount() == 3);
			people.getChildAt(1).performClick();
			// The friend picker is started for result, so the test builds FriendListPage from that
			// intent itself.
			StandIn.waitFor(() -> shadowOf(add).peekNextStartedActivityForResult() != null);
			Intent choose = shadowOf(add).peekNextStartedActivityForResult().intent;
			final FriendListPage friends = Robolectric.buildActivity(FriendListPage.class, choose).setup().get();
			final FriendAdapter adapter = ReflectionHelpers.getField(friends, "adapter");
			// the online marks are set on the main thread once the online list has come
			StandIn.waitFor(() -> ApplicationApp.isonline != null && adapter.getCount() == 3
					&& adapter.listData.stream().anyMatch(u -> u.isOnline()));
			// showonline filters the three users down to the single online one, which must be
			// lisi.
			friends.findViewById(R.id.showonline).performClick();
			StandIn.waitFor(() -> adapter.getCount() == 1);
			assertEquals("lisi", adapter.listData.get(0).getLoginname());
			// Clicking the row's main layout marks the friend; right_action2 then finishes the
			// picker with the choice as its result.
			adapter.getView(0, null, (ViewGroup) friends.findViewById(R.id.friendList)).findViewById(R.id.friendmainlayout).performClick();
			friends.findViewById(R.id.right_action2).performClick();
			// Activities built separately by Robolectric do not pass results to each other, so the
			// picker's result is handed to AddPersonPage here.
			shadowOf(add).receiveResult(choose, shadowOf(friends).getResultCode(), shadowOf(friends).getResultIntent());
			StandIn.waitFor(() -> people.getChildCount() == 4);
			// headRight starts the chat, and for zhangsan with lisi its group equals GROUP.
			click(add, R.id.headRight);
			Intent chat = nextStarted(add);
			assertEquals(MsgSendPage.class.getName(), chat.getComponent().getClassName());
			assertEquals(GROUP, chat.getStringExtra("sendgroup"));
		} finally {
			lisi.close();
		}
	}
}
