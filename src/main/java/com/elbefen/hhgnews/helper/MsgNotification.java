/*
 * Builds and posts the app's two status-bar notifications. One is an ongoing status entry drawn
 * from a RemoteViews layout; the other is a new-message alert summing unread counts from the
 * MsgGroupList table. createNotification must run first, because it creates the status
 * notification, the shared RemoteViews and the message notification object that the other methods
 * fill in. addMsgNotificaction clears all notifications, posts the unread summary when any unread
 * messages exist, then always redraws the status entry through AddNotification.
 */
package com.elbefen.hhgnews.helper;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.Login;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.activity.Activity_Main;
import com.elbefen.hhgnews.chat.MsgSendPage;
import com.elbefen.hhgnews.server.MamsServer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class MsgNotification {
	// the status notification (ApplicationApp.notification is the news one)
	private static Notification notification;

	public static void createNotification() {
		ApplicationApp.rv = new RemoteViews(
				ApplicationApp.context.getPackageName(), R.layout.notification);
		notification = new Notification(R.drawable.app_log, "",
				0);
		notification.when = 0;
		// The ongoing and no-clear flags keep the status entry from being swiped away.
		notification.flags = Notification.FLAG_ONGOING_EVENT
				| Notification.FLAG_NO_CLEAR;
		ApplicationApp.msgnotification = new Notification();
		ApplicationApp.msgnotification.icon = R.drawable.new_notifi;
	}

	public static void addMsgNotificaction(String content) {
		try {
			// cancelAll also removes the status notification, which is why this method ends by
			// calling AddNotification.
			ApplicationApp.nm.cancelAll();
			ApplicationApp.msgnotification.when = System.currentTimeMillis();
			// escape quotes for use inside the SQL string literal
			String mamsname = String.valueOf(ApplicationApp.mamsname).replace("'", "''");
			// Sums the unread counts across this user's groups; the second query then picks the
			// most recently active group that still has unread messages.
			String sql = "select sum(unreadcount) as count,usergroupid from MsgGroupList where username='"
					+ mamsname + "' and unreadcount!=0 ";
			Cursor cursor = ApplicationApp.mamsDB.querySQL(sql);
			int count = 0;
			if (cursor.moveToFirst())
				count = cursor.getInt(cursor.getColumnIndex("count"));
			cursor.close();
			sql = "select id,usergroupid from MsgGroupList where username='"
					+ mamsname
					+ "' and unreadcount!=0 order by lastmessagetime desc limit 1";
			cursor = ApplicationApp.mamsDB.querySQL(sql);
			// Nothing new is posted when no unread messages remain; the previous message
			// notification id is cancelled instead.
			if (count == 0 || !cursor.moveToFirst())
				ApplicationApp.nm.cancel(ApplicationApp.msgID);
			else {
				ApplicationApp.msgnotification.flags = Notification.FLAG_AUTO_CANCEL;
				Intent intent = new Intent(ApplicationApp.context,
						MsgSendPage.class);
				Bundle bundle = new Bundle();
				// The chosen group's row id becomes the notification id and is kept in
				// ApplicationApp.msgID for the cancel above.
				ApplicationApp.msgID = cursor.getInt(cursor
						.getColumnIndex("id"));
				bundle.putString("sendgroup", cursor.getString(cursor
						.getColumnIndex("usergroupid")));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtras(bundle);
				// The request code is the clock modulo 100, so it falls between 0 and 99;
				// FLAG_UPDATE_CURRENT refreshes the extras of a matching pending intent.
				PendingIntent contentIntent = PendingIntent.getActivity(
						ApplicationApp.context,
						(int) (System.currentTimeMillis() % 100), intent,
						PendingIntent.FLAG_UPDATE_CURRENT);

				ApplicationApp.msgnotification.contentIntent = contentIntent; // 设置通知内容
				ApplicationApp.msgnotification = new Notification.Builder(ApplicationApp.context).setSmallIcon(R.drawable.new_notifi)
						.setWhen(System.currentTimeMillis()).setAutoCancel(true).setContentTitle("新消息提示").setContentText("你有" + count + "条未读消息")
						.setContentIntent(contentIntent).build();
				// With preview enabled the ticker shows the incoming text; otherwise it shows the
				// unread sentence, so 3 unread messages put 3 into that sentence.
				if (ApplicationApp.topmsgpreview)
					ApplicationApp.msgnotification.tickerText = content;
				else
					ApplicationApp.msgnotification.tickerText = "你有" + count
							+ "条未读消息";
				ApplicationApp.nm.notify(ApplicationApp.msgID,
						ApplicationApp.msgnotification);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
			ApplicationApp.Loge(ApplicationApp.TAG, "MsgNotification addMsgNotificaction exception e");
		}
		AddNotification("", "");
	}

	/**
	 * Does nothing unless shownotify is set. When logged out, the entry links to Login and shows
	 * disconnected labels. When logged in, it links to Activity_Main and shows the own name and a
	 * message-link label from netUsable. The location label reads GPS when mGpsStatus is set,
	 * network when only netUsable is set, and stopped otherwise.
	 */
	public static void AddNotification(String content, String name) {
		Intent intent;
		try {
			if (ApplicationApp.shownotify) {
				if (!ApplicationApp.logintrue) {
					notification.tickerText = "未登录";
					intent = new Intent(ApplicationApp.context, Login.class);
					ApplicationApp.rv.setTextViewText(R.id.notifyname, "未登录");
					ApplicationApp.rv.setTextViewText(R.id.alarmcount,
							ApplicationApp.alarmCount4StatusBar + "");
					ApplicationApp.rv.setTextViewText(R.id.notify_msgcon, "断开");
					ApplicationApp.rv.setTextViewText(R.id.notify_loccon, "停止");
				} else {
					intent = new Intent(ApplicationApp.context, Activity_Main.class);

					ApplicationApp.rv
							.setTextViewText(R.id.notifyname, ApplicationApp.selfName);
					notification.tickerText = name;
					ApplicationApp.rv.setTextViewText(R.id.alarmcount,
							ApplicationApp.alarmCount4StatusBar + "");
					if (MamsServer.netUsable){
						ApplicationApp.rv.setTextViewText(R.id.notify_msgcon, "连接");
					} else{
						ApplicationApp.rv.setTextViewText(R.id.notify_msgcon, "断开");
					}
					if (MamsServer.mGpsStatus){
						ApplicationApp.rv.setTextViewText(R.id.notify_loccon, "GPS");
					} else {
						if (MamsServer.netUsable){
							ApplicationApp.rv.setTextViewText(R.id.notify_loccon, "网络");
						}else {
							ApplicationApp.rv.setTextViewText(R.id.notify_loccon, "停止");
						}
					}
				}
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				PendingIntent pendingIntent;
				pendingIntent = PendingIntent.getActivity(
						ApplicationApp.context, 0, intent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				notification.contentIntent = pendingIntent;

				Date curDate = new Date(System.currentTimeMillis());
				SimpleDateFormat formatter = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss", Locale.CHINA);
				formatter.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
				// Keeps only the first 10 characters, the yyyy-MM-dd date part, computed in
				// Shanghai time.
				ApplicationApp.rv.setTextViewText(R.id.notifytime, formatter.format(curDate)
						.substring(0, 10));
				notification.contentView = ApplicationApp.rv;
				ApplicationApp.nm.notify(7195, notification);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ApplicationApp.Loge(ApplicationApp.TAG, "MsgNotification AddNotification exception e");
		}
	}
}
