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
		boolean result = true;

		if(action.equals("getModel")){
			String android_version_name = Build.MODEL;
			callbackContext.success(android_version_name);
		}else if(action.equals("getManufacturer")){
			String android_manufacturer = Build.MANUFACTURER;
			callbackContext.success(android_manufacturer);
		}else{
			result = false;
		}

		return result;
	}
}
