package com.galvedor.prop.ui.chart;

import com.galvedor.prop.IPropCnrIntegerSettings;

/**
 * The int settings of a {@link UIChart}.
 */
public enum ChartInteger implements IPropCnrIntegerSettings.IIntegerSetting
{
	/** The space around the chart, in pixels. */
	PADDING("padding", 0);

	private final String propName;
	private final int defaultValue;

	private ChartInteger(String propName, int defaultValue)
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
