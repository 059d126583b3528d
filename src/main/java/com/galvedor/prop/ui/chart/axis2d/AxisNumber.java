package com.galvedor.prop.ui.chart.axis2d;

import com.galvedor.prop.IPropCnrNumberSettings;

/**
 * The number settings of an {@link Axis2D}.
 */
public enum AxisNumber implements IPropCnrNumberSettings.INumberSetting
{
	/** The lowest value of the axis, NaN to take it from the values. */
	MINIMUM("minimum", Double.NaN),
	/** The highest value of the axis, NaN to take it from the values. */
	MAXIMUM("maximum", Double.NaN);

	private final String propName;
	private final double defaultValue;

	private AxisNumber(String propName, double defaultValue)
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
	public double getDefault()
	{
		return defaultValue;
	}
}
