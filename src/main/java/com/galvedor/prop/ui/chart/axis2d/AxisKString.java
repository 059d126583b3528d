package com.galvedor.prop.ui.chart.axis2d;

import com.galvedor.prop.IPropCnrKStringSettings;
import com.galvedor.text.KString;

/**
 * The text settings of an {@link Axis2D}.
 */
public enum AxisKString implements IPropCnrKStringSettings.IKStringSetting
{
	/** The title of the axis. */
	TITLE("title", null);

	private final String propName;
	private final KString defaultValue;

	private AxisKString(String propName, KString defaultValue)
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
