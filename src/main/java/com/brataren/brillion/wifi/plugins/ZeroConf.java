/*
 * A Cordova plugin that uses JmDNS multicast DNS to find HTTP and HTTPS services whose names start
 * with SERVICE_NAME and returns the first one that answers a reachability probe. A "start" call
 * parses its options, then schedules a delayed StartBonjourTask and an overall TimeoutTimerTask.
 * The delayed task takes a multicast lock, creates JmDNS on the Wi-Fi address and registers a
 * listener. Resolved services are parsed into availableDevices, and serviceWaitingTimerTask probes
 * them and calls sendUpdate. sendUpdate answers the stored callback and calls closeJmdns, which
 * tears everything down and replays one queued call, so requests run strictly one after another.
 */
package com.brataren.brillion.wifi.plugins;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ZeroConf extends CordovaPlugin{
	private final String HTTPS_SERVICE_TYPE = "_https._tcp.local.";
	private final String HTTP_SERVICE_TYPE = "_http._tcp.local.";
	private final String SERVICE_NAME = "gewifi";
	private final String SERVICE_TYPE_ARG = "serviceType";
	private final String STIME_OUT_ARG = "startTimeout"; 
	private final String DTIME_OUT_ARG = "discoverTimeout";
	private final String TAG = "[PGP] ZeroConf";
	
	private JmDNS jmdns;
	private WifiManager.MulticastLock lock;
	private ServiceListener listener;
	private CallbackContext zeroConfCallbackcontext = null;
	private TimeoutTimerTask timeoutTask = null;
	private serviceWaitingTimerTask serviceWaitingTask = null;
	private StartBonjourTask startBonjourTask = null;
	/**
	 * These timers are static and double as busy flags: a non-null delayStartTimer makes execute
	 * queue new calls until closeJmdns clears it.
	 */
	private static Timer timeoutTimer = null;
	private static Timer serviceWaitingTimer = null;
	private static Timer delayStartTimer = null;
	private JSONArray availableDevices = null;
	private JSONArray foundDevice = null;
	private InetAddress inet = null ;
	/**
	 * timeoutValue is the discovery window in seconds; startTimeout is the delay before JmDNS
	 * starts, recomputed in execute.
	 */
	public int timeoutValue = 0, startTimeout = 0;
	private String searchingType = null;
	
	private static final String JSON_KEY_IP_ADDR = "ip";
	private static final String JSON_KEY_PORT_NUM = "port";
	private static final String JSON_KEY_PROTOCOL = "protocol";
	private static final String JSON_KEY_DISPLAY_NAME = "displayName";
	private static final String JSON_KEY_APPVERSION = "appVer";
	private static final String JSON_KEY_BOOTVERSION = "bootVer";
	private static final String JSON_KEY_DCTVERSION = "dctVer";
	private static final String JSON_KEY_MAC_ADDRESS = "macAddress";
	private static final String JSON_KEY_SERIAL_NUMBER = "serial";
	private static final String JSON_KEY_URI = "uri";
	
	/**
	 * Holds BonjourRequest objects deferred while a discovery is running, oldest first.
	 */
	private ArrayList<Object> waitingQueue = null;
	
	
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException{
		// Only one discovery runs at a time. Calls made while jmdns exists, or while a start waits
		// for its delay, are queued, and closeJmdns replays them one by one.
		if (jmdns != null || delayStartTimer != null){
			try{
				waitingQueue.add(new BonjourRequest(action, args, callbackContext));
			}
			catch(Exception e){
				// The error goes to the callback of the discovery already running, not to the
				// caller whose request failed to queue.
				zeroConfCallbackcontext.error("jmdns is still working");
			}
		}
		else if(action.equals("start")){
			String type = args.optString(0);
			if (type != null){
				try {
					zeroConfCallbackcontext = callbackContext;
					// args[0] must be a JSON string with a serviceType key and a numeric
					// discoverTimeout; a missing discoverTimeout yields "", parseInt throws, and
					// the caller gets "argument error".
					JSONObject jsonData = (JSONObject) new JSONTokener(args.getString(0)).nextValue();
					searchingType = jsonData.getString(SERVICE_TYPE_ARG);
					String timeoutValue = jsonData.optString(DTIME_OUT_ARG, "");
					this.timeoutValue = Integer.parseInt(timeoutValue);
					this.startTimeout = jsonData.optInt(STIME_OUT_ARG, 7);
					delayStartTimer = new Timer();
					this.startBonjourTask = new StartBonjourTask();
					// Any startTimeout argument is overwritten. For example, discoverTimeout 20
					// gives a 10 s start delay and a timeout at 30 s, while discoverTimeout 5
					// starts at once and times out at 5 s.
					if (this.timeoutValue == 20)
						this.startTimeout = 10;
					else this.startTimeout = 0;
					delayStartTimer.schedule(startBonjourTask, this.startTimeout * 1000);
					timeoutTimer = new Timer();
					timeoutTask = new TimeoutTimerTask(searchingType);
					timeoutTimer.schedule(timeoutTask,(this.timeoutValue + this.startTimeout) * 1000);
				} catch (JSONException | NumberFormatException e) {
					zeroConfCallbackcontext.error("argument error");
				}
			}
		}
		else if(action.equals("stop")){
			closeJmdns();
			callbackContext.success();
		}
		else return false;
		return true;
	}
	
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView){
		super.initialize(cordova, webView);
		availableDevices = new JSONArray();
		foundDevice = new JSONArray();
		waitingQueue = new ArrayList<Object>();
	}
	
	/**
	 * Called from the JmDNS listener for each resolved or removed service. Only resolved services
	 * whose names match are kept; removals change nothing.
	 */
	public void saveAvailableDevice(final String action, final ServiceInfo info){
		try {
			if(action.equals("added") && info.getName().startsWith(SERVICE_NAME)){
				// Once a matching device appears, the overall timeout is dropped, so
				// serviceWaitingTimerTask's probe decides the outcome.
				if (timeoutTimer != null){
					timeoutTimer.cancel();
					timeoutTimer = null;
				}
				JSONObject result = new JSONObject();
				// Only the first host address of the service is kept.
				result.put(JSON_KEY_IP_ADDR, info.getHostAddresses()[0]);
				result.put(JSON_KEY_PORT_NUM, info.getPort());
				// The test is > 0 because "https" sits at index 1 of "_https._tcp.local.".
				if(info.getType().indexOf("https") > 0){
					result.put(JSON_KEY_PROTOCOL, "https://");
				}else{
					result.put(JSON_KEY_PROTOCOL, "http://");
				}
				result.put(JSON_KEY_DISPLAY_NAME, info.getName());
				String key;
				byte[] textBytes = info.getTextBytes();
				// TXT data of two bytes or fewer is treated as having no entries.
				if (textBytes.length > 2){
					int j = 0, next = 0;  
	                for (int i = 0; i < textBytes.length; i++) {
	                	// Each DNS-SD TXT entry is preceded by its length byte, which ends the entry
	                	// before it. For example, [10]"appVer=1.2" yields an empty key at i=0,
	                	// which is skipped, then "appVer=1.2" at the last byte.
	                	if (i == next || (i + 1) == textBytes.length) {
	                		if (i + 1 == textBytes.length) key = new String(textBytes, j, i + 1 - j);
	                		else key = new String(textBytes, j, i - j);
	                		if(!key.equals("")){
	                			// A limit of 2 keeps any further "=" inside the value; keys other
	                			// than the five listed are ignored.
	                			String temp[] = key.split("=", 2);
	                			if (temp[0].equals(JSON_KEY_APPVERSION)) result.put(JSON_KEY_APPVERSION, temp[1]);
	                			else if(temp[0].equals(JSON_KEY_BOOTVERSION)) result.put(JSON_KEY_BOOTVERSION, temp[1]);
	                			else if(temp[0].equals(JSON_KEY_DCTVERSION)) result.put(JSON_KEY_DCTVERSION, temp[1]);
	                			else if(temp[0].equals(JSON_KEY_SERIAL_NUMBER)) result.put(JSON_KEY_SERIAL_NUMBER, temp[1]);
	                			else if(temp[0].equals(JSON_KEY_URI)) result.put(JSON_KEY_URI, temp[1]);
	                		}
	                		// Masking with 0xff reads the length byte as unsigned, 0 to 255.
	                		if (i == next) next = i + 1 + (textBytes[i] & 0xff);
	                        j = i + 1;
	                    }
	                 }
	            }
				availableDevices.put(result);
			}
		} catch (JSONException e) {
			// A JSON failure ends the whole search with "Not found".
			sendUpdate(false);
		}
	}
	
	/**
	 * Reports the result, cancels the timeout on success, empties both device lists for the next
	 * search, then closes JmDNS so a queued call can run.
	 */
	private void sendUpdate(boolean isFound){
		if (isFound == true){
			if (timeoutTimer != null){
				timeoutTimer.cancel();
				timeoutTimer = null;
			}
			try{
				Thread.sleep(1);
			}catch(InterruptedException e){
				
			}
			zeroConfCallbackcontext.success(foundDevice);
		}
		else
			zeroConfCallbackcontext.error("Not found");
		if (availableDevices.length() > 0){
			availableDevices = null;
			availableDevices = new JSONArray();
		}
		if (foundDevice.length() > 0){
			foundDevice = null;
			foundDevice = new JSONArray();
		}
		closeJmdns();
	}
	
	/**
	 * Returns a JSON view of every field of a ServiceInfo, with addresses and URLs as arrays, or
	 * null if any put fails.
	 */
	public static JSONObject jsonifyService(ServiceInfo info) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("application", info.getApplication());
			obj.put("domain", info.getDomain());
			obj.put("port", info.getPort());
			obj.put("name", info.getName());
			obj.put("server", info.getServer());
			obj.put("description", info.getNiceTextString());
			obj.put("protocol", info.getProtocol());
			obj.put("qualifiedname", info.getQualifiedName());
			obj.put("type", info.getType());
			JSONArray hostAddresses = new JSONArray();
			String[] ha = info.getHostAddresses();
			for (int i = 0; i < ha.length; i++) {
				hostAddresses.put(ha[i]);
			}
			obj.put("addresses", hostAddresses);
			JSONArray urls = new JSONArray();
			String[] urlsString = info.getURLs();
			for (int i = 0; i < urlsString.length;i ++) {
				urls.put(urlsString[i]);
			}
			obj.put("urls", urls);
		} catch (JSONException e) {
			obj = null;
		}
		return obj;
	}
	
	private InetAddress getMyIpAddress(WifiManager wifiManager) throws UnknownHostException{
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int ip = wifiInfo.getIpAddress();
		String sIp = String.format("%d.%d.%d.%d", (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff));
		return InetAddress.getByName(sIp);
	}
	
	/**
	 * Timers are cancelled first so none fires during teardown, listeners are removed before
	 * close, and the lock is released last.
	 */
	private void closeJmdns(){
		try{
			if (timeoutTimer != null){
				timeoutTimer.cancel();
				timeoutTimer = null;
			}
			if (serviceWaitingTimer != null){
				serviceWaitingTimer.cancel();
				serviceWaitingTimer = null;
			}
			if (delayStartTimer != null){
				delayStartTimer.cancel();
				delayStartTimer = null;
			}
			if(null != jmdns){
				jmdns.removeServiceListener("_services._dns-sd._udp.local", listener);
				jmdns.removeServiceListener(HTTPS_SERVICE_TYPE, listener);
				jmdns.removeServiceListener(HTTP_SERVICE_TYPE, listener);
				jmdns.close();
				jmdns = null;
			}
			if(null != lock){
				lock.release();
				lock = null;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// With jmdns and delayStartTimer now null, execute handles this request directly. A queued
		// start sets delayStartTimer again, so the remaining calls stay queued. A queued stop
		// closes again and replays the next one.
		if(waitingQueue.size() > 0){
			try{
				BonjourRequest waitingRequest = (BonjourRequest) waitingQueue.get(0);
				waitingQueue.remove(0);
				execute(waitingRequest.action, waitingRequest.args, waitingRequest.callbackContext);
			} catch (JSONException e) {
				
			}
		}
	}
	
	/**
	 * Runs on delayStartTimer's thread. The multicast lock is acquired before JmDNS so Android
	 * delivers multicast packets to the app.
	 */
	private void startBonjourservice(){
		WifiManager wifi = (WifiManager) cordova.getActivity().getSystemService(Context.WIFI_SERVICE);
		lock = wifi.createMulticastLock("ZeroConfPluginLock");
		lock.setReferenceCounted(true);
		lock.acquire();
		try {
			if(null == jmdns){
				jmdns = JmDNS.create(getMyIpAddress(wifi));
			}
			listener = new ServiceListener(){
				@Override
	        	public void serviceResolved(ServiceEvent ev) {
	        		saveAvailableDevice("added", ev.getInfo());
	        	}
	        	@Override
	        	public void serviceRemoved(ServiceEvent ev) {
	        		saveAvailableDevice("removed", ev.getInfo());
	        	}	        	    
				@Override
				public void serviceAdded(ServiceEvent event) {
					 // A timeout of 1 ms makes the request return at once; the resolved data
					 // arrives later through serviceResolved.
					 jmdns.requestServiceInfo(event.getType(), event.getName(), 1);
					 // Only the first service added in a round schedules the check, so later ones
					 // are collected within the same 2 s window.
					 if (serviceWaitingTimer == null){
						 serviceWaitingTimer = new Timer();
						 serviceWaitingTask = new serviceWaitingTimerTask();
						 serviceWaitingTimer.schedule(serviceWaitingTask, 2000); // check resolved services after 2 seconds
					 }
				}	
	        };
	        setServiceListener();
		} catch (IOException e) {
			
		}
	}
	
	/**
	 * Needs jmdns and listener to be set already. The service-type browse runs for 1 s before the
	 * HTTPS and HTTP browses are added.
	 */
	private void setServiceListener(){
		jmdns.addServiceListener("_services._dns-sd._udp.local", listener);
		try{
			Thread.sleep(1000);
		}catch(InterruptedException e){
		}
		jmdns.addServiceListener(HTTPS_SERVICE_TYPE, listener);
		jmdns.addServiceListener(HTTP_SERVICE_TYPE, listener);
	}
	
	/**
	 * Fires after discoverTimeout plus the start delay, unless a matching device has cancelled it
	 * first, and reports "Not found".
	 */
	class TimeoutTimerTask extends TimerTask{
		private String serviceType = null;
		
		public TimeoutTimerTask(String serviceType){
			if (serviceType.equals("")) this.serviceType = "_https._tcp.local., and _http._tcp.local.";
			else if(serviceType.startsWith("_https")) this.serviceType = HTTPS_SERVICE_TYPE;
			else if(serviceType.startsWith("_http")) this.serviceType = HTTP_SERVICE_TYPE;
		}
		@Override
		public void run() {
			sendUpdate(false);
		}
	}
	
	/**
	 * Holds the arguments of an execute call deferred while a discovery is running.
	 */
	class BonjourRequest{
		String action;
		JSONArray args;
		CallbackContext callbackContext;
		BonjourRequest(final String action, final JSONArray args, final CallbackContext callbackContext){
			this.action = action;
			this.args = args;
			this.callbackContext = callbackContext;
		}
	}
	
	/**
	 * Probes the collected devices in order. If availableDevices is empty, the loop does nothing
	 * and the overall timeout stays in charge.
	 */
	class serviceWaitingTimerTask extends TimerTask{
		@Override
		public void run() {
			// Clearing the field lets a later serviceAdded schedule another check round.
			serviceWaitingTimer = null;
			for(int i = 0; i < availableDevices.length();i++){
				try {
					JSONObject result = availableDevices.getJSONObject(i);
					InetAddress tmp = InetAddress.getByName(result.getString(JSON_KEY_IP_ADDR));
					byte[] ip = tmp.getAddress();
					inet = InetAddress.getByAddress(ip);
					// The first device that answers within 10 s is reported, and the search ends;
					// "Not found" comes after the last device fails.
					if  (inet.isReachable(10000)) {
						foundDevice.put(result);
						sendUpdate(true);
						break;
					}
					else if (i == availableDevices.length() - 1) sendUpdate(false);
				} catch (Exception e) {
					if (i == availableDevices.length() - 1) sendUpdate(false);
				}
			}
		}
	}
	
	/**
	 * Starts discovery when the delay ends. delayStartTimer stays set until closeJmdns, so calls
	 * made meanwhile are queued.
	 */
	class StartBonjourTask extends TimerTask{
		@Override
		public void run() {
			try{
				startBonjourservice();
			}catch(Exception e){
				
			}
		}
	}
}
