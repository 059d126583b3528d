package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.vs.IVSFieldListener;

/**
 * A number field with buttons to step its value, showing the value of a VS field it listens to.
 */
public class UISpinner extends UIComp implements IVSFieldListener, IUIFocusComp
{
	public UISpinner()
	{
	}

	public UISpinner(Atom name)
	{
		super(name);
	}

	public UISpinner(Atom name, GProp<?>[] children)
		throws PropException
	{
		super(name, children);
	}

	@Override
	public UISpinner clone()
	{
		return (UISpinner)super.clone();
	}
}
