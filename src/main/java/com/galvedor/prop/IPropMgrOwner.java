package com.galvedor.prop;

/**
 * The owner of a {@link PropMgr}: it sends the manager's transactions.
 */
public interface IPropMgrOwner {

	/**
	 * Called when a remote event is queued, so that a transaction is sent.
	 */
	void onRemoteEventQueued();
}
