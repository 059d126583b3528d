package com.galvedor.server.client;

import com.galvedor.ILog;
import com.galvedor.comm.session.SessionTransMgr;
import com.galvedor.nio.IWebSocketComm;
import com.galvedor.server.IEndPoint;
import com.galvedor.server.IEndPointConstructor;
import com.galvedor.server.ServerShell;

import java.util.List;
import java.util.Map;

/**
 * Creates the end points of the clients' WebSocket links at {@link #PATH}: a new session for a
 * query naming a known application, or the reconnection of a client to its dormant session
 * ("reconnect", "serial", "rt").
 */
public class ClientEndPointConstructor implements IEndPointConstructor<ClientParams> {

	/** The path of the clients' links. */
	public static final String PATH = "/iizi/app.ws";

	@Override
	public String[] getHandledContextPaths() {
		return new String[] { PATH };
	}

	/**
	 * @return The parameters of the link, or null when it is refused: its query is invalid, or the
	 *         session it reconnects to is gone or its token does not match.
	 */
	@Override
	public ClientParams isHandled(ServerShell server, IWebSocketComm comm, String path, String query, Map<String, List<String>> headers) {
		if (!PATH.equals(path)) {
			return null;
		}
		String reconnectID = null;
		ClientParams params = new ClientParams(server, query != null ? query : "", false);
		if ((reconnectID = params.getParameterValue("reconnect")) != null) {
			return SessionTransMgr.isReconnectionInstance(reconnectID, params.getParameterValue("rt"), comm.getRemoteAddr()) ? params : null;
		}
		if (params.error != null || params.app == null) {
			ILog.WARNING(getClass(), "Client link from " + comm.getRemoteAddr() + " refused: " + (params.error != null ? params.error : "no application is named"));
			return null;
		}
		return params;
	}

	@Override
	public IEndPoint createInstance(ServerShell server, long sessionID, IWebSocketComm comm, String path, String query,
			Map<String, List<String>> headers, ClientParams params) {
		return new ClientEndPoint(server, sessionID, comm, params, headers);
	}
}
