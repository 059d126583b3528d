package com.galvedor.comm.session;

import com.galvedor.ILog;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The sessions of the server: it keeps the dormant ones for their reconnection up to the dormant
 * time, sends their heart-beats and ends those that time out, by checking every session each
 * second.
 */
public final class SessionMgr {

	/** The interval of the heart-beats of a connected session, in ms. */
	public static final long HEARTBEAT_INTERVAL = 15000L;
	/** How long a session stays dormant for its reconnection, in ms. */
	public static final long DORMANT_TIMEOUT = 120000L;
	/** The number of transactions sent that are held for their re-sending at a reconnection. */
	public static final int MAX_TRANSACTION_QUEUE = 256;

	private static SessionMgr instance;

	private final ScheduledExecutorService timer;

	private SessionMgr() {
		timer = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread thread = new Thread(r, "SessionMgr-timeouts");
			thread.setDaemon(true);
			return thread;
		});
		timer.scheduleWithFixedDelay(this::checkTimeouts, 1, 1, TimeUnit.SECONDS);
	}

	/**
	 * @return The manager, started on the first call.
	 */
	public static synchronized SessionMgr getInstance() {
		if (instance == null) {
			instance = new SessionMgr();
		}
		return instance;
	}

	public int getMaxTransactionQueue() {
		return MAX_TRANSACTION_QUEUE;
	}

	/**
	 * @return How long a session stays dormant for its reconnection, in ms.
	 */
	public long getDormantTimeout() {
		return DORMANT_TIMEOUT;
	}

	private void checkTimeouts() {
		long now = System.currentTimeMillis();
		for (SessionID session : SessionID.getSessions()) {
			try {
				if (session.getTransactionManager() instanceof SessionTransMgr transMgr) {
					transMgr.checkTimeouts(now, HEARTBEAT_INTERVAL, DORMANT_TIMEOUT, -1L);
				}
			} catch (RuntimeException e) {
				ILog.SEVERE(getClass(), "Failed checking the time-outs of session " + session.getLogString(), e);
			}
		}
	}
}
