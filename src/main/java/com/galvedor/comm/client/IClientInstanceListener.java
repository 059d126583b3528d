package com.galvedor.comm.client;

import com.galvedor.ReadTransaction;
import com.galvedor.comm.TransactionComm;
import com.galvedor.prop.ClientProps;

/**
 * Receives the events of a client link to a server, whose properties are kept in step with the server's.
 */
public interface IClientInstanceListener {

	/**
	 * @param logLevel 1 for errors, 2 for warnings, 3 for information.
	 * @return Whether the events of the level are logged.
	 */
	boolean shouldLog(int logLevel);

	/**
	 * The link is connected.
	 *
	 * @param props The root container of the client's properties.
	 */
	void onCommConnected(TransactionComm comm, ClientProps props);

	/**
	 * The state of the link changed.
	 */
	void updateStates(TransactionComm comm);

	/**
	 * Binary data arrived from the server.
	 *
	 * @param selectFlags The flags the server sent with it.
	 * @param destination The destination the server named.
	 * @param content The data.
	 */
	void onBinaryData(int selectFlags, String destination, byte[] content);

	void onCommHeartBeat(TransactionComm comm, long duration);

	void onCommTimeout(TransactionComm comm, boolean isReadTimeout);

	void onCommError(TransactionComm comm, Throwable e);

	default void onCommClosing(TransactionComm comm) {
	}

	void onCommClosed(TransactionComm comm, int closeCode, String reason);

	/**
	 * Processes a transaction of a code the client does not handle itself.
	 *
	 * @return Whether the code is known.
	 */
	default boolean processTransaction(int code, ReadTransaction transaction) {
		return false;
	}
}
