/*
 * Feeds saveHistoryMsg pushed messages built by message() and item(), then reads back the
 * MsgGroupList, MsgList, MsgContent and FileInf tables. setUp fixes the local user as id 102, so
 * the sender 101 and the group can be told apart. stored() joins content rows to their message in
 * insertion order and gives type=content strings that the tests compare or slice. The tests expect
 * 0 on success, 1 when a setalarm item ends the message early, and -1 when a message fails.
 */
package com.elbefen.hhgnews.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.util.Base64;

import com.elbefen.hhgnews.ApplicationApp;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How MsgDispose stores each kind of item of a pushed chat message. */
@RunWith(RobolectricTestRunner.class)
public class MsgDisposeTest {

	@Before
	public void setUp() {
		ApplicationApp.mamsname = "lisi";
		ApplicationApp.selfId = 102;
	}

	static JSONObject message(String group, JSONObject headers, Object content) throws Exception {
		// Every message is sent by 101 at Unix second 1500000000 with alarm level 0; any headers
		// passed in keep their own keys as well.
		headers.put("elbefen-send-from-id", 101).put("elbefen-send-time", 1500000000L)
				.put("elbefen-send-group", new JSONArray(group)).put("alarm-level", 0);
		// content is always stored as a string, whether it is the item array or plain text.
		return new JSONObject().put("id", 9).put("headers", headers).put("content", content.toString());
	}

	static JSONObject item(String type, Object content) throws Exception {
		// encode is left empty for every item.
		return new JSONObject().put("type", type).put("encode", "").put("content", content);
	}

	/** type=content of each stored item, oldest first */
	static List<String> stored() {
		List<String> l = new ArrayList<String>();
		// The join keeps only content rows whose message exists.
		Cursor c = ApplicationApp.mamsDB.querySQL("select c.type,c.content from MsgContent c join MsgList l on l.id=c.msgid order by c.id");
		while (c.moveToNext()) {
			l.add(c.getString(0) + "=" + c.getString(1));
		}
		c.close();
		return l;
	}

	static String one(String sql) {
		Cursor c = ApplicationApp.mamsDB.querySQL(sql);
		String s = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return s;
	}

	@Test
	public void eachKindIsStoredInOneMessageOfTheSortedGroup() throws Exception {
		byte[] voice = "#!AMR\nvoice".getBytes();
		byte[] write = "jpeg bytes".getBytes();
		JSONArray items = new JSONArray()
				.put(item("file", new JSONObject().put("fileid", "ab.txt").put("filename", "a.txt").put("filesize", 0).toString()))
				.put(item("text", "hi"))
				.put(new JSONObject().put("type", "pos").put("lat", 26.5))
				.put(item("write", new JSONObject().put("content", Base64.encodeToString(write, Base64.DEFAULT)).toString()))
				.put(item("voice", new JSONObject().put("content", Base64.encodeToString(voice, Base64.DEFAULT)).toString()));
		assertEquals(0, MsgDispose.saveHistoryMsg(message("[\"102\",\"101\",\"102\"]", new JSONObject(), items)));

		// The group ids are deduplicated and sorted, so 102, 101, 102 becomes 101, 102.
		assertEquals("[\"101\",\"102\"]", one("select usergroupid from MsgGroupList"));
		assertEquals("1", one("select count(*) from MsgList"));
		// Seconds become milliseconds: 1500000000 becomes 1500000000000.
		assertEquals("1500000000000", one("select time from MsgList"));
		// other keeps the alarm level and the server id 9 as smid, both as strings.
		assertEquals("{\"alarm-level\":\"0\",\"smid\":\"9\"}", one("select other from MsgList"));
		List<String> s = stored();
		// substring(5) drops the "file=" prefix; substring(6) later drops "write=" and "voice=".
		JSONObject file = new JSONObject(s.get(0).substring(5));
		assertEquals("text=hi", s.get(1));
		// An item without a content field is stored whole.
		assertEquals("pos={\"type\":\"pos\",\"lat\":26.5}", s.get(2));
		assertEquals(ApplicationApp.savePath + "/files/ab.txt", file.getString("filepath"));
		// an empty file is made at once; the item that makes the message holds its transfer row
		assertTrue(new File(file.getString("filepath")).exists());
		assertEquals("ab.txt", one("select fileid from FileInf"));
		// The Base64 content of a write item is decoded into a file, and that file's path takes
		// the place of the content.
		assertTrue(Arrays.equals(write, Files.readAllBytes(new File(new JSONObject(s.get(3).substring(6)).getString("content")).toPath())));
		JSONObject v = new JSONObject(s.get(4).substring(6));
		// The voice item carries no length field, so voicelength is stored as a fixed text.
		assertEquals("未知", v.getString("voicelength"));
		assertTrue(Arrays.equals(voice, Files.readAllBytes(new File(v.getString("content")).toPath())));
		// lastmessage follows the last item, the voice, and unreadcount counts all five items.
		assertEquals("声音", one("select lastmessage from MsgGroupList"));
		assertEquals("5", one("select unreadcount from MsgGroupList"));
	}

	@Test
	public void setalarmEndsTheMessageAndHidealarmIsNotStored() throws Exception {
		// text a is kept, hidealarm is dropped, and setalarm stops the rest, so b is never stored.
		JSONArray items = new JSONArray().put(item("text", "a")).put(item("hidealarm", ""))
				.put(item("setalarm", "alarm")).put(item("text", "b"));
		assertEquals(1, MsgDispose.saveHistoryMsg(message("[101,102]", new JSONObject(), items)));
		assertEquals(Arrays.asList("text=a"), stored());
	}

	@Test
	public void broadcastsTakeTheirSpeechAndReadTypeFromTheHeaders() throws Exception {
		JSONObject headers = new JSONObject().put("text-to-speech", "1").put("read-type", "click-link");
		assertEquals(0, MsgDispose.saveHistoryMsg(message("[101,102]", headers, new JSONArray().put(item("broadcast", "notice")))));
		// A read-type of click-link stores isread as -2.
		assertEquals("-2", one("select isread from MsgList"));
		// substring(10) drops the "broadcast=" prefix.
		assertEquals("1", new JSONObject(stored().get(0).substring(10)).getString("text-to-speech"));
		// without the speech header the message fails
		assertEquals(-1, MsgDispose.saveHistoryMsg(message("[101,102]", new JSONObject(), new JSONArray().put(item("broadcast", "x")))));
		// content that is no item list is one text
		assertEquals(0, MsgDispose.saveHistoryMsg(message("[101,102]", new JSONObject(), "plain words")));
		// The broadcast from the start of this test sits at index 0, and the failed broadcast
		// stored nothing, so the plain text is at index 1.
		assertEquals("text=plain words", stored().get(1));
	}

	@Test
	public void aFileIdOutsideTheFilesFolderIsSkipped() throws Exception {
		JSONArray items = new JSONArray()
				.put(item("file", new JSONObject().put("fileid", "../../evil").put("filename", "e").put("filesize", 0).toString()));
		assertEquals(0, MsgDispose.saveHistoryMsg(message("[101,102]", new JSONObject(), items)));
		// The message still returns 0, but no item is stored and no file is created.
		assertTrue(stored().isEmpty());
		assertFalse(new File(ApplicationApp.savePath + "/files/../../evil").exists());
	}
}
