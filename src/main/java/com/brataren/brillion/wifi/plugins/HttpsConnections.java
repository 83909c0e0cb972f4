/*
 * Cordova plugin that, for the "send" action while the app is in the foreground, passes the
 * action, arguments and callback to an httpsThread runnable on a new thread and returns at once,
 * so results reach JavaScript only through that callback. When another app's activity is on top,
 * it returns true without starting anything or calling back.
 */
package com.brataren.brillion.wifi.plugins;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.List;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Sends HTTPS requests on a worker thread.
 */
public class HttpsConnections extends CordovaPlugin{

	/**
	 * Executes the send request from the JavaScript.
	 */
	@Override
	public boolean execute(String action, JSONArray args,
			final CallbackContext callbackContext) throws JSONException {	
		// do not do anything if the app is in background
		if(isAppInBackground()){
			return true;
		}else{
			if(action.equals("send")){
				Thread httpsThread = new Thread(new httpsThread(action, args, callbackContext), "httpsConnectionsThread");
				httpsThread.start();
				return true;
			}else{
				// an action we do not recognize
				return false;
			}
		}
	}
	
	/**
	 * Checks if the app is in background.
	 * @return - true if in background else false.
	 */
	private boolean isAppInBackground(){
		// Looks only at the top task; an empty task list is treated as foreground.
		ActivityManager am = (ActivityManager)cordova.getActivity().getSystemService(Context.ACTIVITY_SERVICE);
		List <ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
		if(list.isEmpty() == false){
			ComponentName compName = list.get(0).topActivity;
			if(compName.getPackageName().equals(this.cordova.getActivity().getPackageName()) == false){
				return true;
			}
		}
		return false;
	}
}
