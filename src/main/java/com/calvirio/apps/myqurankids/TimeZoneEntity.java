package com.calvirio.apps.myqurankids;

/**
 * One row of the timezones.dat asset: a place's name and its offset from UTC in hours.
 */
public class TimeZoneEntity {
	public String name;
	public float offset;
	
	public TimeZoneEntity(String n, float o) {
		name = n;
		offset = o;
	}
}
