package com.galvedor.prop.ui.chart.plot2d;

import com.galvedor.prop.IPropCnrChoiceSettings;

/**
 * How a {@link Plot2D} draws its series.
 */
public enum PlotType implements IPropCnrChoiceSettings.IChoiceSetting
{
	/** Lines through the values. */
	LINE,
	/** Filled areas below the values. */
	AREA,
	/** A bar for each value. */
	BAR,
	/** A line across the plot at each of the indicator values of the plot. */
	INDICATOR;

	/** The name of the property of the setting. */
	public static final String PROP_NAME = "type";

	@Override
	public String getPropName()
	{
		return PROP_NAME;
	}

	@Override
	public String getChoiceValue()
	{
		return name();
	}
}
