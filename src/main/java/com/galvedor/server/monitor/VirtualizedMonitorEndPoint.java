package com.galvedor.server.monitor;

import com.galvedor.ReadTransaction;
import com.galvedor.nio.IWebSocketComm;
import com.galvedor.prop.PropCnr;
import com.galvedor.server.AbstractEndPoint;
import com.galvedor.server.ServerShell;

import java.io.IOException;

/**
 * The end point of a remote server monitor: the monitor's {@link VirtualizedMonitorPropCnr}
 * answers its requests through this end point.
 */
public class VirtualizedMonitorEndPoint extends AbstractEndPoint {

	/**
	 * @param serverSessionID The session ID the server gives the end point.
	 * @param comm The link of the monitor.
	 * @param server The server.
	 */
	public VirtualizedMonitorEndPoint(long serverSessionID, IWebSocketComm comm, ServerShell server) throws IOException {
		super(Type.REMOTE, Type.REMOTE.getDescription() + " " + serverSessionID, serverSessionID, comm, server, null,
				VirtualizedMonitorEndPoint.class.getClassLoader());
	}

	/**
	 * @return The plug-ins of the server, separated by commas, as a plug-in list names them.
	 */
	public String getPlugins() {
		return server.getPropertyFactory().getPlugInNames();
	}

	/**
	 * The monitor's containers of the tree sent by the monitor answer through this end point.
	 */
	@Override
	protected void onClientPropsCreated(PropCnr properties) {
		super.onClientPropsCreated(properties);
		for (VirtualizedMonitorPropCnr monitor : properties.getAllProps(VirtualizedMonitorPropCnr.class))
			monitor.setEndPoint(this);
	}

	@Override
	protected boolean processQueuedTransaction(int code, ReadTransaction stream) {
		return false;
	}
}
