package com.galvedor.prop.ui.chart;

import com.galvedor.prop.IPropCnrChoiceSettings;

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

	@Override
	public String getChoiceValue()
	{
		return name();
	}

	/**
	 * Gets the legend position of a chart, with this one as default.
	 *
	 * @return The choice made, this one if none is.
	 */
	public LegendPosition get(IPropCnrChoiceSettings<IChartChoiceOption> cnr)
	{
		for(LegendPosition choice : values())
		{
			if(cnr.get(choice))
			{
				return choice;
			}
		}
		return this;
	}

	/**
	 * Makes this choice.
	 *
	 * @return Whether the setting changed.
	 */
	public boolean set(IPropCnrChoiceSettings<IChartChoiceOption> cnr)
	{
		return cnr.set(this);
	}
}
