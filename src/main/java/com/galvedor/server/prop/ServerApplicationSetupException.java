package com.galvedor.server.prop;

/**
 * A server application cannot be set up: its ID is invalid or taken, or its configuration is
 * refused.
 */
public class ServerApplicationSetupException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServerApplicationSetupException(String message) {
		super(message);
	}

	public ServerApplicationSetupException(String message, Throwable cause) {
		super(message, cause);
	}
}
