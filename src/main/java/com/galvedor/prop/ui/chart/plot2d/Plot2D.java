package com.galvedor.prop.ui.chart.plot2d;

import com.galvedor.prop.Atom;
import com.galvedor.prop.IPropCnrBooleanSettings;
import com.galvedor.prop.IPropCnrChoiceSettings;
import com.galvedor.prop.IPropCnrIntegerSettings;
import com.galvedor.prop.IPropCnrStringSettings;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.ui.chart.IChartContainer;
import com.galvedor.prop.ui.chart.axis2d.Axis2D;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * A plot of a 2D chart: it draws the series of the chart that name it, against the axes it names.
 */
public class Plot2D
	extends PropCnr
	implements
		IChartContainer,
		IPropCnrBooleanSettings<PlotOption>,
		IPropCnrChoiceSettings<PlotType>,
		IPropCnrIntegerSettings<PlotInteger>,
		IPropCnrStringSettings<PlotString>
{
	/** The name of the plot of the series that name none. */
	public static final Atom DEFAULT = Atom.get("default");

	/** The values an {@link PlotType#INDICATOR} plot draws a line at, separated by commas. */
	public static final String INDICATOR_VALUES = "indicatorValues";

	public Plot2D()
	{
	}

	public Plot2D(
		Atom name)
	{
		super(name);
	}

	/**
	 * @param name the name of the plot, which the series name it by
	 */
	public Plot2D(
		String name)
	{
		super(Atom.get(name));
	}

	@Override
	public Plot2D clone()
	{
		try
		{
			return (Plot2D)super.clone();
		}
		catch(CloneNotSupportedException x)
		{
			throw new IllegalStateException(x);
		}
	}

	@Override
	public Type getContainerType()
	{
		return Type.PLOT;
	}

	/**
	 * Set the values an indicator plot draws a line at.
	 * @param values the values, null or none to remove them
	 * @return whether the values changed
	 */
	public boolean setIndicatorValues(
		double[] values)
	{
		if(values == null || values.length == 0)
		{
			return removeProp2(INDICATOR_VALUES);
		}
		return setString(INDICATOR_VALUES, Arrays.stream(values).mapToObj(Double::toString).collect(Collectors.joining(",")));
	}

	/**
	 * A plot naming an axis the chart does not have is in error.
	 */
	@Override
	public boolean verify(
		PropVerification verification)
	{
		PropCnr chart = getParent();
		for(PlotString axis : PlotString.values())
		{
			String name = get(axis);
			if(name != null && chart != null && chart.getProp(name, Axis2D.class, false) == null)
			{
				verification.add(new PropVerificationError(axis.getPropName(), PropVerificationError.Severity.ERROR, "Axis", this,
					"Plot " + getPropName() + " names the axis " + name + ", which the chart does not have"));
			}
		}
		return super.verify(verification);
	}
}
