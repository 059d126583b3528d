package com.galvedor.prop.ui;

import com.galvedor.prop.GUnit;

/**
 * Layout data that can give its component a width.
 */
public interface ILayoutUnitWidth
{
	/**
	 * @return The width of the component, {@code null} if none is set.
	 */
	GUnit getWidthUnit();
}
