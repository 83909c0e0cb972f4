// Stand-in for Smack 3.x (no served version has the members XmppClient calls): a small XMPP
// client over TCP, written from RFC 6120/6121, with just what XmppClient and the range stand-in use.
package org.jivesoftware.smack.util;

public class StringUtils {
    /** "user@host/resource" without its resource. */
    public static String parseBareAddress(String jid) {
        if (jid == null) {
            return null;
        }
        int slash = jid.indexOf('/');
        return slash < 0 ? jid : jid.substring(0, slash);
    }

    /** Text or an attribute value with the five XML specials escaped. */
    public static String escapeForXML(String text) {
        // A null text throws here, where Smack's escapeForXML returns null.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
