/*
 * Two loops share ApplicationApp.pushSocket. PushThread connects and reads lines in the
 * background, while heartRunnable runs every 10 seconds on the main thread to send heartbeats or
 * close a silent connection. Once either side closes the socket, after an empty read or a timeout,
 * PushThread goes back to connecting. onDestroy stops both loops and closes the socket.
 */
package com.elbefen.hhgnews.server;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.helper.DataDisposeLayer;
import com.elbefen.hhgnews.helper.PushSocket;

import org.json.JSONObject;

/**
 * 新闻推送服务: keeps the news push connection (ApplicationApp.pushSocket, listenbroadcast
 * hhgnews_news) and hands every pushed news line "+{...}" to DataDisposeLayer.disposeNews.
 * Closing the socket (login/logout) makes it connect again; after connecting with a login the
 * news kept for the user are asked with get_news.
 */
public class MainServer extends Service {
	private PushThread pushThread = null;
	/**
	 * Created while the service is built, on the main thread, so heartRunnable runs there.
	 */
	private Handler handler = new Handler();

	Runnable heartRunnable = new Runnable() {
		public void run() {
			PushSocket ps = ApplicationApp.pushSocket;
			if (ps.getdatasc != null) {
				// 180000 ms is three minutes. Math.abs also treats a clock set back by that much
				// as silence.
				if (Math.abs(System.currentTimeMillis() - ps.getdatatime) > 180000) {// 3分钟无数据
					ps.closePushSocket("MainServer heart timeout");
				} else {
					ps.sendHeartData();
				}
			}
			// Reschedules itself every 10 s until onDestroy removes it.
			handler.postDelayed(heartRunnable, 10000);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Reuses a socket object the application already holds.
		if (ApplicationApp.pushSocket == null) {
			ApplicationApp.pushSocket = new PushSocket();
		}
		pushThread = new PushThread();
		pushThread.start();
		handler.postDelayed(heartRunnable, 10000);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		// The flag ends the loop at its next check, and the interrupt wakes a thread sleeping in
		// the retry wait.
		pushThread.isRunning = false;
		pushThread.interrupt();
		handler.removeCallbacks(heartRunnable);
		ApplicationApp.pushSocket.closePushSocket("MainServer onDestroy");
		super.onDestroy();
	}

	class PushThread extends Thread {
		public volatile boolean isRunning = true;

		public void run() {
			while (isRunning) {
				try {
					PushSocket ps = ApplicationApp.pushSocket;
					if (ps.getdatains == null) {
						// After connecting, a logged-in user (selfId other than -1) also asks for
						// the news kept for them; a failed connect waits 10 s before retrying.
						if (ps.createGetDataSocket("listenbroadcast hhgnews_news", 30000)) {
							if (ApplicationApp.selfId != -1) {
								DataDisposeLayer.get_News(MainServer.this);
							}
						} else {
							Thread.sleep(10000);
						}
						continue;
					}
					String result = ps.readData();
					// An empty read counts as a lost connection, and closing the socket sends the
					// next pass back to reconnect.
					if (result.length() == 0) {
						ps.closePushSocket("MainServer readData empty");
						continue;
					}
					// Lines without a leading "+" are ignored.
					if (result.startsWith("+")) {
						DataDisposeLayer.disposeNews(MainServer.this, new JSONObject(result.substring(1)));
					}
				} catch (InterruptedException e) {
					// An interrupt during the retry sleep ends the thread.
					return;
				} catch (Exception e) {
					// Other errors, such as bad JSON, are logged and the loop continues.
					Log.e("tag", "MainServer " + e);
				}
			}
		}
	}
}
