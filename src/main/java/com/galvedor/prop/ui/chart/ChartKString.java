package com.galvedor.prop.ui.chart;

import com.galvedor.prop.IPropCnrKStringSettings;
import com.galvedor.text.KString;

/**
 * The text settings of a {@link UIChart}.
 */
public enum ChartKString implements IPropCnrKStringSettings.IKStringSetting
{
	/** The subtitle, shown below the title. */
	SUBTITLE("subtitle", null);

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
