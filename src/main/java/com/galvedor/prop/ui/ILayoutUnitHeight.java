package com.galvedor.prop.ui;

import com.galvedor.prop.GUnit;

/**
 * Layout data that can give its component a height.
 */
public interface ILayoutUnitHeight
{
	/**
	 * @return The height of the component, {@code null} if none is set.
	 */
	GUnit getHeightUnit();
}
