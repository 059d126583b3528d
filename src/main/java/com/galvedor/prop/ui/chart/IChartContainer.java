package com.galvedor.prop.ui.chart;

import com.galvedor.prop.IGProp;

/**
 * A child of a {@link UIChart} that can be moved to the front or back of the children of its type.
 */
public interface IChartContainer extends IGProp<Object>
{
	/** The types of the children of a chart. */
	enum Type
	{
		AXIS, PLOT, SERIES
	}

	/**
	 * @return The type of the child.
	 */
	Type getContainerType();
}
