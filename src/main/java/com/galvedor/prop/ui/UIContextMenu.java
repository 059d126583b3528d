package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropException;

/**
 * A context menu: the items a client shows for an {@link IUIContextMenuOwner}.
 */
public class UIContextMenu extends UIContainer
{
	public UIContextMenu()
	{
	}

	public UIContextMenu(Atom name)
	{
		super(name);
	}

	public UIContextMenu(Atom name, GProp<?>[] children)
		throws PropException
	{
		super(name, children);
	}

	@Override
	public UIContextMenu clone()
	{
		return (UIContextMenu)super.clone();
	}
}
