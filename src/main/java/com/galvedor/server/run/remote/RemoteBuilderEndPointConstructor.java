package com.galvedor.server.run.remote;

import com.galvedor.nio.IWebSocketComm;
import com.galvedor.run.common.BuildEnvironment;
import com.galvedor.server.IEndPoint;
import com.galvedor.server.IEndPointConstructor;
import com.galvedor.server.ServerShell;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Creates a {@link RemoteBuilderEndPoint} for each link on the path of the remote runtime builder,
 * {@link #PATH}.
 */
public class RemoteBuilderEndPointConstructor implements IEndPointConstructor<Object> {

	/** The path of the links of the remote runtime builder. */
	public static final String PATH = "/builder.ws";

	/**
	 * The programs of the remote builds on this host: made with the first link, so a server that
	 * builds nothing never looks for them.
	 */
	static volatile BuildEnvironment buildContext;

	@Override
	public String[] getHandledContextPaths() {
		return new String[] { PATH };
	}

	@Override
	public Object isHandled(ServerShell server, IWebSocketComm comm, String path, String query, Map<String, List<String>> headers) {
		return PATH.equals(path) ? this : null;
	}

	@Override
	public IEndPoint createInstance(ServerShell server, long sessionID, IWebSocketComm comm, String path, String query,
			Map<String, List<String>> headers, Object hint) throws IOException {
		synchronized (RemoteBuilderEndPointConstructor.class) {
			if (buildContext == null)
				buildContext = BuildEnvironment.getInstance(null, null, null, null, true, BuildEnvironment.isMac, false);
		}
		return new RemoteBuilderEndPoint(sessionID, comm, server);
	}
}
