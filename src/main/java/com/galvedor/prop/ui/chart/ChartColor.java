package com.galvedor.prop.ui.chart;

import com.galvedor.prop.IPropCnrColorSettings;

/**
 * The color settings (CSS colors) of a {@link UIChart}.
 */
public enum ChartColor implements IPropCnrColorSettings.IColorSetting
{
	// No setting of this kind is named yet: the chart is typed with it.
	;

	private final String propName;
	private final String defaultValue;

	private ChartColor(String propName, String defaultValue)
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
