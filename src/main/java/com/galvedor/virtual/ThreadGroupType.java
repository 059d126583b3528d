package com.galvedor.virtual;

/**
 * The kind of a {@link VirtualThreadGroup}.
 */
public enum ThreadGroupType {
	/** The threads of the server itself. */
	SYSTEM,
	/** An end point of the server. */
	SERVER_END_POINT,
	/** A session of the server: monitor, load balancer, external module. */
	SERVER_SESSION,
	/** A client session: designer, Java or JavaScript client. */
	CLIENT_SESSION,
	/** A session of the VirtualSpace viewer. */
	VSVIEWER_SESSION,
	/** An application session. */
	APP_SESSION
}
