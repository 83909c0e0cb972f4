// Stand-in for Smack 3.x (no served version has the members XmppClient calls): a small XMPP
// client over TCP, written from RFC 6120/6121, with just what XmppClient and the range stand-in use.
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

public class Presence extends Packet {
    public enum Type { available, unavailable, subscribe, subscribed, unsubscribe, unsubscribed, error }

    public enum Mode { chat, available, away, xa, dnd }

    private final Type type;
    private String status;
    private int priority;
    private Mode mode;

    public Presence(Type type) {
        this.type = type;
    }

    public Presence(Type type, String status, int priority, Mode mode) {
        this.type = type;
        this.status = status;
        this.priority = priority;
        this.mode = mode;
    }

    public Type getType() {
        return type;
    }

    public String toXML() {
        StringBuilder xml = new StringBuilder(startTag("presence", type == Type.available ? null : type.name()));
        if (status != null) {
            xml.append("<status>").append(StringUtils.escapeForXML(status)).append("</status>");
        }
        // A priority of 0 is dropped here, while Smack drops the priority only when it was never
        // set and sends an explicit 0.
        if (priority != 0) {
            xml.append("<priority>").append(priority).append("</priority>");
        }
        if (mode != null && mode != Mode.available) {
            xml.append("<show>").append(mode).append("</show>");
        }
        return xml.append("</presence>").toString();
    }

    /** The type, then the mode if one is set: "available", "unavailable (dnd)". */
    public String toString() {
        return type + (mode != null ? " (" + mode + ")" : "");
    }
}
