/*
 * Cordova plugin whose "i" action takes the first argument as a message and passes it, together
 * with a log folder under external storage, to a LogThread runnable on a new thread, so that work
 * runs off the calling thread. The callback succeeds at once, before LogThread runs, and also when
 * no storage path is found, in which case nothing is started.
 */
package com.brataren.brillion.wifi.plugins;

import android.os.Environment;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class FileLogger extends CordovaPlugin {
	
	/*----------------------------------------------------------------
	 * CONSTANTS
	 *---------------------------------------------------------------*/
	private final String TAG = "[PGP]FileLoggerPlugin";
	/*----------------------------------------------------------------
	 * ENUMS
	 *---------------------------------------------------------------*/
	public enum Level {
		NONE,
		NORMAL,
		VERBOSE
	}
	/**
	 * Constructor Stub
	 */
	public FileLogger(){}
	/*----------------------------------------------------------------
	 * PUBLIC METHODS
	 *---------------------------------------------------------------*/
	@Override
	public boolean execute(String action, JSONArray data,
			CallbackContext callbackContext) throws JSONException {
		boolean response = false;
		
		if(action.equals("i")){
			// getString(0) throws JSONException when the array is empty, and that exception
			// propagates out of execute.
			String message = data.getString(0);
			String path = Environment.getExternalStorageDirectory().getPath();
			if(path == null || path.isEmpty()){
				// Could not get SD card path
			}else{
				// For example, a storage path of /sdcard becomes /sdcard/Download/Mobile3_log/,
				// trailing slash included, as handed to LogThread.
				path += "/Download/Mobile3_log/";
				Thread logThread = new Thread(new LogThread(message, path), "logThread");
				logThread.start();
			}
			callbackContext.success();
			response = true;
		}else{
			// there were no actions requested
		}
		
		return response;
	}
}
