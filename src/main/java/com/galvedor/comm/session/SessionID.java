package com.galvedor.comm.session;

import com.galvedor.SessionInfo;
import com.galvedor.Utilities;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The ID of a client session, with which its client reconnects. The live IDs are registered until
 * they are disposed of, so that a reconnecting client finds its session; the IDs disposed of
 * lately are remembered, so that a late reconnection is told apart from an unknown ID.
 */
public class SessionID {

	/** The number of leading characters an ID keeps when masked. */
	private static final int SHOWN = 4;
	/** The number of IDs disposed of that are remembered. */
	private static final int DISPOSED_REMEMBERED = 1000;

	private static final ConcurrentHashMap<String, SessionID> sessions = new ConcurrentHashMap<>();
	private static final Map<String, Boolean> disposedIDs = new LinkedHashMap<>(16, 0.75f, false) {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
			return size() > DISPOSED_REMEMBERED;
		}
	};

	private final String id;
	private final boolean reconnection;
	private final SessionInfo sessionInfo = new SessionInfo(null);
	private volatile ISessionTransMgr transMgr;
	private volatile boolean disposed;

	/**
	 * Creates and registers a new ID.
	 *
	 * @param transMgr The manager of the session.
	 * @param reconnection Whether the manager is the one of a link reconnecting to another session.
	 */
	public SessionID(ISessionTransMgr transMgr, boolean reconnection) {
		this.transMgr = transMgr;
		this.reconnection = reconnection;
		byte[] random = new byte[16];
		Utilities.getSecureRandom().nextBytes(random);
		this.id = Utilities.toHex(random);
		sessions.put(id, this);
	}

	/**
	 * @param id A session ID, or null.
	 * @return The ID with all but its first characters masked, for the logs; null stays null.
	 */
	public static String maskID(String id) {
		if (id == null) {
			return null;
		}
		return (id.length() > 2 * SHOWN ? id.substring(0, SHOWN) : "") + "***";
	}

	/**
	 * @return The live session of the ID, null when there is none.
	 */
	public static SessionID lookup(String id) {
		return id != null ? sessions.get(id) : null;
	}

	/**
	 * @return Whether the ID is one of a session disposed of lately.
	 */
	public static boolean isDisposedID(String id) {
		synchronized (disposedIDs) {
			return disposedIDs.containsKey(id);
		}
	}

	/**
	 * @return The live sessions, including the links reconnecting.
	 */
	static Collection<SessionID> getSessions() {
		return List.copyOf(sessions.values());
	}

	public String getSessionID() {
		return id;
	}

	/**
	 * @return The session information; its threads are assigned it while they process the session's transactions.
	 */
	public SessionInfo getSessionInfo() {
		return sessionInfo;
	}

	/**
	 * @return The current manager of the session.
	 */
	public ISessionTransMgr getTransactionManager() {
		return transMgr;
	}

	/**
	 * Disposes of the session: its ID is unregistered and its manager disposed of; later calls do
	 * nothing.
	 *
	 * @param abort Whether the link is aborted rather than closed.
	 */
	public void dispose(boolean abort) {
		synchronized (this) {
			if (disposed) {
				return;
			}
			disposed = true;
		}
		sessions.remove(id, this);
		if (!reconnection) {
			synchronized (disposedIDs) {
				disposedIDs.put(id, Boolean.TRUE);
			}
		}
		transMgr.doDispose(abort);
	}

	/**
	 * The session continues with the manager of the link that reconnected to it; the ID of that link
	 * is dropped without disposing of the manager.
	 *
	 * @param newTransMgr The manager of the reconnected link.
	 * @param linkID The ID the link had while reconnecting.
	 */
	public void onReconnected(ISessionTransMgr newTransMgr, SessionID linkID) {
		this.transMgr = newTransMgr;
		if (linkID != null && linkID != this) {
			linkID.disposed = true;
			sessions.remove(linkID.id, linkID);
		}
	}

	/**
	 * @return The masked ID and the connection of the session, for the logs.
	 */
	public String getLogString() {
		return maskID(id) + " " + sessionInfo.getConnectionIDString();
	}

	/**
	 * @return The details of the session, for the logs of failures.
	 */
	public String getFullLogInfo() {
		ISessionTransMgr mgr = transMgr;
		return "session " + getLogString() + (reconnection ? " (reconnecting)" : "") + (disposed ? " disposed" : "")
				+ ", remote " + sessionInfo.getRemoteAddress() + (mgr != null ? ", state " + mgr.getSessionStatistics().getCurrentState() : "");
	}

	@Override
	public String toString() {
		return getLogString();
	}
}
