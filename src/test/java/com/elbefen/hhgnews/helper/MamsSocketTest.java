/*
 * Tests MamsSocket's regzip read, where the server answers with a header line "+ <len>" followed
 * by the gzip bytes. The StandIn rule runs the server for the two login tests. For broken and
 * error headers, answer() opens a one-shot local server that sends fixed bytes, and the test
 * points the app at it by setting ApplicationApp.port.
 */
package com.elbefen.hhgnews.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.StandIn;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** The regzip read (header "+ <len>", then the gzip of the reply) against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MamsSocketTest {

	@Rule
	public StandIn standIn = new StandIn();

	private String login(String user, String pwd) throws Exception {
		// The second argument is null, and the payload is the login request prefixed with regzip.
		byte[] reply = MamsSocket.GZIPReadLineSocket(RuntimeEnvironment.getApplication(), null,
				"regzip " + StandIn.loginRequest(user, pwd), 10000);
		return DataDispose.decompressionByteToStringGZIP(reply);
	}

	@Test
	public void regzipReplyIsReadWhole() throws Exception {
		String result = login("zhangsan", "123456");
		assertEquals(0, CheckDispose.CheckStrReturn(result));
		// After the leading "+", the reply is a JSON array holding the user id and a non-empty
		// string.
		JSONArray ids = new JSONArray(result.substring(1));
		assertEquals(101, ids.getLong(0));
		assertTrue(ids.getString(1).length() > 0);
	}

	@Test
	public void errorCodeComesInsideTheGzip() throws Exception {
		// The error is read from the decompressed reply, with -300 mapping to 3.
		assertEquals(3, CheckDispose.CheckStrReturn(login("zhangsan", "wrong")));
	}

	/** A server that answers the request with the given bytes. */
	private int answer(final byte[] bytes) throws Exception {
		// Port 0 takes any free port; the port is returned to the caller once the accept thread
		// has started.
		final ServerSocket ss = new ServerSocket(0);
		new Thread() {
			public void run() {
				try {
					Socket s = ss.accept();
					// Reads up to 256 bytes of the request and ignores them before writing the
					// fixed answer.
					s.getInputStream().read(new byte[256]);
					OutputStream out = s.getOutputStream();
					out.write(bytes);
					out.flush();
					// The half-second pause keeps the connection open while the client reads the
					// bytes, before the socket is closed.
					Thread.sleep(500);
					s.close();
					ss.close();
				} catch (Exception e) {
				}
			}
		}.start();
		return ss.getLocalPort();
	}

	@Test
	public void brokenHeaderGivesNothing() throws Exception {
		// A length field that is not a number gives null.
		ApplicationApp.port = answer("+ twelve\r\nxx".getBytes());
		assertNull(MamsSocket.GZIPReadLineSocket(RuntimeEnvironment.getApplication(), null, "regzip [\"x\"]", 5000));
		StringBuilder noLine = new StringBuilder();
		// 150 '+' characters with no line end: a header line that never ends also gives null.
		for (int i = 0; i < 150; i++) {
			noLine.append('+');
		}
		ApplicationApp.port = answer(noLine.toString().getBytes());
		assertNull(MamsSocket.GZIPReadLineSocket(RuntimeEnvironment.getApplication(), null, "regzip [\"x\"]", 5000));
	}

	@Test
	public void errorHeaderKicksOut() throws Exception {
		// A user row is seeded so the effect of the -400 header can be seen; it maps to code 4,
		// which clears the users.
		ApplicationApp.mamsDB.execSQL("insert into MsgUserInf(username,id,loginname) values('a','7','b')");
		ApplicationApp.port = answer("-400\r\n".getBytes());
		assertNull(MamsSocket.GZIPReadLineSocket(RuntimeEnvironment.getApplication(), null, "regzip [\"x\"]", 5000));
		Cursor c = ApplicationApp.mamsDB.querySQL("select * from MsgUserInf");
		assertEquals(0, c.getCount());
		c.close();
	}
}
