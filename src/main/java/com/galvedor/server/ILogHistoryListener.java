package com.galvedor.server;

import com.galvedor.LogEntry;

/**
 * A listener to the log of the server.
 *
 * @see ServerLogger#addListener(ILogHistoryListener)
 */
public interface ILogHistoryListener {

	/**
	 * The log is (re)initialized: its history may have changed.
	 */
	void onInitialized();

	/**
	 * An entry is logged.
	 */
	void onEntry(LogEntry entry);
}
