/*
 * Drives the network plugins through the web-page call path against servers on loopback. One Range
 * serves HTTPS on HTTPS_PORT for the whole class, while server() opens a one-shot socket per test
 * whose replies arrive in timed parts. Each test launches a fresh app on the "Home" Wi-Fi and then
 * compares the raw "OK ..." or "ERROR ..." results. Expected values come from that Wi-Fi setup and
 * from the Range's advertised device.
 */
package com.brataren.brillion.wifi.plugins;

import static com.brataren.brillion.wifi.RangeStart.HTTPS_PORT;
import static com.brataren.brillion.wifi.RangeStart.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brataren.brillion.wifi.RangeStart;
import com.brataren.brillion.wifi.rangeActivity;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.cordova.api.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import range.Range;

@RunWith(RobolectricTestRunner.class)
public class LocalNetworkTest {
    /**
     * One ERD on the range: it reads "00" until httpsAsyncSocketAnswersOnItsKeptConnection writes
     * "01".
     */
    private static final String ERD = "https://127.0.0.1:" + HTTPS_PORT + "/UUID/RS0001/erd/0x5000";
    /**
     * Shared by every test in the class: started once before the first and stopped after the last.
     */
    private static Range range;
    /**
     * Replaced before every test by a new launch, so plugin state does not carry over from one
     * test to the next.
     */
    private ActivityController<rangeActivity> controller;
    private rangeActivity app;

    @BeforeClass
    public static void startRange() throws Exception {
        range = new Range();
        range.startHttps(HTTPS_PORT);
    }

    @AfterClass
    public static void stopRange() throws Exception {
        range.stop();
    }

    @Before
    public void launch() throws Exception {
        controller = RangeStart.launch();
        app = controller.get();
    }

    private String call(String service, String action, String args, long ms) {
        return RangeStart.call(app, service, action, args, ms);
    }

    private static JSONObject json(String result) throws Exception {
        // Drops the "OK " prefix, so it only works on OK results; on an ERROR result it would
        // leave "OR ...".
        return new JSONObject(result.substring(3));
    }

    /** The ERD value in the range's answer, a JSON text in a string. */
    private static String value(String result) throws Exception {
        // The OK payload is a JSON string whose content is itself JSON: wrapping it in [] lets
        // JSONArray unquote it. For example OK "{\"value\":\"00\"}" gives the object, then "00".
        return new JSONObject(new JSONArray("[" + result.substring(3) + "]").getString(0)).getString("value");
    }

    /** A server on a free loopback port that takes a request, writes the parts apart, then waits for the close. */
    private static int server(final boolean tls, final String... parts) throws Exception {
        // Port 0 picks a free port; a backlog of 1 is enough because only one connection is ever
        // taken.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        if (tls) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            // Uses the range's PKCS12 keystore from target, opened with the password "changeit".
            keys.load(new FileInputStream("target/range.p12"), "changeit".toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, "changeit".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            // Only key managers are given: the server presents the range's certificate and does
            // not ask the client for one.
            context.init(kmf.getKeyManagers(), null, null);
            // The plain socket is dropped and a TLS one bound on a new free port, so the returned
            // port is the TLS socket's.
            server.close();
            server = context.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        }
        final ServerSocket listening = server;
        new Thread() {
            public void run() {
                // Both the listener and the connection close when the block ends, so each server
                // answers exactly one connection.
                try (ServerSocket closing = listening; Socket socket = listening.accept()) {
                    InputStream in = socket.getInputStream();
                    // A single read of up to 1024 bytes stands for the request; its content is not
                    // looked at.
                    in.read(new byte[1024]);
                    for (String part : parts) {
                        socket.getOutputStream().write(part.getBytes());
                        socket.getOutputStream().flush();
                        // The 300 ms gap makes each part arrive as its own read on the app side.
                        TimeUnit.MILLISECONDS.sleep(300);
                    }
                    // Reading to end of stream leaves it to the app to close first.
                    while (in.read() >= 0) {
                        // until the app closes the connection
                    }
                } catch (Exception e) {
                    // the app closed the connection
                }
            }
        }.start();
        return server.getLocalPort();
    }

    /** A loopback port with nothing listening. */
    private static int closedPort() throws Exception {
        // Binding and then releasing a free port leaves a number where a connection should be
        // refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        return closed.getLocalPort();
    }

    @Test
    public void networkUtilityReportsTheWifi() throws Exception {
        JSONObject status = json(call("NetworkUtility", "getConnectionStatus", "[]", 2000));
        assertEquals("WiFi_Connection", status.getString("status"));
        // getConnectionStatus gives the SSID with quotes, while getNetworkInformation at 421 gives
        // it without them.
        assertEquals("\"Home\"", status.getString("SSID"));
        assertEquals("127.0.0.1", status.getString("localIPAddress"));
        assertEquals("00:11:22:33:44:55", status.getString("routerMacAddress"));

        JSONObject network = json(call("NetworkUtility", "getNetworkInformation", "[]", 2000));
        assertEquals("Home", network.getString("SSID"));
        assertEquals("00:11:22:33:44:55", network.getString("BSSID"));
        assertEquals("OK \"127.0.0.1\"", call("NetworkUtility", "getLocalIp", "[]", 2000));
    }

    @Test
    public void networkStatusIsPushedOnEachChangeAndHeldWhilePaused() throws Exception {
        // exec rather than call, because the subscription keeps answering on one id and each
        // result() takes the next status.
        String subscription = RangeStart.exec(app, "NetworkUtility", "subscribeNetworkStatus", "[]");
        assertEquals("WiFi_Connection", json(RangeStart.result(app, subscription, 2000)).getString("status"));
        RangeStart.wifi(null, null);
        assertEquals("No_Connection", json(RangeStart.result(app, subscription, 2000)).getString("status"));

        // While the app is in the background a network change brings no push within 500 ms; it is
        // held until resume.
        RangeStart.background(controller, true);
        RangeStart.wifi("Kitchen", "66:77:88:99:aa:bb");
        assertNull(RangeStart.result(app, subscription, 500));
        RangeStart.background(controller, false);
        JSONObject resumed = json(RangeStart.result(app, subscription, 2000));
        assertEquals("\"Kitchen\"", resumed.getString("SSID"));
        // The held status shows the new network and flags that it changed while the app was
        // paused.
        assertTrue(resumed.getBoolean("isNetworkSwitchedInPaused"));
    }

    @Test
    public void isReachable() {
        assertEquals("OK \"\"", call("NetworkUtility", "isReachable", args("{'ipAddress':'127.0.0.1'}"), 4000));
        // An args object with no ipAddress yields the generic exception error.
        assertEquals("ERROR \"Exception occurred!\"", call("NetworkUtility", "isReachable", args("{}"), 2000));
    }

    @Test
    public void zeroConfReportsTheAdvertisedRange() throws Exception {
        Range advert = new Range();
        // Only the advertisement is needed here; the class's Range already serves HTTPS on the
        // advertised port.
        advert.advertise(HTTPS_PORT);
        try {
            // discoverTimeout is "10", and the call is given 15 s to answer.
            String found = call("ZeroConf", "start", args("{'serviceType':'_https._tcp.local.','discoverTimeout':'10'}"), 15000);
            // The answer is a JSON array of found devices; the advertised range is the first.
            JSONObject device = new JSONArray(found.substring(3)).getJSONObject(0);
            assertEquals("127.0.0.1", device.getString("ip"));
            assertEquals(HTTPS_PORT, device.getInt("port"));
            assertEquals("https://", device.getString("protocol"));
            assertEquals("gewifi-RS0001", device.getString("displayName"));
            assertEquals("1.2.3-20261216", device.getString("appVer"));
            assertEquals("1.0.1", device.getString("bootVer"));
            assertEquals("2.0.4", device.getString("dctVer"));
            assertEquals("RS0001", device.getString("serial"));
            assertEquals("/UUID/RS0001", device.getString("uri"));
        } finally {
            advert.stop();
        }
    }

    @Test
    public void zeroConfTimesOutQueuesAndChecksItsArgument() {
        String first = RangeStart.exec(app, "ZeroConf", "start", args("{'serviceType':'_https._tcp.local.','discoverTimeout':'2'}"));
        // A second start while the first is still searching is queued: no result within 1 s.
        String queued = RangeStart.exec(app, "ZeroConf", "start", args("{'discoverTimeout':'2'}"));
        assertNull(RangeStart.result(app, queued, 1000));
        // The first search times out without a match; only then does the queued start run and
        // fail, because it has no serviceType.
        assertEquals("ERROR \"Not found\"", RangeStart.result(app, first, 5000));
        assertEquals("ERROR \"argument error\"", RangeStart.result(app, queued, 2000));
        assertEquals("OK \"\"", call("ZeroConf", "stop", "[]", 2000));
    }

    @Test
    public void httpsAsyncSocketAnswersOnItsKeptConnection() throws Exception {
        // The header is JSON inside the request: \\' in the Java string is \' in the text and
        // becomes \" once args() runs, an escaped quote inside the header string.
        String request = "{'type':'GET','url':'" + ERD + "','data':'','header':'{\\'Authorization\\':\\'Bearer x\\'}'}";
        assertEquals("00", value(call("HttpsAsyncSocket", "send", args(request), 3000)));
        String write = "{'type':'POST','url':'" + ERD + "','data':'01','header':'{}'}";
        // A POST with data "01" answers with the value just written.
        assertEquals("01", value(call("HttpsAsyncSocket", "send", args(write), 3000)));
        // a request without its url is refused, and nothing is sent in its place
        assertEquals("ERROR 0", call("HttpsAsyncSocket", "send", args("{'type':'POST','data':'02','header':'{}'}"), 3000));
        // After a pause, a new GET on the kept connection still reads "01", so the write took
        // hold.
        RangeStart.step(app, 1000);
        assertEquals("01", value(call("HttpsAsyncSocket", "send", args(request), 3000)));
        // An unknown path comes back as the HTTP status, 404.
        assertEquals("ERROR 404", call("HttpsAsyncSocket", "send", args(request.replace("/UUID", "/nothing/UUID")), 3000));
    }

    @Test
    public void httpsAsyncSocketJoinsABodyThatComesInParts() throws Exception {
        // Content-Length 10 lets the plugin join "012345678" and "9" even though they arrive 300
        // ms apart.
        int port = server(true, "HTTP/1.1 200 OK\r\nContent-Length: 10\r\n\r\n", "012345678", "9");
        String request = "{'type':'GET','url':'https://127.0.0.1:" + port + "/','data':'','header':'{}'}";
        assertEquals("OK \"0123456789\"", call("HttpsAsyncSocket", "send", args(request), 3000));
    }

    @Test
    public void httpsAsyncSocketAnswersWithoutABody() throws Exception {
        String request = "{'type':'GET','url':'https://127.0.0.1:%d/','data':'','header':'{}'}";
        int empty = server(true, "HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n");
        assertEquals("OK \"\"", call("HttpsAsyncSocket", "send", args(String.format(request, empty)), 3000));
        app = RangeStart.launch().get(); // a plug-in that is not connected yet
        int noLength = server(true, "HTTP/1.1 204 No Content\r\n\r\n");
        // A 204 without Content-Length is reported as an error carrying that status.
        assertEquals("ERROR 204", call("HttpsAsyncSocket", "send", args(String.format(request, noLength)), 3000));
    }

    @Test
    public void httpsAsyncSocketFailsWithNothingListening() throws Exception {
        String request = "{'type':'GET','url':'https://127.0.0.1:" + closedPort() + "/','data':'','header':'{}'}";
        // A refused connection ends in ERROR 0.
        assertEquals("ERROR 0", call("HttpsAsyncSocket", "send", args(request), 3000));
    }

    @Test
    public void httpsConnectionsRefusesACertificateNotFromItsCa() {
        // HttpsConnections reads "headers" and "timeout", not "header" as HttpsAsyncSocket does;
        // the range's certificate leads to ERROR 1000.
        String request = "{'type':'POST','url':'" + ERD + "','data':'01','headers':'{}','timeout':3000}";
        assertEquals("ERROR 1000", call("HttpsConnections", "send", args(request), 5000));
    }

    @Test
    public void httpsConnectionsErrors() throws Exception {
        // A plain socket that never answers makes the HTTPS request run past its 1000 ms timeout,
        // reported as 500; a missing url at 525 gives 0.
        String silent = "{'type':'GET','url':'https://127.0.0.1:" + server(false) + "/','data':'','headers':'{}','timeout':1000}";
        assertEquals("ERROR 500", call("HttpsConnections", "send", args(silent), 3000));
        assertEquals("ERROR 0", call("HttpsConnections", "send", args("{'type':'GET','data':'','headers':'{}'}"), 3000));
        String noPath = "{'type':'GET','url':'https://127.0.0.1:" + server(false) + "','data':'','headers':'{}','timeout':1000}";
        assertEquals("ERROR 500", call("HttpsConnections", "send", args(noPath), 3000));
        String refused = "{'type':'GET','url':'https://127.0.0.1:" + closedPort() + "/','data':'','headers':'{}'}";
        assertEquals("ERROR 0", call("HttpsConnections", "send", args(refused), 3000));
    }

    @Test
    public void httpsConnectionsAnswersEachRequestOnItsOwnCallback() {
        // The second thread is built before the first runs; the first must still answer only on
        // its own callback, with ERROR 0 for empty args.
        httpsThread first = new httpsThread("send", new JSONArray(), new CallbackContext("first", app.getWebView()));
        new httpsThread("send", new JSONArray(), new CallbackContext("second", app.getWebView()));
        // run() is called on the test thread, so the result is ready as soon as it returns.
        first.run();
        assertEquals("ERROR 0", RangeStart.result(app, "first", 1000));
    }

    @Test
    public void httpsConnectionsSendsNothingInTheBackground() {
        RangeStart.background(controller, true);
        String request = "{'type':'POST','url':'" + ERD + "','data':'01','headers':'{}','timeout':3000}";
        // In the background the request is never answered: no result within 2 s.
        assertNull(call("HttpsConnections", "send", args(request), 2000));
    }
}
