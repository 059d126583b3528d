/*
 * Declares a button component with no state of its own: it implements IUIFocusComp, and
 * construction and cloning are done by UIComp.
 */
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropException;

/**
 * A button, running a VS action.
 */
public class UIButton extends UIComp implements IUIFocusComp
{
	public UIButton()
	{
	}

	public UIButton(Atom name)
	{
		super(name);
	}

	public UIButton(Atom name, GProp<?>[] children)
		throws PropException
	{
		// UIComp sets each child in array order with setProp, so a failing child throws
		// PropException.
		super(name, children);
	}

	@Override
	public UIButton clone()
	{
		return (UIButton)super.clone();
	}
}
