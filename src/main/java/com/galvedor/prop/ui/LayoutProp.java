package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.GUnit;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;

/**
 * The layout data of a UI component ({@link Atom#LAYOUT}): where and how the {@link LayoutMgr} of its
 * container places it. The size is kept as the units "cx" and "cy", the alignment as "alignX" and
 * "alignY".
 */
public class LayoutProp extends PropCnr
{
	/** Horizontal alignment of the component: one of the ALIGN_ values. */
	public static final String ALIGN_X = "alignX";

	/** Vertical alignment of the component: one of the ALIGN_ values. */
	public static final String ALIGN_Y = "alignY";

	public static final int ALIGN_START = 0;
	public static final int ALIGN_CENTER = 1;
	public static final int ALIGN_END = 2;
	/** The component fills the space it is given on that axis. */
	public static final int ALIGN_FILL = 3;

	public LayoutProp()
	{
	}

	public LayoutProp(Atom name)
	{
		super(name);
	}

	public LayoutProp(Atom name, GProp<?>[] children)
		throws PropException
	{
		super(name);
		for(GProp<?> child : children)
		{
			setProp(child);
		}
	}

	@Override
	public LayoutProp clone()
	{
		try
		{
			return (LayoutProp)super.clone();
		}
		catch(CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return The width of the component ("cx"), {@code null} if none is set.
	 */
	public GUnit getWidthUnit()
	{
		return getPropValue("cx", GUnit.class);
	}

	/**
	 * @return The height of the component ("cy"), {@code null} if none is set.
	 */
	public GUnit getHeightUnit()
	{
		return getPropValue("cy", GUnit.class);
	}

	public boolean hasFillX()
	{
		return getInt(ALIGN_X, ALIGN_START) == ALIGN_FILL;
	}

	public boolean hasFillY()
	{
		return getInt(ALIGN_Y, ALIGN_START) == ALIGN_FILL;
	}
}
