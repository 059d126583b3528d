package com.galvedor.server.modules;

import com.galvedor.server.IEndPointConstructor;
import com.galvedor.server.IServer;

/**
 * A module of the server, added with {@link IServer#addModule(IServerModule)}: the server
 * initializes it, tells it when the server is ready, and disposes it at shutdown.
 *
 * @param <T> The user object type of the module's end-point constructor.
 */
public interface IServerModule<T> {

	/**
	 * @return The name of the module.
	 */
	String getModuleName();

	/**
	 * @return The description of the module.
	 */
	String getModuleDescripion();

	/**
	 * Initializes the module as it is added to the server.
	 *
	 * @return The constructor of the module's end points, or null when it has none.
	 * @throws Exception When the module cannot start: it is not added.
	 */
	IEndPointConstructor<T> initialize(IServer server) throws Exception;

	/**
	 * Called when the server has started, its web server included.
	 */
	void onServerReady(IServer server);

	/**
	 * Shuts the module down.
	 */
	void dispose();
}
