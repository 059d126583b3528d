package com.galvedor.prop.ui.chart;

import com.galvedor.prop.IPropCnrChoiceSettings;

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

	@Override
	public String getChoiceValue()
	{
		return name();
	}

	/**
	 * Gets the theme of a chart, with this one as default.
	 *
	 * @return The choice made, this one if none is.
	 */
	public ChartTheme get(IPropCnrChoiceSettings<IChartChoiceOption> cnr)
	{
		for(ChartTheme choice : values())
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
