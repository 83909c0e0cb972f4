package com.brataren.brillion.wifi.plugins;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.cordova.api.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Runs one HTTPS request off the caller's thread and reports the result through the Cordova
 * callback. The server chain must lead to the CA embedded in init.
 */
class httpsThread extends Thread {

	// LOG FLAG AND TAG
	// Log Vars
	private final String TAG = "[PGP] HttpsConnection";

	// JSON KEYS
	private final String METHOD_KEY = "type";
	private final String SEND_DATA_KEY = "data";
	private final String URL_KEY = "url";
	private final String HTTPS_HEADER_KEY = "headers";
	private final String AUTHORIZATION_KEY = "Authorization";
	private final String TIMEOUT_KEY = "timeout";
	private final String MDT_KEY = "mobiledevicetoken";
	private final String USERAGENT_KEY = "User-Agent";

	// Vars
	// JSON VARS
	private String data = null;
	private String authInfo = null;
	private String ipAddress = null;
	private String method = null;
	private String url = null;
	private String userAgent = null;
	private String mdt = null;
	private int timeout = 0;
	private int portNumber = 0;
	/**
	 * Each request keeps its own callback.
	 */
	private CallbackContext callbackContext = null; 
	public CallbackContext httpSslCallbackcontext = null;

	private SSLContext sslContext = null;
	private HttpsURLConnection urlConnection = null;


	private String action = null;
	private JSONArray args = null;

	public boolean isValidHTTPCertificate = false;
	public String rootCASubjectDN = null;


	httpsThread(String action, JSONArray args, CallbackContext callbackContext) 
	{
		this.action = action;
		this.args = args;
		this.callbackContext = callbackContext;
	}

	@Override
	public void run() {
		connect(action, args, callbackContext);
	}

	/**
	 * Call function connect to send the request on this thread
	 */
	private void connect(String action, JSONArray args, CallbackContext callbackContext) {

		// optString returns an empty string, not null, for a missing entry, so the callback is
		// always stored here.
		String resultType = args.optString(0);
		if (resultType != null)
		{
			httpSslCallbackcontext = callbackContext;
		}

		if(sslContext == null)
		{
			try {
				sslContext = init();
			} 
			catch (KeyManagementException e) { } 
			catch (KeyStoreException e) { } 
			catch (NoSuchAlgorithmException e) { } 
			catch (CertificateException e) { } 
			catch (IOException e) { }
		}

		setHttpsRequest(args);
		try{
			URL requestURL = new URL(url);
			urlConnection = (HttpsURLConnection) requestURL.openConnection();
			urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
			urlConnection.setRequestMethod(method);

			// Set timeouts
			if(timeout>0)
			{
				urlConnection.setConnectTimeout(timeout);
				urlConnection.setReadTimeout(timeout);
			}

			// If set a Mobile Device Token
			if (!mdt.isEmpty()) {
				urlConnection.setRequestProperty(MDT_KEY, mdt);
			}
			urlConnection.setRequestProperty(USERAGENT_KEY, userAgent);


			// If the method type is a POST then write to output
			if(method.equals("POST"))
			{
				byte[] payload = data.getBytes();
				urlConnection.setDoOutput(true);
				urlConnection.setFixedLengthStreamingMode(payload.length);
				urlConnection.getOutputStream().write(payload);
			}

			// Get the response code
			int statusCode = urlConnection.getResponseCode();

			// If not 200 range status then read the error body and report the status code.
			if (statusCode/100!=2) 
			{
				// The error body, if any, is read only to consume it; the caller receives just the
				// status code.
				getStringFromInputStream(urlConnection.getErrorStream());

				httpSslCallbackcontext.error(statusCode);
			}
			else {                
				String httpBody = getStringFromInputStream(urlConnection.getInputStream());

				// 200 and 204 report success. Other 2xx codes, such as 201, report their status
				// code as an error, as other codes do.
				if (statusCode == 200) 
				{
					httpSslCallbackcontext.success(httpBody);
				}
				else if (statusCode == 204) 
				{
					// A 204 response has no body, so httpBody is normally empty here.
					httpSslCallbackcontext.success(httpBody);
				}
				else
				{
					httpSslCallbackcontext.error(statusCode);
				}
			}

		}
		catch (SSLHandshakeException e)
		{
			e.printStackTrace();
			// This message text is the one thrown by CustomTrustManager.checkServerTrusted and
			// maps to error code 1000; the handshake exception may carry it as its cause. Other
			// handshake failures report 0.
			Throwable cause = e;
			while (cause != null && !"invalidCertificate".equals(cause.getMessage()))
			{
				cause = cause.getCause();
			}
			if(cause != null)
			{
				httpSslCallbackcontext.error(1000);
			}
			else
			{
				httpSslCallbackcontext.error(0);
			}
		}
		catch (MalformedURLException e) 
		{
			httpSslCallbackcontext.error(0);
		} 
		catch (UnknownHostException e) 
		{
			httpSslCallbackcontext.error(500);
		}
		catch (SocketTimeoutException e) 
		{
			httpSslCallbackcontext.error(500);
		}
		catch (IOException e) {
			try {
				// The response code is queried again after the failure and reported to the caller;
				// 0 when there is none.
				int responsecode = urlConnection.getResponseCode();
				if(responsecode == 401)
				{
					InputStream errorStream = urlConnection.getErrorStream();
					getStringFromInputStream(errorStream);
					httpSslCallbackcontext.error(responsecode);
				}
				else
				{
					httpSslCallbackcontext.error(responsecode);
				}
			} catch (IOException e1) 
			{
				httpSslCallbackcontext.error(0);
			} 

		}
		finally
		{
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}


	/**
	 * init function to initialize ssl connection
	 * 
	 * @return SSLContext using the custom TrustManager
	 */
	private SSLContext init() throws IOException, KeyStoreException, NoSuchAlgorithmException
	, CertificateException, KeyManagementException {

		String cert1 =
				"-----BEGIN CERTIFICATE-----\n" +
						"MIIEmTCCA4GgAwIBAgIJANGmKZoFwwKvMA0GCSqGSIb3DQEBBQUAMIGDMQswCQYD\n" +
						"VQQGEwJVUzELMAkGA1UECBMCS1kxEzARBgNVBAcTCkxvdWlzdmlsbGUxGTAXBgNV\n" +
						"BAoTEEdlbmVyYWwgRWxlY3RyaWMxEzARBgNVBAsTCkFwcGxpYW5jZXMxIjAgBgNV\n" +
						"BAMTGUdFIEFwcGxpYW5jZXMgQnJpbGxpb24gQ0EwHhcNNzAwMTAxMDAwMTEwWhcN\n" +
						"MzgwMTE4MDAwMTEwWjCBgzELMAkGA1UEBhMCVVMxCzAJBgNVBAgTAktZMRMwEQYD\n" +
						"VQQHEwpMb3Vpc3ZpbGxlMRkwFwYDVQQKExBHZW5lcmFsIEVsZWN0cmljMRMwEQYD\n" +
						"VQQLEwpBcHBsaWFuY2VzMSIwIAYDVQQDExlHRSBBcHBsaWFuY2VzIEJyaWxsaW9u\n" +
						"IENBMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAzNgZl4RAoPb27Fy8\n" +
						"VRsOD5liLL70yRvo2C3Cycbh/MryyBJfxGSDTOq6jp7Cneg5UyQNmW0AjwK/y27Y\n" +
						"Hh3culLRoqg7QcNtr+zYyg0rt6E35Kg8OT42/0ynxILopdF5EyZOx2YNxhb3SlyV\n" +
						"a/lesW+SIRqY0FdsGHBUzkOkE+JcwV8ycmSdPrkvfmnHouFyBLIf2olNz7PZsDRs\n" +
						"JTmGwJvQzNF6L++szlEN0HPMpcUcF0OTvkv4CuhBYfV6UMJ478LwXIi+iSVlLiAk\n" +
						"vUT8WAnVaLjkOuJQr5AnIzz12UcVQfMQ7twjTNFTFVg+ml5FQiyrbRuoI1h4bcSg\n" +
						"aeTKXwIDAQABo4IBDDCCAQgwHQYDVR0OBBYEFBF+/QG2pljExb+t61/+18t9qowq\n" +
						"MIG4BgNVHSMEgbAwga2AFBF+/QG2pljExb+t61/+18t9qowqoYGJpIGGMIGDMQsw\n" +
						"CQYDVQQGEwJVUzELMAkGA1UECBMCS1kxEzARBgNVBAcTCkxvdWlzdmlsbGUxGTAX\n" +
						"BgNVBAoTEEdlbmVyYWwgRWxlY3RyaWMxEzARBgNVBAsTCkFwcGxpYW5jZXMxIjAg\n" +
						"BgNVBAMTGUdFIEFwcGxpYW5jZXMgQnJpbGxpb24gQ0GCCQDRpimaBcMCrzAMBgNV\n" +
						"HRMEBTADAQH/MAsGA1UdDwQEAwIBBjARBglghkgBhvhCAQEEBAMCAAcwDQYJKoZI\n" +
						"hvcNAQEFBQADggEBAGspx47HuKKhJSjC4UFti79r8PeWDUA91UyJPe//tS32TJiA\n" +
						"vczTze/J+Qp8xfQFKBBRA17xihhldltTSGZ8Qm8vhjvrmW5cy6n/hYHgWnBooJ3T\n" +
						"ok5NIYJUdcYbM0bj2Mjn7wWTaVU0v5YScS/Zq8Zhfg3MH51phgM5fRYQ8qlpIIWk\n" +
						"m3nONQu12bKGKfGK+1CSuK0aYs7gp5cwW1F+TKFeFLEiJoSmrZTxhm1f0HCzNOL2\n" +
						"w+3/Bz9V8n4OyqJJqAHKMUz2NNTg0o+34PpmdSl4YJUBnCJz97YyGdC7n6yYzZeY\n" +
						"mpbVm5CVICLZRxu7vDLAKGtPGi/AmaU2ElYpOfc=\n" +
						"-----END CERTIFICATE-----\n";

		// Load CAs from an InputStream
		CertificateFactory cf = CertificateFactory.getInstance("X.509");

		// The PEM text is read as bytes and parsed by the X.509 CertificateFactory.
		InputStream caInput = new BufferedInputStream(new ByteArrayInputStream(cert1.getBytes()));
		Certificate ca;
		try {
			ca = cf.generateCertificate(caInput);
			showCertificateData(ca, "ROOT CA");
			// compareRootAndServerCertificate later matches issuer DNs against this value.
			rootCASubjectDN = ((X509Certificate)ca).getSubjectDN().toString();
		} finally {
			caInput.close();
		}

		// Create a KeyStore containing our trusted CAs
		String keyStoreType = KeyStore.getDefaultType();
		KeyStore keyStore = KeyStore.getInstance(keyStoreType);
		// Loading with null creates an empty keystore. A keystore must be loaded before
		// setCertificateEntry can be called on it.
		keyStore.load(null, null);
		keyStore.setCertificateEntry("ca", ca);

		// Create a TrustManager that trusts the CAs in our KeyStore
		String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
		tmf.init(keyStore);

		// The factory was initialised with a keystore holding only the embedded CA, so this
		// manager trusts chains that end at that CA alone.
		X509TrustManager defaultTrustManager = (X509TrustManager)tmf.getTrustManagers()[0];

		// Wrap it in our custom TrustManager
		CustomTrustManager tm = new CustomTrustManager(defaultTrustManager);

		// Create an SSLContext that uses our TrustManager.
		SSLContext context = SSLContext.getInstance("TLS");
		// Passing null key managers means no client certificate is offered.
		context.init(null, new TrustManager[] { tm }, new  SecureRandom() );

		return context;
	}

	/**
	 * Lines come back joined by "\n"; a missing stream gives "". Closing the reader also closes
	 * the stream.
	 */
	private static String getStringFromInputStream(InputStream is) {
		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();
		String line;
		String separator = "";
		if (is == null) {
			return "";
		}
		try {
			br = new BufferedReader(new InputStreamReader(is));
			while ((line = br.readLine()) != null) {
				sb.append(separator).append(line);
				separator = "\n";
			}
		} catch (IOException e) {
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}
		}
		return sb.toString();
	}


	/**
	 * Fills the request fields from args[0], a JSON object. "headers" holds a JSON text that is
	 * parsed a second time. "type", "data" and "url" are required; "timeout" is optional.
	 */
	private void setHttpsRequest(JSONArray args)
	{

		int ipEndIndex = 0;
		int portEndIndex = 0;
		String uri;
		String[] urlStrings;

		try {
			JSONObject jsonData = (JSONObject) new JSONTokener(args.getString(0)).nextValue();
			// Get Header Data
			String header = jsonData.getString(HTTPS_HEADER_KEY);

			// Parse  out Header Data
			JSONObject headerData = (JSONObject) new JSONTokener(header).nextValue();	
			authInfo = headerData.optString(AUTHORIZATION_KEY);
			userAgent = headerData.optString(USERAGENT_KEY);
			mdt = headerData.optString(MDT_KEY);

			// Get Data
			method = jsonData.getString(METHOD_KEY);
			data = jsonData.getString(SEND_DATA_KEY);

			//get timeout
			try{
				// A missing or non-numeric timeout becomes 0, which leaves the connection's
				// default timeouts in place.
				timeout = jsonData.getInt(TIMEOUT_KEY);
			}catch (JSONException e){
				timeout = 0;
			} 


			//get url
			uri = jsonData.getString(URL_KEY);

			// determine port and strip out http stuff from uri
			// Format --> http://000.000.000.000:00/

			urlStrings = uri.split("//");
			if (urlStrings[0].startsWith("https")) 
			{
				// An explicit port in the URL overrides this value.
				portNumber = 443;
			}

			ipEndIndex = urlStrings[1].indexOf("/");
			if (ipEndIndex < 0) {
				// no path after the host
				ipEndIndex = urlStrings[1].length();
			}
			ipAddress = urlStrings[1].substring(0,ipEndIndex);
			if (ipAddress.contains(":")) {
				portEndIndex = urlStrings[1].indexOf(":");
				portNumber = Integer.parseInt(urlStrings[1].substring(portEndIndex+1, ipEndIndex));
				ipAddress = urlStrings[1].substring(0,portEndIndex);

			}

			// The connection uses the full uri; the parsed address and port are only stored.
			url = uri;

		} 
		catch (Exception e) 
		{
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			// Any parsing failure is reported to the caller as error code 0.
			httpSslCallbackcontext.error(0);
		}
	}

	/**
	 * Debug method 
	 */
	public static void showCertificateData(Certificate certificate, String type)
	{
	}

	/**
	 * 
	 * @return TRUE/FALSE
	 */
	public boolean checkCertificateValidation()
	{
		return isValidHTTPCertificate;
	}

	/**
	 * Runs the platform check against the embedded CA first, then three further checks on the
	 * chain. Any failure surfaces as the message "invalidCertificate".
	 */
	private class CustomTrustManager implements X509TrustManager {

		private final X509TrustManager defaultTrustManager;

		CustomTrustManager(X509TrustManager tm) {
			defaultTrustManager = tm;
		}

		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {

		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			// The chain must be signed up to the bundled root CA
			try {
				// The original CertificateException is replaced, so connect sees only the fixed
				// message it matches on.
				defaultTrustManager.checkServerTrusted(chain, authType);
			} catch (CertificateException e) {
				isValidHTTPCertificate = false;
				throw new CertificateException("invalidCertificate");
			}

			// This runs only after the default check has passed.
			boolean result = verifyCertificate(chain);
			if(!result)
			{
				throw new CertificateException("invalidCertificate");

			}
		}

		private boolean verifyCertificate(X509Certificate[] chain)
		{
			boolean isServerCertValid = false;
			boolean isExpirationValid = false;
			boolean isRootCertValid = false;

			for (X509Certificate certificate : chain) {
				showCertificateData(certificate, "SERVER CA");
			}

			// Checking that each certificate is issued by the next one in the chain
			isServerCertValid = verifyServerCertificates(chain);

			// Comparing the bundled root CA and the intermediate issuer
			isRootCertValid = compareRootAndServerCertificate(chain);

			isExpirationValid = verifyExpiration(chain);

			// All three checks must pass. The outcome is kept in isValidHTTPCertificate, which
			// checkCertificateValidation returns.
			if(isServerCertValid && isRootCertValid && isExpirationValid)
			{
				isValidHTTPCertificate = true;
			}
			else
			{
				isValidHTTPCertificate = false;
			}
			return isValidHTTPCertificate;
		}

		/**
		 * The issuer of each certificate must equal the subject of the one after it. With three
		 * certificates, this compares 0 to 1 and then 1 to 2. A chain of one certificate returns
		 * false because the loop never runs.
		 */
		private boolean verifyServerCertificates(X509Certificate[] certificateList)
		{
			int currentCertNo=0 , nextCertNo=0;
			boolean isServerCertValid = false;

			// For comparing each issuer and subject

			nextCertNo = currentCertNo + 1;
			while(certificateList.length > nextCertNo )
			{
				// current cert
				X509Certificate currentCertificate = certificateList[currentCertNo];

				// Next cert
				X509Certificate nextCertificate = certificateList[nextCertNo];

				// Get current certificate issuer
				String currentIssuerDN = currentCertificate.getIssuerX500Principal().toString();

				// get next  certificate subject
				String nextSubjectDN = nextCertificate.getSubjectX500Principal().toString();

				if(currentIssuerDN.equals(nextSubjectDN))
				{
					isServerCertValid = true;
				}
				else 
				{
					isServerCertValid = false;
					break;
				}

				currentCertNo++;
				nextCertNo++;
			}

			return isServerCertValid;
		}

		/**
		 * The first certificate whose subject DN contains "Intermediate" decides the result: its
		 * issuer must equal the embedded root's subject DN. If no certificate matches, or
		 * rootCASubjectDN is null, the result is false.
		 */
		private boolean compareRootAndServerCertificate( X509Certificate[] certificateList)
		{
			boolean isRootCertValid = false;

			for(X509Certificate cert  : certificateList)
			{
				String subjectDN = cert.getSubjectX500Principal().toString();
				if(subjectDN.contains("Intermediate"))
				{
					if(rootCASubjectDN!=null)
					{
						String issuerDN = cert.getIssuerX500Principal().toString();
						if(issuerDN.equals(rootCASubjectDN))
						{
							isRootCertValid = true;
							break;
						}
						else
						{
							isRootCertValid = false;
							break;
						}
					}
				}
			}
			return isRootCertValid;
		}


		/**
		 * Every certificate must be within its validity period right now. The loop stops at the
		 * first failure, and an empty chain yields false.
		 */
		private boolean verifyExpiration(X509Certificate[] certificateList)
		{
			boolean isExpirationValid=false;

			for(X509Certificate cert : certificateList)
			{
				try
				{
					cert.checkValidity();
					isExpirationValid = true;
				}
				catch (CertificateExpiredException  e)
				{
					isExpirationValid = false;
					break;
				}
				catch (CertificateNotYetValidException e)
				{
					isExpirationValid = false;
					break;
				}
			}
			return isExpirationValid;
		}
	}
}
