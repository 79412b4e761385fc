/*
 * Runs when a schedule alarm fires: it posts a notification that opens MyQuranKids with vibration,
 * lights and a raw sound, stays up for about 15 seconds on a worker thread, then stops and, in
 * onDestroy, arms the next alarm for itself. Schedules are kept as one JSON string under
 * SCHEDULE_DATA in the SCHEDULE_PREF preferences and are read into the schedules list. Before
 * posting, removePastSchedule clears today's day flag on each active one-off schedule whose time
 * has come and saves the list, so the reload in onDestroy no longer picks that one-off for today.
 * The alarm uses the same PendingIntent as ScheduleService, so each service replaces the alarm the
 * other has pending.
 */
package com.calvirio.apps.myqurankids.tools;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.calvirio.apps.myqurankids.MyQuranKids;
import com.calvirio.apps.myqurankids.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public  class NotificationAlarmService extends Service {

    /**
     * Shared by loadSchedule, getNextSchedule and removePastSchedule; loadSchedule clears and
     * refills it, so any in-memory change not yet saved is lost on the next load.
     */
    private ArrayList<Schedule> schedules = new ArrayList<Schedule>();

	class ScheduleEntity {
		public int hour = 0;
		public int  minute = 0;
		public ScheduleEntity(int h, int m) {
			hour = h;
			minute = m;
		}
	}
	
	/**
	 * Posts the notification on the main thread first, then starts mTask on its own thread, so
	 * onCreate returns at once and the service stays up until mTask calls stopSelf.
	 */
	@Override
	public void onCreate() {
		System.out.println("masuk ke sini");
		createNotification();
		Thread thr = new Thread(null, mTask, "NotificationAlarmService");
		thr.start();
	}

	@Override
	public void onDestroy() {
		System.out.println(getClass().getName() + " onDestroy");
		super.onDestroy();

		// Reloads from preferences so getNextSchedule sees the flags that removePastSchedule saved
		// during onCreate.
		loadSchedule();

        AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
        
        // getNextSchedule moves this fresh calendar forward while it searches. A result of 0 means
        // no active schedule has a matching day flag within eight days, and then no alarm is set
        // or cancelled.
        long milis = getNextSchedule(Calendar.getInstance());
        if(milis > 0) {
        	Calendar cal = Calendar.getInstance();
        	cal.setTimeInMillis(milis);
        	System.out.println("NotificationAlarmService " + cal.getTime().toString());
        	// RTC_WAKEUP wakes the device at that wall-clock time, and the PendingIntent starts
        	// this same service again, which gives one notification per fire.
        	am.set(AlarmManager.RTC_WAKEUP, milis, PendingIntent.getService(this, 0, new Intent(this, NotificationAlarmService.class), 0));
        }
	}

	// keeps the service alive for 15 seconds, then stops it
	Runnable mTask = new Runnable() {
		public void run() {
			long endTime = System.currentTimeMillis() + 15 * 1000;
			while (System.currentTimeMillis() < endTime) {
				// mBinder serves only as the lock; each wait gets the remaining time, at least 1 ms as
				// wait(0) never returns, and the loop re-checks the deadline after an early wake-up.
				synchronized (mBinder) {
					try {
						mBinder.wait(Math.max(1, endTime - System.currentTimeMillis()));
					} catch (Exception e) {
					}
				}
			}
			// Stopping leads to onDestroy, and onDestroy arms the next alarm.
			NotificationAlarmService.this.stopSelf();
		}
	};

	/**
	 * Handed out by onBind; its onTransact only defers to the default Binder handling.
	 */
	private final IBinder mBinder = new Binder() {
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			return super.onTransact(code, data, reply, flags);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
		
	/**
	 * removePastSchedule runs first so the one-off that just fired is cleared and saved before
	 * onDestroy chooses the next alarm.
	 */
	public void createNotification(){
		removePastSchedule();
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(R.drawable.icon,"", System.currentTimeMillis());
        // Auto-cancel removes the notification once it is tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        Intent notificationIntent = new Intent(this, MyQuranKids.class);
        // Tapping opens MyQuranKids. Because the request code and flags are 0, an existing
        // matching PendingIntent is reused.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        notification.contentIntent = contentIntent;

        notification.defaults |= Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
        
        try {
        	// The sound URI points at the raw resource bismillah in this package. If the package
        	// lookup fails, the notification keeps only the default vibration and lights.
        	PackageInfo p = getPackageManager().getPackageInfo(getPackageName(), 0);
        	String URI = "android.resource://" + p.packageName + "/raw/" + "bismillah";
        	Log.w("SCHEDULE SERVICE ", "URI = " + URI);
        	notification.sound = Uri.parse(URI);
        } catch (PackageManager.NameNotFoundException e) {
        }
        
        // Posting under ScheduleService.NOTIF_ID (1) replaces any earlier notification with that
        // id instead of stacking a new one.
        mNotificationManager.notify(ScheduleService.NOTIF_ID, notification);
	}
	
   /**
    * Writes the whole list as one JSON object with a schedules array, joining each
    * Schedule.toString() with commas and leaving none after the last. The old value is read only
    * for the log, and commit() writes synchronously. An empty list gives an empty array, which
    * loadSchedule reads back as no schedules.
    */
   public void updateAllSchedule(ArrayList<Schedule> allSchedules) {
	   SharedPreferences pref = getSharedPreferences("SCHEDULE_PREF", Context.MODE_PRIVATE);
	   String allString = pref.getString("SCHEDULE_DATA", "");
	   Log.w("NOTIF ALARM SERVICE", allString);
	   String jsonfile = "{ \"schedules\": [";
	   for(int i=0; i<allSchedules.size(); i++){
		   Schedule entity = allSchedules.get(i);
		   Log.w("SAVING SCHEDULE ", entity.simpleString());
		   jsonfile += entity.toString();
		   if(i < allSchedules.size()-1)
			   jsonfile += ",";
	   }
	   jsonfile += " ]\n }";
	   SharedPreferences.Editor edit = pref.edit();
	   edit.putString("SCHEDULE_DATA", jsonfile);
	   edit.commit();
   }
   /**
    * Clears the list first. An empty stored value makes the JSONObject constructor throw; the
    * exception is caught and the list stays empty. A malformed entry stops the loop, and the
    * entries read before it are kept.
    */
   public void loadSchedule(){
	   schedules.clear();
	   SharedPreferences pref = getSharedPreferences("SCHEDULE_PREF", Context.MODE_PRIVATE);
	   String jsonString = pref.getString("SCHEDULE_DATA", "");
	   Log.w("LOADING SERVICE", jsonString);
	   try {
		   JSONObject jsonObj = new JSONObject(jsonString);
		   JSONArray jsonArr = jsonObj.getJSONArray("schedules");
		   for(int i=0; i<jsonArr.length(); i++){
			   JSONObject jsonObject = jsonArr.getJSONObject(i);
			   Schedule schedule = new Schedule(jsonObject);
			   schedules.add(schedule);
		   }
	   } catch (JSONException je) {
		   je.printStackTrace();
	   }
   }
   
   /**
    * Tries today and the next seven days in turn, each day's schedules in time-of-day order, and
    * returns the epoch milliseconds of the first accepted one, seconds set to 0, or 0 if none.
    */
   public long getNextSchedule(Calendar cal){
	   // Loads only when the list is empty, so a caller that needs fresh data calls loadSchedule
	   // first, as onDestroy does.
	   if(schedules == null || schedules.size() <= 0)
		   loadSchedule();
	   
	   Calendar todayCal = Calendar.getInstance();
	   int hour = todayCal.get(Calendar.HOUR_OF_DAY);
	   int minute = todayCal.get(Calendar.MINUTE);
	   // Current minute of day, e.g. 14:25 gives 14 * 60 + 25 = 865.
	   int minutes = hour * 60 + minute;
	   int totalminutes = 0; 
	   Log.w("ScheduleService", "cal : " + cal.get(Calendar.DAY_OF_MONTH));
	   Log.w("ScheduleService", "today : " + todayCal.get(Calendar.DAY_OF_MONTH));
	   boolean found = false;
	   long nextlong = 0;
	   // Sorting by time of day makes the first match within a day the earliest one.
	   Collections.sort(schedules);
	   // Days 0 to 7 cover eight days. Example: at Wednesday 10:00 (600), a schedule flagged only
	   // for Wednesday at 08:00 (480) fails on day 0 and is found on day 7, the next Wednesday.
	   for(int day=0; day<=7 && !found; day++){
		   for(int index=0; index<schedules.size() && !found; index++){
			   Schedule scheduleEntity = schedules.get(index);
			   if(!scheduleEntity.isActive)
				   continue;
			   // value is only logged; isRepeat and isEveryday play no part in the match below.
			   String value = scheduleEntity.hour + "," + scheduleEntity.minute + "," + (scheduleEntity.isRepeat ? "true" : "false") 
					   + "," + (scheduleEntity.isEveryday ? "true" : "false")
					   + "," + (scheduleEntity.isMonday ? "true" : "false") 
					   + "," + (scheduleEntity.isTuesday ? "true" : "false")
					   + "," + (scheduleEntity.isWednesday ? "true" : "false") 
					   + "," + (scheduleEntity.isThursday ? "true" : "false")
					   + "," + (scheduleEntity.isFriday ? "true" : "false") 
					   + "," + (scheduleEntity.isSaturday ? "true" : "false")
					   + "," + (scheduleEntity.isSunday ? "true" : "false");
			   Log.v("ScheduleService", "sch value : " + value);
			   // totalminutes stays -1 unless a day flag matches cal's weekday.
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
			   
			   // Accept a schedule flagged for cal's weekday when its minute of day is later than now,
			   // or cal is already a later day. Example: now 07:30 (450), a today-flagged 08:00 (480)
			   // gives 480 > 450, so today 08:00.
			   if(totalminutes >= 0 && (totalminutes > minutes || cal.getTimeInMillis() > todayCal.getTimeInMillis())){
				   found = true;
			   
				   // Only hour, minute and second are replaced; MILLISECOND keeps whatever value
				   // cal already had.
				   cal.set(Calendar.HOUR_OF_DAY, scheduleEntity.hour);
				   cal.set(Calendar.MINUTE, scheduleEntity.minute);
				   cal.set(Calendar.SECOND, 0);
			   
				   nextlong = cal.getTimeInMillis();
				   break;
			   }
		   }
		   // Advancing keeps cal's time of day, so from day 1 on cal is later than todayCal and
		   // any flagged schedule is accepted whatever its minute. Example: at Friday 21:00, a
		   // Monday 06:00 schedule is reached on day 3 and gives Monday 06:00:00.
		   if(!found)
			   cal.add(Calendar.DAY_OF_MONTH, 1);
	   }
		   return nextlong;
   }
   
   /**
    * remove all the past schedule date, if no repeat on it, 
    * only which the time is before now
    */
   public void removePastSchedule(){
	   // Reloads so the work starts from what is stored, not from the in-memory list.
	   loadSchedule();
	   Calendar todayCal = Calendar.getInstance();
	   Collections.sort(schedules);
	   for(int index=0; index<schedules.size(); index++){
		   Schedule scheduleEntity = schedules.get(index);
		   // Repeating and inactive schedules are left untouched.
		   if(scheduleEntity.isRepeat || !scheduleEntity.isActive)
			   continue;
		   Log.w("ScheduleService", "sch value : " + scheduleEntity.simpleString());
	   
		   boolean isToday = false;
		   switch(todayCal.get(Calendar.DAY_OF_WEEK)){
		   case Calendar.MONDAY : isToday = scheduleEntity.isMonday;    
		   break;
		   case Calendar.TUESDAY : isToday = scheduleEntity.isTuesday;
		   break;
		   case Calendar.WEDNESDAY : isToday = scheduleEntity.isWednesday;
		   break;
		   case Calendar.THURSDAY : isToday = scheduleEntity.isThursday;
		   break;
		   case Calendar.FRIDAY : isToday = scheduleEntity.isFriday;
		   break;
		   case Calendar.SATURDAY : isToday = scheduleEntity.isSaturday;
		   break;
		   case Calendar.SUNDAY : isToday = scheduleEntity.isSunday;
		   break;
		   }
		   if(isToday){
			   int itemminute = scheduleEntity.hour * 60 + scheduleEntity.minute;
			   int currentminute = todayCal.get(Calendar.HOUR_OF_DAY) * 60 + todayCal.get(Calendar.MINUTE);
			   // At or after the schedule's minute (e.g. now 08:00 = 480 for an 08:00 schedule),
			   // today's flag is cleared and isEveryday is dropped. The one-off then no longer
			   // matches today, while its other day flags stay.
			   if(currentminute >= itemminute){
				   switch(todayCal.get(Calendar.DAY_OF_WEEK)){
				   case Calendar.MONDAY : scheduleEntity.isMonday = false;    
				   break;
				   case Calendar.TUESDAY : scheduleEntity.isTuesday = false;
				   break;
				   case Calendar.WEDNESDAY : scheduleEntity.isWednesday = false;
				   break;
				   case Calendar.THURSDAY : scheduleEntity.isThursday = false;
				   break;
				   case Calendar.FRIDAY : scheduleEntity.isFriday = false;
				   break;
				   case Calendar.SATURDAY : scheduleEntity.isSaturday = false;
				   break;
				   case Calendar.SUNDAY : scheduleEntity.isSunday = false;
				   break;
				   }
				   scheduleEntity.isEveryday = false;
			   }
		   }
	   }
	   // Saves every schedule, changed or not.
	   updateAllSchedule(schedules);
   }
};
