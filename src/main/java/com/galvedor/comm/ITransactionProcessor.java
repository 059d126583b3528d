package com.galvedor.comm;

import com.galvedor.ReadTransaction;
import com.galvedor.comm.session.SessionTransMgr;

/**
 * Processes the transactions of a session and follows its life: the application side of a
 * {@link SessionTransMgr}.
 */
public interface ITransactionProcessor {

	/**
	 * The session is connected for the first time.
	 */
	void onConnection(SessionTransMgr transMgr);

	/**
	 * The link of the session is paused or broken: the session is dormant until the client
	 * reconnects or the dormant time ends.
	 */
	void onPause(SessionTransMgr transMgr);

	/**
	 * The client reconnected to the session over a new link, managed by the given manager.
	 */
	void onReconnected(SessionTransMgr transMgr);

	/**
	 * The session is disposed of.
	 */
	void onDisposed(SessionTransMgr transMgr);

	/**
	 * Processes a transaction of the client.
	 */
	void processTransaction(SessionTransMgr transMgr, ReadTransaction trans);
}
