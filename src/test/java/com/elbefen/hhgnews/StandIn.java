package com.elbefen.hhgnews;

import java.io.File;
import java.io.IOException;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;

import com.elbefen.mynciclib.helper.ElbefenSocket;

import server.StubServer;

/**
 * Test helper: the server stand-in on its own loopback address (HTTP on port 80 as version a's
 * URLs expect, free line and push ports), with the app's address settings pointed at it.
 */
public class StandIn {
	public StubServer server;
	/** 0 = a free port; the library's push service needs 2195 (its own loopback address keeps that free) */
	public int pushPort = 0;

	public StandIn start() throws IOException {
		Random r = new Random();
		for (int i = 0;; i++) {
			String host = "127.0." + (1 + r.nextInt(254)) + "." + (2 + r.nextInt(250));
			try {
				server = new StubServer(new File("stubs/server/data"), host, 0, 80, pushPort);
				server.start();
				ApplicationApp.ipAdd = host;
				break;
			} catch (IOException e) {
				server.stop();
				if (i > 20) {
					throw e;
				}
			}
		}
		ApplicationApp.port = server.getLinePort();
		ApplicationApp.httpport = "";
		ApplicationApp.elbefenSocket = new ElbefenSocket(ApplicationApp.ipAdd, ApplicationApp.port);
		return this;
	}

	public void stop() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/**
	 * Runs the main looper until the condition holds (the app loads on its own threads and posts
	 * to the main thread).
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			if (condition.call()) {
				return;
			}
			Thread.sleep(30);
		}
		throw new AssertionError("timed out waiting");
	}
}
