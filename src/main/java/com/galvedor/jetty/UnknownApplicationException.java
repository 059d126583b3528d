package com.galvedor.jetty;

import java.io.FileNotFoundException;

/**
 * A request names an application the server does not serve.
 */
public class UnknownApplicationException extends FileNotFoundException {

	private static final long serialVersionUID = 1L;

	public UnknownApplicationException(String appID, String serverName) {
		this(appID, serverName, "Unknown application '" + appID + "' on " + serverName);
	}

	public UnknownApplicationException(String appID, String serverName, String message) {
		super(message);
	}
}
