package com.galvedor.prop.ui.chart;

import com.galvedor.prop.IPropCnrStrokeSettings;

/**
 * The stroke settings (CSS borders) of a {@link UIChart}.
 */
public enum ChartStroke implements IPropCnrStrokeSettings.IStrokeSetting
{
	// No setting of this kind is named yet: the chart is typed with it.
	;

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
