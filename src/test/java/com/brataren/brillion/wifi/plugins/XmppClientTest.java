/*
 * Drives the XmppClient plug-in through the Cordova host in a Robolectric activity, against a live
 * XMPP server, and compares each result as its OK or ERROR text followed by the JSON message. A
 * one-shot action goes through call, which waits up to 3000 ms for its single result. Long-lived
 * actions such as getRoster, subscribeData and a sendMessage whose answer comes later are started
 * with RangeStart.exec, and their handle is then read one result at a time with RangeStart.result.
 * A Range object logs in as the range account in some tests and answers requests. Each test gets a
 * fresh activity, and stop always disconnects the plug-in and stops the range, even where the test
 * never connected or started it.
 */
package com.brataren.brillion.wifi.plugins;

import static com.brataren.brillion.wifi.RangeStart.args;
import static org.junit.Assert.assertEquals;

import com.brataren.brillion.wifi.RangeStart;
import com.brataren.brillion.wifi.rangeActivity;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import range.Range;

/** Needs Prosody on 127.0.0.1:5222 with the accounts of run.sh, which starts it. */
@RunWith(RobolectricTestRunner.class)
public class XmppClientTest {
    /**
     * The resource named in every request and expected back in the answers; one test derives a
     * second resource from it by replacing its last part, so 0x5000 becomes 0x0103.
     */
    private static final String ERD = "/UUID/RS0001/erd/0x5000";
    private rangeActivity app;
    private final Range range = new Range();

    @Before
    public void launch() throws Exception {
        app = RangeStart.launch().get();
    }

    @After
    public void stop() throws Exception {
        call("disconnect", "[]");
        range.stop();
    }

    private String call(String action, String args) {
        return RangeStart.call(app, "XmppClient", action, args, 3000);
    }

    private String connect(String host, String password) {
        // init must answer success before connect is called, and the host is also sent as the
        // service, so the certificate test changes only the host string between the two runs.
        assertEquals("OK \"success\"", call("init", args("{'host':'" + host + "','port':'5222','service':'" + host + "'}")));
        return call("connect", args("{'jid':'phone','passwd':'" + password + "'}"));
    }

    private String request(String id, String method, String data) {
        // One test sends to nobody by a plain String.replace of "range" over this whole text,
        // which works because the resource and the methods contain no other "range".
        return args("{'id':'" + id + "','uri':'" + ERD + "','method':'" + method + "','data':'" + data + "','jid':'range'}");
    }

    private static String data(String id, String uri, String method, String data) throws Exception {
        // JSONObject.put with a null value leaves the key out, so data(null, null, null, "42")
        // expects OK {"data":"42"}.
        return "OK " + new JSONObject().put("id", id).put("uri", uri).put("method", method).put("data", data);
    }

    @Test
    public void connectsWithTheAccountAndRefusesAWrongPassword() {
        // A wrong password gives code 0, and the same helper then succeeds with the right one, so
        // a failed connect must leave the plug-in ready for a new init.
        assertEquals("ERROR \"0\"", connect("localhost", "wrong"));
        assertEquals("OK \"success\"", connect("localhost", "phone-pass"));
    }

    @Test
    public void refusesAServerCertificateThatThePhoneDoesNotTrust() {
        assertEquals("ERROR \"1000\"", connect("127.0.0.1", "phone-pass"));
    }

    @Test
    public void rosterShowsTheRangeOnlineThenOffline() throws Exception {
        range.startXmpp("localhost", 5222, "range", "range-pass");
        connect("localhost", "phone-pass");
        String roster = RangeStart.exec(app, "XmppClient", "getRoster", "[]");
        // getRoster keeps its callback, so the same handle yields a second result when the range
        // goes offline after range.stop().
        assertEquals("OK [{\"jid\":\"range\",\"presence\":\"online\"}]", RangeStart.result(app, roster, 3000));
        range.stop();
        assertEquals("OK [{\"jid\":\"range\",\"presence\":\"offline\"}]", RangeStart.result(app, roster, 3000));
    }

    @Test
    public void setsItsPresence() {
        connect("localhost", "phone-pass");
        assertEquals("OK \"online\"", call("setPresence", "[\"online\"]"));
        assertEquals("OK \"offline\"", call("setPresence", "[\"offline\"]"));
        assertEquals("ERROR \"0\"", call("setPresence", "[\"away\"]"));
    }

    @Test
    public void sendsRequestsToTheRangeAndGetsItsAnswers() throws Exception {
        range.startXmpp("localhost", 5222, "range", "range-pass");
        // The subscription is opened before connecting, and its handle then yields each answer in
        // the order it arrives.
        String subscription = RangeStart.exec(app, "XmppClient", "subscribeData", "[]");
        connect("localhost", "phone-pass");
        assertEquals("OK \"success\"", call("sendMessage", request("1", "GET", "")));
        assertEquals(data("1", ERD, "GET", "00"), RangeStart.result(app, subscription, 3000));
        assertEquals("OK \"success\"", call("sendMessage", request("2", "POST", "01")));
        assertEquals(data("2", ERD, "POST", "01"), RangeStart.result(app, subscription, 3000));
        // After the POST the range also pushes a PUBLISH without an id, which arrives as a third
        // result on the same subscription.
        assertEquals(data(null, ERD, "PUBLISH", "01"), RangeStart.result(app, subscription, 3000));
    }

    @Test
    public void parsesEachKindOfMessageFromTheRange() throws Exception {
        String subscription = RangeStart.exec(app, "XmppClient", "subscribeData", "[]");
        connect("localhost", "phone-pass");
        // Because the request goes to nobody, no range answers it. The handle is read once here
        // for success, and once more later for the answer that this test itself sends.
        String send = RangeStart.exec(app, "XmppClient", "sendMessage", request("3", "GET", "").replace("range", "nobody"));
        assertEquals("OK \"success\"", RangeStart.result(app, send, 3000));

        XMPPConnection sender = new XMPPConnection(new ConnectionConfiguration("localhost", 5222));
        sender.connect();
        sender.login("range", "range-pass");
        // Per the assertions below: "hello" gives no result; the cache body gives only data 42;
        // PUBLISH gives uri, method and data; the 0x0103 GET is delivered to the pending
        // sendMessage handle and not to the subscription; a leading //4// field becomes id 4.
        for (String body : new String[] { "hello", "//GET//cache//42//", "//PUBLISH//" + ERD + "//07//",
                "//GET//" + ERD.replace("0x5000", "0x0103") + "//05//", "//4//GET//" + ERD + "//00//" }) {
            Message message = new Message("phone@localhost", Message.Type.chat);
            message.setBody(body);
            sender.sendPacket(message);
        }
        // This is the first result on the subscription, so the "hello" body before it produced
        // none.
        assertEquals(data(null, null, null, "42"), RangeStart.result(app, subscription, 3000));
        assertEquals(data(null, ERD, "PUBLISH", "07"), RangeStart.result(app, subscription, 3000));
        assertEquals(data(null, ERD.replace("0x5000", "0x0103"), "GET", "05"), RangeStart.result(app, send, 3000));
        assertEquals(data("4", ERD, "GET", "00"), RangeStart.result(app, subscription, 3000));
        sender.disconnect();
    }

    @Test
    public void disconnects() {
        connect("localhost", "phone-pass");
        // stop calls disconnect again after this test and does not check that result.
        assertEquals("OK \"success\"", call("disconnect", "[]"));
    }
}
