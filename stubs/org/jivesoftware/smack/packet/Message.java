// Stand-in for Smack 3.x (no served version has the members XmppClient calls): a small XMPP
// client over TCP, written from RFC 6120/6121, with just what XmppClient and the range stand-in use.
package org.jivesoftware.smack.packet;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

public class Message extends Packet {
    public enum Type { normal, chat, groupchat, headline, error }

    /**
     * The type is fixed at construction here. Smack's Message also has setType, and a subject and
     * thread, which this class lacks.
     */
    private final Type type;
    private String body;
    private final List<PacketExtension> extensions = new ArrayList<PacketExtension>();

    public Message(String to, Type type) {
        setTo(to);
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    /** The body's text; a body that holds elements gives them as XML. */
    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void addExtension(PacketExtension extension) {
        extensions.add(extension);
    }

    public String toXML() {
        StringBuilder xml = new StringBuilder(startTag("message", type.name()));
        if (body != null) {
            xml.append("<body>").append(StringUtils.escapeForXML(body)).append("</body>");
        }
        for (PacketExtension extension : extensions) {
            xml.append(extension.toXML());
        }
        return xml.append("</message>").toString();
    }
}
