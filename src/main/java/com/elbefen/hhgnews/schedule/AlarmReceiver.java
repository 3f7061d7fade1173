/*
 * Handles the broadcast that Alarms schedules. It looks up the alarm by alarm_id and, if the alarm
 * still exists and is enabled, posts a notification, plays its sound on the alarm stream and
 * vibrates. It then switches off one-shot alarms and asks Alarms to schedule the next ring, so the
 * chain continues even when the id no longer matches a row.
 */
package com.elbefen.hhgnews.schedule;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Vibrator;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;

import java.util.Locale;

/**
 * 接收 Alarms 交给 AlarmManager 的响铃广播(ALARM_ALERT_ACTION，附带 alarm_id)：
 * 显示提醒、播放闹钟的铃声、按设置震动；单次闹钟响过后停用，再定下一次响铃
 */
public class AlarmReceiver extends BroadcastReceiver {

	private static final String CHANNEL_ID = "alarm";
	/**
	 * Static so that a later ring can release a player that is still sounding from the previous
	 * one.
	 */
	private static MediaPlayer player = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		int id = intent.getIntExtra("alarm_id", -1);
		Alarm alarm = Alarms.getAlarm(context.getContentResolver(), id);
		if (alarm != null && alarm.enabled) {
			showReminder(context, alarm);
			// One-shot means no weekdays and no monthly day; repeating alarms stay enabled and
			// setNextAlert reschedules them.
			if (!alarm.daysOfWeek.isRepeatSet() && alarm.repeatDay == 0) {
				Alarms.enableAlarm(context, alarm.id, false);
			}
		}
		// Sits outside the if, so a stale id or a disabled alarm still leads to the next alarm
		// being set.
		Alarms.setNextAlert(context);
	}

	private void showReminder(Context context, Alarm alarm) {
		String time = String.format(Locale.CHINA, "%02d:%02d", alarm.hour, alarm.minutes);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// Notification channels exist from API 26 onward; older versions build the notification
		// without one.
		if (Build.VERSION.SDK_INT >= 26) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "闹钟提醒",
					NotificationManager.IMPORTANCE_HIGH));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		Intent open = new Intent(context, DeskClockMainActivity.class);
		open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		builder.setSmallIcon(R.drawable.new_notifi).setContentTitle("闹钟提醒 " + time)
				.setContentText(alarm.label).setAutoCancel(true).setWhen(System.currentTimeMillis())
				.setContentIntent(PendingIntent.getActivity(context, alarm.id, open,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		// The tag plus the alarm id makes each alarm replace its own earlier notification instead
		// of stacking a new one.
		nm.notify(CHANNEL_ID, alarm.id, builder.build());
		try {
			if (player != null) {
				player.release();
			}
			player = new MediaPlayer();
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
					// Clears the shared field only if no newer player has replaced this one in the
					// meantime.
					if (player == mp) {
						player = null;
					}
				}
			});
			player.setDataSource(context, alarm.alert);
			player.setAudioStreamType(AudioManager.STREAM_ALARM);
			player.prepare();
			player.start();
		} catch (Exception e) {
			ApplicationApp.Loge("schedule", "AlarmReceiver ring exception " + e);
			if (player != null) {
				player.release();
				player = null;
			}
		}
		if (alarm.vibrate) {
			((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(2000);
		}
	}
}
