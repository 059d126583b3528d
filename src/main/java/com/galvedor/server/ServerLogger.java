package com.galvedor.server;

import com.galvedor.LogEntry;
import com.galvedor.Loggers;

import java.util.ArrayDeque;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The log of the server: keeps the history of the latest log entries and passes each entry to its
 * listeners.
 */
public class ServerLogger {

	/** The number of entries kept by default. */
	public static final int DEFAULT_HISTORY_SIZE = 1000;

	private final int maximumHistorySize;

	private final ArrayDeque<LogEntry> history = new ArrayDeque<>();

	private final CopyOnWriteArrayList<ILogHistoryListener> listeners = new CopyOnWriteArrayList<>();

	private final Consumer<LogEntry> loggersListener = this::onEntry;

	/**
	 * @param maximumHistorySize The number of latest entries kept.
	 */
	public ServerLogger(int maximumHistorySize) {
		this.maximumHistorySize = Math.max(1, maximumHistorySize);
	}

	/**
	 * Starts receiving the log entries, then tells the listeners.
	 */
	public void initialize() {
		Loggers.removeListener(loggersListener);
		Loggers.addListener(loggersListener);
		for (ILogHistoryListener listener : listeners) {
			listener.onInitialized();
		}
	}

	/**
	 * Stops receiving the log entries.
	 */
	public void dispose() {
		Loggers.removeListener(loggersListener);
	}

	/**
	 * @return The number of latest entries kept.
	 */
	public int getMaximumHistorySize() {
		return maximumHistorySize;
	}

	/**
	 * @return The entries kept, the oldest first.
	 */
	public LogEntry[] getHistory() {
		synchronized (history) {
			return history.toArray(new LogEntry[history.size()]);
		}
	}

	public boolean addListener(ILogHistoryListener listener) {
		return listeners.addIfAbsent(listener);
	}

	public boolean removeListener(ILogHistoryListener listener) {
		return listeners.remove(listener);
	}

	private void onEntry(LogEntry entry) {
		synchronized (history) {
			if (history.size() >= maximumHistorySize) {
				history.removeFirst();
			}
			history.addLast(entry);
		}
		for (ILogHistoryListener listener : listeners) {
			listener.onEntry(entry);
		}
	}
}
