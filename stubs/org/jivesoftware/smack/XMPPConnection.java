// Stand-in for Smack 3.x (no served version has the members XmppClient calls): a small XMPP
// client over TCP, written from RFC 6120/6121, with just what XmppClient and the range stand-in use.
package org.jivesoftware.smack;

import android.util.Xml;

import java.io.EOFException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class XMPPConnection {
    private final ConnectionConfiguration config;
    private final List<Object[]> listeners = new CopyOnWriteArrayList<Object[]>();
    private Socket socket;
    private Writer writer;
    private XmlPullParser parser;
    private Roster roster;

    public XMPPConnection(ConnectionConfiguration config) {
        this.config = config;
    }

    /** Opens the stream, upgraded with STARTTLS when the server offers it. */
    public void connect() throws XMPPException {
        try {
            socket = new Socket(config.host, config.port);
            if (openStream().child("starttls") != null) {
                send("<starttls xmlns='urn:ietf:params:xml:ns:xmpp-tls'/>");
                expect("proceed");
                SSLContext context = config.customSSLContext != null ? config.customSSLContext : SSLContext.getDefault();
                SSLSocket tls = (SSLSocket) context.getSocketFactory().createSocket(socket, config.host, config.port, true);
                socket = tls;
                tls.startHandshake();
                openStream();
            }
        } catch (Exception e) {
            disconnect();
            throw new XMPPException(e.toString());
        }
    }

    /** SASL PLAIN, resource binding and the roster; then a reader thread takes what comes. */
    public void login(String user, String password) throws XMPPException {
        try {
            String plain = "\0" + user + "\0" + password;
            send("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>"
                    + Base64.getEncoder().encodeToString(plain.getBytes(StandardCharsets.UTF_8)) + "</auth>");
            expect("success");
            openStream();
            query("<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>Smack</resource></bind>", "set");
            roster = new Roster(this);
            for (Element item : query("<query xmlns='jabber:iq:roster'/>", "get").child("query").children) {
                roster.addEntry(item.attributes.get("jid"), item.attributes.get("name"));
            }
        } catch (XMPPException e) {
            throw e;
        } catch (Exception e) {
            throw new XMPPException(e.toString());
        }
        // No available presence is sent after login here, unlike Smack by default, so others see
        // the account offline until the caller sends one. The reader then hands every later stanza
        // to process.
        Thread reader = new Thread("xmpp-reader") {
            public void run() {
                try {
                    while (true) {
                        process(read());
                    }
                } catch (Exception e) {
                    // A read error or the end of the stream only closes the socket, and no one is
                    // told; Smack would notify its ConnectionListeners.
                    disconnect();
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
    }

    public void sendPacket(Packet packet) {
        // A failed write only closes the connection; Smack's sendPacket throws
        // IllegalStateException when not connected.
        try {
            send(packet.toXML());
        } catch (Exception e) {
            disconnect();
        }
    }

    public Roster getRoster() {
        return roster;
    }

    public void addPacketListener(PacketListener listener, PacketFilter filter) {
        listeners.add(new Object[] { listener, filter });
    }

    public synchronized void disconnect() {
        if (socket != null) {
            try {
                send("<presence type='unavailable'/></stream:stream>");
                socket.close();
            } catch (Exception e) {
                // the stream is gone already
            }
            socket = null;
        }
    }

    private synchronized void send(String xml) throws Exception {
        writer.write(xml);
        writer.flush();
    }

    /** Sends the stream header and returns the server's stream features. */
    private Element openStream() throws Exception {
        writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        send("<?xml version='1.0'?><stream:stream to='" + config.host
                + "' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>");
        parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        while (parser.next() != XmlPullParser.START_TAG) {
        }
        return expect("features");
    }

    private Element expect(String name) throws Exception {
        Element element = read();
        if (!element.name.equals(name)) {
            throw new XMPPException(element.name + " " + element.children);
        }
        return element;
    }

    /** Sends an IQ and waits for its result, handing on whatever else comes first. */
    private Element query(String payload, String type) throws Exception {
        send("<iq type='" + type + "' id='" + type + payload.length() + "'>" + payload + "</iq>");
        while (true) {
            Element element = read();
            if (element.name.equals("iq") && (type + payload.length()).equals(element.attributes.get("id"))) {
                if (!"result".equals(element.attributes.get("type"))) {
                    throw new XMPPException("iq error " + element.children);
                }
                return element;
            }
            process(element);
        }
    }

    private void process(Element element) {
        Packet packet;
        String type = element.attributes.get("type");
        try {
            if (element.name.equals("message")) {
                // Only type, to, from and body are kept; the subject, thread and extensions that
                // Smack parses are dropped.
                Message message = new Message(element.attributes.get("to"), Message.Type.valueOf(type != null ? type : "normal"));
                Element body = element.child("body");
                if (body != null) {
                    message.setBody(body.children.isEmpty() ? body.text.toString() : body.inner());
                }
                packet = message;
            } else if (element.name.equals("presence")) {
                packet = new Presence(Presence.Type.valueOf(type != null ? type : "available"));
            } else {
                return;
            }
        } catch (IllegalArgumentException e) {
            return; // a type this client does not handle
        }
        packet.setFrom(element.attributes.get("from"));
        if (packet instanceof Presence && roster != null) {
            roster.handle((Presence) packet);
        }
        for (Object[] listener : listeners) {
            if (((PacketFilter) listener[1]).accept(packet)) {
                ((PacketListener) listener[0]).processPacket(packet);
            }
        }
    }

    /** The next whole element of the stream. */
    private Element read() throws Exception {
        for (int event = parser.next(); event != XmlPullParser.START_TAG; event = parser.next()) {
            if (event == XmlPullParser.END_TAG || event == XmlPullParser.END_DOCUMENT) {
                throw new EOFException("stream closed");
            }
        }
        return readElement();
    }

    private Element readElement() throws Exception {
        Element element = new Element(parser.getName());
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            element.attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        for (int event = parser.next(); event != XmlPullParser.END_TAG; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                element.children.add(readElement());
            } else if (event == XmlPullParser.TEXT) {
                element.text.append(parser.getText());
            }
        }
        return element;
    }

    /** One element as read from the stream. */
    private static class Element {
        final String name;
        final Map<String, String> attributes = new HashMap<String, String>();
        final StringBuilder text = new StringBuilder();
        final List<Element> children = new ArrayList<Element>();

        Element(String name) {
            this.name = name;
        }

        Element child(String name) {
            for (Element child : children) {
                if (child.name.equals(name)) {
                    return child;
                }
            }
            return null;
        }

        /** The element's content as XML: its text, then its children. */
        String inner() {
            StringBuilder xml = new StringBuilder(StringUtils.escapeForXML(text.toString()));
            for (Element child : children) {
                xml.append(child);
            }
            return xml.toString();
        }

        public String toString() {
            return "<" + name + ">" + inner() + "</" + name + ">";
        }
    }
}
