/*
 * Robolectric tests of ScheduleService with the local clock at 12:01:30. Schedules stored in
 * SCHEDULE_PREF keep every field, and unparsable text loads none. updateAllSchedule rewrites only
 * the schedule element of UserDefault.xml in the files directory. isInSchedule matches an exact
 * hour and minute. Starting the service arms one RTC_WAKEUP alarm for the next schedule, or none
 * when nothing is stored.
 */
package com.calvirio.apps.myqurankids.tools;

import static com.calvirio.apps.myqurankids.tools.TestSchedules.EVERY_DAY;
import static com.calvirio.apps.myqurankids.tools.TestSchedules.at;
import static com.calvirio.apps.myqurankids.tools.TestSchedules.schedule;
import static com.calvirio.apps.myqurankids.tools.TestSchedules.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.SharedPreferences;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class ScheduleServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences pref = app.getSharedPreferences("SCHEDULE_PREF", 0);

	@Rule
	public final TestRule clock = TestSchedules.localTime(12, 1);

	@Test
	public void storedSchedulesKeepEveryFieldAndTextThatIsNoJsonLeavesNone() {
		// The two schedules hold opposite values in every boolean, so a field dropped or swapped
		// between saving and loading changes the stored text.
		Schedule first = new Schedule(true, 7, 15, "07:15", true, false, true, false, true, false, true, false, true, "");
		Schedule second = new Schedule(false, 21, 45, "21:45", false, true, false, true, false, true, false, true, false, "");
		store(first, second);
		String stored = pref.getString("SCHEDULE_DATA", "");

		// loads SCHEDULE_PREF and stores what it loaded; neither schedule is a passed one-shot
		Robolectric.buildService(NotificationAlarmService.class).get().removePastSchedule();
		// Equal text shows that the loaded schedules serialize back to exactly what was stored.
		assertEquals(stored, pref.getString("SCHEDULE_DATA", ""));

		ScheduleService service = Robolectric.buildService(ScheduleService.class).create().get();
		assertTrue(service.isInSchedule(7, 15));
		pref.edit().putString("SCHEDULE_DATA", "no json").commit();
		// Reloading after unparsable text must leave no schedules, not keep the 7:15 one loaded
		// before.
		service.loadSchedule();
		assertFalse(service.isInSchedule(7, 15));
	}

	@Test
	public void updateAllScheduleRewritesOnlyTheScheduleElementOfTheGameFile() throws Exception {
		ScheduleService service = Robolectric.buildService(ScheduleService.class).create().get();
		File file = new File(service.getFilesDir(), "UserDefault.xml");
		String before = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><userDefaultRoot><level>3</level><schedule>";
		String after = "</schedule><sound>1</sound></userDefaultRoot>";
		Files.write(file.toPath(), (before + "{ \"schedules\": [] }" + after).getBytes(StandardCharsets.UTF_8));
		Schedule schedule = schedule(20, 0, true, EVERY_DAY);

		service.updateAllSchedule(new ArrayList<Schedule>(Arrays.asList(schedule)));

		// The new JSON, with the schedule's toString inside the array, replaces only the text
		// between the schedule tags; the level and sound elements around it come back byte for
		// byte.
		assertEquals(before + "{ \"schedules\": [" + schedule + " ]\n }" + after,
				new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void isInScheduleMatchesAStoredHourAndMinuteOnly() {
		store(schedule(20, 0, true, EVERY_DAY));
		ScheduleService service = Robolectric.buildService(ScheduleService.class).create().get();

		assertTrue(service.isInSchedule(20, 0));
		// An hour or minute off by one must not match, so the check is exact on both.
		assertFalse(service.isInSchedule(20, 1));
		assertFalse(service.isInSchedule(21, 0));
	}

	@Test
	public void startArmsOneAlarmForTheNextSchedule() {
		ShadowAlarmManager alarmManager = shadowOf(app.getSystemService(AlarmManager.class));
		Robolectric.buildService(ScheduleService.class).create().startCommand(0, 1);
		// Nothing is stored yet, so starting arms no alarm.
		assertTrue(alarmManager.getScheduledAlarms().isEmpty());

		store(schedule(20, 0, true, EVERY_DAY));
		// A new service is built so that it loads the schedule just stored.
		Robolectric.buildService(ScheduleService.class).create().startCommand(0, 1);

		List<ScheduledAlarm> alarms = alarmManager.getScheduledAlarms();
		assertEquals(1, alarms.size());
		ScheduledAlarm alarm = alarms.get(0);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// At 12:01 the next 20:00 is today; the alarm must wake the device and start
		// NotificationAlarmService.
		assertEquals(at(0, 20, 0), alarm.triggerAtTime / 1000 * 1000);
		assertTrue(shadowOf(alarm.operation).isServiceIntent());
		assertEquals(NotificationAlarmService.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}
}
