package com.galvedor.comm.statistics;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The figures of the link of a session: its state, the transactions and bytes received and sent,
 * and its heart-beats. The figures of all sessions add up in the {@link Global} instance.
 */
public class SessionConnectionStatistics {

	/**
	 * The state of the link of a session.
	 */
	public enum State {
		/** Created, not connected yet. */
		INITIALIZING,
		/** Connected. */
		CONNECTED,
		/** The link is closing. */
		CLOSING,
		/** Paused: the link is closed, the session waits for a reconnection. */
		PAUSED,
		/** Broken: the link failed, the session waits for a reconnection. */
		BROKEN,
		/** Disposed of. */
		DISPOSED,
		/** Disposed of, the link aborted. */
		DISPOSED_ABORT
	}

	/**
	 * The figures of all sessions since the start of the server.
	 */
	public static final class Global {

		private final AtomicLong transactionsReceived = new AtomicLong();
		private final AtomicLong bytesReceived = new AtomicLong();
		private final AtomicLong transactionsSent = new AtomicLong();
		private final AtomicLong bytesSent = new AtomicLong();

		private Global() {
		}

		public long getTransactionsReceived() {
			return transactionsReceived.get();
		}

		public long getBytesReceived() {
			return bytesReceived.get();
		}

		public long getTransactionsSent() {
			return transactionsSent.get();
		}

		public long getBytesSent() {
			return bytesSent.get();
		}
	}

	private static final Global global = new Global();

	/**
	 * @return The figures of all sessions.
	 */
	public static Global getGlobalInstance() {
		return global;
	}

	protected volatile State state = State.INITIALIZING;
	protected long transactionsReceived;
	protected long bytesReceived;
	protected long transactionsSent;
	protected long bytesSent;
	protected long heartBeatsSent;
	protected long heartBeatsUnanswered;
	protected volatile long heartBeatDuration = -1L;

	public State getCurrentState() {
		return state;
	}

	public synchronized long getTransactionsReceived() {
		return transactionsReceived;
	}

	public synchronized long getBytesReceived() {
		return bytesReceived;
	}

	public synchronized long getTransactionsSent() {
		return transactionsSent;
	}

	public synchronized long getBytesSent() {
		return bytesSent;
	}

	protected synchronized void received(int bytes) {
		transactionsReceived++;
		bytesReceived += bytes;
		global.transactionsReceived.incrementAndGet();
		global.bytesReceived.addAndGet(bytes);
	}

	protected synchronized void sent(int transactions, int bytes) {
		transactionsSent += transactions;
		bytesSent += bytes;
		global.transactionsSent.addAndGet(transactions);
		global.bytesSent.addAndGet(bytes);
	}
}
