package com.galvedor.prop.ui;

/**
 * Layout data that aligns its component vertically in the space the layout gives it.
 */
public interface ILayoutDataAlignY
{
	/**
	 * @return Whether the component fills the height it is given.
	 */
	boolean hasFillY();
}
