package com.galvedor.prop.ui;

import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClassReference;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.vs.VirtualSpace;

/**
 * A panel: the top container of the components a client shows. A panel is bound to the class of
 * its event methods ({@link #CLASS}) and shows the fields of a virtual space ({@link #VS}). It is
 * virtualized, that is copied, for each client session that shows it.
 */
public class UIPanelBase extends UIContainer
{
	/** The class the panel is bound to. */
	public static final Atom CLASS = Atom.get("$class");

	/** The reference of the virtual space the panel shows. */
	public static final Atom VS = Atom.get("$vs");

	/** The client session the panel is virtualized for, {@code null} if none. */
	private volatile IClientSessionGyro clientSessionGyro;

	public UIPanelBase()
	{
	}

	public UIPanelBase(Atom name)
	{
		super(name);
	}

	public UIPanelBase(Atom name, GProp<?>[] children)
		throws PropException
	{
		super(name, children);
	}

	@Override
	public UIPanelBase clone()
	{
		UIPanelBase c = (UIPanelBase)super.clone();
		c.clientSessionGyro = null;
		return c;
	}

	/**
	 * @return The class the panel is bound to, {@code null} if none.
	 */
	public ClassReference getClassReference()
	{
		return getProp(CLASS, ClassReference.class, false);
	}

	@Override
	public IClientSessionGyro getClientSessionGyro()
	{
		return clientSessionGyro;
	}

	/**
	 * Sets the client session the panel is virtualized for.
	 *
	 * @param clientSessionGyro The client session, {@code null} when the panel leaves it.
	 */
	public void setClientSessionGyro(IClientSessionGyro clientSessionGyro)
	{
		this.clientSessionGyro = clientSessionGyro;
	}

	/**
	 * @return The virtual space the panel shows: the one virtualized for the client session of the
	 *         panel, else the one its reference names; {@code null} if none.
	 */
	public VirtualSpace getVirtualSpace()
	{
		String reference = getString(VS);
		if(reference == null)
		{
			return null;
		}
		IClientSessionGyro gyro = clientSessionGyro;
		GProp<?> prop = (gyro != null) ? gyro.getVirtualizedPropFromReference(reference) : getPropFromReference(reference);
		return (prop instanceof VirtualSpace vs) ? vs : null;
	}
}
