package com.galvedor.prop.ui.chart.series;

import com.galvedor.Value;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.ui.chart.IChartContainer;
import com.galvedor.prop.ui.chart.UIChart;
import com.galvedor.prop.ui.chart.plot2d.Plot2D;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSRow;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VirtualSpace;

import java.util.Date;

/**
 * A series of a chart: its values ({@link SeriesValue}), drawn by the plot it names. The values are
 * added by code, appended live, or read from a table of the virtual space of the panel of the chart
 * (its connection, see {@link #hasConnection(int)}).
 */
public class Series
	extends PropCnr
	implements IChartContainer
{
	/** The series has no connection: its values are added by code. */
	public static final int CONNECTION_NONE = 0;

	/** The series reads its values from a table of the virtual space, see {@link #updateContents()}. */
	public static final int CONNECTION_VSTABLE = 1;

	// names for the PropCnr parameters
	public static final String
		PLOT = "plot",
		TABLE = "table",
		X_COLUMN = "xColumn",
		Y_COLUMN = "yColumn",
		LIVE_MAX_POINTS = "liveMaxPoints";

	/** The number of values kept by {@link #appendLive(double[])} when none is set. */
	public static final int DEFAULT_LIVE_MAX_POINTS = 100;

	public Series()
	{
	}

	public Series(
		Atom name)
	{
		super(name);
	}

	/**
	 * @param name the name of the series, shown in the legend
	 */
	public Series(
		String name)
	{
		super(Atom.get(name));
	}

	@Override
	public Series clone()
	{
		try
		{
			return (Series)super.clone();
		}
		catch(CloneNotSupportedException x)
		{
			throw new IllegalStateException(x);
		}
	}

	@Override
	public Type getContainerType()
	{
		return Type.SERIES;
	}

	//------------------------------------------------------------------------------------------------------------
	// Plot

	/**
	 * Get the plot drawing this series.
	 * @return the name of the plot, null for the default plot
	 */
	public String getPlot()
	{
		return getString(PLOT);
	}

	/**
	 * Set the plot drawing this series.
	 * @param plot the name of the plot, null for the default plot
	 * @return this series
	 */
	public Series setPlot(
		String plot)
	{
		if(plot != null)
		{
			setString(PLOT, plot);
		}
		else
		{
			removeProp2(PLOT);
		}
		return this;
	}

	//------------------------------------------------------------------------------------------------------------
	// Values

	/**
	 * Add a value at the end of this series.
	 * @param value the value, named here
	 * @return this series
	 */
	public Series addValue(
		SeriesValue value)
	{
		value.renameProp2(createUniqueAtom("v"));
		addProp2(value);
		return this;
	}

	/**
	 * Get the values of this series.
	 * @return the values, never null
	 */
	public SeriesValue[] getValues()
	{
		return getProps(SeriesValue.class);
	}

	/**
	 * Remove all values of this series.
	 */
	public void clearValues()
	{
		for(SeriesValue value : getValues())
		{
			removeProp2(value);
		}
	}

	/**
	 * Get the number of values {@link #appendLive(double[])} keeps.
	 */
	public int getLiveMaxPoints()
	{
		return getInt(LIVE_MAX_POINTS, DEFAULT_LIVE_MAX_POINTS);
	}

	/**
	 * Append values to this series as live points: each is put one x after the last value, and the
	 * oldest values are dropped beyond {@link #getLiveMaxPoints()}.
	 * @param values the y of the values
	 * @return false if the series is no longer in a chart, so takes no points anymore
	 */
	public boolean appendLive(
		double[] values)
	{
		if(isDisposed() || !(getParent() instanceof UIChart))
		{
			return false;
		}
		synchronized(this)
		{
			SeriesValue[] current = getValues();
			double x = (current.length > 0 && current[current.length - 1] instanceof XY last) ? last.getX() + 1 : 0;
			for(double y : values)
			{
				addValue(new XY(x++, y));
			}
			current = getValues();
			for(int index = 0, excess = current.length - getLiveMaxPoints(); index < excess; index++)
			{
				removeProp2(current[index]);
			}
		}
		return true;
	}

	//------------------------------------------------------------------------------------------------------------
	// Connection

	/**
	 * Check the connection of this series.
	 * @param connection {@link #CONNECTION_NONE} or {@link #CONNECTION_VSTABLE}
	 * @return true if the series has this connection
	 */
	public boolean hasConnection(
		int connection)
	{
		return connection == (containsProp(TABLE) ? CONNECTION_VSTABLE : CONNECTION_NONE);
	}

	/**
	 * Get the table this series reads its values from: the table of the path {@link #TABLE} in the
	 * virtual space of the panel of the chart.
	 * @return the table, null if none
	 */
	public VSTable getVSTable()
	{
		String path = getString(TABLE);
		UIPanelBase panel = (path != null && getParent() instanceof UIChart chart) ? chart.getUIPanel() : null;
		VirtualSpace vs = (panel != null) ? panel.getVirtualSpace() : null;
		return (vs != null) ? vs.getTableNull(path) : null;
	}

	/**
	 * Read the values of this series from its table: a value for each row, its y from the column
	 * {@link #Y_COLUMN}, its x from the column {@link #X_COLUMN} or, without one, the index of the
	 * row. Rows without a number are left out.
	 */
	public void updateContents()
	{
		VSTable table = getVSTable();
		if(table == null)
		{
			return;
		}
		String xColumn = getString(X_COLUMN);
		String yColumn = getString(Y_COLUMN);
		synchronized(this)
		{
			clearValues();
			VSRow[] rows = table.getRows();
			for(int index = 0; index < rows.length; index++)
			{
				double x = (xColumn != null) ? toNumber(rows[index].getFieldOfColumn(xColumn)) : index;
				double y = toNumber(rows[index].getFieldOfColumn(yColumn));
				if(!Double.isNaN(x) && !Double.isNaN(y))
				{
					addValue(new XY(x, y));
				}
			}
		}
	}

	private static double toNumber(
		VSField cell)
	{
		Value value = (cell != null) ? cell.getRawValue() : null;
		Object v = (value != null) ? value.value : null;
		if(v instanceof Number n)
		{
			return n.doubleValue();
		}
		if(v instanceof Date d)
		{
			return d.getTime();
		}
		if(v != null)
		{
			try
			{
				return Double.parseDouble(v.toString().trim());
			}
			catch(NumberFormatException x)
			{
				// not a number
			}
		}
		return Double.NaN;
	}

	//------------------------------------------------------------------------------------------------------------

	/**
	 * A series naming a plot the chart does not have is in error.
	 */
	@Override
	public boolean verify(
		PropVerification verification)
	{
		String plot = getPlot();
		PropCnr chart = getParent();
		if(plot != null && chart != null && chart.getProp(plot, Plot2D.class, false) == null)
		{
			verification.add(new PropVerificationError(PLOT, PropVerificationError.Severity.ERROR, "Plot", this,
				"Series " + getPropName() + " names the plot " + plot + ", which the chart does not have"));
		}
		return super.verify(verification);
	}
}
