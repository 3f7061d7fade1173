/*
 * Tests UploadFile's resume from a stored position against a StandIn server. setUp writes 120 KiB
 * of random bytes to big.bin and takes the file id as the file's MD5 plus ".bin". interrupted()
 * stores a message and its FileInf row as a half-done upload and builds the UploadFile for it.
 * line() speaks the server's line protocol directly, so a test can prepare or inspect the server's
 * copy. MsgList.sendtype and the broadcast intents show how the upload ended.
 */
package com.elbefen.hhgnews.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.StandIn;
import com.elbefen.hhgnews.chat.ChatUsers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The file upload's resume, its restart when the server's copy is bad, and its retries. */
@RunWith(RobolectricTestRunner.class)
public class UploadFileTest {
	StandIn standIn;
	byte[] bytes = new byte[120 * 1024];
	File file;
	String fileId;

	@Before
	public void setUp() throws Exception {
		standIn = new StandIn().start();
		ChatUsers.as("zhangsan");
		// The content is random on each run, so the file id differs between runs and no earlier
		// server copy matches it.
		new Random(System.nanoTime()).nextBytes(bytes);
		file = new File(ApplicationApp.savePath, "big.bin");
		Files.write(file.toPath(), bytes);
		fileId = DataDispose.FileMD5(file.getPath()) + ".bin";
	}

	@After
	public void tearDown() {
		standIn.stop();
	}

	/** An upload half done before: its temp name and position stored with the message. */
	UploadFile interrupted(String tempName, int sendpos) throws Exception {
		long msgid = ApplicationApp.mamsDB.insertMsgList(1, 4, System.currentTimeMillis(), 101, "", "0", "{}");
		// sendpos is the offset the upload resumes from, and tempName is the server-side name it
		// continues to write.
		ApplicationApp.mamsDB.insertFileInf(msgid, "block", fileId, bytes.length, sendpos, bytes.length, "big.bin", tempName, file.getPath(), "");
		JSONObject json = new JSONObject().put("fileid", fileId).put("filename", "big.bin").put("filesize", bytes.length).put("filepath", file.getPath());
		// The target group is 101 and 102.
		return new UploadFile(msgid, fileId, "[\"101\",\"102\"]", true, 0, RuntimeEnvironment.getApplication(), json.toString(), "file");
	}

	static String line(Socket s, String request, byte[] data) throws Exception {
		OutputStream out = s.getOutputStream();
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
		// Each request ends with CRLF, and one reply line is read.
		out.write((request + "\r\n").getBytes());
		String r = in.readLine();
		// When data is given, it is written after the first reply and the second reply line is
		// returned instead.
		if (data != null) {
			out.write(data);
			r = in.readLine();
		}
		return r;
	}

	static String sendtype(long msgid) {
		Cursor c = ApplicationApp.mamsDB.querySQL("select sendtype from MsgList where id=" + msgid);
		// The message row must exist, because the cursor is read without checking moveToFirst's
		// result.
		c.moveToFirst();
		String s = c.getString(0);
		c.close();
		return s;
	}

	boolean broadcast(String action) {
		// a copy: the upload's threads may broadcast meanwhile
		for (Object i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().toArray()) {
			if (action.equals(((Intent) i).getStringExtra("action"))) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void resumesAtTheStoredPositionAndStartsOverWhenTheServerCopyIsBad() throws Exception {
		String tempName;
		try (Socket s = new Socket(ApplicationApp.ipAdd, ApplicationApp.port)) {
			// The reply is "+" followed by the temp name.
			tempName = line(s, "[\"adduploadfile\"]", null).substring(1);
			// the first part reached the server damaged
			assertEquals("+51200", line(s, "uploadfile " + tempName + " 0 51200", new byte[51200]).trim());
		}
		final UploadFile upload = interrupted(tempName, 51200);
		upload.UploadFileSend();
		// The test waits for sendtype 5; after it, the server must hold the whole file under its
		// id.
		StandIn.waitFor(() -> "5".equals(sendtype(upload.msgid)));
		// only the rest was sent first, so the server's md5 failed and the upload began again
		assertTrue(broadcast("filesend_retry"));
		try (Socket s = new Socket(ApplicationApp.ipAdd, ApplicationApp.port)) {
			// checkfileexists answers "+" followed by the id once the whole file is on the server.
			assertEquals("+" + fileId, line(s, "[\"checkfileexists\",\"" + fileId + "\"]", null));
		}
	}

	@Test
	public void anUnknownTempNameStopsAfterItsRetries() throws Exception {
		// A temp name the server never gave out, with position 0.
		final UploadFile upload = interrupted("gone", 0);
		upload.UploadFileSend();
		// sendstatus turns false once the upload gives up.
		StandIn.waitFor(() -> !upload.sendstatus);
		// After its retries the upload ends with sendtype 4 and never broadcasts a restart.
		assertEquals("4", sendtype(upload.msgid));
		assertFalse(broadcast("filesend_retry"));
	}
}
