/*
 * Reports one click event to the server. Each start with a non-null clicktype extra spawns a
 * thread that sends a four-element JSON array through ElbefenSocket.singleSocketGetData, logs the
 * reply and stops the service. The array holds the tag "datainf", then the URL-encoded clicktype,
 * tel and package name.
 */
package com.elbefen.mynciclib.dataget;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.mynciclib.helper.ElbefenSocket;

import java.net.URLEncoder;

import org.json.JSONArray;

/**
 * 点击统计服务: 收到 clicktype("login"/"share") 和 tel 后发送
 * ["datainf", U clicktype, U tel, U 包名] 到服务器，发送完停止
 */
public class DataInfServer extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// A null intent is handled like missing extras, so the service stops at once below.
		final String clicktype = intent == null ? null : intent.getStringExtra("clicktype");
		final String tel = intent == null ? null : intent.getStringExtra("tel");
		if (clicktype == null) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		new Thread() {
			@Override
			public void run() {
				try {
					JSONArray jdata = new JSONArray();
					jdata.put("datainf");
					jdata.put(URLEncoder.encode(clicktype, "UTF-8"));
					jdata.put(URLEncoder.encode(tel == null ? "" : tel, "UTF-8"));
					jdata.put(URLEncoder.encode(getPackageName(), "UTF-8"));
					String result = ElbefenSocket.singleSocketGetData(ApplicationApp.ipAdd, ApplicationApp.port, jdata.toString(), 30000);
					Log.i("DataInfServer", clicktype + " result=" + result);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// stopSelf(startId) stops the service only if no newer start has arrived, so
				// overlapping reports each finish their own send.
				stopSelf(startId);
			}
		}.start();
		return START_NOT_STICKY;
	}
}
