/*
 * Holds one XML string, empty until addBody replaces it, and hands it back unchanged from toXML
 * for Smack to embed in the packet.
 */
package com.brataren.brillion.wifi.plugins;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * Carries the request XML that XmppClient builds; it goes into the message as it is.
 */
public class XMLExtension implements PacketExtension {

	private String body = "";

	public void addBody(String body) {
		this.body = body;
	}

	@Override
	public String toXML() {
		return body;
	}
}
