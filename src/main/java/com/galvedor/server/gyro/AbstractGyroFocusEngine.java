package com.galvedor.server.gyro;

import com.galvedor.ILog;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.event.PropCnrFocusEvent;
import com.galvedor.event.PropFocusEvent;
import com.galvedor.gyro.FocusEvent;
import com.galvedor.gyro.FocusException;
import com.galvedor.gyro.FocusVetoException;
import com.galvedor.gyro.IFocusComp;
import com.galvedor.gyro.IFocusEngine;
import com.galvedor.gyro.IFocusListener;
import com.galvedor.gyro.IFocusVetoListener;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.server.app.IVirtualsContainer;
import com.galvedor.server.app.VirtualizedItem;

import java.util.LinkedHashSet;

/**
 * Base class for the focus engines
 */
abstract class AbstractGyroFocusEngine<VPROPCNR extends PropCnr> implements EventListener, IFocusEngine
{
	private final IGyroFocusEngineOwner     owner;
	private final LinkedHashSet<IFocusListener>        focusListeners     = new LinkedHashSet<IFocusListener>();
	private final LinkedHashSet<IFocusVetoListener>    focusVetoListeners = new LinkedHashSet<IFocusVetoListener>();
	/**
	 * Snapshot arrays are rebuilt lazily after add or remove, so callers iterate a stable copy
	 * while listeners change. The returned array is shared and must not be modified.
	 */
	private IFocusListener[]              focusListenerArray;
	private IFocusVetoListener[]          focusVetoListenerArray;
	/**
	 * Volatile so getCurrentFocus and onEvent can read without the lock; writes happen under
	 * synchronized(this).
	 */
	volatile IFocusComp                   currentFocusComp;
	IVirtualsContainer<VPROPCNR>          virtualsContainer;
	private VirtualizedItem<VPROPCNR>     virtualizedItem;
	boolean                               disposed;
	/**
	 * Set by |= from focus events during a change, and read and reset only by
	 * consumeHistoryEntryRequested.
	 */
	boolean                               historyEntryRequested;

	
	/**
	 * Constructor
	 *
	 * @param owner
	 * 	   	  the gyro object that owns this focus engine
	 */
	AbstractGyroFocusEngine(IGyroFocusEngineOwner owner)
	{
		this.owner = owner;
	}
	
	
	/**
	 * Set the appropriate virtual container for this engine
	 *
	 * @param container
	 * 		  the appropriate virtual container
	 */
	void setVirtualsContainer(IVirtualsContainer<VPROPCNR> container)
	{
		this.virtualsContainer = container;
	}
	
	
	/**
	 * Release all the resources allocated by this engine
	 */
	void dispose()
	{
		PropCnr f;
		// Set before taking the lock so later focus changes return false. The listener is removed
		// outside the lock.
		disposed = true;
		synchronized(this)
		{
			if (this.currentFocusComp==null) return;
			f = (PropCnr)this.currentFocusComp;
			this.currentFocusComp = null;
		}
		f.removePropListener(this);
	}


	/**
	 * @see com.galvedor.gyro.IFocusEngine#addFocusListener
	 */
	public final synchronized boolean addFocusListener(IFocusListener listener)
	{
		if (this.focusListeners.add(listener))
		{
			this.focusListenerArray = null;
			return true;
		}
		return false;
	}
	
	
	/**
	 * @see com.galvedor.gyro.IFocusEngine#addFocusVetoListener
	 */
	public final synchronized boolean addFocusVetoListener(IFocusVetoListener listener)
	{
		if (this.focusVetoListeners.add(listener))
		{
			this.focusVetoListenerArray = null;
			return true;
		}
		return false;
	}
	

	/**
	 * @see com.galvedor.gyro.IFocusEngine#removeFocusListener
	 */
	public final synchronized boolean removeFocusListener(IFocusListener listener)
	{
		if (this.focusListeners.remove(listener))
		{
			this.focusListenerArray = null;
			return true;
		}
		return false;
	}


	/**
	 * @see com.galvedor.gyro.IFocusEngine#removeFocusVetoListener
	 */
	public final synchronized boolean removeFocusVetoListener(IFocusVetoListener listener)
	{
		if (this.focusVetoListeners.remove(listener))
		{
			this.focusVetoListenerArray = null;
			return true;
		}
		return false;
	}


	/**
	 * @see com.galvedor.gyro.IFocusEngine#getFocusListeners
	 */
	public final synchronized IFocusListener[] getFocusListeners()
	{
		if (this.focusListenerArray==null)
		{
			this.focusListenerArray = this.focusListeners.toArray(new IFocusListener[this.focusListeners.size()]);
		}
		return this.focusListenerArray;
	}
		
	
	/**
	 * @see com.galvedor.gyro.IFocusEngine#getFocusVetoListeners
	 */
	public final synchronized IFocusVetoListener[] getFocusVetoListeners()
	{
		if (this.focusVetoListenerArray==null)
		{
			this.focusVetoListenerArray = this.focusVetoListeners.toArray(new IFocusVetoListener[this.focusVetoListeners.size()]);
		}
		return this.focusVetoListenerArray;
	}
	
	
	synchronized boolean consumeHistoryEntryRequested()
	{
		boolean ret = this.historyEntryRequested;
		this.historyEntryRequested = false;
		return ret;
	}



	@Override
	public IFocusComp getCurrentFocus()
	{
		return this.currentFocusComp;
	}

	
	public final String requestFocus(IFocusComp comp, IGProp<?> prop, boolean isNewCnr, IFocusVetoListener listener)
	{
		// A FocusException becomes "message: property". Null means the focus changed or was
		// already on this component.
		try { requestFocusEx(comp,prop,isNewCnr,listener); }
		catch (com.galvedor.gyro.FocusException e) { return e.getMessage()+": "+e.getProperty(); }
		return null;
	}


	@Override
	public boolean requestFocusEx(IFocusComp comp, IGProp<?> prop, boolean isNewCnr, IFocusVetoListener listener) throws FocusException
	{
		// Null is rejected here although changeFocus accepts null to clear focus.
		if (comp==null) throw new NullPointerException("comp==null");
		this.checkFocusable((PropCnr)comp);
		return this.changeFocusWithVeto(comp,prop,isNewCnr,false,listener);
	}
	
	
	/**
	 * Change the focus of this engine with veto support
	 *
	 * @param comp
	 *        the new focus property
	 * @param prop
	 *        the affected property
	 * @param isNewCnr
	 *        true is affected property is the base cnr
	 * @param isHistoryEntry
	 *        true in case focus change comes from an application history operation
	 * @param listener
	 *        the veto focus listener
	 * @return false if canceled
	 * @throws FocusVetoException
	 *         thrown if some veto listener rejects the operation
	 */
	boolean changeFocusWithVeto(IFocusComp comp, IGProp<?> prop, boolean isNewCnr, boolean isHistoryEntry, IFocusVetoListener listener) throws FocusVetoException
	{
		if (this.disposed) return false;
		IFocusComp oldComp;
		VirtualizedItem oldVirtualizedItem;
		synchronized(this)
		{
			// If the old and new focus are equal, it's not dirty
			if (this.currentFocusComp==comp) return false;
			oldComp = this.currentFocusComp;
			this.currentFocusComp = comp;
			oldVirtualizedItem = this.virtualizedItem;
			// The virtualized item is cleared on every change and restored only when a veto
			// rejects it.
			this.virtualizedItem = null;
		}
		
		// The veto phase runs only when a new focus exists; clearing focus cannot be vetoed.
		if (comp!=null)
		{
			FocusEvent e = (isHistoryEntry)?new HistoryFocusEvent(comp,oldComp,prop,isNewCnr,this):new FocusEvent(comp,oldComp,prop,isNewCnr);
			// The owner is consulted before the registered veto listeners; its veto restores the
			// previous focus and virtualized item, then aborts.
			try { this.owner.onFocusVetoChange(e); }
			catch (FocusVetoException ex)
			{
				synchronized(this)
				{
					this.currentFocusComp = oldComp;
					this.virtualizedItem = oldVirtualizedItem;
				}
				throw ex;
			}
			IFocusVetoListener listeners[] = this.getFocusVetoListeners();
			if (listeners.length>0)
			{
		  		for (IFocusVetoListener focusListener : listeners)
		  		{
					// A veto restores the previous focus and virtualized item, then aborts. Other
					// failures are logged and skipped so one broken listener cannot block the
					// change.
					try { focusListener.onFocusVetoChanged(e); }
					catch (FocusVetoException ex)
					{
						synchronized(this)
						{
							this.currentFocusComp = oldComp;
							this.virtualizedItem = oldVirtualizedItem;
						}
						throw ex;
					}
					catch (Throwable ex) { ILog.SEVERE(this.getClass(),"Failed invoking focus veto listener",ex); }
		  		}
			}
			// The per-call listener runs after all registered veto listeners.
			if (listener!=null)
			{
				try { listener.onFocusVetoChanged(e); }
				catch (FocusVetoException ex)
				{
					synchronized(this)
					{
						this.currentFocusComp = oldComp;
						this.virtualizedItem = oldVirtualizedItem;
					}
					throw ex;
				}
			}
			this.historyEntryRequested |= e.isHistoryEntryRequested();
		}
		
		return this.notifyFocusChange(comp,oldComp,prop,isNewCnr,isHistoryEntry);
	}

	
	/**
	 * Change the focus of this engine without veto support
	 *
	 * @param comp
	 * 		  the new focus property
	 * @param prop
	 *        the affected property
	 * @param isNewCnr
	 *        true is affected property is the base cnr
	 * @param isHistoryEntry
	 *        true in case focus change comes from an application history operation
	 * @return false if canceled
	 */
	boolean changeFocus(IFocusComp comp, IGProp<?> prop, boolean isNewCnr, boolean isHistoryEntry)
	{
		if (this.disposed) return false;
		IFocusComp oldComp;
		synchronized(this)
		{
			// If the old and new focus are equal, it's not dirty
			if (this.currentFocusComp==comp) return false;
			oldComp = this.currentFocusComp;
			this.currentFocusComp = comp;
			this.virtualizedItem = null;
		}
		
		return this.notifyFocusChange(comp,oldComp,prop,isNewCnr,isHistoryEntry);
	}


	/**
	 * Notify the components and listeners of a focus change
	 *
	 * @param comp
	 *        the new focus property
	 * @param oldComp
	 *        the old focus property
	 * @param prop
	 *        the affected property
	 * @param isNewCnr
	 *        true is affected property is the base cnr
	 * @return always true
	 */
	private boolean notifyFocusChange(IFocusComp comp, IFocusComp oldComp, IGProp<?> prop, boolean isNewCnr, boolean isHistoryEntry)
	{
		// The old component is detached and told first, then beforeFocusChange, the owner and the
		// listeners run, and the new component is told last. Its focus events fire even if
		// onFocusLost threw.
		if (oldComp!=null)
		{
			try
			{
				oldComp.removePropListener(this);
				oldComp.onFocusLost(comp,prop,isNewCnr);
			}
			catch (Throwable e) { ILog.SEVERE(this.getClass(),"Failed invoking focus component: "+oldComp,e); }
			PropCnr c = (PropCnr)oldComp;
			PropFocusEvent e = new PropFocusEvent(oldComp,false,comp,oldComp,prop,isNewCnr);
			c.onEvent(e);
			PropCnrFocusEvent cnre = new PropCnrFocusEvent(oldComp,false,comp,oldComp,prop,isNewCnr);
			c.onEvent(cnre);
			this.historyEntryRequested |= e.isHistoryEntryRequested() || cnre.isHistoryEntryRequested();
		}
		
		this.beforeFocusChange(comp);
		this.owner.onFocusChanged(comp,oldComp,prop,isNewCnr,isHistoryEntry);
		IFocusListener listeners[] = this.getFocusListeners();
		if (listeners.length>0)
		{
			FocusEvent e = (isHistoryEntry)?new HistoryFocusEvent(comp,oldComp,prop,isNewCnr,this):new FocusEvent(comp,oldComp,prop,isNewCnr);
	  		for (IFocusListener listener : listeners)
	  		{
	  			try { listener.onFocusChanged(e); }
	  			catch (Throwable ex) { ILog.SEVERE(this.getClass(),"Failed invoking focus listener",ex); }
	  		}
	  		this.historyEntryRequested |= e.isHistoryEntryRequested();
		}
		if (comp!=null)
		{
			try
			{
				// The engine listens on the focused component so onEvent can detect when it
				// becomes disposed or unfocusable.
				comp.addPropListener(this);
				comp.onFocusGained(oldComp,prop,isNewCnr);
			}
			catch (Throwable e) { ILog.SEVERE(this.getClass(),"Failed invoking focus component: "+comp,e); }
			PropCnr c = (PropCnr)comp;
			PropFocusEvent e = new PropFocusEvent(comp,true,comp,oldComp,prop,isNewCnr);
			c.onEvent(e);
			PropCnrFocusEvent cnre = new PropCnrFocusEvent(comp,true,comp,oldComp,prop,isNewCnr);
			c.onEvent(cnre);
			this.historyEntryRequested |= e.isHistoryEntryRequested() || cnre.isHistoryEntryRequested();
		}
		
		return true;
	}

	
	/**
	 * @see com.galvedor.event.EventListener#onEvent
	 */
	public void onEvent(GEvent e)
	{
		IFocusComp comp = this.currentFocusComp;
		// Any event from the focused component triggers a re-check. If it is disposed or
		// canRequestFocus gives a reason, focus moves to the fallback; with no fallback the focus
		// stays.
		if ((comp!=null)&&(comp.isDisposed()||(comp.canRequestFocus()!=null)))
		{
			IFocusComp oldComp = comp;
			IFocusComp newComp = this.findFocusFallback(comp);
			if (newComp!=null)
			{
				// The old component is passed as the affected property, and the move is marked as
				// a history entry, so listeners receive a HistoryFocusEvent.
				try { this.changeFocusWithVeto(newComp,oldComp,false,true,null); }
				catch (FocusVetoException ex)
				{
					// Clearing focus skips the veto phase, so this attempt only fails to change
					// anything when the engine is disposed.
					try { this.changeFocusWithVeto(null,oldComp,false,true,null); }
					catch (FocusVetoException ex2) {}
				}
			}
		}
	}	
	
	
	/**
     * Find the focus fall back
     *
     * @param comp
     * 		  the current focus component
     * @return the fall back focus component or null
     */
	abstract IFocusComp findFocusFallback(IFocusComp comp);
	
	
	/**
     * Check if focus can be requested
     *
	 * @param comp
	 * 		  the component attempting to get the focus
     * @throws FocusException
     * 		  if the focus cannot be requested
     */
    abstract void checkFocusable(PropCnr comp) throws FocusException;
    
    
    /**
     * Hook for subclasses called when the focus changes, before the listeners are notified
     *
     * @param comp
	 * 		  the component getting the focus
     */
    abstract void beforeFocusChange(IFocusComp comp);
}
