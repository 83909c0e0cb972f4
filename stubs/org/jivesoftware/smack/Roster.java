// Stand-in for Smack 3.x (no served version has the members XmppClient calls): a small XMPP
// client over TCP, written from RFC 6120/6121, with just what XmppClient and the range stand-in use.
package org.jivesoftware.smack;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

public class Roster {
    public enum SubscriptionMode { accept_all }

    private final XMPPConnection connection;
    private final Map<String, RosterEntry> entries = new ConcurrentHashMap<String, RosterEntry>();
    private final Map<String, Presence> presences = new ConcurrentHashMap<String, Presence>();
    private final List<RosterListener> listeners = new CopyOnWriteArrayList<RosterListener>();
    /**
     * Starts null, so subscribe requests go unanswered until setSubscriptionMode is called; Smack
     * defaults to accept_all and also offers reject_all and manual.
     */
    private SubscriptionMode subscriptionMode;

    Roster(XMPPConnection connection) {
        this.connection = connection;
    }

    public void setSubscriptionMode(SubscriptionMode mode) {
        subscriptionMode = mode;
    }

    public void addRosterListener(RosterListener listener) {
        listeners.add(listener);
    }

    public Collection<RosterEntry> getEntries() {
        return entries.values();
    }

    /** The last presence seen from the user's bare JID; unavailable when none was seen. */
    public Presence getPresence(String user) {
        Presence presence = presences.get(StringUtils.parseBareAddress(user));
        return presence != null ? presence : new Presence(Presence.Type.unavailable);
    }

    void addEntry(String user, String name) {
        entries.put(user, new RosterEntry(user, name));
    }

    /**
     * Only presences reach the roster, so entries stay as loaded at login and the entry callbacks
     * of RosterListener are never fired, unlike in Smack.
     */
    void handle(Presence presence) {
        if (presence.getType() == Presence.Type.subscribe) {
            if (subscriptionMode == SubscriptionMode.accept_all) {
                Presence subscribed = new Presence(Presence.Type.subscribed);
                subscribed.setTo(presence.getFrom());
                connection.sendPacket(subscribed);
            }
        } else if (presence.getType() == Presence.Type.available || presence.getType() == Presence.Type.unavailable) {
            presences.put(StringUtils.parseBareAddress(presence.getFrom()), presence);
            for (RosterListener listener : listeners) {
                listener.presenceChanged(presence);
            }
        }
    }
}
