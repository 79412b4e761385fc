package com.calvirio.apps.myqurankids;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.calvirio.apps.myqurankids.tools.ScheduleService;

/**
 * The program's start: loads the settings and the time-zone list, then starts ScheduleService so
 * that the next reminder is armed. The game screens it once showed are not part of this project.
 */
public class MyQuranKids extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GlobalVariables.getInstance().getSettings2(this);
		GlobalVariables.getInstance().loadTimezones(this);
		startService(new Intent(this, ScheduleService.class));
	}
}
