package com.galvedor.server.client;

import com.galvedor.SessionInfo;
import com.galvedor.comm.IServerWebSocketCommListener;
import com.galvedor.comm.ITransactionProcessor;
import com.galvedor.comm.PortConfig;
import com.galvedor.comm.TransactionComm;
import com.galvedor.comm.session.SessionCommListener;
import com.galvedor.comm.session.SessionTransMgr;
import com.galvedor.jetty.InternalWebSocket;
import com.galvedor.nio.IWebSocketComm;
import com.galvedor.server.IEndPoint;
import com.galvedor.server.ServerShell;
import com.galvedor.server.web.ClientAddressResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The end point of a client's WebSocket link: it carries the transactions of the client's session
 * ({@link SessionTransMgr}) to the session's {@link ClientTransactionProcessor}. A new session gets a
 * new processor; a client reconnecting to a dormant session gets the processor of that session,
 * which then works through this end point.
 * <p>
 * The end point is forgotten by the server when its link closes; the session itself lives
 * on until it is disposed of.
 */
public class ClientEndPoint implements IEndPoint, IServerWebSocketCommListener {

	private final ServerShell server;
	private final long serverSessionID;
	private final IWebSocketComm comm;
	private final SessionTransMgr transMgr;
	private final ITransactionProcessor processor;
	private final TransactionComm transactionComm;
	private volatile boolean disposed;

	/**
	 * @param server The server.
	 * @param serverSessionID The ID the server gives the end point.
	 * @param comm The link.
	 * @param params The parameters of the link's request.
	 * @param headers The headers of the upgrade request.
	 */
	ClientEndPoint(ServerShell server, long serverSessionID, IWebSocketComm comm, ClientParams params, Map<String, List<String>> headers) {
		this(server, serverSessionID, comm, params.getParameterValue("reconnect") == null ? new ClientTransactionProcessor(params) : null, params, headers);
	}

	/**
	 * @param newProcessor The processor of a new session, null for a reconnection ("reconnect" in the query).
	 */
	protected ClientEndPoint(ServerShell server, long serverSessionID, IWebSocketComm comm, ITransactionProcessor newProcessor, ClientParams params, Map<String, List<String>> headers) {
		this.server = server;
		this.serverSessionID = serverSessionID;
		this.comm = comm;
		String reconnectID = params.getParameterValue("reconnect");
		if (reconnectID != null) {
			transMgr = SessionTransMgr.createReconnectionInstance(comm.getSocketAddress(), reconnectID, parseSerial(params.getParameterValue("serial")), params.getParameterValue("rt"));
			processor = transMgr.getProcessor();
		} else {
			processor = newProcessor;
			transMgr = new SessionTransMgr(processor);
		}
		int[] cacheParams = server.getServerSettings().getCacheParams();
		transactionComm = new TransactionComm(new SessionCommListener(transMgr), cacheParams[2], cacheParams[0], cacheParams[1], false);
		transactionComm.setWebSocket(comm, null);
		transMgr.assignTransactionComm(transactionComm);
		SessionInfo sessionInfo = getSessionInfo();
		sessionInfo.assignServerSessionID(serverSessionID);
		sessionInfo.assignRemoteAddress(comm.getSocketAddress(), comm.getRemoteHost(), comm.getDomain(), comm.getPort(), comm.isSecure());
		sessionInfo.setPrivateData(STORAGE_NAME, this);
		if (processor != null) {
			attach(processor, transMgr, headers);
		}
	}

	/**
	 * Lets the processor of the session work through this end point.
	 */
	protected void attach(ITransactionProcessor sessionProcessor, SessionTransMgr sessionTransMgr, Map<String, List<String>> headers) {
		if (sessionProcessor instanceof ClientTransactionProcessor p) {
			p.attach(this, sessionTransMgr);
			p.setForwardedHeaders(forwardedHeadersOf(headers));
		}
	}

	private static int parseSerial(String serial) {
		try {
			return serial != null ? Integer.parseInt(serial) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * @return The forwarding headers of the request, whatever the case of their names.
	 */
	static ClientAddressResolver.ForwardedHeaders forwardedHeadersOf(Map<String, List<String>> headers) {
		List<String> forwarded = new ArrayList<>();
		List<String> xForwardedFor = new ArrayList<>();
		if (headers != null) {
			for (Map.Entry<String, List<String>> header : headers.entrySet()) {
				if ("Forwarded".equalsIgnoreCase(header.getKey())) {
					forwarded.addAll(header.getValue());
				} else if ("X-Forwarded-For".equalsIgnoreCase(header.getKey())) {
					xForwardedFor.addAll(header.getValue());
				}
			}
		}
		return new ClientAddressResolver.ForwardedHeaders(forwarded, xForwardedFor);
	}

	/**
	 * @return The processor of the session, null for a refused reconnection or another kind of session.
	 */
	public ClientTransactionProcessor getTransactionProcessor() {
		return processor instanceof ClientTransactionProcessor p ? p : null;
	}

	/**
	 * @return The port configuration the link came in on, or null.
	 */
	public PortConfig getPortConfig() {
		return comm instanceof InternalWebSocket ws ? ws.getPortConfig() : null;
	}

	@Override
	public Type getEndPointType() {
		return Type.JAVASCRIPT_CLIENT;
	}

	@Override
	public String getEndPointName() {
		return Type.JAVASCRIPT_CLIENT.getDescription() + " " + serverSessionID;
	}

	@Override
	public long getServerSessionID() {
		return serverSessionID;
	}

	/**
	 * @return The information of the session; that of the dormant session once a reconnection took it over.
	 */
	@Override
	public SessionInfo getSessionInfo() {
		return transMgr.getSession().getSessionInfo();
	}

	@Override
	public ServerShell getServer() {
		return server;
	}

	@Override
	public IServerWebSocketCommListener getWebSocketCommListener(IWebSocketComm ws) {
		return this;
	}

	@Override
	public IEndPoint getEndPoint() {
		return this;
	}

	/**
	 * Closes the link and lets the server forget the end point; called when the session is disposed of.
	 */
	@Override
	public boolean dispose() {
		synchronized (this) {
			if (disposed) {
				return false;
			}
			disposed = true;
		}
		comm.close(true);
		server.onEndPointDisposed(this);
		return true;
	}

	// ------------------------------------ IServerWebSocketCommListener

	@Override
	public void onCommOpen(IWebSocketComm c) {
		transactionComm.onCommOpen(c);
	}

	@Override
	public void onCommConnected(IWebSocketComm c) {
		transactionComm.onCommConnected(c);
	}

	@Override
	public void onCommData(IWebSocketComm c, byte[] b, int off, int len) {
		transactionComm.onCommData(c, b, off, len);
	}

	@Override
	public void onCommData(IWebSocketComm c, String str) {
		transactionComm.onCommData(c, str);
	}

	@Override
	public void onCommHeartBeat(IWebSocketComm c, long heartBeatMillis) {
		transactionComm.onCommHeartBeat(c, heartBeatMillis);
	}

	@Override
	public void onCommTimeout(IWebSocketComm c, boolean isReadTimeout) {
		transactionComm.onCommTimeout(c, isReadTimeout);
	}

	@Override
	public void onCommError(IWebSocketComm c, Throwable throwable) {
		transactionComm.onCommError(c, throwable);
		server.onEndPointDisposed(this);
	}

	@Override
	public void onCommClosing(IWebSocketComm c) {
		transactionComm.onCommClosing(c);
	}

	@Override
	public void onCommClosed(IWebSocketComm c, int statusCode, String reason) {
		transactionComm.onCommClosed(c, statusCode, reason);
		server.onEndPointDisposed(this);
	}

	@Override
	public String toString() {
		return getEndPointName() + " " + transMgr.getSession().getLogString();
	}
}
