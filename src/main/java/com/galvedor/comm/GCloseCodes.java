package com.galvedor.comm;

/**
 * The close codes of the WebSocket link of a session: the standard ones, and those of the
 * application range that the server sends with the reason "iz!&lt;code&gt;[!&lt;text&gt;]".
 */
public interface GCloseCodes {

	/** The session is paused; the client may reconnect to it. */
	int CLOSE_PAUSED = 4000;
	/** The session to reconnect to does not exist (any more), or the token does not match. */
	int CLOSE_SESSION_UNKNOWN = 4001;
	/** The session to reconnect to is in use or reconnecting. */
	int CLOSE_SESSION_BUSY = 4002;
	/** The transactions the client missed are no longer held. */
	int CLOSE_BACKLOG_LOST = 4003;
	/** The server closed the client. */
	int CLOSE_CLIENT = 4004;
	/** The client was refused access to the application. */
	int CLOSE_ACCESS_DENIED = 4005;

	/**
	 * @param closeCode A close code.
	 * @return Its description, or null for an unknown code.
	 */
	static String getCloseCodeDescription(int closeCode) {
		return switch (closeCode) {
			case 1000 -> "normal closure";
			case 1001 -> "going away";
			case 1002 -> "protocol error";
			case 1003 -> "unsupported data";
			case 1005 -> "no status code";
			case 1006 -> "abnormal closure";
			case 1007 -> "invalid frame payload data";
			case 1008 -> "policy violation";
			case 1009 -> "message too big";
			case 1010 -> "missing extension";
			case 1011 -> "internal error";
			case 1012 -> "service restart";
			case 1013 -> "try again later";
			case 1015 -> "TLS handshake failure";
			case CLOSE_PAUSED -> "session paused";
			case CLOSE_SESSION_UNKNOWN -> "session unknown or disposed of";
			case CLOSE_SESSION_BUSY -> "session busy";
			case CLOSE_BACKLOG_LOST -> "missed transactions no longer held";
			case CLOSE_CLIENT -> "client closed by the server";
			case CLOSE_ACCESS_DENIED -> "access denied";
			default -> null;
		};
	}
}
