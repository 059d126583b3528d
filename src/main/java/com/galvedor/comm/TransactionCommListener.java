package com.galvedor.comm;

import com.galvedor.ReadTransaction;

/**
 * Receives the events of a {@link TransactionComm}.
 */
public interface TransactionCommListener {

    /**
     * The link is connected.
     */
    void onCommConnected(TransactionComm comm);

    /**
     * Transactions arrived.
     *
     * @param read The reader of the received transactions.
     * @param compressedSize The size of the received packet.
     */
    void onCommData(TransactionComm comm, ReadTransaction read, int compressedSize);

    /**
     * A heartbeat came back.
     *
     * @param duration The round trip time in ms.
     */
    void onCommHeartBeat(TransactionComm comm, long duration);

    void onCommTimeout(TransactionComm comm, boolean isReadTimeout);

    void onCommError(TransactionComm comm, Throwable e);

    void onCommClosing(TransactionComm comm);

    void onCommClosed(TransactionComm comm, int closeCode, String reason);
}
