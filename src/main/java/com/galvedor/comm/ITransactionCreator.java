package com.galvedor.comm;

import com.galvedor.SendTransaction;

/**
 * Makes the transactions of a connection, with the connection's write cache.
 */
public interface ITransactionCreator {

	SendTransaction createTransaction();
}
