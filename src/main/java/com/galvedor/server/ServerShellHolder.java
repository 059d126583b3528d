package com.galvedor.server;

/**
 * Reaches the server shell from code that also runs where no server shell can be loaded.
 */
public final class ServerShellHolder {

	private ServerShellHolder() {
	}

	/**
	 * @return The server shell, or null when there is none or its class cannot be loaded.
	 */
	public static ServerShell getInstance() {
		try {
			return ServerShell.getInstance();
		} catch (LinkageError e) {
			return null;
		}
	}
}
