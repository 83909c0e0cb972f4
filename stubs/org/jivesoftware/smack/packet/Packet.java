// Stand-in for Smack 3.x (no served version has the members XmppClient calls): a small XMPP
// client over TCP, written from RFC 6120/6121, with just what XmppClient and the range stand-in use.
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

public abstract class Packet {
    private String to;
    private String from;

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    /** The stanza as it goes on the stream. */
    public abstract String toXML();

    /** The stanza's start tag: its name, to and type attributes. */
    String startTag(String name, String type) {
        // Writes no id or from attribute, while Smack's stanzas carry an id and any from that is
        // set.
        return "<" + name + (to != null ? " to='" + StringUtils.escapeForXML(to) + "'" : "")
                + (type != null ? " type='" + type + "'" : "") + ">";
    }
}
