package com.galvedor.server.gyro;

import com.galvedor.ILog;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.history.IAppHistoryBackward;
import com.galvedor.gyro.history.IAppHistoryEntry;
import com.galvedor.gyro.history.IAppHistoryForward;
import com.galvedor.gyro.history.IAppHistoryOperationCompleted;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIFloat;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.vs.IVSComponent;

/**
 * One application history step. Each setter returns true only when the stored value actually
 * changed.
 */
public class AppHistoryEntry implements IAppHistoryEntry
{
	private ClientSessionGyro     clientSession;
	private IAppHistoryBackward   backwardOperation;
	private IAppHistoryForward    forwardOperation;
	private String                backwardUIFocus;
	private String                forwardUIFocus;
	private IVSComponent          backwardVSFocus;
	private IVSComponent          forwardVSFocus;
	/**
	 * Starts at -1 until set. The value is passed unchanged to setNextPanelAnimation and
	 * setHistoryFocus.
	 */
	private int                   backwardAnimation = -1;
	private int                   forwardAnimation  = -1;
	private UIFloat               uiFloat;
	private UIPanelBase           uiPanel;
	private UIComp                uiComp;

	
	AppHistoryEntry(ClientSessionGyro clientSession)
	{
		this.clientSession = clientSession;
	}


	/**
	 * Clears only when the given session is the one held; any other session leaves the entry
	 * untouched.
	 */
	void clearClientSession(ClientSessionGyro clientSession)
	{
		if (this.clientSession == clientSession) this.clientSession = null;
	}

	
	private static boolean isPathPrefix(String fullPath, String elements)
	{
		// Matches whole path segments only: "a/b" matches "a/b" and "a/b/c" but not "a/bc". A null
		// path never matches.
		return (fullPath!=null)&&fullPath.startsWith(elements)&&((fullPath.length()==elements.length())||(fullPath.charAt(elements.length())=='/'));
	}
	
	
	boolean matchesBackwardFocus(String elements)
	{
		return isPathPrefix(backwardUIFocus,elements);
	}
	
	
	boolean matchesForwardFocus(String elements)
	{
		return isPathPrefix(forwardUIFocus,elements);
	}


	/**
	 * Copies only the backward side; the forward fields and the float state keep their own values.
	 */
	void copyFrom(AppHistoryEntry e)
	{
		backwardUIFocus = e.backwardUIFocus;
		backwardVSFocus = e.backwardVSFocus;
		backwardAnimation = e.backwardAnimation;
		backwardOperation = e.backwardOperation;
	}
	
	
	/**
	 * A component without a panel is ignored here and returns false, while setForwardInfo throws
	 * for it. A non-virtualized panel throws on both sides, and null clears the focus.
	 */
	public boolean setBackwardInfo(UIComp comp)
	{
		if (comp!=null)
		{
			UIPanelBase pnl = comp.getUIPanel();
			if (pnl==null) return false;
			else if (!pnl.isPropVirtualized()) throw new java.lang.IllegalArgumentException("UIComp's UIPanel is not virtualized");
		}
		String oldPath = backwardUIFocus;
		String newPath = (comp!=null)?comp.getReferencePropName():null;
		// This is a null-safe equality test. Returns false when the path is unchanged, so the
		// result means the entry is dirty.
		if ((newPath!=null)?newPath.equals(oldPath):oldPath==null) return false;
		backwardUIFocus = newPath;
		return true;
	}


	public boolean setForwardInfo(UIComp comp)
	{
		if (comp!=null)
		{
			UIPanelBase pnl = comp.getUIPanel();
			if (pnl==null) throw new java.lang.IllegalArgumentException("UIComp's UIPanel is not found");
			else if (!pnl.isPropVirtualized()) throw new java.lang.IllegalArgumentException("UIComp's UIPanel is not virtualized");
		}
		String oldPath = forwardUIFocus;
		String newPath = (comp!=null)?comp.getReferencePropName():null;
		if ((newPath!=null)?newPath.equals(oldPath):oldPath==null) return false;
		forwardUIFocus = newPath;
		return true;
	}


	/**
	 * Panel and component are kept only while a float is set, so clearing the float also drops
	 * them.
	 */
	void setUiFloat(UIFloat newFloat, UIPanelBase pnl, UIComp comp)
	{
		uiFloat = newFloat;
		uiPanel = (newFloat!=null)?pnl:null;
		uiComp = (newFloat!=null)?comp:null;
	}


	UIFloat getUiFloat()
	{
		return uiFloat;
	}


	UIPanelBase getUiPanel()
	{
		return uiPanel;
	}


	UIComp getUiComp()
	{
		return uiComp;
	}


	/**
	 * The focus is stored as its non-virtualized counterpart when one exists. A disposed component
	 * without a virtual space is ignored and returns false; a live one without a virtual space
	 * throws.
	 */
	public boolean setBackwardInfo(IVSComponent comp)
	{
		IVSComponent oldComp = this.backwardVSFocus;
		if (comp==null)
		{
			if (oldComp==null) return false;
			this.backwardVSFocus = null;
			return true;
		}
		
		IVSComponent nonVirtualized = comp.getNonVirtualized();
		if (nonVirtualized!=null) comp = nonVirtualized;
		
		// This is an identity compare after the substitution, so a virtualized copy and its
		// original count as the same focus.
		if (oldComp==comp) return false;
		if (comp.getVirtualSpace()==null)
		{
			if (comp.isDisposed()) return false;
			else throw new java.lang.IllegalArgumentException("NamepSpace is not found");
		}
		
		this.backwardVSFocus = comp;
		return true;
	}


	public boolean setForwardInfo(IVSComponent comp)
	{
		IVSComponent oldComp = this.forwardVSFocus;
		if (comp==null)
		{
			if (oldComp==null) return false;
			this.forwardVSFocus = null;
			return true;
		}
		
		IVSComponent nonVirtualized = comp.getNonVirtualized();
		if (nonVirtualized!=null) comp = nonVirtualized;
	
		if (oldComp==comp) return false;
		if (comp.getVirtualSpace()==null)
		{
			if (comp.isDisposed()) return false;
			else throw new java.lang.IllegalArgumentException("NamepSpace is not found");
		}
	
		this.forwardVSFocus = comp;
		return true;
	}
	
	
	public boolean setBackwardInfo(IAppHistoryBackward operation)
	{
		// If the old and new backward operation are equal, it's not dirty
		if (operation==this.backwardOperation) return false;
		this.backwardOperation = operation;
		return true;
	}
	
	
	public boolean setForwardInfo(IAppHistoryForward operation)
	{
		// If the old and new forward operation are equal, it's not dirty
		if (operation==this.forwardOperation) return false;
		this.forwardOperation = operation;
		return true;
	}
	
	
	public boolean setBackwardAnimation(int type)
	{
		// If the old and new backward animation are equal, it's not dirty
		if (type==this.backwardAnimation) return false;
		this.backwardAnimation = type;
		return true;
	}
	
	
	public boolean setForwardAnimation(int type)
	{
		// If the old and new forward animation are equal, it's not dirty
		if (type==this.forwardAnimation) return false;
		this.forwardAnimation = type;
		return true;
	}
	
	
	public String getBackwardUIFocus()
	{
		return backwardUIFocus;
	}


	public String getForwardUIFocus()
	{
		return forwardUIFocus;
	}


	public IVSComponent getBackwardVSFocus()
	{
		return backwardVSFocus;
	}


	public IVSComponent getForwardVSFocus()
	{
		return forwardVSFocus;
	}
	
	
	public IAppHistoryBackward getBackwardOperation()
	{
		return backwardOperation;	
	}
	
	
	public IAppHistoryForward getForwardOperation()
	{
		return forwardOperation;	
	}
	
	
	public int getBackwardAnimation()
	{
		return backwardAnimation;
	}
	
	
	public int getForwardAnimation()
	{
		return forwardAnimation;
	}
	
	
	/**
	 * Check if the backward operation is enabled.
	 * 
	 * If a backward operation is defined, its isBackwardEnabled() method
	 * will be called. Otherwise the backward focus is checked.
	 * 
	 * @param clientSession
	 * 		  the client session invoking this method
	 * @return null if the backward operation is enabled otherwise a message explaining why not
	 * @see com.galvedor.gyro.history.IAppHistoryBackward#isBackwardEnabled(IAppHistoryEntry, IClientSessionGyro)
	 */
	public String isBackwardEnabled(IClientSessionGyro clientSession)
	{
		// Any Throwable, including a ClassCastException from a session that is not a
		// ClientSessionGyro, is logged and reported as a disabled message instead of propagating.
		try
		{
			IAppHistoryBackward backward = this.backwardOperation;
			return (backward!=null)?backward.isBackwardEnabled(this,clientSession):isBackwardFocusEnabled(clientSession);
		}
		catch (Throwable e)
		{
			ILog.SEVERE(this.getClass(),"Failed isBackwardEnabled",e);
			return "Failed isBackwardEnabled: "+e;
		}
	}

	
	/**
	 * Check if the forward operation is enabled.
	 * 
	 * If a forward operation is defined, its isForwardEnabled() method
	 * will be called. Otherwise the forward focus is checked.
	 * 
	 * @param clientSession
	 * 		  the client session invoking this method
	 * @return null if the forward operation is enabled otherwise a message explaining why not
	 * @see com.galvedor.gyro.history.IAppHistoryForward#isForwardEnabled(IAppHistoryEntry, IClientSessionGyro)
	 */
	public String isForwardEnabled(IClientSessionGyro clientSession)
	{
		try
		{
			IAppHistoryForward forward = this.forwardOperation;
			return (forward!=null)?forward.isForwardEnabled(this,clientSession):isForwardFocusEnabled(clientSession);
		}
		catch (Throwable e)
		{
			ILog.SEVERE(this.getClass(),"Failed isForwardEnabled",e);
			return "Failed isForwardEnabled: "+e;
		}
	}

	
	/**
	 * Perform a backward operation.
	 * 
	 * If a backward operation is defined, its performBackward() method
	 * will be called. Otherwise it will set the focus into previous component.
	 * 
	 * @param clientSession
	 * 		  the client session invoking this method
	 * @param completed
	 * 		  a listener to be notified that the operation is completed
	 * @return null if the backward operation has started
	 */
	public String performBackward(IClientSessionGyro clientSession, IAppHistoryOperationCompleted completed)
	{
		IAppHistoryBackward backward = this.backwardOperation;
		String msg = isBackwardEnabled(clientSession);
		if (msg==null)
		{
			if (backward!=null)
			{
				// r[0] records whether the operation already reported completion. If it did so
				// before throwing, the listener is not notified a second time.
				boolean r[] = new boolean[1];
				// setNextPanelAnimation returns the previous value. It is restored only when the
				// operation throws; on success the entry's animation stays set for the next panel.
				int oldAnimation = clientSession.setNextPanelAnimation(this.backwardAnimation);
				try { msg = backward.performBackward(this,clientSession,(op)->{ r[0]=true; completed.operationCompleted(op); }); }
				catch (Throwable e)
				{
					ILog.SEVERE(this.getClass(),"Failed performBackward",e);
					clientSession.setNextPanelAnimation(oldAnimation);
					if (!r[0]) completed.operationCompleted(e);
					msg = "An exception was thrown: "+e;
				}
			}
			else
			{
				// Without an operation the focus is set at once, and completion is signalled with
				// null even if setting the focus returned a message.
				msg = setBackwardFocus(clientSession);
				completed.operationCompleted(null);
			}
		}
		return msg;
	}
	
	
	/**
	 * Perform a forward operation.
	 * 
	 * If a forward operation is defined, its performForward() method will
	 * be called. Otherwise it will set the focus into the next component.
	 * 
	 * @param clientSession
	 * 		  the client session invoking this method
	 * @param completed
	 * 		  a listener to be notified that the operation is completed
	 * @return null if the forward operation has started
	 */
	public String performForward(IClientSessionGyro clientSession, IAppHistoryOperationCompleted completed)
	{
		String msg = isForwardEnabled(clientSession);
		if (msg==null)
		{
			IAppHistoryForward forward = this.forwardOperation;
			if (forward!=null)
			{
				boolean r[] = new boolean[1];
				int oldAnimation = clientSession.setNextPanelAnimation(this.forwardAnimation);
				try { msg = forward.performForward(this,clientSession,(op)->{ r[0]=true; completed.operationCompleted(op); }); }
				catch (Throwable e)
				{
					ILog.SEVERE(this.getClass(),"Failed performForward",e);
					clientSession.setNextPanelAnimation(oldAnimation);
					if (!r[0]) completed.operationCompleted(e);
					msg = "An exception was thrown: "+e;
				}
			}
			else
			{
				msg = setForwardFocus(clientSession);
				// The float is reopened only on forward, and only when the focus was set without a
				// message.
				if ((msg==null)&&(this.uiFloat!=null)) ((ClientSessionGyro)clientSession).openHistoryFloat(this);
				completed.operationCompleted(null);
			}
		}
		return msg;
	}
	
	
	/**
	 * Check if the component attached to the backward focus is enabled.
	 *
	 * @param clientSession
	 * 		  the client session invoking this method
	 * @return null if the backward focus is enabled otherwise a message explaining why not
	 */
	public String isBackwardFocusEnabled(IClientSessionGyro clientSession)
	{
		// Requires a ClientSessionGyro; any other IClientSessionGyro fails the cast.
		return ((ClientSessionGyro)clientSession).checkHistoryFocus(backwardUIFocus,backwardVSFocus);
	}
	
	
	/**
	 * Check if the component attached to the forward focus is enabled.
	 *
	 * @param clientSession
	 * 		  the client session invoking this method
	 * @return null if the forward focus is enabled otherwise a message explaining why not
	 */
	public String isForwardFocusEnabled(IClientSessionGyro clientSession)
	{
		return ((ClientSessionGyro)clientSession).checkHistoryFocus(forwardUIFocus,forwardVSFocus);
	}
	
	
	/**
	 * Set the backward focus into its corresponding component.
	 * 
	 * @param clientSession
	 * 		  the client session invoking this method
	 * @return null if the backward focus has been set otherwise a message explaining why not
	 */
	public String setBackwardFocus(IClientSessionGyro clientSession)
	{
		String msg = ((ClientSessionGyro)clientSession).setHistoryFocus(backwardUIFocus,backwardVSFocus,backwardAnimation);
		// A "busy" result from the session counts as success, so callers get null just as when the
		// focus was set.
		return (msg==null)?null:(msg.equals("busy"))?null:msg;
	}
	
	
	/**
	 * Set the forward focus into its corresponding component.
	 * 
	 * @param clientSession
	 * 		  the client session invoking this method
	 * @return null if the forward focus has been set otherwise a message explaining why not
	 */
	public String setForwardFocus(IClientSessionGyro clientSession)
	{
		String msg = ((ClientSessionGyro)clientSession).setHistoryFocus(forwardUIFocus,forwardVSFocus,forwardAnimation);
		return (msg==null)?null:(msg.equals("busy"))?null:msg;
	}
	
	
	/**
	 * @see java.lang.Object#equals
	 */
	@Override
	public boolean equals(Object obj)
	{
		// VS focus is compared by reference prop name, the backward operation by equalsOperation,
		// the forward operation only by presence, and uiFloat by identity. Animations, uiPanel,
		// uiComp and the session are ignored.
		if (!(obj instanceof AppHistoryEntry)) return false;
		
		AppHistoryEntry entry = (AppHistoryEntry)obj;
		
		if (this.backwardUIFocus!=null?!this.backwardUIFocus.equals(entry.backwardUIFocus):entry.backwardUIFocus!=null) return false;
		if (this.forwardUIFocus!=null?!this.forwardUIFocus.equals(entry.forwardUIFocus):entry.forwardUIFocus!=null) return false;
		
		if (this.backwardVSFocus!=null)
		{
			if ((entry.backwardVSFocus==null)
			||(!this.backwardVSFocus.getReferencePropName().equals(entry.backwardVSFocus.getReferencePropName()))) return false;
		}
		else
		{
			if (entry.backwardVSFocus!=null) return false;
		}
		
		if (this.forwardVSFocus!=null)
		{
			if ((entry.forwardVSFocus==null)
			||(!this.forwardVSFocus.getReferencePropName().equals(entry.forwardVSFocus.getReferencePropName()))) return false;
		}
		else
		{
			if (entry.forwardVSFocus!=null) return false;
		}
		
		if ((this.forwardOperation!=null)!=(entry.forwardOperation!=null)) return false;
		
		if (this.uiFloat!=entry.uiFloat) return false;
		
		if (this.backwardOperation!=null)
		{
			if ((entry.backwardOperation==null)
			||(!this.backwardOperation.equalsOperation(entry.backwardOperation))) return false;
		}
		else
		{
			if (entry.backwardOperation!=null) return false;
		}
	
		return true;
	}


	/**
	 * @see java.lang.Object#hashCode
	 */
	@Override
	public int hashCode()
	{
		// Hashes only fields that equals also compares, so equal entries always hash alike.
		int hash = 71;
		hash = 31 * hash + ((backwardUIFocus!=null)?backwardUIFocus.hashCode():0);
		hash = 31 * hash + ((forwardUIFocus!=null)?forwardUIFocus.hashCode():0);
		hash = 31 * hash + ((backwardVSFocus!=null)?backwardVSFocus.getReferencePropName().hashCode():0);
		hash = 31 * hash + ((forwardVSFocus!=null)?forwardVSFocus.getReferencePropName().hashCode():0);
		hash = 31 * hash + ((backwardOperation!=null)?1:0);
		hash = 31 * hash + ((forwardOperation!=null)?1:0);
		return hash;
	}
}
