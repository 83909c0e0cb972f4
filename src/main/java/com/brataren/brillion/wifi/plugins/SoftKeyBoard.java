package com.brataren.brillion.wifi.plugins;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 
 * This plugin shows or hides the soft keyboard for the web view.
 *
 */
public class SoftKeyBoard extends CordovaPlugin {
	
	// Constant Defines
	private static final String TAG = "SOFTKEYBOARD";
	
	/**
	 * Executes the request.
	 *
	 * @param action 			The action to execute.
	 * @param args 				JSONArry of arguments for the plugin.
	 * @param callbackContext	The callback context used when calling back into JavaScript.
	 * @return 					Whether the action was recognized.
	 */
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		
		// Unknown actions return false, so Cordova reports an invalid action. Show and hide send
		// no callback result.
		boolean retval = true;
		

		if (action.equals("show")) {
			showKeyBoard();
		}
		else if(action.equals("hide")){
			hideKeyBoard();
		}
		else{
			retval = false;
		}

		return retval;
	}


	public void showKeyBoard() {
		InputMethodManager mgr = (InputMethodManager)this.cordova.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_IMPLICIT marks the request as not coming directly from the user.
		mgr.showSoftInput(this.webView, InputMethodManager.SHOW_IMPLICIT);
	}
	
	public void hideKeyBoard() {
		InputMethodManager mgr = (InputMethodManager)this.cordova.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Flags 0 set neither HIDE_IMPLICIT_ONLY nor HIDE_NOT_ALWAYS.
		mgr.hideSoftInputFromWindow(this.webView.getWindowToken(),0);
	}
}
