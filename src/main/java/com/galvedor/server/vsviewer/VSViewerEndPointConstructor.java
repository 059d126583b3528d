/*
 * Decides whether a WebSocket request is a VS Viewer link and builds its end point. isHandled
 * returns the parsed ClientParams to accept a request, or null to decline it. createInstance wraps
 * the params it is given in a VSViewerEndPoint.
 */
package com.galvedor.server.vsviewer;

import com.galvedor.ILog;
import com.galvedor.comm.session.SessionTransMgr;
import com.galvedor.nio.IWebSocketComm;
import com.galvedor.server.IEndPoint;
import com.galvedor.server.IEndPointConstructor;
import com.galvedor.server.ServerShell;
import com.galvedor.server.client.ClientParams;

import java.util.List;
import java.util.Map;

/**
 * Creates the end points of the VS Viewers' WebSocket links at {@link #PATH}, on the servers where
 * {@link VSViewerAccess} allows the viewer.
 */
public class VSViewerEndPointConstructor implements IEndPointConstructor<ClientParams> {

	/** The path of the viewers' links. */
	public static final String PATH = "/iizi/vsviewer.ws";

	@Override
	public String[] getHandledContextPaths() {
		return new String[] { PATH };
	}

	@Override
	public ClientParams isHandled(ServerShell server, IWebSocketComm comm, String path, String query, Map<String, List<String>> headers) {
		// Only the exact PATH is taken; any other path, null included, is declined.
		if (!PATH.equals(path)) {
			return null;
		}
		// On a server where VSViewerAccess refuses the viewer, a warning with the remote address
		// is logged and the request is declined.
		if (!VSViewerAccess.isAllowedOn(server)) {
			ILog.WARNING(getClass(), VSViewerAccess.getRefusedOnProductionReason(path, comm.getRemoteAddr()));
			return null;
		}
		// A missing query is parsed as an empty string.
		ClientParams params = new ClientParams(server, query != null ? query : "", false);
		String reconnectID = params.getParameterValue("reconnect");
		if (reconnectID != null) {
			// A reconnection is accepted only when SessionTransMgr confirms the reconnect ID with
			// the "rt" value for this remote address; the error and app checks below do not apply
			// to it.
			return SessionTransMgr.isReconnectionInstance(reconnectID, params.getParameterValue("rt"), comm.getRemoteAddr()) ? params : null;
		}
		// A new link needs params parsed without error that name an application.
		return params.error == null && params.app != null ? params : null;
	}

	@Override
	public IEndPoint createInstance(ServerShell server, long sessionID, IWebSocketComm comm, String path, String query,
			Map<String, List<String>> headers, ClientParams params) {
		return new VSViewerEndPoint(server, sessionID, comm, params, headers);
	}
}
