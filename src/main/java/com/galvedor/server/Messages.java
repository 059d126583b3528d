package com.galvedor.server;

import com.galvedor.text.IEnumLocaleString;

/**
 * The messages the server shows in a client, in the language of the client's session.
 */
public enum Messages implements IEnumLocaleString {

	/** The application session of the client is over. */
	ClientAppSessionDisposed("The application session has ended."),
	/** The client's device is not supported by the application. */
	ClientUnsupportedDevice("This device is not supported by the application.");

	private final String fallback;

	Messages(String fallback) {
		this.fallback = fallback;
	}

	/**
	 * @return The text ID: "server.message." and the name, e.g. "server.message.ClientAppSessionDisposed".
	 */
	@Override
	public String getID() {
		return "server.message." + name();
	}

	@Override
	public String getFallback() {
		return fallback;
	}
}
