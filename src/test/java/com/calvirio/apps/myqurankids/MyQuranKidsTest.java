/*
 * Robolectric tests of the launch activity and the GlobalVariables singleton it fills. Launching
 * should copy stored preferences into the singleton, fill defaults for keys that are absent, start
 * ScheduleService, and load one TimeZoneEntity per row of the timezones.dat asset. Calling
 * saveSettings and then getSettings2 must give back the same values.
 */
package com.calvirio.apps.myqurankids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import com.calvirio.apps.myqurankids.tools.ScheduleService;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyQuranKidsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void launchLoadsStoredSettingsAndStartsScheduleService() {
		// Mode 0 is private mode, and commit writes at once, so the values are stored before the
		// activity reads them.
		app.getSharedPreferences("Cocos2dxPrefsFile", 0).edit().putFloat("latitude", 21.42f)
				.putFloat("longitude", 39.83f).putBoolean("adzanNotif", true).putBoolean("asharNotif", false).commit();
		// No launch would produce this value, so the later check for 7 shows that getSettings2
		// replaced it.
		GlobalVariables.getInstance().timeZone = 58;

		Robolectric.buildActivity(MyQuranKids.class).setup();

		assertEquals(ScheduleService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		GlobalVariables settings = GlobalVariables.getInstance();
		assertEquals(21.42, settings.latitude, 1e-4);
		assertEquals(39.83, settings.longitude, 1e-4);
		assertTrue(settings.adzanNotif);
		// The test expects asharNotif false to give asr 0, while fajr stays 1 even though none of
		// the four stored keys names it.
		assertEquals(0, settings.asr);
		assertEquals(1, settings.fajr);
		// no timeZone stored: getSettings2's default
		assertEquals(7, settings.timeZone);
	}

	@Test
	public void launchLoadsOneTimeZoneForEachAssetRow() throws Exception {
		Activity activity = Robolectric.buildActivity(MyQuranKids.class).setup().get();
		// Counting the lines of the asset gives the number of zones the list must hold.
		long rows = new BufferedReader(new InputStreamReader(activity.getAssets().open("timezones.dat"))).lines().count();

		assertEquals(rows, GlobalVariables.timeZoneArray.size());
		TimeZoneEntity jakarta = GlobalVariables.timeZoneArray.stream().filter(z -> z.name.equals("Jakarta")).findFirst().get();
		assertEquals(7f, jakarta.offset, 0f);
		// A second load must leave the count unchanged, so loadTimezones replaces the list rather
		// than adding to it.
		GlobalVariables.getInstance().loadTimezones(activity);
		assertEquals(rows, GlobalVariables.timeZoneArray.size());
	}

	@Test
	public void savedSettingsComeBack() {
		GlobalVariables settings = GlobalVariables.getInstance();
		settings.latitude = -33.5;
		settings.longitude = 151.25;
		settings.timeZone = 10;
		settings.adzanNotif = true;
		settings.saveSettings(app);
		// The fields are zeroed first, so the checks below can pass only if getSettings2 reads the
		// saved values back.
		settings.latitude = settings.longitude = 0;
		settings.timeZone = 0;
		settings.adzanNotif = false;

		settings.getSettings2(app);

		assertEquals(-33.5, settings.latitude, 0);
		assertEquals(151.25, settings.longitude, 0);
		assertEquals(10, settings.timeZone);
		assertTrue(settings.adzanNotif);
	}
}
