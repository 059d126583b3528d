package com.galvedor.prop.ui.chart.plot2d;

import com.galvedor.prop.IPropCnrBooleanSettings;

/**
 * The boolean settings of a {@link Plot2D}.
 */
public enum PlotOption implements IPropCnrBooleanSettings.IBooleanSetting
{
	/** Whether the values rise vertically (bars up, indicator lines across), else horizontally. */
	VERTICAL("vertical", true);

	private final String propName;
	private final boolean defaultValue;

	private PlotOption(String propName, boolean defaultValue)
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
