package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropException;

/**
 * A panel shown floating over the panels of a client, such as a dialog.
 */
public class UIFloat extends UIPanelBase
{
	public UIFloat()
	{
	}

	public UIFloat(Atom name)
	{
		super(name);
	}

	public UIFloat(Atom name, GProp<?>[] children)
		throws PropException
	{
		super(name, children);
	}

	@Override
	public UIFloat clone()
	{
		return (UIFloat)super.clone();
	}
}
