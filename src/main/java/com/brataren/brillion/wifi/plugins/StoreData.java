/*
 * Gives the web layer string storage in a private SharedPreferences file. getData, setData and
 * deleteData each parse their first argument as a JSON string holding "key", plus "value" for
 * setData, and all three share one file. removeAllCookies clears the WebView cookies. An
 * unrecognized action returns false.
 */
package com.brataren.brillion.wifi.plugins;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * String key/value storage in the private SharedPreferences file "storeData".
 */
public class StoreData extends CordovaPlugin
{

	public StoreData()
	{
	}

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException
	{
		if (action.equals("getData"))
		{ 
			JSONObject result;
			try
			{		
				result = new JSONObject();
				SharedPreferences pref = cordova.getActivity().getSharedPreferences("storeData", Context.MODE_PRIVATE);	
				JSONObject jsonData = (JSONObject) new JSONTokener(args.getString(0)).nextValue();
				
				String key = jsonData.optString("key", "");
				
				// A missing key parses to "". getData rejects it here, but setData and deleteData
				// accept it.
				if(key.equals("")){
					callbackContext.error("Key is mismatched");
				} else{
					String value = pref.getString(key, "");
					// A stored empty string cannot be told apart from an absent key, and both give
					// the "empty" error.
					if(value.equals("")){
						callbackContext.error("empty");
					}else{
						result.put(key, value); 
						// Success carries the bare value, not a JSON object.
						callbackContext.success(value);
					}
				}
			}
			catch (JSONException e)
			{
				callbackContext.error("json error");
			}

		} else if(action.equals("setData")){
			try{
				SharedPreferences pref = cordova.getActivity().getSharedPreferences("storeData", Context.MODE_PRIVATE);	
				SharedPreferences.Editor editor = pref.edit();
				
				JSONObject jsonData = (JSONObject) new JSONTokener(args.getString(0)).nextValue();
				
				String key = jsonData.optString("key", "");
				// A missing key or value falls back to the empty string, so the value is stored
				// under or as "".
				String value = jsonData.optString("value", "");
				editor.putString(key, value);
				// commit writes synchronously before success is reported, so a following getData
				// sees the value.
				editor.commit();				
				callbackContext.success("success");
			}catch (JSONException e)
			{
				callbackContext.error("json error");
			}
			
		} else if(action.equals("deleteData")){
			try{
				SharedPreferences pref = cordova.getActivity().getSharedPreferences("storeData", Context.MODE_PRIVATE);	
				SharedPreferences.Editor editor = pref.edit();
				
				JSONObject jsonData = (JSONObject) new JSONTokener(args.getString(0)).nextValue();
				
				String key = jsonData.optString("key", "");
				editor.remove(key);
				editor.commit();				
				callbackContext.success("success");
			}catch (JSONException e)
			{
				callbackContext.error("json error");
			}
		} else if(action.equals("removeAllCookies")){
			// This action sends no callback.
			CookieManager.getInstance().removeAllCookie();
		} else
			return false;
		
		return true;
	}

}
