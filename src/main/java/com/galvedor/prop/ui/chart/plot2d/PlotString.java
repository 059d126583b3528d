package com.galvedor.prop.ui.chart.plot2d;

import com.galvedor.prop.IPropCnrStringSettings;

/**
 * The string settings of a {@link Plot2D}.
 */
public enum PlotString implements IPropCnrStringSettings.IStringSetting
{
	/** The name of the axis of the x values, {@code null} for the first horizontal one. */
	H_AXIS("hAxis", null),
	/** The name of the axis of the y values, {@code null} for the first vertical one. */
	V_AXIS("vAxis", null);

	private final String propName;
	private final String defaultValue;

	private PlotString(String propName, String defaultValue)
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
	public String getDefault()
	{
		return defaultValue;
	}
}
