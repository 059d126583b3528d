package com.galvedor.prop.ui.chart;

import com.galvedor.prop.IPropCnrChoiceSettings;

/**
 * A choice of a setting of a {@link UIChart}, such as its {@link ChartTheme}.
 */
public interface IChartChoiceOption extends IPropCnrChoiceSettings.IChoiceSetting
{
}
