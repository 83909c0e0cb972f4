// Stand-in for Smack 3.x (no served version has the members XmppClient calls): a small XMPP
// client over TCP, written from RFC 6120/6121, with just what XmppClient and the range stand-in use.
package org.jivesoftware.smack;

import java.util.Collection;

import org.jivesoftware.smack.packet.Presence;

public interface RosterListener {
    void entriesAdded(Collection<String> addresses);

    void entriesDeleted(Collection<String> addresses);

    void entriesUpdated(Collection<String> addresses);

    void presenceChanged(Presence presence);
}
