package com.galvedor.prop.ui.chart.axis2d;

import com.galvedor.prop.Atom;
import com.galvedor.prop.IPropCnrBooleanSettings;
import com.galvedor.prop.IPropCnrChoiceSettings;
import com.galvedor.prop.IPropCnrKStringSettings;
import com.galvedor.prop.IPropCnrNumberSettings;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.chart.IChartContainer;

/**
 * An axis of a 2D chart: the plots of the chart draw their values against it by its name.
 */
public class Axis2D
	extends PropCnr
	implements
		IChartContainer,
		IPropCnrBooleanSettings<AxisOption>,
		IPropCnrChoiceSettings<AxisPosition>,
		IPropCnrKStringSettings<AxisKString>,
		IPropCnrNumberSettings<AxisNumber>
{
	public Axis2D()
	{
	}

	public Axis2D(
		Atom name)
	{
		super(name);
	}

	/**
	 * @param name the name of the axis, which the plots name it by
	 */
	public Axis2D(
		String name)
	{
		super(Atom.get(name));
	}

	@Override
	public Axis2D clone()
	{
		try
		{
			return (Axis2D)super.clone();
		}
		catch(CloneNotSupportedException x)
		{
			throw new IllegalStateException(x);
		}
	}

	@Override
	public Type getContainerType()
	{
		return Type.AXIS;
	}
}
