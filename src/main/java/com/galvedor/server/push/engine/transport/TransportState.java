package com.galvedor.server.push.engine.transport;

/**
 * Whether a transport can send for an application, and why not.
 */
public record TransportState(boolean configured, String reason) {

	/** Configured. */
	public static final TransportState CONFIGURED = new TransportState(true, ""); //$NON-NLS-1$

	/** Not configured, for the given reason. */
	public static TransportState notConfigured(String reason) {
		return new TransportState(false, reason);
	}
}
