package com.galvedor.prop.ui.chart;

import com.galvedor.prop.IPropCnrKStringSettings;
import com.galvedor.text.KString;

/**
 * The text settings of a {@link UIChart}.
 */
public enum ChartKString implements IPropCnrKStringSettings.IKStringSetting
{
	// No setting of this kind is named yet: the chart is typed with it.
	;

	private final String propName;
	private final KString defaultValue;

	private ChartKString(String propName, KString defaultValue)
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
	public KString getDefault()
	{
		return defaultValue;
	}
}
