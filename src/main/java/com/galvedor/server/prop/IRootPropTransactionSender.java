package com.galvedor.server.prop;

import com.galvedor.SendTransaction;
import com.galvedor.comm.ITransactionCreator;
import com.galvedor.prop.ui.UIContextMenu;

/**
 * The connection a {@link RootPropTransactionSender} sends the transactions of a property tree on.
 */
public interface IRootPropTransactionSender extends ITransactionCreator {

	boolean isConnected();

	void sendTransaction(SendTransaction transaction);

	/**
	 * @return the reference by which the client knows a context menu
	 */
	String getClientContextMenuReference(UIContextMenu menu);
}
