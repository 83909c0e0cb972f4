/*
 * Cordova plugin that answers the JavaScript "getVersion" action with the installed package's
 * versionName, read through the PackageManager of the hosting activity; any other action is
 * declined.
 */
package com.brataren.brillion.wifi.plugins;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Returns the android application version to the JS in the android project manifest. 
 * 
 */
public class AppInfo extends CordovaPlugin {

	/**
	 * Executes the element request from the JavaScript.
	 */
	@Override
	public boolean execute(String action, JSONArray data,
			CallbackContext callbackContext) throws JSONException {	

		if(action.equals("getVersion")) {
			getVersion(callbackContext);
			return true;
		}
		
		// Returning false makes Cordova report the action as invalid, and no callback is sent.
		return false;
	}

	/**
	 * Returns the version name key in the manifest as string.
	 * 
	 * @param ctx - Callback to the JavaScript.
	 */
	private void getVersion(CallbackContext ctx) {
		String packageName = cordova.getActivity().getPackageName();
		PackageManager manager = cordova.getActivity().getPackageManager();
		// Fallback sent when the package lookup throws NameNotFoundException, since the empty
		// catch leaves this value in place.
		String version = "unknown";
		try {
			PackageInfo info = manager.getPackageInfo(packageName, 0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {}
		ctx.success(version);
	}
}
