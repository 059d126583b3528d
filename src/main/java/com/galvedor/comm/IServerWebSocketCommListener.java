package com.galvedor.comm;

import com.galvedor.nio.WebSocketCommListener;
import com.galvedor.server.IEndPoint;

/**
 * The listener of a WebSocket link of the server: the end point the link belongs to.
 */
public interface IServerWebSocketCommListener extends WebSocketCommListener {

	/**
	 * @return The end point of the link.
	 */
	IEndPoint getEndPoint();
}
