package com.galvedor.prop.ui.chart.plot2d;

import com.galvedor.prop.IPropCnrIntegerSettings;

/**
 * The int settings of a {@link Plot2D}.
 */
public enum PlotInteger implements IPropCnrIntegerSettings.IIntegerSetting
{
	/** How long the change of the values is animated, in milliseconds. */
	ANIMATION_DURATION("animation", 0);

	private final String propName;
	private final int defaultValue;

	private PlotInteger(String propName, int defaultValue)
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
	public int getDefault()
	{
		return defaultValue;
	}
}
