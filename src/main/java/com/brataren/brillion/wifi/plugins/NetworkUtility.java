/*
 * Reports the device's network state to the web layer and pushes changes to one subscriber. The
 * fields hold the last snapshot of status, IP, router MAC and SSID. getConnectionInfo refreshes
 * them by setting the status and then calling getLocalIpAddress and getRouterInfo. initialize
 * registers a connectivity receiver that refreshes the snapshot and sends it through the kept
 * callback saved by subscribeNetworkStatus; while the app is paused it only records that something
 * changed, and onResume sends a fresh snapshot. The other actions answer once from a fresh read.
 */
package com.brataren.brillion.wifi.plugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NetworkUtility extends CordovaPlugin {
	private final String TAG = "[PGP] NetworkUtilityPlugin";
	private final String NO_CONNECTION = "No_Connection";
	private final String CELL_CONNECTION = "Cell_Connection";
	private final String WIFI_CONNECTION = "WiFi_Connection";
	
	/**
	 * The snapshot fields start as "None" and each refresh overwrites them. getNetworkInformation
	 * also strips the quotes from the SSID field in place.
	 */
	String currentNetworkStatus = "None";
	String currentIPAddress = "None";
	String currentRouterMacAddress = "None";
	String currentRouterSSID = "None";
	/**
	 * Set by onPause and cleared by onResume. While it is true, connectivity broadcasts are not
	 * forwarded.
	 */
	Boolean isPaused = false;
	/**
	 * Records a connectivity change made while paused. The flag is written into the JSON before it
	 * is cleared, so the first update after resuming reports true.
	 */
	Boolean isNetworkSwitchedInPaused = false;
	/**
	 * Only the latest subscriber is kept, because each subscribeNetworkStatus replaces it. Pushes
	 * are skipped while it is null.
	 */
	public CallbackContext subscribeNetworkStatusCallback = null;
	BroadcastReceiver receiver;
	
	@Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		
		IntentFilter intentFilter = new IntentFilter(); 
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);			
			
		// The receiver is registered once per plugin instance, and onDestroy unregisters it.
		if (receiver == null) {
			receiver = new BroadcastReceiver() {
				public void onReceive(Context context, android.content.Intent intent) {
					getConnectionInfo();
					JSONObject result = new JSONObject();
							try
							{
								result.put("status", currentNetworkStatus);
								result.put("SSID", currentRouterSSID);
								result.put("localIPAddress", currentIPAddress);
								result.put("routerMacAddress", currentRouterMacAddress);
								result.put("isNetworkSwitchedInPaused", isNetworkSwitchedInPaused);
							} catch (JSONException e)
							{
								PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, "JSONException occurred");
								pluginResult.setKeepCallback(true);
								if (subscribeNetworkStatusCallback != null)
									subscribeNetworkStatusCallback.sendPluginResult(pluginResult);
							}
					
					// While paused, the change is remembered instead of sent, and the app receives
					// it through onResume.
					if (!isPaused) {
						if (isNetworkSwitchedInPaused) {
							isNetworkSwitchedInPaused = false;
						}

						PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
						// Keeping the callback lets the same JavaScript callback receive every
						// later update.
						pluginResult.setKeepCallback(true);
						if (subscribeNetworkStatusCallback != null)
							subscribeNetworkStatusCallback.sendPluginResult(pluginResult);
					} else
						isNetworkSwitchedInPaused = true;
				}
			};
			cordova.getActivity().registerReceiver(receiver, intentFilter);
		}
		
	}
	
	@Override
	public void onResume(boolean multitasking) {
		// The pause is cleared before the refresh so that later broadcasts are forwarded again.
		isPaused = false;
		getConnectionInfo();
		JSONObject result = new JSONObject();
		try
		{
			result.put("status", currentNetworkStatus);
			result.put("SSID", currentRouterSSID);
			result.put("localIPAddress", currentIPAddress);
			result.put("routerMacAddress", currentRouterMacAddress);
			result.put("isNetworkSwitchedInPaused", isNetworkSwitchedInPaused);
		} catch (JSONException e)
		{
			PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, "JSONException occurred");
			pluginResult.setKeepCallback(true);
			if (subscribeNetworkStatusCallback != null)
				subscribeNetworkStatusCallback.sendPluginResult(pluginResult);
		}
		
		if (isNetworkSwitchedInPaused) {
			isNetworkSwitchedInPaused = false;
		}
		
		PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
		pluginResult.setKeepCallback(true);
		if (subscribeNetworkStatusCallback != null)
			subscribeNetworkStatusCallback.sendPluginResult(pluginResult);
	}
	
	@Override
	public void onPause(boolean multitasking) {
		isPaused = true;
	}
	
	@Override
	public void onDestroy() {
		cordova.getActivity().unregisterReceiver(receiver);
	}

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		if (action.equals("getNetworkInformation")){
			getNetworkInformation(callbackContext);
		}
		else if (action.equals("getLocalIp")) {
			getLocalIP(callbackContext);
		} else if (action.equals("getConnectionStatus")) {
			getConnectionStatus(callbackContext);
		} else if (action.equals("subscribeNetworkStatus")) {
			subscribeNetworkStatus(callbackContext);
		} 
		else if (action.endsWith("isReachable")) {
			isReachableTo(callbackContext,args);
		}
		else {
			// an unknown action: the host reports it as invalid
			return false;
		}
		
		return true;
	}
	
	private void isReachableTo(CallbackContext callbackContext, JSONArray args) {
		try
		{
			JSONObject jsonData = (JSONObject) new JSONTokener(
					args.getString(0)).nextValue();
			
			String ipAddr = jsonData.getString("ipAddress");
			if (ipAddr != null) {
				// Resolves a host name or a literal address, then probes it with a 3000 ms
				// timeout. Any failure, including a missing ipAddress key, goes to the generic
				// error.
				InetAddress ip = InetAddress.getByName(ipAddr);
				byte[] bytes = ip.getAddress();
				if (InetAddress.getByAddress(bytes).isReachable(3000)) {
					callbackContext.success();
				} else
					callbackContext.error("Cannot reachable");
			} else {
				callbackContext.error("ip address is null");
			}
		} catch (Exception ex) {
			callbackContext.error("Exception occurred!");
		}
	}
	
	private void getNetworkInformation(CallbackContext callbackContext){
    	try{
    		JSONObject result = new JSONObject();
    		//get ssid
    		getRouterInfo();
    		
    		if (currentRouterSSID != null ){
				// WifiInfo.getSSID can wrap the name in double quotes. The leading and trailing
				// quote are removed, so "\"Home\"" becomes Home.
				if(currentRouterSSID.startsWith("\"")){
					currentRouterSSID = currentRouterSSID.substring(1, currentRouterSSID.length()); 
				}
				if( currentRouterSSID.endsWith("\"")){
					currentRouterSSID = currentRouterSSID.substring(0, currentRouterSSID.length()-1);
				}
			}
    		//get bssid
    		if (currentRouterSSID != null && !currentRouterSSID.equals(""))
    		{
    			result.put("SSID", currentRouterSSID);
        		result.put("BSSID", currentRouterMacAddress);
    		} 
    		callbackContext.success(result);
    	} catch (SecurityException ex){
    		callbackContext.error("SecurityException occurred");
    	} catch (JSONException ex){
    		callbackContext.error("JSONException occurred");
    	}
	}
	
	public void subscribeNetworkStatus(CallbackContext callbackContext) {
		// The callback is stored first so that connectivity broadcasts can push to it. This first
		// snapshot has no isNetworkSwitchedInPaused field.
		subscribeNetworkStatusCallback = callbackContext;
		getConnectionInfo();
		JSONObject result = new JSONObject();
		try {
			result.put("status", currentNetworkStatus);
			result.put("SSID", currentRouterSSID);
			result.put("localIPAddress", currentIPAddress);
			result.put("routerMacAddress", currentRouterMacAddress);				
		} catch (JSONException e) {
			PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, "JSONException occurred");
			pluginResult.setKeepCallback(true);
			callbackContext.sendPluginResult(pluginResult);
		}
		
		PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
		pluginResult.setKeepCallback(true);
		callbackContext.sendPluginResult(pluginResult);
	}
	
	public void getLocalIP(CallbackContext callbackContext) {
		// Refreshes only the IP field, and sends "None" when Wi-Fi reports no address.
		getLocalIpAddress();
		callbackContext.success(currentIPAddress);

	}

	public void getConnectionStatus(CallbackContext callbackContext) {	
		getConnectionInfo();
		JSONObject result = new JSONObject();
		try {
			result.put("status", currentNetworkStatus);
			result.put("SSID", currentRouterSSID);
			result.put("localIPAddress", currentIPAddress);
			result.put("routerMacAddress", currentRouterMacAddress);				
		} catch (JSONException e) {
			PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, "JSONException occurred");
			callbackContext.sendPluginResult(pluginResult);
		}
		
		PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
		callbackContext.sendPluginResult(pluginResult);
	}
	
	private void getRouterInfo() {
		WifiManager wManager = (WifiManager) this.cordova.getActivity()
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wInfo = wManager.getConnectionInfo();
		
		String ssid = wInfo.getSSID();
		String bssid = wInfo.getBSSID();
		
		if (ssid != null)
			currentRouterSSID = ssid;
		else
			currentRouterSSID = "None";

		if (bssid != null)
			currentRouterMacAddress = bssid;
		else
			currentRouterMacAddress = "None";

	}

	private void getLocalIpAddress() {
		WifiManager wManager = (WifiManager) this.cordova.getActivity()
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wInfo = wManager.getConnectionInfo();
		
		int ipAddress = wInfo.getIpAddress();

		// WifiInfo gives the IPv4 address as an int with the first octet in the low byte, so the
		// octets are read from low to high: 0x0101A8C0 gives 192.168.1.1. Zero means there is no
		// address.
		if (ipAddress != 0)
			currentIPAddress = String.format("%d.%d.%d.%d",
					(ipAddress & 0xff), (ipAddress >> 8 & 0xff),
					(ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));
		else
			currentIPAddress = "None";
	}
	
	private void getConnectionInfo() {
		ConnectivityManager connManager = (ConnectivityManager) this.cordova.getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		// Mobile wins when both are connected. The Wi-Fi state is checked only when mobile is not
		// connected.
		if (mobile  != null && mobile.isConnected())
			currentNetworkStatus = CELL_CONNECTION;
		else if (wifi.isConnected())
			currentNetworkStatus = WIFI_CONNECTION;
		else
			currentNetworkStatus = NO_CONNECTION;

		// The IP and router fields come from WifiManager whichever status was chosen.
		getLocalIpAddress();
		getRouterInfo();
	}
}
