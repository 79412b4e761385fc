/*
 * Holds one alarm schedule: a time of day, active and repeat flags, an everyday flag and one flag
 * per weekday. It converts to and from the JSON objects stored under SCHEDULE_DATA, with 1 and 0
 * for booleans, and orders by minute of day so Collections.sort puts earlier times first.
 */
package com.calvirio.apps.myqurankids.tools;

import org.json.JSONException;
import org.json.JSONObject;

public class Schedule implements Comparable<Schedule>{
	/**
	 * Starts as true, so a no-argument Schedule, and one whose JSON lacks active, begin as active.
	 */
	public boolean isActive = true;
	public boolean isRepeat;
	public boolean isEveryday;
	public boolean isMonday;
	public boolean isTuesday;
	public boolean isWednesday;
	public boolean isThursday;
	public boolean isFriday;
	public boolean isSaturday;
	public boolean isSunday;
	public int hour;
	public int minute;
	public String sTime;
	public String scheduleKey="";
	
	public Schedule(){
		
	}
	
	public Schedule(boolean active, int hr, int min, String t, boolean rpt, boolean every, boolean mon, boolean tue, boolean wed, boolean thu, boolean fri, boolean sat, boolean sun, String key){
		isActive = active;
		hour = hr;
		minute = min;
		sTime = t;
		isRepeat = rpt;
		isEveryday = every;
		isMonday = mon;
		isTuesday = tue;
		isWednesday = wed;
		isThursday = thu;
		isFriday = fri;
		isSaturday = sat;
		isSunday = sun;
		scheduleKey = key;
	}
	
	/**
	 * Reads the keys in the order toString writes them. The first missing or non-integer key stops
	 * parsing and the exception is only printed, so every later field keeps its default.
	 * scheduleKey is not read, so it stays empty.
	 */
	public Schedule(JSONObject jsonObject){
		try {
			isActive = jsonObject.getInt("active") == 1;
			hour = jsonObject.getInt("hour");
			minute = jsonObject.getInt("minute");
			sTime = jsonObject.getString("sTime");
			isRepeat = jsonObject.getInt("isRepeat") == 1;
			isEveryday = jsonObject.getInt("isEveryday") == 1;
			isMonday = jsonObject.getInt("isMonday") == 1;
			isTuesday = jsonObject.getInt("isTuesday") == 1;
			isWednesday = jsonObject.getInt("isWednesday") == 1;
			isThursday = jsonObject.getInt("isThursday") == 1;
			isFriday = jsonObject.getInt("isFriday") == 1;
			isSaturday = jsonObject.getInt("isSaturday") == 1;
			isSunday = jsonObject.getInt("isSunday") == 1;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Produces the JSON object that the JSONObject constructor reads back. scheduleKey is not
	 * written.
	 */
	public String toString(){
		String result = "";
		result += "{"; 
		result += "\"active\": " + ((isActive) ? "1" : "0") + ","; 
		result += "\"hour\": " + hour + ","; 
		result += "\"minute\": " + minute + ",";
		result += "\"sTime\": \"" + sTime + "\","; 
		result += "\"" + "isRepeat\": " + ((isRepeat) ? "1" : "0") + ","; 
		result += "\"" + "isEveryday\": " + ((isEveryday) ? "1" : "0") + ","; 
		result += "\"isMonday\": " + ((isMonday) ? "1" : "0") + ","; 
		result += "\"isTuesday\": " + ((isTuesday) ? "1" : "0") + ","; 
		result += "\"isWednesday\": " + ((isWednesday) ? "1" : "0") + ","; 
		result += "\"isThursday\": " + ((isThursday) ? "1" : "0") + ","; 
		result += "\"isFriday\": " + ((isFriday) ? "1" : "0") + ","; 
		result += "\"isSaturday\": " + ((isSaturday) ? "1" : "0") + ","; 
		result += "\"isSunday\": " + ((isSunday) ? "1" : "0"); 
		result += "}"; 
		return result;
	}
	
	/**
	 * Same field order as toString, values only, for log lines.
	 */
	public String simpleString(){
		String result = "";
		result += ((isActive) ? "1" : "0") + ","; 
		result += hour + ","; 
		result += minute + ",";
		result += sTime + "\","; 
		result += ((isRepeat) ? "1" : "0") + ","; 
		result += ((isEveryday) ? "1" : "0") + ","; 
		result += ((isMonday) ? "1" : "0") + ","; 
		result += ((isTuesday) ? "1" : "0") + ","; 
		result += ((isWednesday) ? "1" : "0") + ","; 
		result += ((isThursday) ? "1" : "0") + ","; 
		result += ((isFriday) ? "1" : "0") + ","; 
		result += ((isSaturday) ? "1" : "0") + ","; 
		result += ((isSunday) ? "1" : "0"); 
		return result;
	}

	/**
	 * Returns the difference in minutes of day. Example: 07:05 (425) against 13:00 (780) gives
	 * -355, so 07:05 sorts first; equal times give 0.
	 */
	@Override
	public int compareTo(Schedule obj) {
		int time = hour * 60 + minute;
		int time2 = obj.hour * 60 + obj.minute;
		return time-time2;
	}
}
