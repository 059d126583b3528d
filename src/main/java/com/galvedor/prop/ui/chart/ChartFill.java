package com.galvedor.prop.ui.chart;

import com.galvedor.prop.IPropCnrFillSettings;

/**
 * The fill settings (CSS backgrounds) of a {@link UIChart}.
 */
public enum ChartFill implements IPropCnrFillSettings.IFillSetting
{
	// No setting of this kind is named yet: the chart is typed with it.
	;

	private final String propName;
	private final String defaultValue;

	private ChartFill(String propName, String defaultValue)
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
