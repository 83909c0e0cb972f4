// Stand-in for Smack 3.x (no served version has the members XmppClient calls): a small XMPP
// client over TCP, written from RFC 6120/6121, with just what XmppClient and the range stand-in use.
package org.jivesoftware.smack;

import javax.net.ssl.SSLContext;

/**
 * Its SecurityMode has only enabled, while Smack's also has required and disabled.
 */
public class ConnectionConfiguration {
    /** STARTTLS is used whenever the server offers it. */
    public enum SecurityMode { enabled }

    final String host;
    final int port;
    SSLContext customSSLContext;

    /** The service name is the host. */
    public ConnectionConfiguration(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /** The TLS context for STARTTLS; without one the platform's default is used. */
    public void setCustomSSLContext(SSLContext context) {
        customSSLContext = context;
    }

    // No debugger, SASL PLAIN always, and trust comes from the SSLContext: these change nothing.
    public void setDebuggerEnabled(boolean enabled) {
    }

    public void setSASLAuthenticationEnabled(boolean enabled) {
    }

    public void setSecurityMode(SecurityMode mode) {
    }

    public void setTruststoreType(String type) {
    }

    public void setTruststorePassword(String password) {
    }

    public void setTruststorePath(String path) {
    }
}
