package com.galvedor.comm.session;

import com.galvedor.ReadTransaction;
import com.galvedor.comm.TransactionComm;
import com.galvedor.comm.TransactionCommListener;

/**
 * Passes the events of the link of a session to its {@link SessionTransMgr}: the transactions of a
 * packet come after the record of its serial, which the manager reads first, so the manager gets
 * the reader of that record.
 */
public final class SessionCommListener implements TransactionCommListener {

	private final SessionTransMgr transMgr;

	public SessionCommListener(SessionTransMgr transMgr) {
		this.transMgr = transMgr;
	}

	@Override
	public void onCommConnected(TransactionComm comm) {
		transMgr.onCommConnected(comm);
	}

	@Override
	public void onCommData(TransactionComm comm, ReadTransaction read, int size) {
		ReadTransaction serialRecord = read.readTransaction();
		if (serialRecord != null) {
			transMgr.onCommData(comm, serialRecord, size);
		}
	}

	@Override
	public void onCommHeartBeat(TransactionComm comm, long duration) {
		transMgr.onCommHeartBeat(comm, duration);
	}

	@Override
	public void onCommTimeout(TransactionComm comm, boolean isReadTimeout) {
		transMgr.onCommTimeout(comm, isReadTimeout);
	}

	@Override
	public void onCommError(TransactionComm comm, Throwable e) {
		transMgr.onCommError(comm, e);
	}

	@Override
	public void onCommClosing(TransactionComm comm) {
		transMgr.onCommClosing(comm);
	}

	@Override
	public void onCommClosed(TransactionComm comm, int closeCode, String reason) {
		transMgr.onCommClosed(comm, closeCode, reason);
	}
}
