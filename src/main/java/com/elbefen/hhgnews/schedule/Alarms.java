/*
 * Keeps the local alarms table and the single system wakeup in step. Each method here that changes
 * the table ends by calling setNextAlert. That method reloads the enabled rows, computes each next
 * ring time with calculateAlarm and hands only the earliest to AlarmManager, and AlarmReceiver
 * calls it again after every ring. Rows are read through Alarm's cursor constructor and written
 * through createContentValues, so a new column must be added in both.
 */
package com.elbefen.hhgnews.schedule;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.elbefen.hhgnews.ApplicationApp;

/**
 * 本地闹钟表 alarms（在应用的数据库里）的读写，以及用系统 AlarmManager 定下一次响铃
 */
public class Alarms {

	/** 闹钟有效期的日期格式 */
	public static final SimpleDateFormat ALARMFORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
	/** 页面间共用的日历 */
	public static Calendar cal = Calendar.getInstance();

	/** 响铃时发出的广播，附带闹钟的本地号 alarm_id */
	public static final String ALARM_ALERT_ACTION = "com.elbefen.hhgnews.ALARM_ALERT";
	/** 闹钟表变化时通知的地址，列表的游标据此刷新 */
	public static final Uri CONTENT_URI = Uri.parse("content://com.elbefen.hhgnews/alarm");

	/** 表 alarms 由 MamsDBDispose.createTable 建在应用的数据库里 */
	private static SQLiteDatabase getDB() {
		return ApplicationApp.db;
	}

	/**
	 * alarmtime is filled from calculateAlarm at the moment of writing, and a null alert is
	 * written as an empty string that Alarm reads back as the default sound.
	 */
	private static ContentValues createContentValues(Alarm alarm) {
		ContentValues values = new ContentValues();
		values.put("oid", alarm.oid);
		values.put("hour", alarm.hour);
		values.put("minutes", alarm.minutes);
		values.put("daysofweek", alarm.daysOfWeek.getCoded());
		values.put("alarmtime", calculateAlarm(alarm));
		values.put("enabled", alarm.enabled ? 1 : 0);
		values.put("vibrate", alarm.vibrate ? 1 : 0);
		values.put("message", alarm.label);
		values.put("alert", alarm.alert == null ? "" : alarm.alert.toString());
		values.put("creator", alarm.creator);
		values.put("repeattype", alarm.repeatType);
		values.put("repeatday", alarm.repeatDay);
		values.put("repeatmonth", alarm.repeatMonth);
		values.put("starttime", alarm.startTime);
		values.put("endtime", alarm.endTime);
		return values;
	}

	/**
	 * 存入一个闹钟，返回它的下一次响铃时间
	 */
	public static long addAlarm(Context context, Alarm alarm) {
		// SQLiteDatabase.insert returns -1 on failure, and that value then becomes the alarm's id.
		long rowId = getDB().insert("alarms", null, createContentValues(alarm));
		alarm.id = (int) rowId;
		setNextAlert(context);
		// The time is recomputed rather than read back; with the same clock it equals the stored
		// alarmtime.
		return calculateAlarm(alarm);
	}

	public static void deleteLocalAlarm(Context context, int alarmId) {
		getDB().delete("alarms", "_id=?", new String[] { String.valueOf(alarmId) });
		setNextAlert(context);
	}

	/**
	 * 在服务端删除这个闹钟，然后从服务端重新同步本地的闹钟表
	 */
	public static void deleteServerAlarm(final Activity activity, final int alarmId) {
		// The row is read before the thread starts so its server id oid is captured; an unknown
		// local id does nothing.
		final Alarm alarm = getAlarm(activity.getContentResolver(), alarmId);
		if (alarm == null) {
			return;
		}
		// The network calls run off the caller's thread, and the local table is not edited here
		// directly.
		new Thread() {
			@Override
			public void run() {
				InteractionAlarms interaction = new InteractionAlarms(activity);
				interaction.deleteAlarm(alarm.oid);
				interaction.downMyAlarms();
			}
		}.start();
	}

	public static Cursor getAlarmsCursor(ContentResolver contentResolver) {
		Cursor cursor = getDB().rawQuery("select * from alarms order by hour,minutes asc", null);
		// Lets the notifyChange call in setNextAlert tell list cursors to requery.
		cursor.setNotificationUri(contentResolver, CONTENT_URI);
		return cursor;
	}

	public static Alarm getAlarm(ContentResolver contentResolver, int alarmId) {
		Cursor cursor = getDB().rawQuery("select * from alarms where _id=?",
				new String[] { String.valueOf(alarmId) });
		Alarm alarm = null;
		try {
			if (cursor.moveToFirst()) {
				alarm = new Alarm(cursor);
			}
		} finally {
			cursor.close();
		}
		return alarm;
	}

	public static void enableAlarm(Context context, int id, boolean enabled) {
		Alarm alarm = getAlarm(context.getContentResolver(), id);
		if (alarm == null) {
			return;
		}
		alarm.enabled = enabled;
		ContentValues values = new ContentValues();
		values.put("enabled", enabled ? 1 : 0);
		// A disabled row stores 0 as its time.
		values.put("alarmtime", enabled ? calculateAlarm(alarm) : 0);
		getDB().update("alarms", values, "_id=?", new String[] { String.valueOf(id) });
		setNextAlert(context);
	}

	/**
	 * 今天还要响的已开启闹钟的个数
	 */
	public static int getAlarmofToday(Context context) {
		Calendar now = Calendar.getInstance();
		Calendar endOfDay = Calendar.getInstance();
		// The end of today is 23:59:59. An alarm counts if its next ring falls between now and
		// then: at 20:00 a 21:30 alarm counts, while a 07:00 one, whose next ring is tomorrow,
		// does not.
		endOfDay.set(Calendar.HOUR_OF_DAY, 23);
		endOfDay.set(Calendar.MINUTE, 59);
		endOfDay.set(Calendar.SECOND, 59);
		int count = 0;
		Cursor cursor = getDB().rawQuery("select * from alarms where enabled=1", null);
		try {
			while (cursor.moveToNext()) {
				Alarm alarm = new Alarm(cursor);
				if (!isInPeriod(alarm)) {
					continue;
				}
				long next = calculateAlarm(alarm);
				if (next > 0 && next >= now.getTimeInMillis() && next <= endOfDay.getTimeInMillis()) {
					count++;
				}
			}
		} finally {
			cursor.close();
		}
		return count;
	}

	/**
	 * 今天是否在闹钟的有效期内（开始日到结束日，含两端）；日期读不出时算在有效期内
	 */
	public static boolean isInPeriod(Alarm alarm) {
		try {
			String today = ALARMFORMAT.format(new Date());
			// Formatting and parsing back drops the time of day, so today compares as midnight and
			// both end days count as inside the period.
			Date now = ALARMFORMAT.parse(today);
			Date start = ALARMFORMAT.parse(alarm.startTime);
			Date end = ALARMFORMAT.parse(alarm.endTime);
			return !now.before(start) && !now.after(end);
		} catch (Exception e) {
			// Null or unparsable dates leave the alarm active instead of dropping it.
			return true;
		}
	}

	/**
	 * 取消已定的响铃
	 */
	public static void disableAlert(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// PendingIntent matching ignores extras, so the -1 id still finds the broadcast that
		// setNextAlert scheduled.
		am.cancel(alertIntent(context, -1));
	}

	private static PendingIntent alertIntent(Context context, int alarmId) {
		Intent intent = new Intent(ALARM_ALERT_ACTION);
		intent.setPackage(context.getPackageName());
		intent.putExtra("alarm_id", alarmId);
		// The fixed request code 0 with FLAG_UPDATE_CURRENT keeps a single pending alert
		// broadcast, and each new schedule replaces the old one.
		return PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * 在已开启且在有效期内的闹钟里找最早的一次响铃，交给 AlarmManager；没有就取消
	 */
	public static void setNextAlert(Context context) {
		// Notifies list observers first, so every table change also refreshes the UI.
		context.getContentResolver().notifyChange(CONTENT_URI, null);
		Alarm next = null;
		long nextTime = Long.MAX_VALUE;
		Cursor cursor = getDB().rawQuery("select * from alarms where enabled=1", null);
		try {
			while (cursor.moveToNext()) {
				Alarm alarm = new Alarm(cursor);
				if (!isInPeriod(alarm)) {
					continue;
				}
				long time = calculateAlarm(alarm);
				// A time of 0 means calculateAlarm found no date, and such alarms are skipped.
				// When times are equal, the first row read wins.
				if (time > 0 && time < nextTime) {
					nextTime = time;
					next = alarm;
				}
			}
		} finally {
			cursor.close();
		}
		if (next == null) {
			disableAlert(context);
			return;
		}
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP wakes the device at that wall-clock time.
		am.set(AlarmManager.RTC_WAKEUP, nextTime, alertIntent(context, next.id));
	}

	/**
	 * 下一次响铃的时刻(毫秒)：单次闹钟是今天或明天的那个钟点；每周按星期；
	 * 每月按日(repeatDay)；每年按月日(repeatMonth、repeatDay)
	 */
	static long calculateAlarm(Alarm alarm) {
		Calendar now = Calendar.getInstance();
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, alarm.hour);
		c.set(Calendar.MINUTE, alarm.minutes);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// Monthly or yearly repeat tries the given day in each of the next 96 months, starting
		// with this one. For example, repeatDay 31 skips 30-day months, and repeatMonth 2 with
		// repeatDay 29 only matches leap-year Februaries.
		if (alarm.repeatDay > 0) {
			for (int i = 0; i < 12 * 8; i++) {
				Calendar t = (Calendar) c.clone();
				// Moving to the 1st before adding months keeps each step in the next calendar
				// month, whatever today's day is.
				t.set(Calendar.DAY_OF_MONTH, 1);
				t.add(Calendar.MONTH, i);
				if (alarm.repeatMonth > 0 && t.get(Calendar.MONTH) + 1 != alarm.repeatMonth) {
					continue;
				}
				if (alarm.repeatDay > t.getActualMaximum(Calendar.DAY_OF_MONTH)) {
					continue;
				}
				t.set(Calendar.DAY_OF_MONTH, (int) alarm.repeatDay);
				// A date that has already passed, such as today's day at an earlier hour, moves on
				// to the next month.
				if (t.after(now)) {
					return t.getTimeInMillis();
				}
			}
			// No matching date was found within the 96 months.
			return 0;
		}
		// A time that has already passed today moves to tomorrow before the weekday search.
		if (!c.after(now)) {
			c.add(Calendar.DAY_OF_YEAR, 1);
		}
		// Example: at Wednesday 10:00, an 08:00 Monday-only alarm first becomes Thursday 08:00.
		// Thursday is index 3, and the search reaches Monday after 4 steps, giving next Monday at
		// 08:00. With no weekdays the search returns -1 and the date is left as it is.
		int addDays = alarm.daysOfWeek.getNextAlarm(c);
		if (addDays > 0) {
			c.add(Calendar.DAY_OF_WEEK, addDays);
		}
		return c.getTimeInMillis();
	}

	/**
	 * 设置页显示的响铃时间，如 "08:05"
	 */
	public static String formatTime(Context context, int hour, int minutes,
			Alarm.DaysOfWeek daysOfWeek, String startTime, String endTime) {
		// Only hour and minutes shape the result; the other parameters do not change it.
		return String.format(Locale.CHINA, "%02d:%02d", hour, minutes);
	}
}
