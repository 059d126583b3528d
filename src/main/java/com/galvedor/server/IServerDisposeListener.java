package com.galvedor.server;

/**
 * A listener to the end of the server's life-cycle.
 *
 * @see IServer#addDisposeListener(IServerDisposeListener)
 */
public interface IServerDisposeListener {

	/**
	 * The server is being disposed: its modules and web server are still there.
	 */
	void onDispose(ServerShell server);

	/**
	 * The server is disposed.
	 */
	void onDisposed(ServerShell server);
}
