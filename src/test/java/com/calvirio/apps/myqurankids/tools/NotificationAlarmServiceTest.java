/*
 * Robolectric tests of NotificationAlarmService with the local clock fixed at 12:01:30. The first
 * test follows one alarm end to end. ScheduleService arms it, and firing it starts
 * NotificationAlarmService, which must post notification 1, rewrite the stored schedules and arm
 * the next alarm once it is destroyed. The second test checks that both services pick the same
 * next time for the same stored schedules.
 */
package com.calvirio.apps.myqurankids.tools;

import static com.calvirio.apps.myqurankids.tools.TestSchedules.EVERY_DAY;
import static com.calvirio.apps.myqurankids.tools.TestSchedules.at;
import static com.calvirio.apps.myqurankids.tools.TestSchedules.schedule;
import static com.calvirio.apps.myqurankids.tools.TestSchedules.store;
import static com.calvirio.apps.myqurankids.tools.TestSchedules.weekday;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.calvirio.apps.myqurankids.MyQuranKids;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationAlarmServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Rule
	public final TestRule clock = TestSchedules.localTime(12, 1);

	@Test
	public void firedAlarmPostsTheReminderDropsPassedOneShotsAndArmsTheNext() throws Exception {
		Schedule repeating = schedule(9, 0, true, EVERY_DAY);
		// At 12:01 the 8:00 one-shot and the 9:00 repeating schedule have already passed today, so
		// the alarm armed here is the 20:00 one.
		store(schedule(8, 0, false, EVERY_DAY), repeating, schedule(20, 0, true, EVERY_DAY));
		Robolectric.buildService(ScheduleService.class).create().startCommand(0, 1);
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		// Firing sends the alarm's PendingIntent, and the shadow application records the service
		// it starts instead of running it.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(NotificationAlarmService.class.getName(), started.getComponent().getClassName());

		ServiceController<NotificationAlarmService> service = Robolectric.buildService(NotificationAlarmService.class, started).create();

		Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
		// The sound must be a raw resource of the app: its first path segment is raw, and its last
		// segment, looked up under the URI's authority, must name an existing resource.
		assertEquals("raw", notification.sound.getPathSegments().get(0));
		assertNotEquals(0, app.getResources().getIdentifier(notification.sound.getLastPathSegment(), "raw", notification.sound.getAuthority()));
		assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
		assertEquals(MyQuranKids.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		assertNotEquals(0, notification.flags & Notification.FLAG_AUTO_CANCEL);
		JSONArray stored = new JSONObject(app.getSharedPreferences("SCHEDULE_PREF", 0).getString("SCHEDULE_DATA", "")).getJSONArray("schedules");
		// The passed one-shot keeps its place but loses today's weekday, which leaves the six days
		// after today; the repeating schedule is stored unchanged.
		assertEquals(schedule(8, 0, false, weekday(1), weekday(2), weekday(3), weekday(4), weekday(5), weekday(6)).toString(),
				new Schedule(stored.getJSONObject(0)).toString());
		assertEquals(repeating.toString(), new Schedule(stored.getJSONObject(1)).toString());

		// No alarm is pending right after the notification; the destroy call below arms the next
		// one, again for 20:00 today.
		assertNull(alarms.peekNextScheduledAlarm());
		service.destroy();
		// Dividing and then multiplying by 1000 drops the milliseconds, so a trigger at
		// 20:00:00.250 equals at(0, 20, 0).
		assertEquals(at(0, 20, 0), alarms.getNextScheduledAlarm().triggerAtTime / 1000 * 1000);
	}

	@Test
	public void nextScheduleIsTheFirstFlaggedMinuteAfterNowInBothServices() {
		Schedule inactive = schedule(13, 0, true, EVERY_DAY);
		// Inactive, so its 13:00, the earliest time after now, must be skipped.
		inactive.isActive = false;
		// now 12:01
		Object[][] cases = {
			{new Schedule[] {schedule(8, 0, true, EVERY_DAY), schedule(20, 0, true, EVERY_DAY)}, at(0, 20, 0)},
			{new Schedule[] {schedule(8, 0, true, EVERY_DAY)}, at(1, 8, 0)},
			{new Schedule[] {schedule(6, 0, true, EVERY_DAY), schedule(13, 30, true, EVERY_DAY)}, at(0, 13, 30)},
			{new Schedule[] {schedule(8, 0, true, weekday(4)), schedule(20, 0, true, weekday(5))}, at(4, 8, 0)},
			{new Schedule[] {schedule(9, 0, true, weekday(0))}, at(7, 9, 0)},
			{new Schedule[] {inactive, schedule(14, 0, true)}, 0L},
		};
		ScheduleService scheduleService = Robolectric.buildService(ScheduleService.class).get();
		NotificationAlarmService alarmService = Robolectric.buildService(NotificationAlarmService.class).get();
		// Traced from 12:01. A pair at 8:00 and 20:00 gives 20:00 today. A lone 8:00 gives 8:00
		// tomorrow, and 13:30 is still ahead today. Flags set four and five days on give 8:00 in
		// four days. Today's weekday at 9:00 has passed, so it comes a week later. An inactive
		// schedule paired with one that has no weekday flags gives 0.
		for (Object[] c : cases) {
			store((Schedule[]) c[0]);
			scheduleService.loadSchedule();
			alarmService.loadSchedule();
			assertEquals(c[1], scheduleService.getNextSchedule(Calendar.getInstance()) / 1000 * 1000);
			assertEquals(c[1], alarmService.getNextSchedule(Calendar.getInstance()) / 1000 * 1000);
		}
	}
}
