/*
 * Checks Alarms.calculateAlarm for each repeat kind against expectations built from the current
 * clock, and checks DaysOfWeek's display and server text. Helpers build an alarm from hour, minute
 * and a weekday bit set, pin a day to a time with zeroed seconds, and map a date to its DaysOfWeek
 * bit. Daily (all seven bits) and one-off (no bits) alarms take the next occurrence of the time.
 * Weekday sets move to their next matching day, while monthly and yearly rules skip months or
 * years lacking the day. The last test also reads server rows through
 * InteractionAlarms.getTempAlarm.
 */
package com.elbefen.hhgnews.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The repeat rules an alarm's next ring rests on, and the weekday set's text forms. */
@RunWith(RobolectricTestRunner.class)
public class RepeatRulesTest {

	private static Alarm alarm(int hour, int minutes, int days) {
		Alarm a = new Alarm();
		a.hour = hour;
		a.minutes = minutes;
		a.daysOfWeek = new Alarm.DaysOfWeek(days);
		return a;
	}

	private static Calendar at(Calendar day, int hour, int minutes) {
		Calendar c = (Calendar) day.clone();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minutes);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	/** DaysOfWeek's bit for a date: Monday is 0 ... Sunday is 6. */
	private static int bit(Calendar c) {
		// DAY_OF_WEEK runs Sunday 1 to Saturday 7; adding 5 mod 7 maps Monday 2 to 0 and Sunday 1
		// to 6, e.g. Wednesday 4 gives 9 % 7 = 2, bit value 4.
		return 1 << ((c.get(Calendar.DAY_OF_WEEK) + 5) % 7);
	}

	@Test
	public void dailyAndOnceRingAtTheNextComingTime() {
		Calendar now = Calendar.getInstance();
		Calendar passed = (Calendar) now.clone();
		passed.add(Calendar.MINUTE, -1);
		// Built on today's date; normally this is already past and moves to tomorrow, but just
		// after midnight the previous minute lands late today, which is still ahead, so no day is
		// added.
		Calendar expected = at(now, passed.get(Calendar.HOUR_OF_DAY), passed.get(Calendar.MINUTE));
		if (!expected.after(now)) {
			expected.add(Calendar.DAY_OF_YEAR, 1);
		}
		// 0x7f sets all seven weekday bits (daily) and 0 sets none (once); both must give the same
		// next ring.
		assertEquals(expected.getTimeInMillis(),
				Alarms.calculateAlarm(alarm(passed.get(Calendar.HOUR_OF_DAY), passed.get(Calendar.MINUTE), 0x7f)));
		assertEquals(expected.getTimeInMillis(),
				Alarms.calculateAlarm(alarm(passed.get(Calendar.HOUR_OF_DAY), passed.get(Calendar.MINUTE), 0)));
	}

	@Test
	public void weekdaySetsRingOnTheirNextDay() {
		Calendar now = Calendar.getInstance();
		Calendar inTwoDays = (Calendar) now.clone();
		inTwoDays.add(Calendar.DAY_OF_YEAR, 2);
		// Only the weekday two days ahead is set, so the ring is 07:30 on that date whatever the
		// time now.
		assertEquals(at(inTwoDays, 7, 30).getTimeInMillis(), Alarms.calculateAlarm(alarm(7, 30, bit(inTwoDays))));

		// only today's weekday, and today's time has passed: a week later
		Calendar passed = (Calendar) now.clone();
		passed.add(Calendar.MINUTE, -1);
		Calendar weekLater = at(passed, passed.get(Calendar.HOUR_OF_DAY), passed.get(Calendar.MINUTE));
		weekLater.add(Calendar.DAY_OF_YEAR, 7);
		assertEquals(weekLater.getTimeInMillis(), Alarms.calculateAlarm(
				alarm(passed.get(Calendar.HOUR_OF_DAY), passed.get(Calendar.MINUTE), bit(passed))));
	}

	@Test
	public void monthlyAndYearlySkipMonthsWithoutTheDay() {
		Calendar now = Calendar.getInstance();
		// Day 31 with no weekday bits; the bound of 62 days covers the longest gap between two
		// 31sts, 61 days across a 30-day month.
		Alarm monthly = alarm(6, 0, 0);
		monthly.repeatDay = 31;
		Calendar next = Calendar.getInstance();
		next.setTimeInMillis(Alarms.calculateAlarm(monthly));
		assertEquals(31, next.get(Calendar.DAY_OF_MONTH));
		assertEquals(6, next.get(Calendar.HOUR_OF_DAY));
		assertTrue(next.after(now));
		assertTrue(next.getTimeInMillis() - now.getTimeInMillis() < 62L * 24 * 3600 * 1000);

		Alarm yearly = alarm(6, 0, 0);
		// repeatMonth is 1-based here: 2 must come out as Calendar.FEBRUARY, which Java numbers 1.
		yearly.repeatMonth = 2;
		yearly.repeatDay = 29;
		next.setTimeInMillis(Alarms.calculateAlarm(yearly));
		assertEquals(Calendar.FEBRUARY, next.get(Calendar.MONTH));
		assertEquals(29, next.get(Calendar.DAY_OF_MONTH));
		assertTrue(new GregorianCalendar().isLeapYear(next.get(Calendar.YEAR)));
		assertTrue(next.after(now) && next.get(Calendar.YEAR) - now.get(Calendar.YEAR) <= 4);
	}

	@Test
	public void daysOfWeekTextAndServerForm() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// With no days, only the two-argument form with true gives the no-repeat text; false and
		// the one-argument form both give an empty string.
		Alarm.DaysOfWeek none = new Alarm.DaysOfWeek(0);
		assertEquals("不重复", none.toString(context, true));
		assertEquals("", none.toString(context, false));
		assertEquals("", none.toString(context));
		assertEquals("每天", new Alarm.DaysOfWeek(0x7f).toString(context, false));
		Alarm.DaysOfWeek monWedSun = new Alarm.DaysOfWeek(0);
		monWedSun.set(0, true);
		monWedSun.set(2, true);
		monWedSun.set(6, true);
		assertEquals("周一 周三 周日", monWedSun.toString(context, false));
		// The one-argument form is the server's list, numbering Monday 1 through Sunday 7, while
		// the bit indexes start at 0.
		assertEquals("1,3,7", monWedSun.toString(context));

		// the server form read back by a sync, and "day" with no weekdays as every day
		InteractionAlarms sync = new InteractionAlarms(context);
		// A server schedule row whose week field uses the same 1-based list; it must decode to the
		// same bits as monWedSun.
		JSONObject row = new JSONObject().put("id", 5).put("hour", 8).put("minute", 0).put("week", "1,3,7")
				.put("repeat", "week").put("starttime", "1714550400").put("endtime", "2147443200").put("content", "x");
		assertEquals(monWedSun.getCoded(), sync.getTempAlarm(row).daysOfWeek.getCoded());
		// put changes row in place, so this call reads an empty week with repeat "day", which must
		// decode to all seven bits, 0x7f.
		assertEquals(0x7f, sync.getTempAlarm(row.put("week", "").put("repeat", "day")).daysOfWeek.getCoded());
	}
}
