/*
 * Holds app-wide prayer settings in one lazily created instance, reads and writes them through a
 * shared preferences file, and can fill a static list of time zones from a bundled asset.
 * getSettings2 copies the stored values into the public fields, and saveSettings writes back only
 * the time zone, the two method constants, the coordinates and the adzan flag. Until getSettings2
 * runs, the fields hold their initial values.
 */
package com.calvirio.apps.myqurankids;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONObject;

public class GlobalVariables {
	private static GlobalVariables instance = null;
	public static  String tag = "JadwalSholatGlobal";
	public static final String FAJR= "fajr";
	public static final String DHUHR= "dhuhr";
	public static final String ASR= "asr";
	public static final String MAGHRIB= "magrib";
	public static final String ISHA= "isha";
	public static final String IMSA= "imsa";
	public String todayPrayersTime;
	public String tomorrowPrayersTime;
	public final int calculationMethod = 5;
	public final int juristicMethod = 0;
	public double longitude = 106.826908;
	public double latitude = -6.17503;
	public static  String removeAdsIAP="qurankid_ina_paid";
	
	private static final String PREFS_NAME = "Cocos2dxPrefsFile";
	
	public int fajr =1;
	public int dhuhr =1;
	public int asr=1;
	public int maghrib=1;
	public int isha=1;
	
	public int timeZone=58;
	public boolean adzanNotif=false;
	
	public void getSettings2(Context context) 
	{
		Log.w("getSettings2", "in");
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Defaults to 7 when nothing is stored, and timeZoneVal keeps the same value as a double.
		timeZone = prefs.getInt("timeZone",7);
		timeZoneVal = timeZone;
		// Each notification switch defaults to on and is kept as an int: 1 for on, 0 for off.
		fajr = prefs.getBoolean("shubuhNotif",true)?1:0;
		dhuhr = prefs.getBoolean("dzuhurNotif",true)?1:0;
		asr = prefs.getBoolean("asharNotif",true)?1:0;
		maghrib = prefs.getBoolean("magribNotif",true)?1:0;
		isha = prefs.getBoolean("isyaNotif",true)?1:0;
		// Coordinates are stored as floats, so the values read back carry only float precision.
		latitude= prefs.getFloat("latitude",-6.122312f);
		longitude= prefs.getFloat("longitude",103.1216f);
		todayPrayersTime = prefs.getString("todayPrayersTime","");
		tomorrowPrayersTime = prefs.getString("tomorrowPrayersTime","");
		adzanNotif  = prefs.getBoolean("adzanNotif",false);
		Log.w(tag, "timeZone:"+timeZone+" calculationMethod:"+this.calculationMethod+" juristicMethod:"+this.juristicMethod+"");
		
	}
	 
	public void saveSettings(Context c)
	{
		SharedPreferences preferences = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("timeZone",timeZone);
		editor.putInt("calculationMethod",calculationMethod);
		editor.putInt("juristicMethod",juristicMethod);
		// Narrowed to float so the types match what getSettings2 reads back with getFloat.
		editor.putFloat("latitude",(float)latitude);
		editor.putFloat("longitude",(float)longitude);	
		editor.putBoolean("adzanNotif",adzanNotif);
		// commit writes synchronously, so the values are persisted before the log line runs.
		editor.commit();
		Log.d("GlobalVariable", "saveSettings :  lat/long="+latitude+"/"+longitude);
	} 
	
	public static GlobalVariables getInstance()
	{
		// The first call creates the instance with the no-argument constructor, which does not
		// load time zones.
		if(instance == null)
		{
			instance = new GlobalVariables();
		}
		return instance;
	}
	
	private GlobalVariables()
	{
		
	}
	public double timeZoneVal = 7;
	
	
	public static Context context;
	private GlobalVariables(Context c)
	{
		context = c;
		loadTimezones(c);
	}
	public static JSONObject jsonObj = null;
	public static ArrayList<TimeZoneEntity> timeZoneArray = new ArrayList<TimeZoneEntity>();
	 
	
	public void loadTimezones(Context ctx)
	{
		timeZoneArray.clear();
		AssetManager mngr = ctx.getAssets();
		try
		{
			InputStream ims = mngr.open("timezones.dat");
			// The buffer only sets the chunk size per read; the loop appends chunks until read
			// returns -1, so larger files are still read whole.
			byte [] bs =  new byte[400000];
			int read = -1;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			while ((read = ims.read(bs)) != -1){
				bos.write(bs, 0, read);
			}
			ims.close();
			// Bytes are decoded with the platform default charset.
			String result = new String(bos.toByteArray());
			bos.close();
			String [] rows = result.split("\n");
			for(int i=0;i<rows.length;i++)
			{
				String [] col = rows[i].split(",");
				// Each line must be "name,offset". A line without a comma or a non-numeric offset
				// throws, which ends the loop but keeps the rows already added.
				timeZoneArray.add(new TimeZoneEntity(col[0], Float.parseFloat(col[1])));
			}
		}catch(Exception e)
		{
			Log.e("loadTimezones", "loadTimezones error : "+e.getMessage());
		};
	}
	
	 
}
