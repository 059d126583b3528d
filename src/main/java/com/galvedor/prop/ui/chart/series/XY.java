package com.galvedor.prop.ui.chart.series;

import com.galvedor.prop.Atom;

/**
 * A value of a {@link Series}: a point with its x and y.
 */
public class XY
	extends SeriesValue
{
	public static final String X = "x", Y = "y";

	public XY()
	{
	}

	public XY(
		Atom name)
	{
		super(name);
	}

	/**
	 * A point, named when it is added to a series.
	 */
	public XY(
		double x,
		double y)
	{
		setNumber(X, x);
		setNumber(Y, y);
	}

	@Override
	public XY clone()
	{
		return (XY)super.clone();
	}

	public double getX()
	{
		return getNumber(X, Double.NaN);
	}

	public double getY()
	{
		return getNumber(Y, Double.NaN);
	}
}
