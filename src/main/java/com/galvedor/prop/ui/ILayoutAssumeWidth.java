package com.galvedor.prop.ui;

import com.galvedor.prop.GUnit;
import com.galvedor.prop.IComplexOperation;

/**
 * Layout data that takes on a width set from outside, such as a component resized in a designer.
 */
public interface ILayoutAssumeWidth
{
	/**
	 * @return Whether {@link #setSize} can set the width.
	 */
	boolean canSetWidth();

	/**
	 * Sets the size of the component.
	 *
	 * @param width     The width, {@code null} to leave it.
	 * @param height    The height, {@code null} to leave it.
	 * @param complexOp The operation the changes are part of, may be {@code null}.
	 * @return Whether the size could be set.
	 */
	boolean setSize(GUnit width, GUnit height, IComplexOperation complexOp);
}
