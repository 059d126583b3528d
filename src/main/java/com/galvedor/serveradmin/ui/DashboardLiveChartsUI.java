package com.galvedor.serveradmin.ui;

import com.galvedor.ILog;
import com.galvedor.api.ui.OnUICreate;
import com.galvedor.api.ui.OnUIDestroy;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.api.ui.UIDestroyEvent;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.os.OSSystemInfo;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropException;
import com.galvedor.prop.ui.chart.UIChart;
import com.galvedor.prop.ui.chart.plot2d.Plot2D;
import com.galvedor.prop.ui.chart.plot2d.PlotOption;
import com.galvedor.prop.ui.chart.plot2d.PlotString;
import com.galvedor.prop.ui.chart.plot2d.PlotType;
import com.galvedor.prop.ui.chart.series.Series;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.ServerShell;
import com.galvedor.server.UserInfoHistoryEntry;
import com.galvedor.server.user.LicenseCounter;
import com.galvedor.serveradmin.vs.AdminTexts;
import com.galvedor.serveradmin.vs.DashboardDesktop;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Draws the live samples of the Dashboard charts. The load chart carries the
 * system and process CPU, the JVM heap and the physical RAM as percentages, the
 * activity chart the sessions and signed-in users as counts and the transactions
 * and kilobytes received and sent as rates per second between consecutive samples.
 * <p>
 * When the panel is created, the series are named after their texts, the license
 * line is drawn, and this instance is added as live listener to the server's
 * {@link OSSystemInfo} sampler: the buffered samples it hands back seed the charts,
 * samples arriving while the seed is drawn are kept and appended right after.
 * Each later sample is appended as one point per series, and the usage cards of the
 * {@link DashboardDesktop} are updated through a post on the {@link IAppSessionGyro}.
 * The listener is removed when the panel is left or a series no longer accepts
 * live points.
 */
@UI(ref="ServerAdmin:/panel/desktop/dashboardDesktop")
public class DashboardLiveChartsUI implements OSSystemInfo.ILiveListener<UserInfoHistoryEntry>
 {
 private static final String LOG_PREFIX = "[DashboardLiveCharts] ";

 /** The load series, named after the texts below. The percentages:
 [0] the system CPU, [1] the process CPU, [2] the JVM heap, [3] the physical RAM */
 static final String[] LOAD_SERIES= { "System CPU", "Process CPU", "JVM heap used", "RAM used" };
 /** The activity series, named after the texts below: [0] the sessions, [1] the
 signed-in users, [2] the transactions received, [3] the transactions sent, both
 per second, [4] the kilobytes received and [5] the kilobytes sent, both per second */
 static final String[] ACTIVITY_SERIES= { "Sessions", "Signed-in users", "Transactions received", "Transactions sent", "KB received", "KB sent" };
 /** The text IDs the series are named after, same order as {@link #LOAD_SERIES} */
 static final String[] LOAD_TEXTS= { "liveSeriesSystemCpuText", "liveSeriesProcessCpuText", "liveSeriesJvmHeapText", "liveSeriesRamText" };
 /** The text IDs the series are named after, same order as {@link #ACTIVITY_SERIES} */
 static final String[] ACTIVITY_TEXTS= { "liveSeriesSessionsText", "liveSeriesUsersText", "liveSeriesTransactionsReceivedText", "liveSeriesTransactionsSentText", "liveSeriesKbReceivedText", "liveSeriesKbSentText" };
 /** The load chart component, in percent */
 static final String LOAD_CHART= "loadChart";
 /** The activity chart component, in counts and KB */
 static final String ACTIVITY_CHART= "activityChart";
 /** The vertical axis the license line is drawn against */
 static final String COUNT_AXIS= "count";

 /** Guards the channels, the previous sample, the pending samples and the listener state */
 private final Object lock= new Object();

 /** The live channels, null before the page is created, in
 {@link #LOAD_SERIES} and {@link #ACTIVITY_SERIES} order */
 private Series[] load, activity;
 /** The newest sample handed over, the next one differences against it */
 private OSSystemInfo.HistoryEntry<UserInfoHistoryEntry> previous;
 /** The samples that kept coming while the seed was drawing, drained right after, null
 once the seed is over */
 private ArrayList<OSSystemInfo.HistoryEntry<UserInfoHistoryEntry>> pending= new ArrayList<OSSystemInfo.HistoryEntry<UserInfoHistoryEntry>>();
 /** False once the listener was detached and no more samples are drawn */
 private boolean subscribed;
 /** The sampler, null before the page is created */
 private volatile OSSystemInfo<UserInfoHistoryEntry> sampler;

 /** The Dashboard panel's desktop instance carrying the usage cards, null when
 the VirtualSpace has none and the cards are then left untouched */
 private volatile DashboardDesktop cards;
 /** The panel's gyro, the gate to the AppSession thread */
 private volatile IAppSessionGyro gyro;
 /** The newest sample kept for the next AppSession post to apply */
 private volatile OSSystemInfo.HistoryEntry<UserInfoHistoryEntry> newest;
 /** True while one card post is on its way to the AppSession */
 private final AtomicBoolean cardsPosted= new AtomicBoolean();

 /**
 * Binds the live channels of both charts, sets the license line and hooks into
 * the buffered window of live samples.
 * @param event:Received from the server.
 */
 @SuppressWarnings("unchecked")
 @OnUICreate(name="")
 public void onCreate(UICreateEvent event)
  {
  // Either chart missing leaves the panel without live charts; when both are missing, only the
  // load chart is named in the log.
  UIChart loadChart= event.getFirstUIComponentNull(LOAD_CHART, UIChart.class);
  UIChart activityChart= event.getFirstUIComponentNull(ACTIVITY_CHART, UIChart.class);
  if (loadChart == null || activityChart == null)
   {
   ILog.SEVERE(getClass(), LOG_PREFIX + "the Dashboard panel has no chart " + (loadChart == null ? LOAD_CHART : ACTIVITY_CHART) + ": no live charts");
   return;
   }
  Series[] l= series(loadChart, LOAD_SERIES);
  Series[] a= series(activityChart, ACTIVITY_SERIES);
  // series() has already logged which series did not resolve.
  if (l == null || a == null)
   return;
  name(l, LOAD_TEXTS, event);
  name(a, ACTIVITY_TEXTS, event);
  ServerShell server= ServerShell.getInstance();
  /* the licensed maximum of users is drawn over the activity chart */
  licenseLine(activityChart, server.getActiveUserSessions().getLicenseCounter().getStatus());
  /* the cards are filled from here too, through this page's gyro */
  gyro= event.getAppSessionGyro();
  cards= cards(event.getVirtualSpace());
  OSSystemInfo<UserInfoHistoryEntry> s= server.getOSSystemInfo();
  sampler= s;
  /* live samples arriving before the seed is drawn are kept in pending */
  synchronized (lock)
   {
   load= l;
   activity= a;
   subscribed= true;
   }
  // Added outside the lock, so samples the sampler pushes from here on wait in pending until the
  // seed is drawn.
  OSSystemInfo.HistoryEntry<UserInfoHistoryEntry>[] buffered= s.addLiveListener(this);
  boolean ok;
  ArrayList<OSSystemInfo.HistoryEntry<UserInfoHistoryEntry>> later;
  // The seed and the taking of pending share one lock, so every early sample is either in later or
  // arrives after pending is null and goes straight to append.
  synchronized (lock)
   {
   ok= fill(buffered);
   later= pending;
   pending= null;
   // The kept samples are appended before the lock is released, so a newer sample cannot come
   // before them.
   for (OSSystemInfo.HistoryEntry<UserInfoHistoryEntry> e : later)
    if (ok && subscribed)
     ok= append(e);
   }
  // l[0] always exists, since series() returned one entry per LOAD_SERIES name.
  ILog.INFO(getClass(), LOG_PREFIX + "created: " + buffered.length + " buffered samples, window " + l[0].getLiveMaxPoints() + " points, live every " + s.getLiveInterval() + " ms");
  /* the cards get the newest buffered sample at once, the live listener keeps
   them up to date afterwards */
  DashboardDesktop c= cards;
  if (c != null && buffered.length > 0)
   c.applySample(buffered[buffered.length - 1]);
  // When the seed or a kept sample failed, the listener is dropped; otherwise the cards get the
  // newest kept sample.
  if (ok)
   {
   if (!later.isEmpty())
    tellCards(later.get(later.size() - 1));
   }
  else
   unsubscribe("the page is gone");
  }

 /**
 * Detaches from the sampler so that it does not keep pushing into a page that
 * is gone.
 */
 @OnUIDestroy(name="")
 public void onDestroy(UIDestroyEvent event)
  {
  unsubscribe("the Dashboard was left");
  }

 /**
 * Takes one sample from the sampler: keeps it while the seed is drawing and
 * appends it to the charts after.
 * @param entry:The newest sample.
 */
 @Override
 public void onLiveEntry(OSSystemInfo.HistoryEntry<UserInfoHistoryEntry> entry)
  {
  boolean ok;
  synchronized (lock)
   {
   // Samples still in flight after unsubscribe are ignored.
   if (!subscribed)
    return;
   if (pending != null)
    {
    pending.add(entry);
    return;
    }
   ok= append(entry);
   }
  // The sampler and the gyro are called outside the lock.
  if (!ok)
   unsubscribe("the page is gone");
  else
   tellCards(entry);
  }

 /**
 * Finds the Dashboard panel's desktop instance on its VirtualSpace, the
 * {@link DashboardDesktop} instance carrying the cards.
 * @param vs:The Dashboard panel's VirtualSpace, null leaves the cards alone.
 * @return The instance, or null when the cards could not be reached.
 */
 private DashboardDesktop cards(VirtualSpace vs)
  {
  Object o= vs != null ? vs.getClassReferenceRuntimeInstance() : null;
  if (o instanceof DashboardDesktop dd)
   return dd;
  ILog.WARNING(getClass(), LOG_PREFIX + "the Dashboard panel's VirtualSpace has no " + DashboardDesktop.class.getSimpleName() + " instance (" + (vs != null ? vs.getPropName() : "no VirtualSpace") + "): the cards are not updated with the charts");
  return null;
  }

 /**
 * Hands the newest sample to the cards on the AppSession thread: at most one
 * post is pending at a time, and it applies whatever sample is newest when it
 * runs.
 * @param entry:The sample that was just appended.
 */
 private void tellCards(OSSystemInfo.HistoryEntry<UserInfoHistoryEntry> entry)
  {
  DashboardDesktop c= cards;
  IAppSessionGyro g= gyro;
  if (c == null || g == null)
   return;
  // newest is written before the flag is tested, so a running post that has not read newest yet
  // picks up this sample even when no new post is queued.
  newest= entry;
  // At most one post is queued: three samples arriving before it runs give one applySample, with
  // the third.
  if (!cardsPosted.compareAndSet(false, true))
   return;
  g.post(() ->
   {
   // The flag is cleared before newest is read, so a sample stored after the read queues a post of
   // its own and is not left behind.
   cardsPosted.set(false);
   OSSystemInfo.HistoryEntry<UserInfoHistoryEntry> e= newest;
   boolean on;
   synchronized (lock)
    {
    // A post queued before unsubscribe finds subscribed false and leaves the cards alone.
    on= subscribed;
    }
   if (on && e != null)
    c.applySample(e);
   });
  }

 /**
 * Resolves all the series of one channel, a missing one leaves the panel without live charts.
 * @param chart:The chart.
 * @param names:The series names.
 * @return The series, null when one did not resolve.
 */
 private Series[] series(UIChart chart, String[] names)
  {
  Series[] result= new Series[names.length];
  for (int ii= 0; ii < names.length; ii++)
   if ((result[ii]= chart.getSeries(names[ii])) == null)
    {
    ILog.SEVERE(getClass(), LOG_PREFIX + "the chart " + chart.getPropName() + " has no series \"" + names[ii] + "\": no live charts");
    return null;
    }
  return result;
  }

 /**
 * Names the series after their texts. A series whose text does not resolve
 * keeps its name, with a warning.
 * @param series:The series, same order as the texts.
 * @param texts:The text IDs.
 * @param event:Carries the session gyros the texts resolve against.
 */
 private void name(Series[] series, String[] texts, UICreateEvent event)
  {
  for (int ii= 0; ii < series.length; ii++)
   {
   String name= AdminTexts.text(event.getAppSessionGyro(), event.getClientSessionGyro(), texts[ii]);
   // A text that comes back equal to its ID is taken as unresolved.
   if (name.equals(texts[ii]))
    ILog.WARNING(getClass(), LOG_PREFIX + "no text ServerAdmin:/text/texts-en/" + texts[ii] + ": the series keeps its name \"" + series[ii].getPropName() + "\"");
   else
    try
     {
     // The series keeps its old name when the rename throws.
     series[ii].renameProp(Atom.get(name));
     }
    catch (PropException | IllegalArgumentException e)
     {
     ILog.WARNING(getClass(), LOG_PREFIX + "the series \"" + series[ii].getPropName() + "\" cannot be named \"" + name + "\"", e);
     }
   }
  }

 /**
 * Draws the licensed maximum of users as a horizontal indicator line against
 * the {@link #COUNT_AXIS} of the activity chart, nothing when no maximum applies.
 * @param chart:The activity chart.
 * @param status:The license status, {@link LicenseCounter#getStatus()}.
 */
 private void licenseLine(UIChart chart, LicenseCounter.Status status)
  {
  // A negative maximum means no limit; zero still draws a line at zero.
  if (status.maxUsers() < 0)
   return; /* no maximum: no line */
  try
   {
   Plot2D line= new Plot2D("maxUsers");
   line.set(PlotType.INDICATOR);
   line.set(PlotOption.VERTICAL, false);
   line.set(PlotString.V_AXIS, COUNT_AXIS);
   line.setIndicatorValues(new double[] { status.maxUsers() });
   chart.addPlot(line);
   // render returns an error text, null when the chart was drawn.
   String err= chart.render();
   if (err != null)
    ILog.WARNING(getClass(), LOG_PREFIX + "the license line cannot be drawn: " + err);
   }
  catch (PropException e)
   {
   ILog.WARNING(getClass(), LOG_PREFIX + "the license line cannot be drawn", e);
   }
  }

 /**
 * Seeds both channels with the buffered samples, one batch per series. Each
 * point differences a sample against its predecessor, so fewer than two samples
 * draw nothing and only keep the newest one as predecessor for the first live
 * sample.
 * @param buffered:The samples handed over by the sampler, oldest first.
 * @return False when one of the series has no live push anymore.
 */
 private boolean fill(OSSystemInfo.HistoryEntry<UserInfoHistoryEntry>[] buffered)
  {
  int cc= buffered.length;
  // With zero samples the first live sample has no predecessor; with one, that sample becomes the
  // predecessor.
  if (cc < 2)
   {
   previous= cc == 1 ? buffered[0] : null;
   return true;
   }
  // Each series gets cc - 1 points: 5 buffered samples give 4 points, and buffered[0] only serves
  // as predecessor for the rates. The load starts at buffered[1] too, so both charts hold the same
  // number of points.
  double[][] l= new double[LOAD_SERIES.length][cc - 1];
  double[][] a= new double[ACTIVITY_SERIES.length][cc - 1];
  for (int ii= 1; ii < cc; ii++)
   {
   double[] lp= loadPoints(buffered[ii].details);
   double[] ap= activityPoints(buffered[ii - 1], buffered[ii]);
   for (int jj= 0; jj < lp.length; jj++)
    l[jj][ii - 1]= lp[jj];
   for (int jj= 0; jj < ap.length; jj++)
    a[jj][ii - 1]= ap[jj];
   }
  // Kept before the batches are pushed, so the first live sample differences against the newest
  // seed sample.
  previous= buffered[cc - 1];
  boolean ok= true;
  // &= does not short-circuit, so every series gets its batch even after one refuses.
  for (int jj= 0; jj < l.length; jj++)
   ok&= load[jj].appendLive(l[jj]);
  for (int jj= 0; jj < a.length; jj++)
   ok&= activity[jj].appendLive(a[jj]);
  return ok;
  }

 /**
 * Pushes one live sample to both channels.
 * @param entry:The newest sample.
 * @return False when one of the series has no live push anymore.
 */
 private boolean append(OSSystemInfo.HistoryEntry<UserInfoHistoryEntry> entry)
  {
  boolean ok= true;
  double[] lp= loadPoints(entry.details);
  for (int jj= 0; jj < lp.length; jj++)
   ok&= load[jj].appendLive(new double[] { lp[jj] });
  // Right after a seed of zero samples, the load chart is one point ahead of the activity chart.
  if (previous != null) /* without a predecessor only the load is drawn */
   {
   double[] ap= activityPoints(previous, entry);
   for (int jj= 0; jj < ap.length; jj++)
    ok&= activity[jj].appendLive(new double[] { ap[jj] });
   }
  // Advanced even when a series refused the point.
  previous= entry;
  return ok;
  }

 /**
 * Detaches from the sampler, once.
 * @param why:Why, for the log.
 */
 private void unsubscribe(String why)
  {
  synchronized (lock)
   {
   // Checked and cleared under the lock, so concurrent callers remove the listener only once.
   if (!subscribed)
    return;
   subscribed= false;
   }
  OSSystemInfo<UserInfoHistoryEntry> s= sampler;
  if (s != null)
   s.removeLiveListener(this);
  ILog.INFO(getClass(), LOG_PREFIX + "unsubscribed: " + why);
  }
 
 /** The load points of one sample, a percentage each in the order of {@link #LOAD_SERIES}:
 the CPU loads come as a 0.0..1.0 ratio, {@link #percent(double)} turns them in, the
 JVM heap and the physical memory are their used share of their size */
 static double[] loadPoints(OSSystemInfo.Details d)
  {
  return new double[] { percent(d.systemCPULoad), percent(d.processCPULoad), heapUsedPercent(d), usedPercent(d.totalPhysicalMemorySize, d.freePhysicalMemorySize) };
  }

 /**
 * The activity points of one sample in the order of {@link #ACTIVITY_SERIES}: the
 * counts as they are, and the transactions and kilobytes as rates per second
 * between the previous sample and this one.
 */
 static double[] activityPoints(OSSystemInfo.HistoryEntry<UserInfoHistoryEntry> previous, OSSystemInfo.HistoryEntry<UserInfoHistoryEntry> entry)
  {
  UserInfoHistoryEntry p= previous.info;
  UserInfoHistoryEntry e= entry.info;
  // A zero or negative span gives rates of zero through rate().
  long millis= entry.timestamp - previous.timestamp;
  return new double[]
   {
   e.clientSessionCount, e.userCount,
   rate(p.transactionsReceived, e.transactionsReceived, millis),
   rate(p.transactionsSent, e.transactionsSent, millis),
   kilobytes(rate(p.bytesReceived, e.bytesReceived, millis)),
   kilobytes(rate(p.bytesSent, e.bytesSent, millis)),
   };
  }

 /** A 0.0..1.0 ratio as a percentage rounded to one decimal, clamped into 0..100 */
 static double percent(double load)
  {
  // 0.4567 gives 45.7; 1.2 is clamped to 100.0 and -0.1 to 0.0.
  return Math.round(Math.min(Math.max(0.0, load * 100.0), 100.0) * 10.0) / 10.0;
  }

 /** The used share of the JVM heap, out of {@link DashboardDesktop#jvmHeap} */
 static double heapUsedPercent(OSSystemInfo.Details d)
  {
  long[] heap= DashboardDesktop.jvmHeap(d);
  // The first and third entries of jvmHeap are passed as total and free.
  return usedPercent(heap[0], heap[2]);
  }

 /** total minus free as a percentage of total, zero when one of both is not known */
 static double usedPercent(long total, long free)
  {
  // total 16 GB with 4 GB free gives 75.0.
  if (total <= 0 || free < 0)
   return 0.0;
  return percent((double)(total - free) / (double)total);
  }

 /** A counter delta per second between two samples a given number of milliseconds
 apart, rounded to 1/100: zero when the time span is not positive or the counter
 went down */
 static double rate(long previous, long now, long millis)
  {
  // A counter that went down counts as zero. 150 to 450 over 2000 ms gives 150.0 per second.
  if (millis <= 0 || now < previous)
   return 0.0;
  return Math.round((double)(now - previous) * 1000.0 / (double)millis * 100.0) / 100.0;
  }

 /** Bytes to KB, rounded to 1/100 */
 static double kilobytes(double bytes)
  {
  // 153600 bytes per second gives 150.0 KB.
  return Math.round(bytes / 1024.0 * 100.0) / 100.0;
  }
 }
