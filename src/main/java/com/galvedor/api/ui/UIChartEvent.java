package com.galvedor.api.ui;

import com.galvedor.prop.ui.chart.UIChart;
import com.galvedor.prop.ui.chart.plot2d.Plot2D;
import com.galvedor.prop.ui.chart.series.Series;
import com.galvedor.prop.ui.chart.series.SeriesValue;

/**
 * A click on a chart, or the pointer moving over it: the value of a series it is at. A chart sends
 * these events when its {@code ChartOption.CLICK_EVENTS} or {@code ChartOption.HOVER_EVENTS} is set.
 */
public class UIChartEvent
{
	/** The kinds of chart events, in the order of their number in the remote event. */
	public enum Type
	{
		CLICK, HOVER
	}

	private final UIChart chart;
	private final Type type;
	private final Plot2D plot;
	private final Series series;
	private final SeriesValue value;
	private final int index;
	private final double x;
	private final double y;
	private final String element;

	/**
	 * @param chart   The chart.
	 * @param type    The kind of event.
	 * @param plot    The plot of the series.
	 * @param series  The series.
	 * @param value   The value of the series, {@code null} if not known.
	 * @param index   The index of the value in the series.
	 * @param x       The x of the value, NaN if not known.
	 * @param y       The y of the value, NaN if not known.
	 * @param element The part of the chart, such as "bar" or "legend", may be empty.
	 */
	public UIChartEvent(UIChart chart, Type type, Plot2D plot, Series series, SeriesValue value, int index, double x, double y,
		String element)
	{
		this.chart = chart;
		this.type = type;
		this.plot = plot;
		this.series = series;
		this.value = value;
		this.index = index;
		this.x = x;
		this.y = y;
		this.element = element;
	}

	@Override
	public String toString()
	{
		return "UIChartEvent[" + type + ", chart=" + chart.getPropName() + ", plot=" + plot.getPropName() + ", series=" + series.getPropName()
			+ ", index=" + index + ", x=" + x + ", y=" + y + ", element=" + element + "]";
	}
}
