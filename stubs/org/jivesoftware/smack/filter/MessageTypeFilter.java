// Stand-in for Smack 3.x (no served version has the members XmppClient calls): a small XMPP
// client over TCP, written from RFC 6120/6121, with just what XmppClient and the range stand-in use.
package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

public class MessageTypeFilter implements PacketFilter {
    private final Message.Type type;

    public MessageTypeFilter(Message.Type type) {
        this.type = type;
    }

    public boolean accept(Packet packet) {
        return packet instanceof Message && ((Message) packet).getType() == type;
    }
}
