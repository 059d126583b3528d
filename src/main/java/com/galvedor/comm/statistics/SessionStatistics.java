package com.galvedor.comm.statistics;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;

/**
 * The figures of a session over its links: those of the current link, the times of its activity,
 * of its dormant stage and its reconnections.
 */
public class SessionStatistics extends SessionConnectionStatistics {

	private final long creationTime = System.currentTimeMillis();
	private volatile long lastActivityTime = creationTime;
	private volatile long dormantStartTime;
	private int reconnections;
	private int linkCuts;
	private long lastPongNanos = -1L;

	/**
	 * @return When the session became dormant (paused or broken), 0 when it is not.
	 */
	public long getDormantStartTime() {
		return dormantStartTime;
	}

	/**
	 * @return When the session last received data or was connected.
	 */
	public long getLastActivityTime() {
		return lastActivityTime;
	}

	/**
	 * @return A copy of the figures.
	 */
	public synchronized SessionStatistics getStatisticsSnapshot() {
		SessionStatistics copy = new SessionStatistics();
		copy.state = state;
		copy.transactionsReceived = transactionsReceived;
		copy.bytesReceived = bytesReceived;
		copy.transactionsSent = transactionsSent;
		copy.bytesSent = bytesSent;
		copy.heartBeatsSent = heartBeatsSent;
		copy.heartBeatsUnanswered = heartBeatsUnanswered;
		copy.heartBeatDuration = heartBeatDuration;
		copy.lastActivityTime = lastActivityTime;
		copy.dormantStartTime = dormantStartTime;
		copy.reconnections = reconnections;
		copy.linkCuts = linkCuts;
		copy.lastPongNanos = lastPongNanos;
		return copy;
	}

	public void setConnected() {
		state = State.CONNECTED;
		dormantStartTime = 0L;
		lastActivityTime = System.currentTimeMillis();
	}

	/**
	 * The session is connected again over the link that the given figures are of.
	 */
	public void setReconnected(SessionStatistics reconnectionLink) {
		synchronized (this) {
			reconnections++;
			// The figures of the link counted while it reconnected are added to the session's
			if (reconnectionLink != null) {
				transactionsReceived += reconnectionLink.getTransactionsReceived();
				bytesReceived += reconnectionLink.getBytesReceived();
				transactionsSent += reconnectionLink.getTransactionsSent();
				bytesSent += reconnectionLink.getBytesSent();
			}
		}
		setConnected();
	}

	/**
	 * The link is closing or closed: a paused or broken one makes the session dormant.
	 */
	public void setClosed(State closedState) {
		if ((closedState == State.PAUSED || closedState == State.BROKEN) && dormantStartTime == 0L) {
			dormantStartTime = System.currentTimeMillis();
		}
		state = closedState;
	}

	public void onReceived(ReadTransaction transaction) {
		lastActivityTime = System.currentTimeMillis();
		received(transaction.getTotalReadSize());
	}

	public void onSent(SendTransaction transaction) {
		sent(1, transaction.getTotalSendSize());
	}

	public void onSent(int bytes) {
		sent(0, bytes);
	}

	public synchronized void onHeartBeatSent() {
		heartBeatsSent++;
	}

	public synchronized void onHeartBeatUnanswered() {
		heartBeatsUnanswered++;
	}

	public void setHeartBeatDuration(long millis) {
		heartBeatDuration = millis;
	}

	/**
	 * A pong answered a ping after the given time in ns.
	 */
	public synchronized void onPong(long nanos) {
		lastPongNanos = nanos;
	}

	/**
	 * The link was cut after unanswered heart-beats.
	 */
	public synchronized void onLinkCut() {
		linkCuts++;
	}
}
