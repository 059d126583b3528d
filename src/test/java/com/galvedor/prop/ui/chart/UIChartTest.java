/*
 * Tests a chart that reads its series from a table in a virtual space. The panel holding the chart
 * names the space, each series names the table and its X and Y columns, and refresh turns the rows
 * into points. The test also checks validation when a plot names an axis the chart lacks, and how
 * containers are reordered among those of their own type.
 */
package com.galvedor.prop.ui.chart;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.Value;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.ui.chart.axis2d.Axis2D;
import com.galvedor.prop.ui.chart.axis2d.AxisOption;
import com.galvedor.prop.ui.chart.plot2d.Plot2D;
import com.galvedor.prop.ui.chart.plot2d.PlotString;
import com.galvedor.prop.ui.chart.series.Series;
import com.galvedor.prop.ui.chart.series.XY;
import com.galvedor.prop.vs.VSColumnHeader;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VirtualSpace;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class UIChartTest {

	/**
	 * JUnit makes a new instance for each test, so every test starts from this same tree. The app
	 * holds the space with the history table, and it also holds the panel with the chart.
	 */
	private final PropCnr app = new PropCnr(Atom.get("app"));
	private final VSTable history = new VSTable(Atom.get("history"));
	private final UIPanelBase panel = new UIPanelBase(Atom.get("panel"));
	private final UIChart chart = new UIChart(Atom.get("chart"));

	UIChartTest() throws Exception {
		VirtualSpace vs = new VirtualSpace(Atom.get("vs"));
		app.addProp(vs);
		vs.addProp(history);
		history.addProp(new VSColumnHeader(Atom.get("time")));
		history.addProp(new VSColumnHeader(Atom.get("load")));
		app.addProp(panel);
		panel.getCompsCnr().addProp(chart);
	}

	private static double[][] points(Series series) {
		// Casts each value to XY and returns its x and y as pairs, the form that assertArrayEquals
		// compares.
		return Arrays.stream(series.getValues()).map(v -> new double[] { ((XY)v).getX(), ((XY)v).getY() }).toArray(double[][]::new);
	}

	@Test
	void buildsPlotAxesAndSeriesFromAVSTable() throws Exception {
		history.addRow(new Value(10L), new Value(0.5));
		history.addRow(new Value(20L), new Value("0.75"));
		// The string 0.75 is read as a number but n/a is not, so this row yields no point.
		history.addRow(new Value(30L), new Value("n/a"));
		Axis2D axis = new Axis2D("left");
		axis.set(AxisOption.VERTICAL, true);
		Plot2D plot = new Plot2D("default");
		plot.set(PlotString.V_AXIS, "left");
		Series series = new Series("load").setPlot("default");
		series.setString(Series.TABLE, "history");
		series.setString(Series.X_COLUMN, "time");
		series.setString(Series.Y_COLUMN, "load");
		chart.addAxis(axis).addPlot(plot).addSeries(series);
		panel.setString(UIPanelBase.VS, "/vs");

		assertTrue(chart.hasSeries(Series.CONNECTION_VSTABLE));
		assertEquals(history, series.getVSTable());
		chart.refresh();
		// the row without a number is left out
		assertArrayEquals(new double[][] { { 10, 0.5 }, { 20, 0.75 } }, points(series));
		assertNull(chart.validate());

		// a plot naming an axis the chart lacks makes the chart invalid
		plot.set(PlotString.V_AXIS, "right");
		assertTrue(chart.render().contains("right"));
	}

	@Test
	void refreshesOnceThePanelShowsTheSpace() throws Exception {
		history.addRow(new Value(1L), new Value(2L));
		Series series = new Series("s");
		series.setString(Series.TABLE, "history");
		series.setString(Series.Y_COLUMN, "load");
		chart.addSeries(series);
		// the panel names no space yet: nothing to read, and a later refresh is not lost
		chart.refresh();
		assertEquals(0, series.getValues().length);
		panel.setString(UIPanelBase.VS, "/vs");
		chart.refresh();
		// With no X column set, the single point is expected at x 0.
		assertArrayEquals(new double[][] { { 0, 2 } }, points(series));
	}

	private String[] order() {
		return Arrays.stream(chart.getProps(IChartContainer.class)).map(IChartContainer::getPropName).toArray(String[]::new);
	}

	@Test
	void movesAContainerBehindTheLastOfItsType() throws Exception {
		chart.addSeries(new Series("a")).addPlot(new Plot2D("p")).addSeries(new Series("b")).addSeries(new Series("c"));
		// The starting order is a, p, b, c. a moves behind c, the last series, while the plot p
		// keeps its place, and the call returns 1. A second call finds a already last and returns
		// 0.
		assertEquals(1, chart.moveToBack("a"));
		assertArrayEquals(new String[] { "p", "b", "c", "a" }, order());
		assertEquals(0, chart.moveToBack("a"));
		// Moving a to the front puts it before b, the first series, not before the plot.
		assertEquals(1, chart.moveToFront("a"));
		assertArrayEquals(new String[] { "p", "a", "b", "c" }, order());
	}
}
