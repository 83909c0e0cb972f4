// Stand-in for the range (a device, not rebuilt here): on loopback it advertises itself over mDNS,
// answers HTTPS requests with a self-signed certificate and, logged in as the range's XMPP account,
// answers the phone's XMPP requests. It keeps ERD values by name; nothing more of the range is modelled.
package range;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.jmdns.impl.ServiceInfoImpl;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.json.JSONObject;

public class Range {
    public static final String SERIAL = "RS0001";
    public static final String URI = "/UUID/" + SERIAL;
    private static final Pattern ERD_PATH = Pattern.compile("/UUID/[^/]+/erd/(0x[0-9A-Fa-f]{4})");

    private final Map<String, String> erds = new ConcurrentHashMap<String, String>();
    private ServerSocket server;
    private JmDNS jmdns;
    private XMPPConnection xmpp;

    public Range() {
        erds.put("0x5000", "00");
    }

    /** HTTPS on 127.0.0.1:port with a self-signed certificate, made once under target/. */
    public void startHttps(int port) throws Exception {
        File store = new File("target/range.p12");
        if (!store.exists()) {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", store.getPath(), "-storepass", "changeit", "-alias", "range", "-keyalg", "RSA",
                    "-dname", "CN=127.0.0.1", "-validity", "3650").inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = tls.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread("range-https") {
            public void run() {
                try {
                    while (true) {
                        final Socket socket = server.accept();
                        new Thread("range-https-connection") {
                            public void run() {
                                serve(socket);
                            }
                        }.start();
                    }
                } catch (IOException e) {
                    // stopped
                }
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Advertises "gewifi-SERIAL" as an HTTPS service over mDNS on 127.0.0.1. */
    public void advertise(int port) throws IOException {
        jmdns = JmDNS.create(InetAddress.getByName("127.0.0.1"), "range");
        Map<String, String> txt = new HashMap<String, String>();
        txt.put("appVer", "1.2.3-20261216");
        txt.put("bootVer", "1.0.1");
        txt.put("dctVer", "2.0.4");
        txt.put("serial", SERIAL);
        txt.put("uri", URI);
        ServiceInfo info = ServiceInfo.create("_https._tcp.local.", "gewifi-" + SERIAL, port, 0, 0, txt);
        jmdns.registerService(info);
        // until it is announced (about 5 s), a browser's first answer can come without the TXT entries
        ((ServiceInfoImpl) info).waitForAnnounced(10000);
    }

    /** Logs in as the range's account and answers each request that a chat message carries. */
    public void startXmpp(String host, int port, String user, String password) throws XMPPException {
        xmpp = new XMPPConnection(new ConnectionConfiguration(host, port));
        xmpp.connect();
        xmpp.login(user, password);
        xmpp.addPacketListener(new PacketListener() {
            public void processPacket(Packet packet) {
                answer((Message) packet);
            }
        }, new MessageTypeFilter(Message.Type.chat));
        xmpp.sendPacket(new Presence(Presence.Type.available));
    }

    public void stop() throws IOException {
        if (server != null) {
            server.close();
        }
        if (jmdns != null) {
            jmdns.close();
        }
        if (xmpp != null) {
            xmpp.disconnect();
        }
    }

    /** Code and body for a request: GET reads an ERD, POST writes it; other paths are not found. */
    String[] handle(String method, String uri, String data) {
        Matcher erd = ERD_PATH.matcher(uri);
        if (!erd.matches() || !(method.equals("POST") || erds.containsKey(erd.group(1)))) {
            return new String[] { "404", "{\"error\":\"not found\"}" };
        }
        if (method.equals("POST")) {
            erds.put(erd.group(1), data);
        }
        return new String[] { "200", "{\"uri\":" + JSONObject.quote(uri) + ",\"value\":" + JSONObject.quote(erds.get(erd.group(1))) + "}" };
    }

    /** Answers "//id//method//uri//value//"; a write is also published as "//PUBLISH//uri//value//". */
    private void answer(Message request) {
        String body = request.getBody();
        if (body == null || !body.contains("<request>")) {
            return;
        }
        String method = tag(body, "method");
        String uri = tag(body, "uri");
        String json = tag(body, "json");
        // the app sends a write as {erd:value}
        String value = json == null ? "" : json.substring(json.indexOf(':') + 1, json.lastIndexOf('}'));
        String[] result = handle(method, uri, value);
        String data = result[0].equals("200") ? erds.get(uri.substring(uri.lastIndexOf('/') + 1)) : result[0];
        reply(request.getFrom(), "//" + tag(body, "id") + "//" + method + "//" + uri + "//" + data + "//");
        if (method.equals("POST") && result[0].equals("200")) {
            reply(request.getFrom(), "//PUBLISH//" + uri + "//" + data + "//");
        }
    }

    private void reply(String to, String body) {
        Message message = new Message(to, Message.Type.chat);
        message.setBody(body);
        xmpp.sendPacket(message);
    }

    private static String tag(String xml, String name) {
        int start = xml.indexOf("<" + name + ">");
        return start < 0 ? null : xml.substring(start + name.length() + 2, xml.indexOf("</" + name + ">"));
    }

    /** Requests on one kept-alive connection. */
    private void serve(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            String line;
            while ((line = readLine(in)) != null) {
                String[] request = line.split(" ");
                int length = 0;
                for (String header = readLine(in); header != null && !header.isEmpty(); header = readLine(in)) {
                    if (header.toLowerCase().startsWith("content-length:")) {
                        length = Integer.parseInt(header.substring(15).trim());
                    }
                }
                byte[] body = new byte[length];
                new DataInputStream(in).readFully(body);
                String[] result = handle(request[0], request[1], new String(body, StandardCharsets.UTF_8));
                // one write, so that the whole answer comes in one read
                out.write(("HTTP/1.1 " + result[0] + (result[0].equals("200") ? " OK" : " Not Found")
                        + "\r\nContent-Type: application/json\r\nContent-Length: "
                        + result[1].getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + result[1])
                        .getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException e) {
            // the phone closed the connection
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // closed already
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                return null;
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }
}
