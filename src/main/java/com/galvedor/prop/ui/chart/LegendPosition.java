package com.galvedor.prop.ui.chart;

/**
 * Where a {@link UIChart} shows its legend.
 */
public enum LegendPosition implements IChartChoiceOption
{
	/** Above the plots. */
	TOP,
	/** Below the plots. */
	BOTTOM,
	/** Left of the plots. */
	LEFT,
	/** Right of the plots. */
	RIGHT;

	/** The name of the property of the setting. */
	public static final String PROP_NAME = "legendPosition";

	@Override
	public String getPropName()
	{
		return PROP_NAME;
	}
}
