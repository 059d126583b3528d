package com.galvedor.prop.ui.chart;

import com.galvedor.prop.IPropCnrBooleanSettings;

/**
 * The boolean settings of a {@link UIChart}.
 */
public enum ChartOption implements IPropCnrBooleanSettings.IBooleanSetting
{
	/** Whether the legend is shown. */
	LEGEND("legend", false),
	/** Whether the series can be shown and hidden from the legend. */
	LEGEND_SELECTABLE("legendSelectable", false),
	/** Whether clicks on the chart are sent as {@code UIChartEvent}s. */
	CLICK_EVENTS("clickEvents", false),
	/** Whether the pointer moving over the chart is sent as {@code UIChartEvent}s. */
	HOVER_EVENTS("hoverEvents", false);

	private final String propName;
	private final boolean defaultValue;

	private ChartOption(String propName, boolean defaultValue)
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
	public boolean getDefault()
	{
		return defaultValue;
	}
}
