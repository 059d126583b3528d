package com.galvedor.serveradmin.ui;

import com.galvedor.ILog;
import com.galvedor.api.ui.OnUICreate;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.os.OSSystemInfo.HistoryEntry;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.TextTable;
import com.galvedor.prop.ui.chart.UIChart;
import com.galvedor.prop.ui.chart.axis2d.Axis2D;
import com.galvedor.prop.ui.chart.axis2d.AxisKString;
import com.galvedor.prop.ui.chart.axis2d.AxisNumber;
import com.galvedor.prop.ui.chart.axis2d.AxisOption;
import com.galvedor.prop.ui.chart.axis2d.AxisPosition;
import com.galvedor.prop.ui.chart.plot2d.Plot2D;
import com.galvedor.prop.ui.chart.plot2d.PlotInteger;
import com.galvedor.prop.ui.chart.plot2d.PlotString;
import com.galvedor.prop.ui.chart.series.Series;
import com.galvedor.prop.ui.chart.series.XY;
import com.galvedor.server.ServerShell;
import com.galvedor.server.UserInfoHistoryEntry;
import com.galvedor.text.KString;
import com.galvedor.text.KStringException;

/**
 * Fills the OS-History panel's chart with the server's history samples.
 * Series names and value axis titles are taken out of the {@link #TEXTS} text table;
 * a text that does not resolve names the series after its ID instead, with a
 * warning. The counts and CPU loads are drawn against the left value axis, the
 * memory sizes in GB against the right one; the x values are the sample
 * timestamps in seconds.
 */
@UI(ref="ServerAdmin:/panel/desktop/OS-History")
public class OSHistoryPanelUI
 {
 /** The text table the series names and axis titles live in */
 static final String TEXTS= "ServerAdmin:/text/texts-en";
 /** The left value axis, the counts and CPU loads */
 static final String LEFT= "left";
 /** The right value axis, the memory sizes */
 static final String RIGHT= "right";
 /** The plot of the left axis' series */
 static final String LEFT_PLOT= "default";
 /** The plot of the right axis' series, the memory lines */
 static final String RIGHT_PLOT= "rightLines";
 /** Bytes per GB, the memory lines are drawn in GB */
 private static final double GB= 1024d*1024d*1024d;

 /**
 * The series, four entries each: the text ID of the series name, the plot it
 * rides on, the value axis it renders on, and the value it takes out of one
 * history entry.
 */
 static private final Object[] SERIES= new Object[]
  {
  "historyApplicationsText", LEFT_PLOT, LEFT, new HistoryInfo() { public double get(HistoryEntry<UserInfoHistoryEntry> entry) { return entry.info.appSessionCount; }},
  "historySessionsText", LEFT_PLOT, LEFT, new HistoryInfo() { public double get(HistoryEntry<UserInfoHistoryEntry> entry) { return entry.info.clientSessionCount; }},
  "historyJvmFreeText", RIGHT_PLOT, RIGHT, new HistoryInfo() { public double get(HistoryEntry<UserInfoHistoryEntry> entry) { return gb(entry.details.freeJVMMemorySize); }},
  "historyJvmTotalText", RIGHT_PLOT, RIGHT, new HistoryInfo() { public double get(HistoryEntry<UserInfoHistoryEntry> entry) { return gb(entry.details.totalJVMMemorySize); }},
  "historyPhysicalTotalText", RIGHT_PLOT, RIGHT, new HistoryInfo() { public double get(HistoryEntry<UserInfoHistoryEntry> entry) { return gb(entry.details.totalPhysicalMemorySize); }},
  "historyPhysicalFreeText", RIGHT_PLOT, RIGHT, new HistoryInfo() { public double get(HistoryEntry<UserInfoHistoryEntry> entry) { return gb(entry.details.freePhysicalMemorySize); }},
  "historyVirtualCommittedText", RIGHT_PLOT, RIGHT, new HistoryInfo() { public double get(HistoryEntry<UserInfoHistoryEntry> entry) { return gb(entry.details.committedVirtualMemorySize); }},
  "historySwapTotalText", RIGHT_PLOT, RIGHT, new HistoryInfo() { public double get(HistoryEntry<UserInfoHistoryEntry> entry) { return gb(entry.details.totalSwapSpaceSize); }},
  "historySwapFreeText", RIGHT_PLOT, RIGHT, new HistoryInfo() { public double get(HistoryEntry<UserInfoHistoryEntry> entry) { return gb(entry.details.freeSwapSpaceSize); }},
  "historySystemLoadText", LEFT_PLOT, LEFT, new HistoryInfo() { public double get(HistoryEntry<UserInfoHistoryEntry> entry) { return Math.round(entry.details.systemCPULoad * 1000.0) / 10.0; } },
  "historyProcessLoadText", LEFT_PLOT, LEFT, new HistoryInfo() { public double get(HistoryEntry<UserInfoHistoryEntry> entry) { return Math.round(entry.details.processCPULoad * 1000.0) / 10.0; } }
  };
 /**
  * Set by onUICreate, which update() relies on.
  */
 private UIChart chart;
 private IAppSessionGyro appGyro;
 private IClientSessionGyro clientGyro;

 /** Keeps hold of the panel's chart and gyros for the update calls. */
 @OnUICreate(name="")
 public void onUICreate(UICreateEvent event) throws PropException
  {
  chart= event.getPanelUIComponent("Chart", UIChart.class);
  appGyro= event.getAppSessionGyro();
  clientGyro= event.getClientSessionGyro();
  update();
  }

 /**
 * Draws the whole history out as one series per {@link #SERIES} entry: removes
 * the chart's series, creates the value axes and plots that are missing, and
 * renders the chart.
 */
 public void update() throws PropException
  {
  // Every call draws the whole history again, so the chart's work grows with the history length.
  HistoryEntry<UserInfoHistoryEntry>[] entries= ServerShell.getInstance().getHistory(0);
  /* all series are removed and created again each time */
  for (Series series : chart.getSeries())
   {
   chart.removeSeries(series);
   }
  // ii is advanced inside the body, four times per entry, so SERIES must hold a multiple of four
  // values in the order text ID, plot, axis, HistoryInfo.
  for (int ii= 0, cc= SERIES.length; ii < cc; )
   {
   String textID= (String)SERIES[ii++];
   String plot= (String)SERIES[ii++];
   String yAxisName= (String)SERIES[ii++];
   HistoryInfo info= (HistoryInfo)SERIES[ii++];
   Axis2D yAxis= chart.getAxis(yAxisName);
   // Axes are created only when missing: their options and title are set on the first update and
   // then reused.
   if (yAxis == null)
    {
    yAxis= new Axis2D(yAxisName);
    yAxis.set(AxisOption.VERTICAL, true);
    yAxis.set(AxisNumber.MINIMUM, 0.0d);
    yAxis.set(AxisOption.INCLUDE_ZERO, true);
    yAxis.set(AxisOption.NICE_TICKS, true);
    if (RIGHT.equals(yAxisName))
     {
     yAxis.set(AxisPosition.RIGHT_OR_TOP);
     }
    yAxis.set(AxisKString.TITLE, title(yAxisName));
    chart.addAxis(yAxis);
    }
   Plot2D plot2D= chart.getPlot(plot);
   // A new plot is bound to the axis of the first series that asks for it, so every series of one
   // plot must name the same axis.
   if (plot2D == null)
    {
    plot2D= new Plot2D(plot);
    plot2D.set(PlotString.V_AXIS, yAxisName);
    chart.addPlot(plot2D);
    }
   // Set on every pass, also on plots that already existed.
   plot2D.set(PlotInteger.ANIMATION_DURATION, 100);
   Series series= new Series(text(textID)).setPlot(plot);
   for (HistoryEntry<UserInfoHistoryEntry> entry : entries)
    {
    /* x in seconds, negative values are drawn as zero */
    series.addValue(new XY(entry.timestamp/1000d, Math.max(0, info.get(entry))));
    }
   chart.addSeries(series);
   }
  chart.render();
  }

 /**
 * Builds the axis title out of a plain KString referencing the axis' text ID.
 * @param axisName:The axis code, the right axis names the right text, any other the left one.
 * @return The title KString, empty, with a log entry, when it cannot be built.
 */
 static private KString title(String axisName)
  {
  // Any name other than RIGHT gets the left title.
  String textID= RIGHT.equals(axisName) ? "historyAxisRightText" : "historyAxisLeftText";
  try
   {
   // The title refers to the text by reference, so it follows the text table instead of holding a
   // copy of the text.
   return new KString(KString.Type.PLAIN, "{tt=\"" + TEXTS + "/" + textID + "\"}");
   }
  catch (KStringException e)
   {
   ILog.SEVERE(OSHistoryPanelUI.class, "The History dialog's axis title cannot be built: " + e.getMessage());
   // The axis is still created, with an empty title.
   return KString.EMPTY;
   }
  }

 /**
 * Name of a series: its text out of the {@link #TEXTS} table, in the client's
 * language.
 * @param textID:The text ID.
 * @return The text, the ID turned into words when it has no text.
 */
 private String text(String textID)
  {
  GProp<?> prop= appGyro != null ? appGyro.getRuntimePropFromReference(TEXTS, true) : null;
  if (prop instanceof TextTable tt)
   {
   // Without a client gyro, a null language code is passed.
   KString ks= tt.getTextID(textID, clientGyro != null ? clientGyro.getLanguageCode() : null, null);
   if (ks != null)
    return ks.isPLAIN() ? ks.getRawString() : ks.getPLAINString(null);
   }
  ILog.WARNING(getClass(), "The History dialog has no text " + TEXTS + "/" + textID + ": the series is named after its ID");
  // The name is then English whatever the client's language.
  return english(textID);
  }

 /**
 * The ID turned into words without its "history" prefix and "Text" suffix:
 * {@code historyPhysicalFreeText} gives "Physical free".
 */
 static String english(String textID)
  {
  // The ID must start with "history" and end with "Text": historySwapTotalText gives "Swap total",
  // and a shorter ID throws StringIndexOutOfBoundsException.
  String name= textID.substring("history".length(), textID.length() - "Text".length());
  StringBuilder out= new StringBuilder(name.length() + 4);
  for (int ii= 0; ii < name.length(); ii++)
   {
   char c= name.charAt(ii);
   if (ii > 0 && Character.isUpperCase(c))
    out.append(' ').append(Character.toLowerCase(c));
   else
    out.append(c);
   }
  return out.toString();
  }

 /**
 * A byte count as GB, rounded for the chart.
 * @param bytes:The byte count, zero or negative gives zero.
 * @return The number of GB, rounded to hundredths.
 */
 static double gb(long bytes)
  {
  // 8589934592 bytes gives 8.0, 1610612736 gives 1.5.
  return bytes <= 0 ? 0.0 : Math.round(bytes/GB*100.0)/100.0;
  }

 /** One series' view on a history entry. */
 private static interface HistoryInfo
  {
  double get(HistoryEntry<UserInfoHistoryEntry> entry);
  }
 }
