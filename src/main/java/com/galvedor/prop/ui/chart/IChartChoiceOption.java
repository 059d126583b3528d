package com.galvedor.prop.ui.chart;

import com.galvedor.prop.IPropCnrChoiceSettings;

/**
 * A choice of a setting of a {@link UIChart}, such as its {@link ChartTheme}: implemented by enums,
 * whose constant names are the choice values.
 */
public interface IChartChoiceOption extends IPropCnrChoiceSettings.IChoiceSetting
{
	/** The name of the enum constant. */
	String name();

	@Override
	default String getChoiceValue()
	{
		return name();
	}

	/**
	 * Gets the choice made in a chart for the setting of this one, with this one as default.
	 *
	 * @return The choice made, this one if none is.
	 */
	@SuppressWarnings("unchecked")
	default <T extends IChartChoiceOption> T get(IPropCnrChoiceSettings<IChartChoiceOption> cnr)
	{
		for(IChartChoiceOption choice : ((Enum<?>)this).getDeclaringClass().asSubclass(IChartChoiceOption.class).getEnumConstants())
		{
			if(cnr.get(choice))
			{
				return (T)choice;
			}
		}
		return (T)this;
	}

	/**
	 * Makes this choice.
	 *
	 * @return Whether the setting changed.
	 */
	default boolean set(IPropCnrChoiceSettings<IChartChoiceOption> cnr)
	{
		return cnr.set(this);
	}
}
