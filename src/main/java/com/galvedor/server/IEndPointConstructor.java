package com.galvedor.server;

import com.galvedor.nio.IWebSocketComm;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Creates the end points of the WebSocket links a module handles.
 *
 * @param <T> The hint that {@link #isHandled} passes to {@link #createInstance}.
 */
public interface IEndPointConstructor<T> {

	/**
	 * @return The paths of the WebSocket links handled.
	 */
	String[] getHandledContextPaths();

	/**
	 * Tells whether a link is handled.
	 *
	 * @param server The server.
	 * @param comm The link.
	 * @param path The path of the request.
	 * @param query The query of the request, null when none.
	 * @param headers The headers of the upgrade request.
	 * @return null when not handled, else the hint passed to {@link #createInstance}.
	 */
	T isHandled(ServerShell server, IWebSocketComm comm, String path, String query, Map<String, List<String>> headers)
			throws IOException;

	/**
	 * Creates the end point of a handled link.
	 *
	 * @param server The server.
	 * @param sessionID The session ID the server gives the end point.
	 * @param comm The link.
	 * @param path The path of the request.
	 * @param query The query of the request, null when none.
	 * @param headers The headers of the upgrade request.
	 * @param hint The hint {@link #isHandled} returned.
	 * @return The end point.
	 */
	IEndPoint createInstance(ServerShell server, long sessionID, IWebSocketComm comm, String path, String query,
			Map<String, List<String>> headers, T hint) throws IOException;
}
