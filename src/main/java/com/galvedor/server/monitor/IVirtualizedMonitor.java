package com.galvedor.server.monitor;

/**
 * The remote server monitor, told the answers of the server to its requests.
 */
public interface IVirtualizedMonitor {

	/**
	 * The plug-ins of the server (remote event 2).
	 *
	 * @param plugins the application IDs of the plug-ins, separated by commas
	 */
	void onServerPlugins(String plugins);

	/**
	 * The server has added its settings, its type and its end points to the monitor's container
	 * (remote event 4).
	 */
	void onVMPopulated();
}
