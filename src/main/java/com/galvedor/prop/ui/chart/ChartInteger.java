package com.galvedor.prop.ui.chart;

import com.galvedor.prop.IPropCnrIntegerSettings;

/**
 * The int settings of a {@link UIChart}.
 */
public enum ChartInteger implements IPropCnrIntegerSettings.IIntegerSetting
{
	// No setting of this kind is named yet: the chart is typed with it.
	;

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
