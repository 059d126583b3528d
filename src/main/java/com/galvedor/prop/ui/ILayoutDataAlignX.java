package com.galvedor.prop.ui;

/**
 * Layout data that aligns its component horizontally in the space the layout gives it.
 */
public interface ILayoutDataAlignX
{
	/**
	 * @return Whether the component fills the width it is given.
	 */
	boolean hasFillX();
}
