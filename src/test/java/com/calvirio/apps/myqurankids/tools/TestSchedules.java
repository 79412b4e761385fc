package com.calvirio.apps.myqurankids.tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;

/**
 * Test helper: puts the local clock at a fixed time of day, and builds and stores schedules.
 */
final class TestSchedules {
	static final int[] EVERY_DAY = {Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY,
			Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY};
	private static final long DAY = 24 * 60 * 60 * 1000L;

	/**
	 * A rule that sets the default time zone for each test so that the local clock then reads
	 * hour:minute:30, leaving half a minute before the minute changes, and restores it after.
	 */
	static TestRule localTime(int hour, int minute) {
		return new ExternalResource() {
			private TimeZone previous;

			@Override
			protected void before() {
				previous = TimeZone.getDefault();
				long utcOfDay = Math.floorMod(System.currentTimeMillis(), DAY) / 1000 * 1000;
				long offset = Math.floorMod((hour * 60 + minute) * 60000L + 30000 - utcOfDay + DAY / 2, DAY) - DAY / 2;
				TimeZone.setDefault(new SimpleTimeZone((int) offset, "Test"));
			}

			@Override
			protected void after() {
				TimeZone.setDefault(previous);
			}
		};
	}

	/** The given number of days after today, at hour:minute:00.000 local time. */
	static long at(int days, int hour, int minute) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, days);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	/** The weekday, as Calendar counts it, the given number of days after today. */
	static int weekday(int days) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, days);
		return cal.get(Calendar.DAY_OF_WEEK);
	}

	/** An active schedule flagged for the given weekdays; all seven make it isEveryday. */
	static Schedule schedule(int hour, int minute, boolean repeat, int... weekdays) {
		Schedule s = new Schedule(true, hour, minute, hour + ":" + minute, repeat, weekdays.length == 7,
				false, false, false, false, false, false, false, "");
		for (int day : weekdays) {
			switch (day) {
			case Calendar.MONDAY : s.isMonday = true; break;
			case Calendar.TUESDAY : s.isTuesday = true; break;
			case Calendar.WEDNESDAY : s.isWednesday = true; break;
			case Calendar.THURSDAY : s.isThursday = true; break;
			case Calendar.FRIDAY : s.isFriday = true; break;
			case Calendar.SATURDAY : s.isSaturday = true; break;
			case Calendar.SUNDAY : s.isSunday = true; break;
			}
		}
		return s;
	}

	/** Stores the schedules in SCHEDULE_PREF through NotificationAlarmService. */
	static void store(Schedule... schedules) {
		Robolectric.buildService(NotificationAlarmService.class).get()
				.updateAllSchedule(new ArrayList<Schedule>(Arrays.asList(schedules)));
	}
}
