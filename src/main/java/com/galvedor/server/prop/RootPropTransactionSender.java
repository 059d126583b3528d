/*
 * Sends the root property manager's pending changes to a connected peer. Local property events and
 * queued remote events each post one flushUpdates task to the worker. updatePending merges a burst
 * of events into a single task, and lock makes sure flushes run one at a time.
 */
package com.galvedor.server.prop;

import com.galvedor.SendTransaction;
import com.galvedor.Worker;
import com.galvedor.WorkerTask;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.prop.IPropMgrOwner;
import com.galvedor.prop.IRuntimeResolver;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.ui.UIContextMenu;

public class RootPropTransactionSender
implements EventListener, IPropMgrOwner
{
	private final PropMgr propMgr;
	private final PropCnr propCnr;
	private final Worker worker;
	private final IRootPropTransactionSender sender;
	private final IRuntimeResolver runtimeResolver;

	/** True while a flushUpdates call is scheduled; guarded by synchronized (this). */
	private boolean updatePending;
	
	/** Serializes flushUpdates */
	private final Object lock = new Object();

	
public RootPropTransactionSender(PropMgr rootPropMgr, PropCnr root, Worker worker, IRootPropTransactionSender sender)
{
	this(rootPropMgr, root, worker, sender, null);
}
public RootPropTransactionSender(PropMgr rootPropMgr, PropCnr root, Worker worker,
		IRootPropTransactionSender sender,
		IRuntimeResolver resolver // can be null
		)
{
	this.propMgr = rootPropMgr;
	this.propCnr = root;
	this.worker = worker;
	this.sender = sender;
	this.runtimeResolver = resolver;
	
	// Registers this object as the manager's owner and as a listener on the root container, so
	// changes reach onEvent and onRemoteEventQueued.
	rootPropMgr.setOwner(this);
	root.addPropListener(this);
}

@Override
public void onEvent(GEvent event)
{
// Changes applied from a remote peer are not flushed from here, so they are not sent back to where
// they came from.
if (event.isRemoteInduced() == false)
	postPropertiesUpdateEvent();
}
@Override
public final void onRemoteEventQueued()
{postPropertiesUpdateEvent();}

public void postPropertiesUpdateEvent()
{
if (this.propCnr.isDisposed())
	{
	// Once the root is disposed, the listener removes itself and no more tasks are posted.
	this.propCnr.removePropListener(this);
	return;
	}

// While disconnected nothing is posted and the flag stays clear, so the next event after
// reconnecting schedules a flush.
if (sender.isConnected() == false)
	return;

synchronized (this)
	{
	// A task is already queued and will send this change too, so no second task is posted.
	if (this.updatePending) 
		return;
	
	updatePending = true;
	}

worker.post(new WorkerTask<Object, Object, Object>(null, null, null, 1)
{
@Override
public Object execute(Object workerThread, Object params) throws Exception
{
flushUpdates();
return null;
}
});
}

public void flushUpdates()
{
// The flag is cleared before sending, so a change made during this flush posts another task rather
// than being lost.
synchronized (this)  // set this flag ASAP
	{updatePending = false;}

if ((this.propCnr.isDisposed()) || sender.isConnected() == false)
	return;

// Runtime references are resolved before the transaction is built, and both happen under one lock
// so flushes on different threads do not interleave.
synchronized (this.lock)
	{
	if (this.runtimeResolver != null) propCnr.resolveRuntimeReferences(this.runtimeResolver);
	
	SendTransaction sendTransaction = propMgr.getSendTransaction(sender);
	
	// A null transaction means there is nothing to send.
	if (sendTransaction != null)
		sender.sendTransaction(sendTransaction);
	}
}

@Override
public String getClientContextMenuReference(UIContextMenu menu)
{return sender.getClientContextMenuReference(menu);}

}
