// Stand-in for Smack 3.x (no served version has the members XmppClient calls): a small XMPP
// client over TCP, written from RFC 6120/6121, with just what XmppClient and the range stand-in use.
package org.jivesoftware.smack;

public class RosterEntry {
    private final String user;
    private final String name;

    RosterEntry(String user, String name) {
        this.user = user;
        this.name = name;
    }

    /** The bare JID. */
    public String getUser() {
        return user;
    }

    public String getName() {
        return name;
    }
}
