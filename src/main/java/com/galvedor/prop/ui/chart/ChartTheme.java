package com.galvedor.prop.ui.chart;

/**
 * The theme of a {@link UIChart}: its colors and fills.
 */
public enum ChartTheme implements IChartChoiceOption
{
	/** Gradient fills, the default. */
	Gradient_Julie,
	/** Plain colors. */
	Flat;

	/** The name of the property of the setting. */
	public static final String PROP_NAME = "theme";

	@Override
	public String getPropName()
	{
		return PROP_NAME;
	}
}
