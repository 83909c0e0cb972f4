/*
 * Connects a Cordova web view to an XMPP server through Smack: execute maps action names to steps
 * that configure a TLS connection, log in, set presence, fetch the roster and send request
 * messages, each answered through a stored CallbackContext. "init" must come before "connect", and
 * "connect" before getRoster, setPresence or sendMessage, since all of these use connection.
 * Incoming chat bodies are queued by a Smack listener and drained by a MessageReceiver thread that
 * splits them into id, uri, method and data for the JavaScript callbacks. Roster pushes wait on a
 * one-second Timer, and server certificates go through a trust manager wrapping the platform
 * default.
 */
package com.brataren.brillion.wifi.plugins;

import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class XmppClient extends CordovaPlugin {
	
	private final String TAG = "[PGP] XMPPClient";
	/**
	 * Every error callback in this class sends this string, except the certificate failures in
	 * CustomTrustManager, which send "1000".
	 */
	private final String ERROR_VALUE ="0";
	private final String SUCCESS_VALUE = "success";
	
	// Function call from webview
	private final String INIT_CONNECTION = "init";
	private final String CONNECT = "connect";
	private final String DISCONNECT = "disconnect";
	private final String GET_ROSTER = "getRoster";
	private final String SET_PRESENCE = "setPresence";
	private final String SEND_MESSAGE = "sendMessage";
	private final String SUBSCRIBE_DATA = "subscribeData";
	
	// Input value definition
	private final String JID = "jid";
	private final String PASSWORD = "passwd";
	private final String HOST = "host";
	private final String PORT = "port";
	private final String SERVICE = "service";
	private final String PRESENCE = "presence";
	
	private final String PRESENCE_AVAILABLE = "available";
	private final String PRESENCE_UNAVAILABLE = "unavailable";
	private final String PRESENCE_ONLINE = "online";
	private final String PRESENCE_OFFLINE = "offline";
	
	/**
	 * Overwritten by init, connect, disconnect and setPresence, so a certificate error raised
	 * during a handshake is reported to whichever of these actions was called last.
	 */
	public CallbackContext xmppCallbackContext = null;
	/**
	 * Besides answering sendMessage, this callback also receives the replies that MessageReceiver
	 * parses from bodies containing one of the three response markers.
	 */
	public CallbackContext sendMessageCallbackContext = null;
	public CallbackContext presenceCallbackContext = null;
	/**
	 * Set only by the "subscribeData" action; until then, parsed cache, publish and other response
	 * messages are dropped.
	 */
	public CallbackContext subscribeCallbackContext = null;
	
	private XMPPConnection connection = null;
	private ConnectionConfiguration connConfig = null;
	private String host = null;
	private String port = null;
	private String service = null;
	private String jid = null;
	private String password = null;
	/**
	 * Set true only when both the chain-order check and the validity-period check pass inside
	 * checkServerTrusted.
	 */
	private Boolean isValidCertificate = false;
	private Roster roster;
	
	
	/**
	 * Delay in milliseconds; every presence change restarts it, so changes arriving 200 ms apart
	 * produce a single roster push 1000 ms after the last one.
	 */
	private int ROSTER_WAITING_TIME = 1000;
	/**
	 * Static, so every XmppClient instance shares and cancels the same timer.
	 */
	private static Timer rosterWaitingTimer = null;
	private rosterWaitingTimerTask rosterWaitingTask = null;
	/**
	 * Replaced by a fresh array each time the roster task runs, and by disconnect when it is
	 * non-empty.
	 */
	JSONArray rosterList = new JSONArray();
	
	
	/**
	 * Volatile because the receiver thread compares this field with itself on each loop; nulling
	 * or replacing it here ends the old thread's loop.
	 */
	private volatile MessageReceiver messageReceiver = null;
	/**
	 * Shared by the Smack listener thread and the receiver thread, both of which touch it only
	 * while holding the XmppClient.this monitor; disconnect sets it to null.
	 */
	private Queue<String> receiveQueue = null;
	/**
	 * Each MessageReceiver sets this true as it starts; disconnect sets it false.
	 */
	private boolean isReceiveThreadRun = false;
	
	public XmppClient() {
		
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		if ( action.equals(INIT_CONNECTION) ) {
			xmppCallbackContext = callbackContext;
			// The first argument is a JSON text, not an object; nextValue parses it and the cast
			// fails if it is not an object, while a missing key makes getString throw
			// JSONException out of execute.
			JSONObject jsonData = (JSONObject) new JSONTokener(args.getString(0)).nextValue();
			host = jsonData.getString(HOST);
			port = jsonData.getString(PORT);
			service = jsonData.getString(SERVICE);
			initConnection();
			
		} else if ( action.equals(CONNECT) ) {
			xmppCallbackContext = callbackContext;
			JSONObject jsonData = (JSONObject) new JSONTokener(args.getString(0)).nextValue();
			jid = jsonData.getString(JID);
			password = jsonData.getString(PASSWORD);
			
			// Disconnect releases both the queue and the receiver thread, so connect recreates
			// them to resume receiving after a reconnect.
			if ( receiveQueue == null ) {
				receiveQueue = new LinkedList<String>(); // Create queue
			}
			
			if ( messageReceiver == null ) {
				messageReceiver = new MessageReceiver(); // Create thread
				messageReceiver.start(); // Run thread
			}
			
			connect();
		
		} else if ( action.equals(DISCONNECT) ) {
			xmppCallbackContext = callbackContext;
			disconnect();
			// Disconnect cannot fail here, so success is always reported.
			xmppCallbackContext.success(SUCCESS_VALUE);
		
		} else if ( action.equals(GET_ROSTER) ) {
			// The roster is delivered later by the timer task, repeatedly, through this callback
			// kept open.
			presenceCallbackContext = callbackContext;
			getRoster();
			
		} else if ( action.equals(SET_PRESENCE) ) {
			xmppCallbackContext = callbackContext;
			String presence = args.getString(0);
			setPresence(presence);
			
		} else if ( action.equals(SEND_MESSAGE) ) {
			sendMessageCallbackContext = callbackContext;
			sendMessage(args);
		
		} else if ( action.equals(SUBSCRIBE_DATA) ) {
			// Only stores the callback; nothing is sent until MessageReceiver parses a matching
			// message.
			subscribeCallbackContext = callbackContext;
			
		}
		
		// True for every action, including unknown ones, which therefore get no callback at all.
		return true;
	}
	
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		
		// Starts the receiver as soon as the plugin loads, before any connect.
		if ( receiveQueue == null ) {
			receiveQueue = new LinkedList<String>();
		}
		
		if ( messageReceiver == null ) {
			messageReceiver = new MessageReceiver();
			messageReceiver.start();
		}
	}
	
	// XMPP Connection Initialize
	private void initConnection() {
		// Drops any earlier connection so "init" can be repeated with a new host, port or service.
		if ( connection != null ) {
			connection.disconnect();
			connection = null;
		}
		
		this.setConnectionConfiguration();
		
		if ( connection == null ) {
			// Building an XMPPConnection does not open a socket; connect() does that later.
			connection = new XMPPConnection(connConfig); 	
		}
		
		if ( connection != null ) {
			xmppCallbackContext.success(SUCCESS_VALUE);
		} else {
			xmppCallbackContext.error(ERROR_VALUE);
		}
	}
	
	// Set XMPP Connection Configuration
	private void setConnectionConfiguration() {
		if ( connConfig != null ) {
			connConfig = null;
		}
		
		if ( connConfig == null ) {
			// Integer.parseInt throws NumberFormatException for a non-numeric port, which leaves
			// execute uncaught; "5222" becomes 5222.
			connConfig = new ConnectionConfiguration(host, Integer.parseInt(port));
			
			connConfig.setDebuggerEnabled(false); // Debuggerlog
			connConfig.setSASLAuthenticationEnabled(true); // select an authentication mechanism during SASL authentication
			// With SecurityMode.enabled Smack uses TLS when the server offers it and continues
			// unencrypted otherwise.
			connConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled); // set TLS security mode
		}
		
		// From API 14 the system CA store is opened as keystore type "AndroidCAStore" with no path
		// or password; older versions read a BKS file named by javax.net.ssl.trustStore, or else
		// java.home/etc/security/cacerts.bks.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
			connConfig.setTruststoreType("AndroidCAStore");
			connConfig.setTruststorePassword(null);
			connConfig.setTruststorePath(null);
		} else {
			connConfig.setTruststoreType("BKS");
			
			String path = System.getProperty("javax.net.ssl.trustStore");
			if (path == null)
				path = System.getProperty("java.home") + File.separator + "etc" + File.separator
						+ "security" + File.separator + "cacerts.bks";
			connConfig.setTruststorePath(path);
		}
		
		// If the SSL context cannot be built, the exception is only printed and the configuration
		// keeps Smack's own SSL handling.
		try {
			connConfig.setCustomSSLContext(setSSLContext());
		} catch (KeyManagementException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	// XMPP Connect
	private void connect() {
		try {
			// Opening the socket runs the TLS handshake through CustomTrustManager, which may
			// already have called xmppCallbackContext.error("1000") before this path sends "0" as
			// well.
			connection.connect();	
		} catch ( XMPPException e ) {
			// Disconnect also stops the receiver thread and drops the queue, so after a failure a
			// new "connect" is needed to receive messages again.
			disconnect();
			xmppCallbackContext.error(ERROR_VALUE);
			return;
		}

		try {
			// Logs in, announces available presence, and sets accept_all so Smack approves every
			// incoming subscription request automatically.
			connection.login(jid, password);
	        Presence presence = new Presence(Presence.Type.available);
	        connection.sendPacket(presence); 
	        roster = connection.getRoster();			
	        roster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
		} catch ( XMPPException e ) {
			disconnect();
			xmppCallbackContext.error(ERROR_VALUE);
			return;
		}
		
		if ( connection != null ) {
			// Only chat-type messages reach the listener below.
			PacketFilter filter = new MessageTypeFilter(Message.Type.chat);
			
			connection.addPacketListener(new PacketListener() {
				@Override
				public void processPacket(Packet packet) {
					Message message = (Message)packet;
					
					// Messages without a body are skipped, so only text bodies are queued.
					if ( message.getBody() != null ) {
						StringUtils.parseBareAddress(message.getFrom());
						
						// Uses the same monitor MessageReceiver holds while polling, since
						// LinkedList is not thread-safe.
						synchronized(XmppClient.this) {				
							receiveQueue.add(message.getBody());			
						}
					}
				}
			}, filter);
		}
		
		xmppCallbackContext.success(SUCCESS_VALUE);
	}
	
	// XMPP Disconnect
	private void disconnect() {
		if ( connConfig != null ) {
			connConfig = null;
		}
		
		if ( connection != null ) {
			connection.disconnect();
			connection = null;
		}
		
		if ( rosterWaitingTimer != null ) {
			rosterWaitingTimer.cancel();
			rosterWaitingTimer = null;
		}
		
		if ( rosterList != null ) {
			if ( rosterList.length() > 0 ) {
				rosterList = null;
				rosterList = new JSONArray();
			}
		}
		
		// Both conditions of MessageReceiver's loop now fail, so the old thread exits after its
		// current sleep of at most 500 ms.
		isReceiveThreadRun = false;
		messageReceiver = null;
		receiveQueue = null;
	}
	
	private void getRoster() {
		// Each call adds one more listener; all of them restart the same static timer, so a burst
		// of changes still yields one push.
		roster = connection.getRoster();
		roster.addRosterListener(new RosterListener() {
			public void entriesAdded(Collection<String> addresses) {
				// N/A
			}

			public void entriesDeleted(Collection<String> addresses) {
				// N/A
			}

			public void entriesUpdated(Collection<String> addresses) {
				// N/A
			}

			// Runs on a Smack thread; cancelling and recreating the Timer restarts the 1000 ms
			// wait instead of stacking tasks.
			public void presenceChanged(Presence presence) {
				if ( rosterWaitingTimer != null ) {
					rosterWaitingTimer.cancel();
					rosterWaitingTimer = null;
				}
				
				if ( rosterWaitingTimer == null ) {
					rosterWaitingTimer = new Timer();
					rosterWaitingTask = new rosterWaitingTimerTask();
					rosterWaitingTimer.schedule(rosterWaitingTask, ROSTER_WAITING_TIME);
				}
			}
		});
		
		// Schedules a push even when no presence changes, so the roster reaches JavaScript about
		// one second after getRoster.
		if ( rosterWaitingTimer != null ) {
			rosterWaitingTimer.cancel();
			rosterWaitingTimer = null;
		}
		
		if ( rosterWaitingTimer == null ) {
			rosterWaitingTimer = new Timer();
			rosterWaitingTask = new rosterWaitingTimerTask();
			rosterWaitingTimer.schedule(rosterWaitingTask, ROSTER_WAITING_TIME);
		}	
	}
	
	private void setPresence(String presence) {
		// "online" sends available with priority 1; "offline" sends unavailable with mode dnd; any
		// other string sends nothing and reports "0".
		if ( presence.equals(PRESENCE_ONLINE)  ) {
			Presence p = new Presence(Presence.Type.available, null, 1, Presence.Mode.available);
			connection.sendPacket(p);
			xmppCallbackContext.success(PRESENCE_ONLINE);
		} else if ( presence.equals(PRESENCE_OFFLINE)  ) {
			Presence p = new Presence(Presence.Type.unavailable, null, 1, Presence.Mode.dnd);
			connection.sendPacket(p);
			xmppCallbackContext.success(PRESENCE_OFFLINE);
		} else {
			xmppCallbackContext.error(ERROR_VALUE);
		}
		
		try {
			// Holds the calling thread 150 ms after answering; an interruption is ignored.
			Thread.sleep(150);
		} catch ( InterruptedException e ) {
		}
	}
	
	private void sendMessage(JSONArray args) {
		try {
			JSONObject jsonData = (JSONObject) new JSONTokener(args.getString(0)).nextValue();
			// All five keys are required; a missing one throws JSONException, which the catch
			// below turns into an error result.
			String id = jsonData.getString("id");
			String uri = jsonData.getString("uri");
			String method = jsonData.getString("method");
			String data = jsonData.getString("data");
			String receiver = jsonData.getString(JID);
			if ( receiver != null ) {
				// The JID becomes a full address on the connected host, for example "dev1" with
				// host "srv" gives "dev1@srv".
				receiver +="@" + host;
			}
			
			if ( receiveQueue == null ) {
				receiveQueue = new LinkedList<String>(); // Create queue
			}
			
			if ( messageReceiver == null ) {
				messageReceiver = new MessageReceiver(); // Create thread
				messageReceiver.start(); // Run thread
			}
			
			String sendData = null;
			
			// GET requests carry only id, method and uri; every other method also carries a json
			// element built from uri and data.
			if ( method.equals("GET") ) {			
				sendData = new StringBuilder().append("<body><request><id>").append(id).append("</id>")
												.append("<method>").append(method).append("</method>")
												.append("<uri>").append(uri).append("</uri>")	
												.append("</request>")
												.append("</body>").toString();
			} else {
    			// Takes the text starting four characters after "erd": for uri "/a/erd/temp" and
    			// data "5", indexOf gives 3, substring(7) gives "temp" and contents becomes
    			// "{temp:5}".
    			int startPoint = uri.indexOf("erd");
    			String erd = uri.substring(startPoint+4, uri.length());
    			String contents = new StringBuilder().append("{").append(erd).append(":").append(data).append("}").toString();
				
				sendData = new StringBuilder().append("<body><request><id>").append(id).append("</id>")
						 			.append("<method>").append(method).append("</method>")
						 			.append("<uri>").append(uri).append("</uri>")
						 			.append("<json>").append(contents).append("</json>")
						 			.append("</request>")
						 			.append("</body>").toString();
			} 
			
			if ( receiver != null ) {
				// The request XML travels as a message extension; the message body itself is left
				// unset.
				XMLExtension xmlExtension = new XMLExtension();
				xmlExtension.addBody(sendData);
					
				Message message = new Message(receiver, Message.Type.chat);
				message.addExtension(xmlExtension);
				
				connection.sendPacket(message);
				// Kept open so the same callback can later receive the parsed reply from
				// MessageReceiver.
				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, SUCCESS_VALUE);
		    	pluginResult.setKeepCallback(true);
		    	sendMessageCallbackContext.sendPluginResult(pluginResult);
				
			} else {
				PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, ERROR_VALUE);
		    	sendMessageCallbackContext.sendPluginResult(pluginResult);
			}
				
		} catch (JSONException e) {
			PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, ERROR_VALUE);
	    	sendMessageCallbackContext.sendPluginResult(pluginResult);
		}
	}
	
	class rosterWaitingTimerTask extends TimerTask {
        public void run() {
        	if ( rosterList != null || rosterList.length() > 0) {
    			rosterList = null;
    			rosterList = new JSONArray();
    		}
    		
        	// Runs on the Timer thread and reads the connection field directly.
        	Roster roster = connection.getRoster();
            Collection<RosterEntry> entries = roster.getEntries();
            
            JSONArray tempRoster = new JSONArray();
            for (RosterEntry entry : entries) {
            	JSONObject rosterObject = new JSONObject();
            	try {
            		// The entry's display name is published under "jid", while its presence is
            		// looked up by the entry's user address.
            		String jid = entry.getName();
                	rosterObject.put("jid", jid);
                	
                	String fullJid = entry.getUser();
        			Presence presence = roster.getPresence(fullJid);
        			String presenceValue = getRosterPresence(presence);
        			rosterObject.put("presence", presenceValue);
        			tempRoster.put(rosterObject);
				} catch (JSONException e) {
				}
            }
            
            // An empty roster sends nothing, so JavaScript only ever sees non-empty arrays.
            rosterList = tempRoster;
            
            if ( rosterList.length() > 0 ) {
        		PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, rosterList);
		    	pluginResult.setKeepCallback(true);
				presenceCallbackContext.sendPluginResult(pluginResult);	
            }
        }
    }
	
	public class MessageReceiver extends Thread {
		
		@Override
		public void run() {
			isReceiveThreadRun = true;
			// a receiver that disconnect has let go of stops, even if a new one has started
			while(isReceiveThreadRun && messageReceiver == this) {
				// The monitor is held only while taking and parsing one message and released
				// before sleeping, so the listener can enqueue meanwhile; at most one message is
				// handled per 500 ms, two per second.
				synchronized (XmppClient.this) {
					if(receiveQueue != null) {
						if(!receiveQueue.isEmpty()) {
							String message = receiveQueue.poll();
							try {
								parseReceivedMessage(message);
							} catch (IndexOutOfBoundsException e) {
								// a message without the range's separators is dropped
							}
						}
					}
				}
				try {
					Thread.sleep(500);
				} catch ( InterruptedException e ) {
				}
			}
		}
		
		private void parseReceivedMessage(String receivedMessage) {
			if ( receivedMessage != null ) {
				
				// Every occurrence of the text "null" becomes a single slash, and the fields below
				// are then cut at each "//".
				String replacedMessage = receivedMessage.replaceAll("null", "/");
	            
                String id = null;
                String uri = null;
                String method = null;
                String data = null;
                
                // JSONObject.put with a null value stores no key, so fields left null here are
                // simply absent from the result.
                JSONObject receivedData = new JSONObject();
                
                // CACHE 
                if ( replacedMessage.indexOf("cache") > 0 && replacedMessage.indexOf("GET") > 0 ) {
                	int startPoint = replacedMessage.indexOf("cache") + "cache".length() + 2;
                	int endPoint = replacedMessage.indexOf("//", startPoint);
        			data = replacedMessage.substring(startPoint, endPoint);
        			
        			try {
        				receivedData.put("id", id);
        				receivedData.put("uri", uri);
        				receivedData.put("method", method);
        				receivedData.put("data", data);
        				
        				if (subscribeCallbackContext != null) {
	        				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, receivedData);
	        		    	pluginResult.setKeepCallback(true);
	        		    	subscribeCallbackContext.sendPluginResult(pluginResult);
        				}
        			} catch (JSONException e) { }
        			
        			
                // PUBLISH    
        		} else if ( replacedMessage.indexOf("PUBLISH") > 0 ) {
        			// Skips the first two characters. For "//PUBLISH///UUID/d1//42//", method is
        			// "PUBLISH" (2 to 9), uri is "/UUID/d1" (11 to 19) and data is "42" (21 to
        			// 23).
        			int startPoint = 2;
                	int endPoint = replacedMessage.indexOf("//", startPoint); 

        			method = replacedMessage.substring(startPoint, endPoint);
        			
        			startPoint = replacedMessage.indexOf("/UUID");
                	endPoint = replacedMessage.indexOf("//", startPoint);
        			uri = replacedMessage.substring(startPoint, endPoint);
        			
        			startPoint = endPoint + 2;
                	endPoint = replacedMessage.indexOf("//", startPoint);
        			data = replacedMessage.substring(startPoint, endPoint);
   
        			try {
        				receivedData.put("id", id);
        				receivedData.put("uri", uri);
        				receivedData.put("method", method);
        				receivedData.put("data", data);
        				
        				if (subscribeCallbackContext != null) {
	        				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, receivedData);
	        		    	pluginResult.setKeepCallback(true);
	        				subscribeCallbackContext.sendPluginResult(pluginResult);	
        				}
        				
        			} catch (JSONException e) { }
        		// RESPONSE
        		} else {
        			
        			// Bodies with any of these three markers are replies to sendMessage: parsed
        			// like PUBLISH, but sent to sendMessageCallbackContext without keepCallback,
        			// which closes that callback.
        			if (  replacedMessage.indexOf("0x0103") > 0 ||  replacedMessage.indexOf("0x0104") > 0 ||  replacedMessage.indexOf("0x0105") > 0  ) {
        				int startPoint = 2;
                    	int endPoint = replacedMessage.indexOf("//", startPoint);
            			method = replacedMessage.substring(startPoint, endPoint);
            			
            			startPoint = replacedMessage.indexOf("/UUID");
                    	endPoint = replacedMessage.indexOf("//", startPoint);
            			uri = replacedMessage.substring(startPoint, endPoint);
            			
            			startPoint = endPoint + 2;
                    	endPoint = replacedMessage.indexOf("//", startPoint);
            			data = replacedMessage.substring(startPoint, endPoint);
       
            			try {
            				receivedData.put("id", id);
            				receivedData.put("uri", uri);
            				receivedData.put("method", method);
            				receivedData.put("data", data);
            				
            				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, receivedData);
            				sendMessageCallbackContext.sendPluginResult(pluginResult);
            			} catch (JSONException e) { }
        			} else {
        				// Any other body has the id as its first field and the method as its
        				// second, followed by the uri beginning at "/UUID" and then the data.
        				int startPoint = 2;
                    	int endPoint = replacedMessage.indexOf("//", startPoint);
            			id = replacedMessage.substring(startPoint, endPoint);
            			
            			startPoint = endPoint + 2;
                    	endPoint = replacedMessage.indexOf("//", startPoint);
            			method = replacedMessage.substring(startPoint, endPoint);
            			
            			startPoint = replacedMessage.indexOf("/UUID");
                    	endPoint = replacedMessage.indexOf("//", startPoint);
            			uri = replacedMessage.substring(startPoint, endPoint);
            			
            			startPoint = endPoint + 2;
                    	endPoint = replacedMessage.indexOf("//", startPoint);
            			data = replacedMessage.substring(startPoint, endPoint);
       
            			try {
            				receivedData.put("id", id);
            				receivedData.put("uri", uri);
            				receivedData.put("method", method);
            				receivedData.put("data", data);
            				
            				if (subscribeCallbackContext != null) {
		        				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, receivedData);
		        		    	pluginResult.setKeepCallback(true);
		        				subscribeCallbackContext.sendPluginResult(pluginResult);	
            				}
            				
            			} catch (JSONException e) { }
        			}
		    	}
			}
		}
	}

	/* Roster Presence */
	private String getRosterPresence(Presence presence) {
		String presenceValue = "";
		
		// The order matters because "unavailable" also contains "available": text without
		// "available" is offline, text with "unavailable" is offline, anything else is online.
		if ( !presence.toString().contains(PRESENCE_AVAILABLE) ) {
			presenceValue = PRESENCE_OFFLINE;
		} else {
			if ( presence.toString().contains(PRESENCE_UNAVAILABLE) ) {
				presenceValue = PRESENCE_OFFLINE;
			} else {
				presenceValue = PRESENCE_ONLINE;
			}
		}
		
		return presenceValue;
	}
	
	/* Server Certificate */
	public SSLContext setSSLContext() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, KeyManagementException {

        /* Prepare trust manager factory with the platform trust store */
        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        // A null KeyStore makes the factory use the platform's default trust store; the first
        // manager is assumed to be an X509TrustManager.
        tmf.init((KeyStore) null);
        X509TrustManager defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];

        /* Construct SSLContext */
        CustomTrustManager tm = new CustomTrustManager(defaultTrustManager);
        SSLContext context = SSLContext.getInstance("TLS");
        // No key managers are given, so the client presents no certificate of its own.
        context.init(null, new TrustManager[] { tm }, new SecureRandom());
        return context;

    }

    public class CustomTrustManager implements X509TrustManager {

        private final X509TrustManager defaultTrustManager;

        CustomTrustManager(X509TrustManager tm) {
            this.defaultTrustManager = tm;
        }

        public X509Certificate[] getAcceptedIssuers() {
            return defaultTrustManager.getAcceptedIssuers();
        }

        public void checkClientTrusted(
        		java.security.cert.X509Certificate[] chain,
                String authType) throws CertificateException {
            return;
        }

        /**
         * Failure in the platform check reports "1000" and rethrows, ending the handshake; after
         * it passes, chain order and validity periods decide isValidCertificate and may report
         * "1000".
         */
        public void checkServerTrusted(
        		java.security.cert.X509Certificate[] chain,
                String authType) throws CertificateException {
            try {
                defaultTrustManager.checkServerTrusted(chain, authType);
            } catch (CertificateException e) {
                isValidCertificate = false;
                xmppCallbackContext.error("1000");
                throw e;
            }

            boolean isServerCertValid = verifyServerCertificates(chain);
            boolean isExpirationValid = verifyExpiration(chain);
            
            if ( isServerCertValid && isExpirationValid ) {
            	isValidCertificate  = true;
            } else {
            	isValidCertificate = false;
            	xmppCallbackContext.error("1000");
            }
        }


        /**
         * Each certificate's issuer must equal the next one's subject, compared as principal
         * strings: a chain of 3 checks pairs 0-1 and 1-2, and a single-certificate chain returns
         * false.
         */
        private boolean verifyServerCertificates(java.security.cert.X509Certificate[] x509CertArrayList) {
        	boolean result = false;
        	int cur = 0;
        	int next = cur+1;
        	X509Certificate CERT_CURRENT, CERT_NEXT;
        	String ISSUER_DN_CURRENT, SUBJECT_DN_NEXT;
        	
        	if ( x509CertArrayList.length > 1 ) {
        		while( x509CertArrayList.length > next ) {
        			CERT_CURRENT = x509CertArrayList[cur];
                	CERT_NEXT = x509CertArrayList[next];
                	
                	ISSUER_DN_CURRENT = CERT_CURRENT.getIssuerX500Principal().toString();
                	SUBJECT_DN_NEXT = CERT_NEXT.getSubjectX500Principal().toString();
                	
                	if ( ISSUER_DN_CURRENT.equals(SUBJECT_DN_NEXT) ) {
                		result = true;
                	} else {
                		return false;
                	}

                	cur++;
                	next++;
        		}
        	}
        	
        	return result;
        }
        
        /**
         * True only when every certificate is within its validity period now; the first expired or
         * not-yet-valid one returns false, and an empty chain also returns false.
         */
        private boolean verifyExpiration(java.security.cert.X509Certificate[] x509CertArrayList) {
        	boolean result = false;
        	
        	for ( X509Certificate CERT_CURRENT : x509CertArrayList ) {	
				try {
					CERT_CURRENT.checkValidity();
					result = true;
				} catch ( CertificateExpiredException | CertificateNotYetValidException ex ) {
					result = false;
					break;
				}
        	}
        	
        	return result;
        }
        
    }
}
