/*
 * Base type of the values a Series holds and names on adding: a property container that clones as
 * its own type.
 */
package com.galvedor.prop.ui.chart.series;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

/**
 * A value of a {@link Series}.
 */
public class SeriesValue
	extends PropCnr
{
	public SeriesValue()
	{
	}

	public SeriesValue(
		Atom name)
	{
		super(name);
	}

	@Override
	public SeriesValue clone()
	{
		try
		{
			return (SeriesValue)super.clone();
		}
		catch(CloneNotSupportedException x)
		{
			// Rethrowing unchecked lets this override drop the checked exception, so subclasses
			// such as XY can call super.clone() without a try.
			throw new IllegalStateException(x);
		}
	}
}
