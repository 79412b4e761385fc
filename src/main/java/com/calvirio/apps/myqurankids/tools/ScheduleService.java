/*
 * Arms the first wake-up alarm that starts NotificationAlarmService at the next scheduled time.
 * Start, bind, rebind and a configuration change all call setNextAlarm. The start flag lets only
 * the first of these calls load schedules from the SCHEDULE_PREF preferences and set the alarm,
 * until onDestroy. The search for the next time is the same as in NotificationAlarmService, whose
 * own onDestroy then keeps arming the following alarms with the same PendingIntent.
 * updateAllSchedule writes to a different store: the schedule element of UserDefault.xml in the
 * app's files folder.
 */
package com.calvirio.apps.myqurankids.tools;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleService extends Service {
    public static final String SCHEDULE = "MQ_SCHEDULE";
    public static final String PREF_NAME = "MQ_SCHEDULE";
    private int startid;
	/**
	 * Id that NotificationAlarmService posts under, so each new notification replaces the previous
	 * one.
	 */
	public static final int NOTIF_ID = 1;
	/**
	 * Guards setNextAlarm so the bind, rebind, start and configuration callbacks set the alarm at
	 * most once until onDestroy.
	 */
	private boolean start = false;
	/**
	 * Filled by loadSchedule from preferences; getNextSchedule sorts it in place.
	 */
	private ArrayList<Schedule> schedules = new ArrayList<Schedule>();

	/**
	 * Returns null, so a binder gets no interface; binding does nothing beyond the guarded
	 * setNextAlarm call.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		if(!start){
			setNextAlarm();
		}
		return null;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if(!start){
			setNextAlarm();
		}
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
        // Loads early; setNextAlarm reloads anyway.
        loadSchedule();
	}
	
	@Override
	public void onDestroy() {
		start = false;
		super.onDestroy();
	}
	
	@Override
	public void onRebind(Intent intent) {
		if(!start){
			setNextAlarm();
		}
		super.onRebind(intent);
	}
	
	/**
	 * START_STICKY asks the system to recreate the service if it is killed. The recreated instance
	 * has start set to false and so arms the alarm again.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		setNextAlarm();
		this.startid = startId;
		return START_STICKY;
	}
	
	/**
	 * start is set before any work, so any later call from another callback returns at once.
	 */
	public void setNextAlarm(){
        if(start)
        	return;
        start = true;
        loadSchedule();
        
        AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
        
    	Calendar cal = Calendar.getInstance();
        // getNextSchedule moves cal forward while searching. A result of 0 means nothing matched
        // in eight days, and no alarm is set or cancelled.
        long milis = getNextSchedule(cal);
        if(milis > 0) {
        	Calendar calendar = Calendar.getInstance();
        	calendar.setTimeInMillis(milis);
        	Log.w("SERVICE ====== ", "Starting notification in next " + calendar.get(Calendar.DAY_OF_MONTH) + " " + calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE));
        	// Uses the same intent and request code 0 as NotificationAlarmService.onDestroy, so
        	// this alarm replaces any alarm pending for that PendingIntent.
        	am.set(AlarmManager.RTC_WAKEUP, milis, PendingIntent.getService(this, 0, new Intent(this, NotificationAlarmService.class), 0));
        }
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		setNextAlarm();
	}
	
   /**
    * readLine drops line breaks, so the file is rewritten as one line. before ends just after the
    * first <schedule> tag and after starts at the following </schedule> tag. For example, in
    * <a><schedule>x</schedule></a> only x is replaced by the JSON list. Only IOException is
    * caught.
    */
   public void updateAllSchedule(ArrayList<Schedule> allSchedules) {
	   try {
		   StringBuffer strBuffer = new StringBuffer();
		   BufferedReader bufferReader = new BufferedReader(new FileReader(new File(getFilesDir(), "UserDefault.xml")));
		   String str;
		   while((str = bufferReader.readLine()) != null){
			   strBuffer.append(str);
		   }
		   bufferReader.close();
		   String allString = strBuffer.toString();
		   int first = allString.indexOf("<schedule>", 0) + "<schedule>".length();
		   int last = allString.indexOf("</schedule>", first);
		   String before = allString.substring(0, first);
		   String after = allString.substring(last, allString.length());
		   String jsonfile = "{ \"schedules\": [";
		   for(int i=0; i<allSchedules.size(); i++){
			   Schedule entity = allSchedules.get(i);
			   jsonfile += entity.toString();
			   if(i < allSchedules.size()-1)
				   jsonfile += ",";
		   }
		   jsonfile += " ]\n }";
		   allString = before + jsonfile + after;
		   BufferedWriter bufferWriter = new BufferedWriter(new FileWriter(new File(getFilesDir(), "UserDefault.xml")));
		   bufferWriter.write(allString);
		   bufferWriter.close();
	   } catch (IOException e) {
		   e.printStackTrace();
	   }
   }
   
   /**
    * Same search as NotificationAlarmService.getNextSchedule: eight days starting from cal,
    * schedules in time-of-day order, and only active ones whose weekday flag matches. On day 0 the
    * time must be later than now. It moves the caller's cal and returns epoch milliseconds, or 0
    * if nothing matches.
    */
   public long getNextSchedule(Calendar cal){
	   if(schedules == null || schedules.size() <= 0)
		   loadSchedule();
	   
	   Calendar todayCal = Calendar.getInstance();
	   int hour = todayCal.get(Calendar.HOUR_OF_DAY);
	   int minute = todayCal.get(Calendar.MINUTE);
	   int minutes = hour * 60 + minute;
	   int totalminutes = 0; 
	   Log.w("ScheduleService", "cal : " + cal.get(Calendar.DAY_OF_MONTH));
	   Log.w("ScheduleService", "today : " + todayCal.get(Calendar.DAY_OF_MONTH));
	   boolean found = false;
	   long nextlong = 0;
	   Collections.sort(schedules);
	   for(int day=0; day<=7 && !found; day++){
		   for(int index=0; index<schedules.size() && !found; index++){
			   Schedule scheduleEntity = schedules.get(index);
			   if(!scheduleEntity.isActive)
				   continue;
			   String value = scheduleEntity.hour + "," + scheduleEntity.minute + "," + (scheduleEntity.isRepeat ? "true" : "false") 
					   + "," + (scheduleEntity.isEveryday ? "true" : "false")
					   + "," + (scheduleEntity.isMonday ? "true" : "false") 
					   + "," + (scheduleEntity.isTuesday ? "true" : "false")
					   + "," + (scheduleEntity.isWednesday ? "true" : "false") 
					   + "," + (scheduleEntity.isThursday ? "true" : "false")
					   + "," + (scheduleEntity.isFriday ? "true" : "false") 
					   + "," + (scheduleEntity.isSaturday ? "true" : "false")
					   + "," + (scheduleEntity.isSunday ? "true" : "false");
			   Log.w("ScheduleService", "sch value : " + value);
			   totalminutes = -1;
			   if(scheduleEntity.isMonday) {			   
				   if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY)
					   totalminutes = scheduleEntity.hour * 60 + scheduleEntity.minute;    
				   }
			   if(scheduleEntity.isTuesday) {			   
				   if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY)
					   totalminutes = scheduleEntity.hour * 60 + scheduleEntity.minute;    
				   }
			   if(scheduleEntity.isWednesday) {			   
				   if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY)
					   totalminutes = scheduleEntity.hour * 60 + scheduleEntity.minute;    
				   }
			   if(scheduleEntity.isThursday) {
				   if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY)
					   totalminutes = scheduleEntity.hour * 60 + scheduleEntity.minute;    
				   }
			   if(scheduleEntity.isFriday) {		   
				   if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY)
					   totalminutes = scheduleEntity.hour * 60 + scheduleEntity.minute;
				   }
			   if(scheduleEntity.isSaturday) {			   
				   if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
					   totalminutes = scheduleEntity.hour * 60 + scheduleEntity.minute;
				   }
			   if(scheduleEntity.isSunday) {			   
				   if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
					   totalminutes = scheduleEntity.hour * 60 + scheduleEntity.minute;
				   }
			   
			   // Example: at Tuesday 10:00 (600), a Tuesday 09:00 schedule fails on day 0 because
			   // 540 is not above 600; day 7 reaches the next Tuesday and returns that date.
			   if(totalminutes >= 0 && (totalminutes > minutes || cal.getTimeInMillis() > todayCal.getTimeInMillis())){
				   found = true;
			   
				   cal.set(Calendar.HOUR_OF_DAY, scheduleEntity.hour);
				   cal.set(Calendar.MINUTE, scheduleEntity.minute);
				   cal.set(Calendar.SECOND, 0);
			   
				   nextlong = cal.getTimeInMillis();
				   break;
			   }
		   }
		   if(!found)
			   cal.add(Calendar.DAY_OF_MONTH, 1);
	   }
	   
		   return nextlong;  
   }
   
   /**
    * True once any loaded schedule has exactly this hour and minute, active or not and on any day.
    * The loop stops at the first match, so the else branch only ever keeps false before one is
    * found.
    */
   public boolean isInSchedule(int hour, int minute){
	   boolean isInsch = false;
	   for(int i=0; i<schedules.size() && !isInsch ; i++){
		   Schedule scheduleEntity = schedules.get(i);
		   if(scheduleEntity.hour == hour && scheduleEntity.minute == minute)
			   isInsch = true;
		   else
			   isInsch = false;
	   }
	   return isInsch;
   }
   
   /**
    * An empty stored value is skipped without parsing and leaves the list empty. A parse error
    * stops the loop, and the entries read before it are kept.
    */
   public void loadSchedule(){
	   schedules.clear();
	   SharedPreferences pref = getSharedPreferences("SCHEDULE_PREF", Context.MODE_PRIVATE);
	   String jsonString = pref.getString("SCHEDULE_DATA", "");
	   if(jsonString.length() > 0) {
		   Log.w("LOADING SERVICE", jsonString);
		   try {
			   JSONObject jsonObj = new JSONObject(jsonString);
			   JSONArray jsonArr = jsonObj.getJSONArray("schedules");
			   for(int i=0; i<jsonArr.length(); i++) {
				   JSONObject jsonObject = jsonArr.getJSONObject(i);
				   Schedule schedule = new Schedule(jsonObject);
				   Log.w("LOADING SERVICE " + i, schedule.simpleString());
				   schedules.add(schedule);
			   }
		   } catch (JSONException je) {
			   je.printStackTrace();
		   }
	   }
   }
};
