/*
 * Tests ElbefenSocket's request paths against a StubServer built from the stubs/server/data files.
 * Requests normally travel over a kept connection held in keepsc, and isreading marks that
 * connection as in use. Three tests plant state directly, each setting readtime to now: a peer
 * that answers with a blank line, a peer that sends a gzip length header, and a connection busy
 * with another request. tearDown closes the kept socket before stopping the server.
 */
package com.elbefen.mynciclib.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;

/**
 * ElbefenSocket对服务器替身: 应答、空应答后重发、长连接忙时用一次性连接
 */
@RunWith(RobolectricTestRunner.class)
public class ElbefenSocketTest {
	private static final String LOGO = "/uploads/loading.png";// 替身数据里的indexlogo
	private StubServer server;
	private ElbefenSocket socket;

	@Before
	public void setUp() throws Exception {
		server = new StubServer(new File("stubs/server/data"), 0, 0, 0);
		server.start();
		socket = new ElbefenSocket("127.0.0.1", server.getLinePort());
	}

	@After
	public void tearDown() {
		socket.closeKeepSocket();
		server.stop();
	}

	@Test
	public void replyComesOnTheKeptConnectionPlainAndGzip() {
		assertEquals(LOGO, socket.socketGetData("[\"indexlogo\"]", 5000));
		// The kept socket from the first request is remembered, so the test can check that the
		// gzip request reuses it instead of opening another.
		Socket kept = socket.keepsc;
		assertEquals(LOGO, socket.socketGetGZIPToString("[\"indexlogo\"]", 5000));
		// 同一个长连接，用完释放
		assertTrue(kept == socket.keepsc);
		assertEquals(false, socket.isreading);
	}

	@Test
	public void emptyReplyIsResentOnANewConnection() throws Exception {
		// 长连接的对端回了一个空行
		ServerSocket blank = new ServerSocket(0);
		// A ServerSocket on port 0 takes any free port, and accepting on it gives the peer end.
		// That end answers only a blank line, so the client must resend on a new connection, which
		// replaces keepsc.
		Socket kept = new Socket("127.0.0.1", blank.getLocalPort());
		Socket peer = blank.accept();
		peer.getOutputStream().write("\r\n".getBytes());
		socket.keepsc = kept;
		socket.readtime = System.currentTimeMillis();

		assertEquals(LOGO, socket.socketGetData("[\"indexlogo\"]", 5000));
		assertNotSame(kept, socket.keepsc);
		peer.close();
		blank.close();
	}

	@Test
	public void lengthRightAfterThePlusIsRead() throws Exception {
		// 长连接的对端回 +<长度>，加号后没有空格
		ServerSocket plain = new ServerSocket(0);
		Socket kept = new Socket("127.0.0.1", plain.getLocalPort());
		Socket peer = plain.accept();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (GZIPOutputStream gzip = new GZIPOutputStream(body)) {
			gzip.write(LOGO.getBytes("UTF-8"));
		}
		// The header is "+", then the gzip body's byte length with no space, then CRLF, followed
		// by exactly that many compressed bytes.
		peer.getOutputStream().write(("+" + body.size() + "\r\n").getBytes());
		peer.getOutputStream().write(body.toByteArray());
		socket.keepsc = kept;
		socket.readtime = System.currentTimeMillis();

		assertEquals(LOGO, socket.socketGetGZIPToString("[\"indexlogo\"]", 5000));
		peer.close();
		plain.close();
	}

	@Test
	public void busyConnectionFallsBackToAOneShotSocket() {
		// With isreading set, the request must leave the kept connection alone and use a one-shot
		// socket. keepsc therefore stays null.
		socket.isreading = true;// 另一个请求正在使用长连接
		socket.readtime = System.currentTimeMillis();

		assertEquals(LOGO, socket.socketGetData("[\"indexlogo\"]", 5000));
		assertNull(socket.keepsc);
		// 标志属于正在使用长连接的请求，不被清除
		assertTrue(socket.isreading);
	}
}
