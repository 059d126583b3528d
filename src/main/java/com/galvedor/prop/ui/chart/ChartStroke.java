package com.galvedor.prop.ui.chart;

import com.galvedor.prop.IPropCnrStrokeSettings;

/**
 * The stroke settings (CSS borders) of a {@link UIChart}.
 */
public enum ChartStroke implements IPropCnrStrokeSettings.IStrokeSetting
{
	/** The border of the chart. */
	BORDER("border", null);

	private final String propName;
	private final String defaultValue;

	private ChartStroke(String propName, String defaultValue)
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
