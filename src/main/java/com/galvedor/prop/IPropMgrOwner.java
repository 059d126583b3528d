package com.galvedor.prop;

import com.galvedor.prop.ui.UIContextMenu;

/**
 * The owner of a {@link PropMgr}: it sends the manager's transactions.
 */
public interface IPropMgrOwner {

	/**
	 * Called when a remote event is queued, so that a transaction is sent.
	 */
	void onRemoteEventQueued();

	/**
	 * @return the reference by which the client knows a context menu
	 */
	String getClientContextMenuReference(UIContextMenu menu);
}
