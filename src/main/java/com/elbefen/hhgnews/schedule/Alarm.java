/*
 * Alarm holds one row of the local alarms table, either read column by column from a cursor or
 * filled with defaults for a new alarm. DaysOfWeek packs the weekly repeat into a 7-bit mask. It
 * turns that mask into display text or a comma list of day numbers, and counts the days from a
 * date to the next set day, which Alarms uses to work out the next ring time.
 */
package com.elbefen.hhgnews.schedule;

import java.util.Calendar;
import java.util.Date;

import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;

/**
 * 一个闹钟/日程：本地表 alarms 的一行。
 * id 是本地行号(_id)，oid 是服务端的日程号，creator 是设置者的用户号。
 */
public final class Alarm {

	public int id;
	public int oid;
	public boolean enabled;
	public int hour;
	public int minutes;
	public DaysOfWeek daysOfWeek;
	public long time;
	public boolean vibrate;
	public String label;
	public Uri alert;
	public int creator;
	/** no(单次)、day、week、month、year */
	public String repeatType;
	public long repeatDay;
	public long repeatMonth;
	/** 有效期，格式 Alarms.ALARMFORMAT */
	public String startTime;
	public String endTime;

	public Alarm(Cursor c) {
		id = c.getInt(c.getColumnIndex("_id"));
		oid = c.getInt(c.getColumnIndex("oid"));
		// Flags are stored as 0/1 integers, and any other value reads as false, matching how
		// Alarms.createContentValues writes them.
		enabled = c.getInt(c.getColumnIndex("enabled")) == 1;
		hour = c.getInt(c.getColumnIndex("hour"));
		minutes = c.getInt(c.getColumnIndex("minutes"));
		daysOfWeek = new DaysOfWeek(c.getInt(c.getColumnIndex("daysofweek")));
		time = c.getLong(c.getColumnIndex("alarmtime"));
		vibrate = c.getInt(c.getColumnIndex("vibrate")) == 1;
		label = c.getString(c.getColumnIndex("message"));
		// createContentValues writes an empty string for a null alert; an empty or null value
		// falls back here to the system default alarm sound.
		String alertString = c.getString(c.getColumnIndex("alert"));
		if (alertString != null && alertString.length() > 0) {
			alert = Uri.parse(alertString);
		} else {
			alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		}
		creator = c.getInt(c.getColumnIndex("creator"));
		repeatType = c.getString(c.getColumnIndex("repeattype"));
		repeatDay = c.getLong(c.getColumnIndex("repeatday"));
		repeatMonth = c.getLong(c.getColumnIndex("repeatmonth"));
		startTime = c.getString(c.getColumnIndex("starttime"));
		endTime = c.getString(c.getColumnIndex("endtime"));
	}

	/**
	 * A new, unsaved alarm: id stays -1 until Alarms.addAlarm sets the row id. The time defaults
	 * to the current hour and minute, there is no weekday repeat, and validity starts today.
	 */
	public Alarm() {
		id = -1;
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		hour = c.get(Calendar.HOUR_OF_DAY);
		minutes = c.get(Calendar.MINUTE);
		vibrate = true;
		enabled = true;
		daysOfWeek = new DaysOfWeek(0);
		alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		label = "";
		repeatType = "no";
		startTime = Alarms.ALARMFORMAT.format(new Date());
		endTime = "2038-01-19";
	}

	/**
	 * 一周中响铃的日子，第0位是周一 ... 第6位是周日
	 */
	public static final class DaysOfWeek {

		private static final String[] DAY_NAMES = new String[] { "周一", "周二", "周三", "周四", "周五",
				"周六", "周日" };

		/**
		 * Bit i set means day i rings, with Monday as bit 0; e.g. 21 (binary 0010101) is Monday,
		 * Wednesday and Friday.
		 */
		private int mDays;

		public DaysOfWeek(int days) {
			mDays = days;
		}

		/**
		 * 显示用的文字；没有重复时 showNever 为真才返回"不重复"，否则返回空串
		 */
		public String toString(Context context, boolean showNever) {
			StringBuilder ret = new StringBuilder();
			if (mDays == 0) {
				return showNever ? "不重复" : "";
			}
			// 0x7f has all seven day bits set.
			if (mDays == 0x7f) {
				return "每天";
			}
			// For mask 21 this builds "周一 周三 周五".
			for (int i = 0; i < 7; i++) {
				if (isSet(i)) {
					if (ret.length() > 0) {
						ret.append(" ");
					}
					ret.append(DAY_NAMES[i]);
				}
			}
			return ret.toString();
		}

		/**
		 * 发给服务端的形式：从1数起的星期号，用逗号隔开，如 "1,3,5"；没有重复时为空串
		 */
		public String toString(Context context) {
			StringBuilder ret = new StringBuilder();
			for (int i = 0; i < 7; i++) {
				if (isSet(i)) {
					if (ret.length() > 0) {
						ret.append(",");
					}
					// Day numbers are 1-based here, so Monday is 1 and Sunday is 7; mask 21 gives
					// "1,3,5".
					ret.append(i + 1);
				}
			}
			return ret.toString();
		}

		private boolean isSet(int day) {
			// Bit 6 is 64, so the "> 0" test works for every index 0..6.
			return ((mDays & (1 << day)) > 0);
		}

		public void set(int day, boolean set) {
			if (set) {
				mDays |= (1 << day);
			} else {
				// Clears only that day's bit and leaves the others unchanged.
				mDays &= ~(1 << day);
			}
		}

		public void set(int days) {
			mDays = days;
		}

		public void set(DaysOfWeek dow) {
			mDays = dow.mDays;
		}

		public int getCoded() {
			return mDays;
		}

		public boolean[] getBooleanArray() {
			boolean[] ret = new boolean[7];
			for (int i = 0; i < 7; i++) {
				ret[i] = isSet(i);
			}
			return ret;
		}

		public boolean isRepeatSet() {
			return mDays != 0;
		}

		/**
		 * 从 c 所在的那天起，到下一个响铃日要加的天数
		 */
		public int getNextAlarm(Calendar c) {
			if (mDays == 0) {
				return -1;
			}
			// Converts Calendar's Sunday=1..Saturday=7 to this class's Monday=0 numbering: Monday
			// (2+5)%7=0, Sunday (1+5)%7=6.
			int today = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
			int day;
			int dayCount = 0;
			// Returns 0 when c's own day is set. With a mask that uses only bits 0..6, a set day
			// is found within six steps, so the result stays in 0..6.
			for (; dayCount < 7; dayCount++) {
				day = (today + dayCount) % 7;
				if (isSet(day)) {
					break;
				}
			}
			return dayCount;
		}
	}
}
