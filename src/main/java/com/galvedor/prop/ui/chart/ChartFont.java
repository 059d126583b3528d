package com.galvedor.prop.ui.chart;

import com.galvedor.prop.IPropCnrFontSettings;

/**
 * The font settings (CSS fonts) of a {@link UIChart}.
 */
public enum ChartFont implements IPropCnrFontSettings.IFontSetting
{
	// No setting of this kind is named yet: the chart is typed with it.
	;

	private final String propName;
	private final String defaultValue;

	private ChartFont(String propName, String defaultValue)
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
