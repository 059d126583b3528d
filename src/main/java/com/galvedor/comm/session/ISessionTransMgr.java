package com.galvedor.comm.session;

import com.galvedor.comm.statistics.SessionStatistics;

/**
 * The transaction manager of a session, as its {@link SessionID} sees it.
 */
public interface ISessionTransMgr {

	/**
	 * @return The session ID the manager works for.
	 */
	SessionID getSession();

	/**
	 * @return The figures of the session.
	 */
	SessionStatistics getSessionStatistics();

	/**
	 * Disposes of the manager; called once, by {@link SessionID#dispose(boolean)}.
	 *
	 * @param abort Whether the link is aborted rather than closed.
	 */
	void doDispose(boolean abort);

	/**
	 * Sets a property of the session, kept in the private data of its {@link com.galvedor.SessionInfo}.
	 *
	 * @param name The name, e.g. "comm.error".
	 * @param value The value, null removes it.
	 */
	default void setProperty(String name, String value) {
		getSession().getSessionInfo().setPrivateData(name, value);
	}
}
