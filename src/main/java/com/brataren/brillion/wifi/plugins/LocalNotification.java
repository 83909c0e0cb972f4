/*
 * Schedules and cancels one-shot alarms for the web layer. "start" parses a JSON string argument,
 * builds a broadcast to LocalNotificationReceiver that carries the message text, and sets an alarm
 * that many seconds ahead. "stop" cancels that alarm. PendingIntents are kept in a map keyed by
 * the caller's id, so stop only finds ids started earlier through this plugin instance.
 */
package com.brataren.brillion.wifi.plugins;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LocalNotification extends CordovaPlugin {
	private final String TAG = "[PGP] LocalNotificationPlugin";
	/**
	 * Filled by start and read by stop. It is created on the first execute, so it lasts only as
	 * long as this plugin instance.
	 */
	private HashMap<String, PendingIntent> pendingIntents = null;

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		
		if (pendingIntents == null)
			pendingIntents = new HashMap<String, PendingIntent>();
		

		AlarmManager am = (AlarmManager) this.cordova.getActivity()
				.getSystemService(Context.ALARM_SERVICE);

		if (action.equals("start")) {
			JSONObject jsonData = (JSONObject) new JSONTokener(
					args.getString(0)).nextValue();

			// The delay is in seconds. A missing key gives 0, which sets the alarm for the current
			// time.
			int scheduleTime = jsonData.optInt("scheduletime", 0);
			String message = jsonData.optString("body", "");
			String id = jsonData.optString("id", "");
			
			if (pendingIntents.size() > 0)
				pendingIntents.remove(id);
			
			Intent intent = new Intent(this.cordova.getActivity(),
					LocalNotificationReceiver.class);
			intent.putExtra("message", message);

			// The request code comes from convertId. The four timer names map to 1–4, and every
			// other id maps to 0, so those ids share one request code. A timer started again
			// carries its new message.
			PendingIntent sender = PendingIntent.getBroadcast(
					this.cordova.getActivity(), convertId(id), intent, PendingIntent.FLAG_UPDATE_CURRENT);
			pendingIntents.put(id, sender);
			
			// Seconds become milliseconds from now: 90 gives 90000 ms. RTC_WAKEUP wakes the device
			// when the alarm fires.
			am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
					+ (scheduleTime * 1000), sender); // seconds

			callbackContext.success("OK");
			
		} else if (action.equals("stop")) {
			JSONObject jsonData = (JSONObject) new JSONTokener(args.getString(0)).nextValue();
			String id = jsonData.optString("id", "");
			
			// An id never started, or one already stopped, gets "error".
			if (!pendingIntents.containsKey(id)) {
				callbackContext.error("error");
			} else {
				PendingIntent sender = pendingIntents.remove(id);
				am.cancel(sender);
				
				callbackContext.success("OK");
			}
		} else if (action.equals("update")) {
			
		}
		// Every action, including update and any unknown name, is reported as handled.
		return true;
	}
	
	/**
	 * Gives the four named timers fixed request codes; see the comment in start.
	 */
	private int convertId(String id) {
		return id.equals("upperCookTimer") ? 1 : id.equals("lowerCookTimer") ? 2 : 
			id.equals("upperDisplayTimer") ? 3 : id.equals("lowerDisplayTimer") ? 4 : 0;
	}
}
