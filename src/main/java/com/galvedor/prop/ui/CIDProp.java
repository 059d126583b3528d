package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.IntProp;

/**
 * The component ID of a UI component ({@link Atom#CID}): the number the client knows the component by.
 */
public class CIDProp extends IntProp
{
	public CIDProp()
	{
	}

	public CIDProp(Atom name)
	{
		super(name);
	}

	public CIDProp(Atom name, int componentID)
	{
		super(name, componentID);
	}

	/**
	 * @return The component ID, 0 if none is set.
	 */
	public int getComponentID()
	{
		return getInt(0);
	}

	@Override
	public CIDProp clone() throws CloneNotSupportedException
	{
		return (CIDProp)super.clone();
	}
}
