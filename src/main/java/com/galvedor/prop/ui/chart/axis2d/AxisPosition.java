package com.galvedor.prop.ui.chart.axis2d;

import com.galvedor.prop.IPropCnrChoiceSettings;

/**
 * Where an {@link Axis2D} is drawn.
 */
public enum AxisPosition implements IPropCnrChoiceSettings.IChoiceSetting
{
	/** Left of the plots for a vertical axis, below them for a horizontal one. */
	LEFT_OR_BOTTOM,
	/** Right of the plots for a vertical axis, above them for a horizontal one. */
	RIGHT_OR_TOP;

	/** The name of the property of the setting. */
	public static final String PROP_NAME = "position";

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
