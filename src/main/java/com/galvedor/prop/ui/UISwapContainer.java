package com.galvedor.prop.ui;

import com.galvedor.GenericListener;
import com.galvedor.ILog;
import com.galvedor.event.GEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropException;

/**
 * A container that shows one of its components at a time: the selected one ({@link #SELECTION}).
 * The selection is made by the server or by the client; either way the selection listeners are
 * told.
 */
public class UISwapContainer extends UIContainer
{
	/** The index of the component shown. */
	public static final String SELECTION = "$selection";

	/** Whether the change of the component shown is animated. */
	public static final String ANIMATED = "animated";

	/** The selection listeners, null until asked for. */
	private volatile GenericListener<IUISelectionListener> selectionListeners;

	public UISwapContainer()
	{
	}

	public UISwapContainer(Atom name)
	{
		super(name);
	}

	public UISwapContainer(Atom name, GProp<?>[] children)
		throws PropException
	{
		super(name, children);
	}

	@Override
	public UISwapContainer clone()
	{
		UISwapContainer c = (UISwapContainer)super.clone();
		c.selectionListeners = null;
		return c;
	}

	/**
	 * @return The index of the component shown.
	 */
	public int getSelectedIndex()
	{
		return getInt(SELECTION, 0);
	}

	/**
	 * @return The component shown, {@code null} if none.
	 */
	public UIComp getSelectedComp()
	{
		UIComps comps = getCompsCnr();
		GProp<?>[] children = (comps != null) ? comps.getProps() : new GProp<?>[0];
		int index = getSelectedIndex();
		return (index >= 0 && index < children.length && children[index] instanceof UIComp comp) ? comp : null;
	}

	public boolean isAnimated()
	{
		return getBool(ANIMATED, false);
	}

	/**
	 * Shows a component.
	 *
	 * @param index        The index of the component.
	 * @param requestFocus Whether the component shown gets the focus.
	 * @return Why the component cannot be shown or get the focus, {@code null} if it is.
	 */
	public String setSelection(int index, boolean requestFocus)
	{
		UIComps comps = getCompsCnr();
		int count = (comps != null) ? comps.getPropCount() : 0;
		if(index < 0 || index >= count)
		{
			return "Selection index " + index + " is out of range (0 to " + (count - 1) + ")";
		}
		setInt(SELECTION, index);
		UIComp comp = getSelectedComp();
		return (requestFocus && comp != null) ? comp.requestFocus() : null;
	}

	/**
	 * @param create Whether the listener list is made when there is none.
	 * @return The selection listeners, {@code null} if there are none and none are to be made.
	 */
	public GenericListener<IUISelectionListener> getSelectionListenerHandler(boolean create)
	{
		GenericListener<IUISelectionListener> listeners = selectionListeners;
		if(listeners == null && create)
		{
			synchronized(this)
			{
				listeners = selectionListeners;
				if(listeners == null)
				{
					selectionListeners = listeners = new GenericListener<>(IUISelectionListener.class);
				}
			}
		}
		return listeners;
	}

	@Override
	public void onEventSelf(GEvent event)
	{
		super.onEventSelf(event);
		GenericListener<IUISelectionListener> listeners = selectionListeners;
		if(listeners != null && event.isPropertyChangeIn(this) && SELECTION.equals(event.getEventTarget().getPropName()))
		{
			UIComp comp = getSelectedComp();
			listeners.forEach(l ->
			{
				try
				{
					l.onUISelection(comp);
				}
				catch(RuntimeException e)
				{
					ILog.SEVERE(getClass(), "Failed invoking selection listener", e);
				}
			});
		}
	}
}
