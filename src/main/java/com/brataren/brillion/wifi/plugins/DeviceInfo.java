/*
 * Cordova plugin that returns Build.MODEL for "getModel" and Build.MANUFACTURER for
 * "getManufacturer" as success strings; any other action returns false, so Cordova reports it as
 * invalid.
 */
package com.brataren.brillion.wifi.plugins;

import android.os.Build;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/** 
 * Gets the various information about the current android device
 * 
 */
public class DeviceInfo extends CordovaPlugin {

	private static final String TAG = "DEVICEINFO";

	/**
	 * Constructor stub.
	 */
	public DeviceInfo() {

	}
	/**
	 * Executes the device information request from the JavaScript.
	 */
	@Override
	public boolean execute(String action, JSONArray data, 
			CallbackContext callbackContext) throws JSONException {
		// Starts true and is cleared only in the fallback branch.
		boolean result = true;

		if(action.equals("getModel")){
			callbackContext.success(Build.MODEL);
		}else if(action.equals("getManufacturer")){
			callbackContext.success(Build.MANUFACTURER);
		}else{
			result = false;
		}

		return result;
	}
}
