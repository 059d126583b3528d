/*
 * Builds the end point of a VS Viewer WebSocket link. A new link gets its own
 * VSViewerTransactionProcessor, while a reconnecting link passes none to the superclass. attach
 * binds a processor of that type to this end point, and the end point names itself by its type and
 * server session ID.
 */
package com.galvedor.server.vsviewer;

import com.galvedor.comm.ITransactionProcessor;
import com.galvedor.comm.session.SessionTransMgr;
import com.galvedor.nio.IWebSocketComm;
import com.galvedor.server.ServerShell;
import com.galvedor.server.client.ClientEndPoint;
import com.galvedor.server.client.ClientParams;

import java.util.List;
import java.util.Map;

/**
 * The end point of a VS Viewer's WebSocket link, whose session is handled by a
 * {@link VSViewerTransactionProcessor}.
 */
class VSViewerEndPoint extends ClientEndPoint {

	VSViewerEndPoint(ServerShell server, long serverSessionID, IWebSocketComm comm, ClientParams params, Map<String, List<String>> headers) {
		// With a "reconnect" parameter, null goes to the superclass as the processor; only a new
		// link creates one from the params.
		super(server, serverSessionID, comm, params.getParameterValue("reconnect") == null ? new VSViewerTransactionProcessor(params) : null, params, headers);
	}

	@Override
	protected void attach(ITransactionProcessor sessionProcessor, SessionTransMgr sessionTransMgr, Map<String, List<String>> headers) {
		// Any other processor, null included, fails the instanceof test and is left unbound.
		if (sessionProcessor instanceof VSViewerTransactionProcessor p) {
			p.attach(this, sessionTransMgr);
		}
	}

	@Override
	public Type getEndPointType() {
		return Type.VS_VIEWER;
	}

	@Override
	public String getEndPointName() {
		// With server session ID 42, the name is the VS_VIEWER description, a space, then "42".
		return Type.VS_VIEWER.getDescription() + " " + getServerSessionID();
	}
}
