package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropException;

/**
 * A UI component holding components ({@link #COMPS}), laid out by its layout manager
 * ({@link #LAYOUT_MGR}).
 */
public class UIContainer extends UIComp
{
	/** The components. */
	public static final Atom COMPS = Atom.get("$comps");

	/** The layout manager. */
	public static final Atom LAYOUT_MGR = Atom.get("$layoutMgr");

	public UIContainer()
	{
	}

	public UIContainer(Atom name)
	{
		super(name);
	}

	public UIContainer(Atom name, GProp<?>[] children)
		throws PropException
	{
		super(name, children);
	}

	@Override
	public UIContainer clone()
	{
		return (UIContainer)super.clone();
	}

	@Override
	protected void addPredefinedProps()
		throws PropException
	{
		super.addPredefinedProps();
		maybeAddProp(new UIComps(COMPS));
	}

	/**
	 * @return The components of the container, {@code null} if none.
	 */
	public UIComps getCompsCnr()
	{
		return getProp(COMPS, UIComps.class, false);
	}

	/**
	 * @return The layout manager, {@code null} if none.
	 */
	public LayoutMgr<?> getLayoutMgr()
	{
		return getProp(LAYOUT_MGR, LayoutMgr.class, false);
	}

	@Override
	public boolean mustHaveWidth()
	{
		LayoutMgr<?> mgr = getLayoutMgr();
		return (mgr != null) && mgr.mustHaveWidth();
	}

	@Override
	public boolean mustHaveHeight()
	{
		LayoutMgr<?> mgr = getLayoutMgr();
		return (mgr != null) && mgr.mustHaveHeight();
	}

	@Override
	public boolean hasImplicitAlignFillX()
	{
		LayoutMgr<?> mgr = getLayoutMgr();
		return (mgr != null) && mgr.hasImplicitAlignFillX();
	}

	@Override
	public boolean hasImplicitAlignFillY()
	{
		LayoutMgr<?> mgr = getLayoutMgr();
		return (mgr != null) && mgr.hasImplicitAlignFillY();
	}
}
