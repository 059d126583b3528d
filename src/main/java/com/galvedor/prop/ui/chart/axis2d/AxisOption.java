package com.galvedor.prop.ui.chart.axis2d;

import com.galvedor.prop.IPropCnrBooleanSettings;

/**
 * The boolean settings of an {@link Axis2D}.
 */
public enum AxisOption implements IPropCnrBooleanSettings.IBooleanSetting
{
	/** Whether the axis is vertical. */
	VERTICAL("vertical", false),
	/** Whether the range of the axis includes 0. */
	INCLUDE_ZERO("includeZero", false),
	/** Whether the ticks are put on round values. */
	NICE_TICKS("niceTicks", false);

	private final String propName;
	private final boolean defaultValue;

	private AxisOption(String propName, boolean defaultValue)
	{
		this.propName = propName;
		this.defaultValue = defaultValue;
	}

	@Override
	public String getPropName()
	{
		return propName;
	}

	@Override
	public boolean getDefault()
	{
		return defaultValue;
	}
}
