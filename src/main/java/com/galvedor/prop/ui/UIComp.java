package com.galvedor.prop.ui;

import com.galvedor.Size;
import com.galvedor.gyro.FocusException;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.IFocusComp;
import com.galvedor.gyro.IFocusEngine;
import com.galvedor.gyro.IFocusEngineProvider;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClassReference;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.PlainKStringProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The base class of the UI components: a property container that the client renders, in the
 * {@link UIComps} of a {@link UIContainer}, laid out by the {@link LayoutMgr} of that container with
 * the component's layout data ({@link Atom#LAYOUT}).
 */
public class UIComp extends PropCnr implements IUICompRelativeTarget
{
	/** The CSS class names of the component, separated by spaces. */
	public static final String CSS_CLASS = "$cssClass";

	public UIComp()
	{
	}

	public UIComp(Atom name)
	{
		super(name);
	}

	public UIComp(Atom name, GProp<?>[] children)
		throws PropException
	{
		super(name);
		for(GProp<?> child : children)
		{
			setProp(child);
		}
	}

	@Override
	public UIComp clone()
	{
		try
		{
			return (UIComp)super.clone();
		}
		catch(CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return The devices the component is made for: 0 for all of them.
	 */
	public int getDeviceType()
	{
		return 0;
	}

	@Override
	public int getComponentID()
	{
		CIDProp cid = getProp(Atom.CID, CIDProp.class, false);
		return (cid != null) ? cid.getComponentID() : 0;
	}

	//------------------------------------------------------------------------------------------------------------
	// Tree

	/**
	 * @return The panel of the component, the component itself for a panel, {@code null} if none.
	 */
	public UIPanelBase getUIPanel()
	{
		return (this instanceof UIPanelBase panel) ? panel : getParent(UIPanelBase.class);
	}

	/**
	 * @return The client session the panel of the component is shown in, {@code null} if none.
	 */
	public IClientSessionGyro getClientSessionGyro()
	{
		UIPanelBase panel = getUIPanel();
		return (panel != null) ? panel.getClientSessionGyro() : null;
	}

	/**
	 * Runs a task in the application session of the component, later; without a session, at once.
	 */
	public void post(Runnable task)
	{
		IAppSessionGyro appSession = getAppSessionGyro();
		if(appSession != null)
		{
			appSession.post(task);
		}
		else
		{
			task.run();
		}
	}

	/**
	 * Called with the class the panel of the component is bound to, so that the component looks up
	 * its event methods in it.
	 *
	 * @param classRef The class reference of the panel.
	 * @param errors   Receives what cannot be looked up.
	 */
	protected void onPrepare(ClassReference classRef, List<Throwable> errors)
	{
	}

	//------------------------------------------------------------------------------------------------------------
	// State

	/**
	 * @return Whether the component and the components above it are enabled.
	 */
	public boolean isEnabled()
	{
		for(PropCnr cnr = this; cnr != null; cnr = cnr.getParent())
		{
			if((cnr instanceof UIComp) && !cnr.getBool(Atom.ENABLED, true))
			{
				return false;
			}
		}
		return true;
	}

	public boolean isVisible()
	{
		return getBool(Atom.VISIBLE, true);
	}

	/**
	 * @return Whether the visibility changed.
	 */
	public boolean setVisible(boolean visible)
	{
		// Visible is the default, so showing removes the property.
		return visible ? removeProp2(Atom.VISIBLE) : setBool(Atom.VISIBLE, false);
	}

	/**
	 * @return The CSS class names of the component, never {@code null}.
	 */
	public List<String> getCSSClassNames()
	{
		String names = getString(CSS_CLASS, "").trim();
		return names.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(names.split("\\s+")));
	}

	/**
	 * @param names The CSS class names, none to remove them.
	 * @return Whether the names changed.
	 */
	public boolean setCSSClassNames(List<String> names)
	{
		String value = (names != null) ? String.join(" ", names).trim() : "";
		return value.isEmpty() ? removeProp2(CSS_CLASS) : setString(CSS_CLASS, value);
	}

	/**
	 * @return A new title property: a plain text.
	 */
	protected KStringProp createTitleProp()
	{
		return new PlainKStringProp(Atom.TITLE);
	}

	//------------------------------------------------------------------------------------------------------------
	// Focus

	/**
	 * @return Why the component cannot have the focus, {@code null} if it can.
	 */
	public String canRequestFocus()
	{
		if(isDisposed())
		{
			return "Component is disposed";
		}
		for(PropCnr cnr = this; cnr != null; cnr = cnr.getParent())
		{
			if(cnr instanceof UIComp comp)
			{
				if(!comp.isVisible())
				{
					return "Component is not visible";
				}
				if(!comp.getBool(Atom.ENABLED, true))
				{
					return "Component is disabled";
				}
			}
		}
		return null;
	}

	/**
	 * Moves the focus of the client session to the component.
	 *
	 * @return Why the focus cannot move, {@code null} if it moved or was there.
	 */
	public String requestFocus()
	{
		try
		{
			requestFocusEx();
			return null;
		}
		catch(FocusException e)
		{
			return e.getMessage();
		}
	}

	/**
	 * Moves the focus of the client session to the component, through the focus engine the client
	 * session has for it.
	 *
	 * @throws FocusException The focus cannot move.
	 */
	public void requestFocusEx()
		throws FocusException
	{
		if(!(this instanceof IFocusComp comp))
		{
			throw new FocusException(this, "Component cannot have the focus");
		}
		IClientSessionGyro clientSession = getClientSessionGyro();
		IFocusEngine engine = (clientSession instanceof IFocusEngineProvider provider) ? provider.getFocusEngine(comp) : null;
		if(engine == null)
		{
			throw new FocusException(this, "Component is not in a panel of a client session");
		}
		engine.requestFocusEx(comp, null, false, null);
	}

	/**
	 * @return The application session of the client session of the component, {@code null} if none.
	 */
	public IAppSessionGyro getAppSessionGyro()
	{
		IClientSessionGyro clientSession = getClientSessionGyro();
		return (clientSession != null) ? clientSession.getAppSessionGyro() : null;
	}

	/**
	 * Called when the component gets the focus.
	 */
	public void onFocusGained(IFocusComp oldFocus, IGProp<?> prop, boolean isNewCnr)
	{
	}

	/**
	 * Called when the component loses the focus.
	 */
	public void onFocusLost(IFocusComp newFocus, IGProp<?> prop, boolean isNewCnr)
	{
	}

	//------------------------------------------------------------------------------------------------------------
	// Layout

	/**
	 * @return Whether the component must be given a width.
	 */
	public boolean mustHaveWidth()
	{
		return false;
	}

	/**
	 * @return Whether the component must be given a height.
	 */
	public boolean mustHaveHeight()
	{
		return false;
	}

	/**
	 * @return Whether the width must come from the layout data of the component.
	 */
	public boolean mustHaveExplicitWidth()
	{
		return false;
	}

	/**
	 * @return Whether the height must come from the layout data of the component.
	 */
	public boolean mustHaveExplicitHeight()
	{
		return false;
	}

	/**
	 * @return Whether the component fills the width it is given.
	 */
	public boolean hasImplicitAlignFillX()
	{
		return false;
	}

	/**
	 * @return Whether the component fills the height it is given.
	 */
	public boolean hasImplicitAlignFillY()
	{
		return false;
	}

	/**
	 * @return Whether the component can be aligned horizontally in the space it is given.
	 */
	public boolean canAlignX()
	{
		return true;
	}

	/**
	 * @return Whether the component can be aligned vertically in the space it is given.
	 */
	public boolean canAlignY()
	{
		return true;
	}

	/**
	 * @return The size the component has when it is given none.
	 */
	public Size getApproximateSize()
	{
		return new Size(100, 24);
	}
}
