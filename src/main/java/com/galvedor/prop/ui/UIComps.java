package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

/**
 * The components of a {@link UIContainer} ({@link UIContainer#COMPS}), in their order.
 */
public class UIComps extends PropCnr
{
	public UIComps()
	{
	}

	public UIComps(Atom name)
	{
		super(name);
	}

	@Override
	public UIComps clone()
	{
		try
		{
			return (UIComps)super.clone();
		}
		catch(CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
