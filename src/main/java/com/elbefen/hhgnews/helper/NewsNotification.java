/*
 * Posts a notification for a news item that, when tapped, opens Activity_WebContent with the
 * item's details in the intent extras. The constructor looks up the NotificationManager and, on
 * Android 8 and later, registers the news channel that the builder then uses. clearAll cancels
 * every notification of this app.
 */
package com.elbefen.hhgnews.helper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.activity.Activity_WebContent;

public class NewsNotification {
	private Context context = null;
	public NotificationManager nm = null;
	public Notification msgnotification = null;

	public NewsNotification(Context c) {
		context = c;
		nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		msgnotification = new Notification();
		msgnotification.icon = R.drawable.ic_launcher;
		msgnotification.defaults = Notification.DEFAULT_SOUND;
		if (android.os.Build.VERSION.SDK_INT >= 26) {// Android 8起通知须有渠道
			// Creating a channel whose id already exists is allowed, so constructing this class
			// more than once is harmless.
			nm.createNotificationChannel(new android.app.NotificationChannel("news", "新闻推送", NotificationManager.IMPORTANCE_DEFAULT));
		}
	}

	/**
	 * notification
	 * 
	 * @param aid
	 *            消息ID
	 * @param title
	 *            消息的title
	 * @param description
	 *            消息的内容
	 */
	public void addMsgNotificaction(long aid, String title, String description,
			String clickCount, String time,String shareurl,String source) {
		// The cast keeps the low 32 bits of aid: 4294967297 becomes 1. A new notification with an
		// id already shown replaces that one.
		int notifiid = (int)aid;
		try {
			msgnotification.flags = Notification.FLAG_AUTO_CANCEL;
			Intent intent = new Intent(ApplicationApp.context,
					Activity_WebContent.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

			Bundle bundle = new Bundle();
			bundle.putString("aid", "" + aid);
			bundle.putString("title", title);
			bundle.putString("pubdate", time);
			bundle.putString("click", clickCount);
			bundle.putString("source", source);
			bundle.putString("url", shareurl);
			bundle.putBoolean("setunread", true);
			intent.putExtras(bundle);

			// The request code is the notification id. Two notifications that get the same code share one
			// PendingIntent, and FLAG_UPDATE_CURRENT gives both the newer extras.
			PendingIntent pendingIntent = PendingIntent.getActivity(context,
					notifiid, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			// This local Notification shadows the field, so the object set up in the constructor
			// is not the one posted.
			Notification msgnotification = (android.os.Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(context, "news") : new Notification.Builder(
					context))
					.setContentTitle(title)
					.setContentText(description)
					.setSmallIcon(R.drawable.ic_launcher)
					.build();
			// Set after build so a tap both opens the activity and removes the notification.
			msgnotification.flags = Notification.FLAG_AUTO_CANCEL;
			msgnotification.contentIntent = pendingIntent;
			msgnotification.when = System.currentTimeMillis();
			nm.notify(notifiid, msgnotification);
		} catch (Exception e) {
			e.printStackTrace();
			ApplicationApp.Loge(ApplicationApp.TAG,
					"MsgNotification addMsgNotificaction exception e");
		}

	}

	public void clearAll() {
		nm.cancelAll();
	}
}
