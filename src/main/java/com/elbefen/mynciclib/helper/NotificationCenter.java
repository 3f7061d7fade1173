/*
 * Posts status-bar notifications and vibrates the device, using system services fetched from the
 * stored Context. OtherAppNotification fills a custom layout with another app's icon, the given
 * title and content and the current time, and tapping the notification launches that app.
 * notification() builds a standard title-and-text notification instead. Each path keeps its own ID
 * counter and advances it after posting, so earlier notifications stay listed rather than being
 * replaced.
 */
package com.elbefen.mynciclib.helper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Vibrator;
import android.widget.RemoteViews;

import com.elbefen.mynciclib.R;

public class NotificationCenter {

	/**
	 * Fetched in the constructor and fetched again at the start of each posting method.
	 */
	private NotificationManager messageNotificationManager = null;
	/**
	 * ID for the next plain notification; it starts at 1 and rises by one per post.
	 */
	private int messageNotificationID = 1;
	private RemoteViews rv;//通知
	private Context context;
	/**
	 * ID for the next custom notification, counted separately from messageNotificationID and
	 * started far above it.
	 */
	private int remoteNotificationID=1073741823;//远程通知
	public NotificationCenter(Context context){
		this.context = context;
		messageNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		
	}

		/**
		 * Posts nothing, and leaves the ID unchanged, when the app's icon cannot be obtained; any
		 * exception is printed and swallowed, so the caller gets no failure signal.
		 */
		public void OtherAppNotification(String apppackage,String title,String content) {
			try {
				messageNotificationManager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);

				Notification remoteNotification = new Notification(
						R.drawable.new_notifi, "", 
						System.currentTimeMillis());

				// Auto-cancel removes the notification once the user taps it.
				remoteNotification.flags = Notification.FLAG_AUTO_CANCEL;
				remoteNotification.defaults = Notification.DEFAULT_SOUND;

				rv = new RemoteViews(context.getPackageName(),
						R.layout.notificationcenter);

				rv.setTextViewText(R.id.notiftitle, title);
				rv.setTextViewText(R.id.notifycontent, content);
				rv.setTextViewText(R.id.notifytime,DataDispose.LongTimetoHMString(System.currentTimeMillis()));
				Bitmap iconbtm=DataDispose.getApplicationIcon(context,apppackage);
				if(iconbtm!=null){
					rv.setImageViewBitmap(R.id.notificon,iconbtm);
					remoteNotification.contentView = rv;
					// 根据packname获得该应用的主activity
	            Intent intent=DataDispose.getIntentFromPackage(context, apppackage);
					// FLAG_UPDATE_CURRENT makes a matching existing PendingIntent take this
					// intent's extras instead of keeping its old ones.
					PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
							PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
					remoteNotification.contentIntent = pendingIntent;
					messageNotificationManager.notify(remoteNotificationID, remoteNotification);
					// Reached only after notify succeeds, so a failed post does not use up an ID.
					remoteNotificationID++;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}


		public void notification(String packageStr, String title, String content) {
			int icon,  defaults;
			long when;

			Notification mNotification;

			String tickerText = title;

			icon = R.drawable.icon_menu_n;
			when = System.currentTimeMillis();
			mNotification = new Notification(icon, tickerText, when);
			mNotification.when = System.currentTimeMillis();
			mNotification.icon = R.drawable.new_notifi;
			mNotification.tickerText = title;

			defaults = Notification.DEFAULT_SOUND;
			mNotification.defaults = defaults;
			messageNotificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			String notifyTitle = title, notifyContent = content;

			// No content intent is set, so tapping the notification opens nothing.
			mNotification = new Notification.Builder(this.context)
					.setSmallIcon(mNotification.icon).setTicker(mNotification.tickerText)
					.setWhen(mNotification.when).setDefaults(mNotification.defaults)
					.setContentTitle(notifyTitle).setContentText(notifyContent).build();
			// Posts under the current ID, then advances it so the next call adds a separate entry.
			messageNotificationManager.notify(messageNotificationID, mNotification);
			messageNotificationID++;

		}

	/**
	 * Vibrates once: 800 ms off, 1000 ms on, 800 ms off, 1000 ms on, 3.6 s in all.
	 */
	public void vibrate(){

		// 手机震动
		long[] pattern = { 800, 1000, 800, 1000 }; // OFF/ON/OFF/ON...
		Vibrator vibrator = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(pattern, -1);  //-1不重复，非-1为从pattern的指定下标的开始重复
	}

}
