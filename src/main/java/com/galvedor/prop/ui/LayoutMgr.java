package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;

/**
 * The layout manager of a {@link UIContainer} ({@link UIContainer#LAYOUT_MGR}): it places the
 * components of the container by their layout data ({@link Atom#LAYOUT}) of class {@code P}. The
 * client does the placing; here the manager tells which components get a size.
 *
 * @param <P> The layout data class of the components.
 */
public abstract class LayoutMgr<P extends LayoutProp> extends PropCnr
{
	public LayoutMgr()
	{
	}

	public LayoutMgr(Atom name)
	{
		super(name);
	}

	public LayoutMgr(Atom name, GProp<?>[] children)
		throws PropException
	{
		super(name);
		for(GProp<?> child : children)
		{
			setProp(child);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public LayoutMgr<P> clone()
	{
		try
		{
			return (LayoutMgr<P>)super.clone();
		}
		catch(CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return The layout data a component without one is laid out by.
	 */
	public abstract P createDefaultLayoutProp(UIComp comp);

	/**
	 * @return The class of the layout data of the components.
	 */
	public abstract Class<P> getLayoutPropClass();

	/**
	 * @return The layout data of a component, the default one when it has none of the class.
	 */
	public P getLayoutProp(UIComp comp)
	{
		P prop = comp.getProp(Atom.LAYOUT, getLayoutPropClass(), false);
		return (prop != null) ? prop : createDefaultLayoutProp(comp);
	}

	/**
	 * @return The container this manager lays out, {@code null} if none.
	 */
	public UIContainer getUIContainer()
	{
		return (getParent() instanceof UIContainer ctr) ? ctr : null;
	}

	/**
	 * @return The components of the container, {@code null} if none.
	 */
	public UIComps getCompsCnr()
	{
		UIContainer ctr = getUIContainer();
		return (ctr != null) ? ctr.getCompsCnr() : null;
	}

	/**
	 * @return Whether the layout data gives its component a width.
	 */
	protected boolean hasWidth0(P prop)
	{
		return false;
	}

	/**
	 * @return Whether the layout data gives its component a height.
	 */
	protected boolean hasHeight0(P prop)
	{
		return false;
	}

	/**
	 * @return Whether the container gives its components a width without their layout data.
	 */
	protected boolean hasContainerLayoutImplicitWidth()
	{
		return false;
	}

	/**
	 * @return Whether the container gives its components a height without their layout data.
	 */
	protected boolean hasContainerLayoutImplicitHeight()
	{
		return false;
	}

	/**
	 * @return Whether the container must be given a width for this layout.
	 */
	public boolean mustHaveWidth()
	{
		return false;
	}

	/**
	 * @return Whether the container must be given a height for this layout.
	 */
	public boolean mustHaveHeight()
	{
		return false;
	}

	/**
	 * @return Whether the container fills its width with this layout.
	 */
	public boolean hasImplicitAlignFillX()
	{
		return false;
	}

	/**
	 * @return Whether the container fills its height with this layout.
	 */
	public boolean hasImplicitAlignFillY()
	{
		return false;
	}
}
