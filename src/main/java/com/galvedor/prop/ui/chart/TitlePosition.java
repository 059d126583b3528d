package com.galvedor.prop.ui.chart;

/**
 * Where a {@link UIChart} shows its title.
 */
public enum TitlePosition implements IChartChoiceOption
{
	/** Above the plots. */
	TOP,
	/** Below the plots. */
	BOTTOM;

	/** The name of the property of the setting. */
	public static final String PROP_NAME = "titlePosition";

	@Override
	public String getPropName()
	{
		return PROP_NAME;
	}
}
