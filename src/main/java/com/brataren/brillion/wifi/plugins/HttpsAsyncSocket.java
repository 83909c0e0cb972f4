/*
 * Cordova plugin that sends an HTTP request over a TLS socket it opens and keeps itself, then
 * hands the response back to JavaScript. execute parses the request JSON into fields, arms a
 * timeout that tears down the connection and errors the callback, and starts a SendMessage thread.
 * That thread connects if needed through initCommunication, which also starts one MessageReceiver
 * thread, and writes the request built by getStoredHttpRequest. The receiver reassembles chunks by
 * Content-Length and resolves the callback from the status line. All state sits in instance fields
 * shared by these threads and the timer; only initCommunication and closeCommunication are
 * synchronized.
 */
package com.brataren.brillion.wifi.plugins;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.CountDownTimer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@SuppressLint("NewApi")
public class HttpsAsyncSocket extends CordovaPlugin{
	private final String TAG = "[PGP] HttpsSSL";
	/**
	 * Maximum bytes taken per read; a response longer than this arrives over several reads.
	 */
	private final int RECEIVE_BUFF_SIZE = 8192;
	/**
	 * Milliseconds from each execute call until the timer fires; the receiver cancels it when the
	 * first bytes arrive.
	 */
	private final int TIME_OUT_VALUE = 12000;
	/**
	 * Keys read from the request JSON; the value under "header" is itself a JSON string holding
	 * Authorization.
	 */
	private final String METHOD_KEY = "type";
	private final String SEND_DATA_KEY = "data";
	private final String URL_KEY = "url";
	private final String HTTPS_HEADER_KEY = "header";
	private final String AUTHORIZATION_KEY = "Authorization";

	// Variables to initialize SSL connection
	private SSLSocketFactory sslSocketFactory = null;
	private SSLSocket sslSocket = null;
	private Socket plainSocket = null;
	private DataInputStream input = null;
	private DataOutputStream output = null;
	private String data = null;
	private String authInfo = null;
	private String ipAddress = null;
	private String method = null;
	private String url = null;
	/**
	 * Stays 0 unless the scheme starts with https or the host carries :port, and initCommunication
	 * will not connect while it is 0. setHttpsRequest never resets it, so a value from an earlier
	 * request carries over.
	 */
	private int portNumber = 0;
	private SendMessage sendMessage = null;
	private MessageReceiver messageReceiver = null;
	/**
	 * Only the callback of the most recent execute is kept, and every result and error goes to it.
	 */
	public CallbackContext httpSslCallbackcontext = null;
	public StringBuilder fullMessage = null;
	/**
	 * contentLength and totalReceivedLength carry reassembly progress across reads of one response
	 * and are reset to 0 once it is delivered.
	 */
	private int contentLength = 0;
	private int totalReceivedLength = 0;
	private boolean receiveThreadRunning = false;
	/**
	 * Once true, later execute calls reuse the open connection instead of reconnecting.
	 */
	private boolean isSocketConnected = false;
	private boolean startInitialize = false;
	private CountDownTimer timeOutTimer = null;

	@Override
	public boolean execute(String action, JSONArray args,
			final CallbackContext callbackContext) throws JSONException {
		// do not do anything if the app is in background
		if(isAppInBackground() == false){
			// optString never returns null, so in the foreground this branch always runs; the
			// action name is not consulted.
			String type = args.optString(0);
			if(type != null){
				httpSslCallbackcontext = callbackContext;
				// Cancelling the previous request's timer keeps a single timeout pending per
				// plugin instance.
				if(timeOutTimer != null){
					timeOutTimer.cancel();
					timeOutTimer = null;
				}
				// When the timer fires, it closes streams and sockets itself and sends error 0.
				// Unlike closeCommunication, it leaves isSocketConnected, receiveThreadRunning and
				// messageReceiver unchanged; ticks are ignored.
				timeOutTimer = new CountDownTimer(TIME_OUT_VALUE, 1000){
					@Override
					public void onTick(long millisUntilFinished) {
						// no action is needed here
					}
					@Override
					public void onFinish() {
						try{
							if(sendMessage != null){
								sendMessage = null;
							}

							if(output != null){
								output.close();
								output = null;
							}
							if(input != null){
								input.close();
								input = null;
							}
							if(plainSocket != null){
								plainSocket.close();
								plainSocket = null;
							}
							if(sslSocketFactory != null){
								sslSocketFactory = null;
							}
							if(sslSocket != null){
								sslSocket.close();
								sslSocket = null;
							}
							httpSslCallbackcontext.error(0);
						}catch(Exception ex){
						}
					}
				};
				// The timer is armed before parsing, so a parse failure is also followed by
				// closeCommunication, which cancels it.
				timeOutTimer.start();
				// a request that cannot be parsed has had its error and is not sent
				if(setHttpsRequest(args)){
					// Each call starts a fresh sender thread; the previous reference is simply
					// replaced, not joined.
					sendMessage = new SendMessage();
					sendMessage.start();
				}
			}
		}
		
		// Always true, even in the background, where no callback is ever sent.
		return true;
	}

	@Override
	public void onDestroy() {
		// Stops the receiver loop and releases the socket when the Cordova activity is destroyed.
		this.closeCommunication();
	}

	@Override
	public void onPause(boolean multitasking) {
	}
	/**
	 * Compares the package of the top activity in the first running task with this app's package;
	 * an empty list counts as foreground.
	 */
	private boolean isAppInBackground(){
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
	public class SendMessage extends Thread{
		public void run() {
			// isSocketConnected is read and written here without the lock, and it is set only
			// after initCommunication reports success.
			if(isSocketConnected == false){
				boolean returnValue = initCommunication();
				if(returnValue){
					isSocketConnected = true;
				}	
			}
			if(isSocketConnected){
				sendData(data);
			}// Code for the case when socket cannot be created has been handled in the initCommunication() method
		}
	}
	/**
	 * Started once per connection by initCommunication, this thread loops on blocking reads until
	 * end of stream, an exception, or receiveThreadRunning being cleared.
	 */
	public class MessageReceiver extends Thread{	
		public void run() {
			receiveThreadRunning = true;
			byte[] readBuf = null;
			try{
				readBuf = new byte[RECEIVE_BUFF_SIZE];
				while(true){
					try{
						int readSize = input.read(readBuf, 0, RECEIVE_BUFF_SIZE);
						// End of stream is reported as error 0 only while the plugin still counts
						// itself connected.
						if (readSize == -1){
							if(isSocketConnected == true){
								closeCommunication();
								httpSslCallbackcontext.error(0);	
							}
							return;
						}else{
							// Only the first chunk is timed; once data arrives, a slow remainder
							// is never timed out.
							if(timeOutTimer != null){
								timeOutTimer.cancel();
								timeOutTimer = null;
							}
							// Only the bytes actually read are decoded, using the platform default
							// charset.
							byte[] tempBuf = Arrays.copyOf(readBuf, readSize);
							String readMessage = new String(tempBuf);
							// a parse failure also ends the connection with an error
							parseHttpData(readMessage);
							// Checked after every chunk, so a closeCommunication from another
							// thread ends this loop.
							if(receiveThreadRunning == false){
								return;
							}
						}
					}
					catch(Exception ex){
						closeCommunication();
						httpSslCallbackcontext.error(0);	
						return;
					}
				}
			}catch(Exception ex){

			}
		}


		/**
		 * A read holding "Content-Length:" starts a new message. The value is taken from one
		 * character past the colon up to the line end, so "Content-Length: 42\r\n" yields "42",
		 * and the body bytes after the first blank line are counted. Reads without the header are
		 * appended. For example, with length 5 and 3 body bytes in the first read, delivery waits;
		 * a second 2-byte read makes 5 >= 5, so the whole text is delivered.
		 */
		private void parseHttpData(String readMessage){
			if(readMessage == null) return;
			int lengthStartIndex = readMessage.indexOf("Content-Length:");
			if(lengthStartIndex != -1){
				int lengthEndIndex = readMessage.indexOf("\r\n", lengthStartIndex);
				int offset = "Content-Length:".length();
				String contentLengthString = readMessage.substring(lengthStartIndex + offset + 1, lengthEndIndex);
				contentLength = Integer.parseInt(contentLengthString);
				if(contentLength == 0){
					// a response without a body is whole in this read
					updateReceivedDataResult(readMessage);
					return;
				}
				// the body may come in this read, in later ones, or both
				String[] messageArray = readMessage.split("\r\n\r\n", 2);
				fullMessage = new StringBuilder(readMessage);
				totalReceivedLength = messageArray[1].getBytes().length;
			}else{
				// With no length known, totalReceivedLength >= 0 holds at once, so each such read
				// is delivered on its own.
				if(contentLength == 0){
					fullMessage = new StringBuilder(); // a response without a length header
				}
				fullMessage.append(readMessage); // Append to any already existing http message
				totalReceivedLength += readMessage.getBytes().length;
			}

			if(totalReceivedLength >= contentLength){
				updateReceivedDataResult(fullMessage.toString()); // Show the fully received http message
				contentLength = 0; // clearing the content length for the next instance
				totalReceivedLength = 0;
			}else{
				return;
			}
		}


		private void updateReceivedDataResult(String receivedMessage){
			String[] httpResponse = receivedMessage.split("\r\n\r\n", 2);
			String  httpHeader = httpResponse[0];
			String httpBody = httpResponse[1];
			// Characters 9 to 11 of the status line hold the code; for "HTTP/1.1 404 Not Found"
			// this gives "404", which becomes the error value. A message with no blank line throws
			// at httpResponse[1].
			String status = httpHeader.substring(9, 12);
			int statusCode = Integer.parseInt(status);
			if(statusCode == 200){
				httpSslCallbackcontext.success(httpBody);
			}else{
				httpSslCallbackcontext.error(statusCode);
			}
		}
	}

	private boolean setHttpsRequest(JSONArray args){
		try{
			// args[0] is a JSON string, and its header field is a second JSON string parsed again;
			// a missing Authorization gives an empty string through optString.
			JSONObject jsonDecodedRequestData = (JSONObject) new JSONTokener(args.getString(0)).nextValue();
			String httpsHeader = jsonDecodedRequestData.getString(HTTPS_HEADER_KEY);
			JSONObject jsonDecodedRequestHeader = (JSONObject) new JSONTokener(httpsHeader).nextValue();
			authInfo = jsonDecodedRequestHeader.optString(AUTHORIZATION_KEY);
			method = jsonDecodedRequestData.getString(METHOD_KEY);
			data = jsonDecodedRequestData.getString(SEND_DATA_KEY);
			String[] urlStrings = jsonDecodedRequestData.getString(URL_KEY).split("//");
			if(urlStrings[0].startsWith("https")){
				portNumber = 443;
			}
			if(urlStrings[1].indexOf("/") < 0){
				urlStrings[1] += "/"; // no path after the host
			}
			int ipEndIndex = urlStrings[1].indexOf("/");
			ipAddress = urlStrings[1].substring(0, ipEndIndex);
			if(ipAddress.contains(":")){
				int portEndIndex = urlStrings[1].indexOf(":");
				portNumber = Integer.parseInt(urlStrings[1].substring(portEndIndex + 1, ipEndIndex));
				ipAddress = urlStrings[1].substring(0, portEndIndex);
			}
			url = urlStrings[1].substring(ipEndIndex,urlStrings[1].length());
			return true;
		}catch(Exception ex){
			//When json parsing error has happened
			closeCommunication();
			httpSslCallbackcontext.error(0);	
			return false;
		}
	}
	/**
	 * Builds the chain lazily, reusing any non-null piece: TCP socket, factory, TLS socket layered
	 * on it, handshake, streams, then the receiver thread. Any exception tears everything down and
	 * sends error 0. With no host or a zero port, it returns false without a callback, leaving
	 * only the timer to report.
	 */
	private synchronized boolean initCommunication(){
		boolean returnValue = false;
		if((ipAddress != null) && (portNumber > 0)){
			try{
				if(plainSocket == null){
					plainSocket = new Socket(ipAddress, portNumber);
				}
				if(sslSocketFactory == null){
					sslSocketFactory = getCustomizedSocketFactory();
				}
				if(sslSocket == null){
					// autoClose true means closing sslSocket also closes plainSocket; the peer's
					// resolved address and port are passed as the TLS host.
					sslSocket = (SSLSocket) sslSocketFactory.createSocket(plainSocket, 
							plainSocket.getInetAddress().getHostAddress(), 
							plainSocket.getPort(), true);
					// Blocks until the handshake completes, so TLS failures surface here rather
					// than on the first write.
					sslSocket.startHandshake();
				}	
				if(output == null){
					output = new DataOutputStream(sslSocket.getOutputStream());
				}	
				if (input == null){
					input = new DataInputStream(sslSocket.getInputStream());
				}
				if(messageReceiver == null){
					messageReceiver = new MessageReceiver();
					messageReceiver.start();	
				}	
				returnValue = true;
			}catch(Exception ex){	
				closeCommunication();
				httpSslCallbackcontext.error(0);	
				returnValue = false;
			}
		}
		return returnValue;
	}
	/**
	 * The return value of initCommunication is dropped here.
	 */
	private void reInitCommunication(){
		closeCommunication();
		initCommunication();
	}
	private void sendData(String data){
		try{
			// Create socket and other objects again if not connected
			if(isSocketConnected == false){
				reInitCommunication();
				// Set true even when reconnecting failed; output is then null and nothing is
				// written.
				isSocketConnected = true;
			}
			String requestMessage = getStoredHttpRequest().toString();
			if(output != null){
				// Encoded with the same default charset used to compute Content-Length in
				// getStoredHttpRequest.
				output.write(requestMessage.getBytes());
				output.flush();
			}
		}catch(IOException e) {
			closeCommunication();
			httpSslCallbackcontext.error(0);
		}
	}

	/**
	 * Clears the flags first so the receiver loop stops, drops the thread references without
	 * interrupting the threads, closes streams and sockets, then cancels the timer. Any exception
	 * skips the remaining steps and is swallowed.
	 */
	private synchronized void closeCommunication(){
		try{
			receiveThreadRunning = false;
			isSocketConnected = false;
			if(messageReceiver != null){
				messageReceiver = null;
			}
			if(sendMessage != null){
				sendMessage = null;
			}

			if(output != null){
				output.close();
				output = null;
			}
			if(input != null){
				input.close();
				input = null;
			}
			if(plainSocket != null){
				plainSocket.close();
				plainSocket = null;
			}
			if(sslSocketFactory != null){
				sslSocketFactory = null;
			}
			if(sslSocket != null){
				sslSocket.close();
				sslSocket = null;
			}
			if(timeOutTimer != null){
				timeOutTimer.cancel();
				timeOutTimer = null;
			}
			// Sleeps while holding the lock, delaying any initCommunication call waiting on it by
			// 300 ms.
			Thread.sleep(300);
		}
		catch(Exception ex){

		}
	}
	private SSLSocketFactory getCustomizedSocketFactory(){
		// Trust manager that accepts any certificate
		TrustManager[] trustManagers = new TrustManager[1];
		trustManagers[0] = new X509TrustManager(){
			@Override
			public void checkClientTrusted(X509Certificate[] certs, String authType)
					throws CertificateException {

			}
			@Override
			public void checkServerTrusted(X509Certificate[] certs, String authType)
					throws CertificateException {

			}
			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return null;
			} 
		};
		SSLContext sc = null;
		try{
			sc =  SSLContext.getInstance("TLS");
			sc.init(null, trustManagers, new SecureRandom());
		}
		catch (Exception ex){

		}
		// If SSLContext setup threw, sc is null here; the resulting NullPointerException is caught
		// by initCommunication as a connection failure.
		return sc.getSocketFactory();
	}

	/**
	 * Builds a raw HTTP/1.1 request from the fields set by setHttpsRequest: request line,
	 * Authorization, Connection, byte-counted Content-Length, a blank line, then the body. For
	 * example, data {"a":1} gives a Content-Length of 7.
	 */
	private StringBuffer getStoredHttpRequest(){
		StringBuffer httpsRequest = new StringBuffer();
		/*append request method name*/
		httpsRequest.append(method+" "+url+" HTTP/1.1\r\n");

		/*append authorization value from header*/
		httpsRequest.append("Authorization: "+authInfo+"\r\n");

		// Asks the server to keep the socket open so later execute calls can reuse it while
		// isSocketConnected stays true.
		httpsRequest.append("Connection: Keep-Alive\r\n");

		/*append http content length*/
		httpsRequest.append("Content-Length: "+data.getBytes().length+"\r\n");

		/*combine request header and data*/	
		httpsRequest.append("\r\n");
		httpsRequest.append(data);

		return httpsRequest;
	}
}
