package com.galvedor.os;

import com.galvedor.GenericListener;
import com.galvedor.ILog;
import com.galvedor.SystemConfig;
import com.galvedor.Utilities;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/** Collection of static information about the underlying OS and a tool to gather information about it over time.
 * This class tracks OS information (i.e. CPU/Memory usage), and also allows to track additional information specified by the code
 * being run, for example it could include data collected by the application (i.e. requests/sec, free disk space on DBs, etc).
 * <p>The {@link #startHistory(long)} method stars a {@link Timer} that collects the {@link #getDetails()} into a history
 * collection that can be retrieved with {@link #getHistory(long)}</p>
 *
 * @param <INFO> Additional information to be collected, if any. Must be an immutable class or a deep clone copy, that can
 *        be safely assumed to represented the state of that information at the time it was collected. */
public class OSSystemInfo<INFO> {
	private static final Runtime runtime = Runtime.getRuntime();
	private static final OperatingSystemMXBean osBean;
	private static final com.sun.management.OperatingSystemMXBean sunOsBean; // <-- Oracle's specific subclass

    static {
        OperatingSystemMXBean osb;
        try {
            // Throwable is caught so the class still loads when the bean is unavailable. osBean is
            // then null and every accessor reports absence.
            osb = ManagementFactory.getOperatingSystemMXBean();
        }
        catch (Throwable t) {
            osb = null;
            ILog.SEVERE(OSSystemInfo.class, "Failed retrieving java.lang.management.OperatingSystemMXBean bean", t);
        }
        osBean = osb;
        // Details need the com.sun subtype. On other JVMs this stays null and getDetails returns
        // null while getBasic still works.
        sunOsBean = osb instanceof com.sun.management.OperatingSystemMXBean ? (com.sun.management.OperatingSystemMXBean)osb: null;
    }

    public static final long DEFAULT_INTERVAL = 5000L;
    public static final long DEFAULT_LIVE_INTERVAL = 1000L;
    public static final int DEFAULT_LIVE_SIZE = 300;

	public static class HistoryEntry<INFO> {
		public final long timestamp;
		public final Details details;
		/** May be null */
		public final INFO info;
		private HistoryEntry(Details details, INFO info) {
			// Timestamp of the entry's creation, not of when the OS values were read.
			this.timestamp = System.currentTimeMillis();
			this.details = details;
			this.info = info;
		}
	}

	/** Access to the basic Java representation of information about the underlying OS.
	 * @return May return NULL if the local security settings prohibit access to the OS information. */
	public static Basic getBasic() {
		try {
		    if (osBean == null) return null;
		    return new Basic();
		} catch (Throwable t) {
		    ILog.WARNING(OSSystemInfo.class, "Security manager prohibits access to OS Java information", t);
		    return null;
		}
	}

    /** OS level system load average for the last minute. The system load average is the sum of the number of running
     * entities queued plus the number of entities running on the available processors as computed in a recent period of time.
     * The way in which the load average is calculated is operating system specific but is typically a damped
     * time-dependent average of the number of runnable entities running plus the number of entities
     * awaiting for OS resources.
     * @return Returns a negative value if the information is not available. */
    public static double getSystemLoadAverage() {
        return osBean != null ? osBean.getSystemLoadAverage(): -1;
    }

    /** @return The number of processors available to the Java virtual machine. Never smaller than 1. */
    public static int getAvailableProcessors() {
        return Runtime.getRuntime().availableProcessors();
    }

	/** Access to the raw Java details about the underlying OS. An extra layer of protection around the standard Java API
	 * is implemented, since not all OSs/JVMs supports the underlying JMX information, and Security Manager may prevent access to it if required.
	 * @return May return NULL if the local security settings prohibit access to the OS information. */
	public static Details getDetails() {
		try {
			if (sunOsBean == null) return null;
			return new Details();
		} catch (Throwable t) { // SecurityManager might prevent access to many of the underlying details
			ILog.WARNING(OSSystemInfo.class, "Security manager prohibits access to Oracle internal OS information", t);
			return null;
		}
	}

    private final IAdditonalInformation<INFO> additionalInfo;
    private final ArrayList<HistoryEntry<INFO>> history = new ArrayList<>();
    private final ArrayList<HistoryEntry<INFO>> liveHistory = new ArrayList<>();
    private final GenericListener<ILiveListener<INFO>> liveListeners;
    private volatile Timer historyTimer;
    private volatile long historyInterval;
    /**
     * 24*60*60*1000/5000 = 17,280 entries, that is, 24 hours at DEFAULT_INTERVAL.
     */
    private int maxHistorySize = 24*60*60*1000/(int)DEFAULT_INTERVAL; // <-- 24 hours by default
    private int maxLiveSize = DEFAULT_LIVE_SIZE;
    private volatile long liveInterval = DEFAULT_LIVE_INTERVAL;

	/** Constructor.
	 * @param additionalInfo Optionally an instance of {@link IAdditonalInformation}. May be NULL. */
	public OSSystemInfo(IAdditonalInformation<INFO> additionalInfo) {
	    this.additionalInfo = additionalInfo;
	    this.liveListeners = new GenericListener<>(ILiveListener.class);
	}

	/** Starts the process of collecting {@link #getDetails()} at the specified <code>historyInterval</code>, and another one
	 * for the {@link #getLiveHistory()} at a fixed interval of {@link #getLiveInterval()} <code>interval</code> (defaults to 1 sec unless changed with {@link #setLiveInterval(long)}.
	 * @return Whether it started collecting the information, or it was already being collected. */
	public synchronized boolean startHistory(long historyInterval) {
	    // Starting again requires stopHistory first. A second call never resets the collections.
	    if (historyTimer != null) return false;
        final Details details = getDetails();
        if (details == null) { // OS bean is not available
            ILog.WARNING(getClass(), "OS system information history is not available");
            return false;
        }

        // The same timer will be used for both history gathering (at <historyInterval>), and also live gathering (at <liveInterval>):
        final INFO info = additionalInfo != null ? additionalInfo.getAdditionalInformation(): null;
        // The same entry object seeds both collections, so getLatest and getHistory have data
        // before the first tick.
        HistoryEntry<INFO> currentEntry = new HistoryEntry<>(details, info);
        history.clear();
        history.add(currentEntry);
        liveHistory.clear();
        liveHistory.add(currentEntry);
        this.historyInterval = historyInterval;
        // The intervals are read once here, so setLiveInterval after start has no effect until
        // history is stopped and started again.
        long interval = Math.min(historyInterval, this.liveInterval); // <-- the smallest interval from the two
        // Every tick adds to the live history, and only every historyEvery-th tick adds to the
        // history. For example, history 5000 ms and live 1000 ms give ticks every 1000 ms with
        // historyEvery 5. If historyInterval is below liveInterval, ticks run at historyInterval
        // and both collections get every entry.
        final int historyEvery = (int)Math.max(1, Math.round((double)historyInterval / interval));
        ILog.INFO(getClass(), "OS system information history gathering every " + Utilities.formatEnglishDuration(historyInterval) + ", live every " + Utilities.formatEnglishDuration(interval));
        // Daemon timer, so gathering never keeps the JVM alive.
        historyTimer = new Timer(true);
        historyTimer.scheduleAtFixedRate(new TimerTask() {
            private int runCount;
            @Override public void run() {
                try {
                    gatherEntry(++runCount % historyEvery == 0);
                } catch (Throwable t) {
                    ILog.WARNING(OSSystemInfo.class, "Failed gathering OS system information entry", t);
                }
            }
        }, new Date(currentEntry.timestamp+interval), interval);
        return true;
	}

	/** Gathers latest {@link #getDetails()}, and then also the aditional information, through {@link IAdditonalInformation}
	 * if one was given, then the history entry is created with the current timestamp and passed to the live listeners.
	 * @return The created {@link HistoryEntry}, but NULL if {@link #getDetails()} is not available.
	 * This method is called automatically by the {@link #startHistory(long)} method, but it can be called manually and the
	 * <code>INFO</code> type does not have to be immutable in those calls, since it is created and used immediately. */
	HistoryEntry<INFO> gatherEntry(boolean forHistory) {
        // Details are gathered outside the lock, so a slow OS query does not block readers. The
        // timestamp is taken later, under the lock, which keeps timestamps ascending in list
        // order.
        Details details = getDetails();
        if (details == null) return null; // <-- OS bean is not available
	    synchronized (this) {
            INFO info = additionalInfo != null ? additionalInfo.getAdditionalInformation(): null;
            HistoryEntry<INFO> entry = new HistoryEntry<>(details, info);
            while (liveHistory.size() >= maxLiveSize) liveHistory.remove(0);
            liveHistory.add(entry);
            if (forHistory) {
                while (history.size() >= maxHistorySize) history.remove(0);
                history.add(entry);
            }
            // Listeners run on the gathering thread while this instance's monitor is held. A
            // listener that waits on another thread needing this monitor would block gathering.
            liveListeners.forEach(listener -> listener.onLiveEntry(entry));
            return entry;
	    }
	}

	/** Overwrites the default history size (17,280 entries representing 24 hours at the default interval of {@link #DEFAULT_INTERVAL}).
	 * <p>The range is 100 to 100,000 entries, otherwise an {@link IllegalArgumentException} is thrown</p> */
	public void setMaxHistorySize(int maxHistorySize) {
	    if (maxHistorySize < 100 || maxHistorySize >= 100_000) throw new IllegalArgumentException("Invalid range: 100-100_000): " + maxHistorySize);
	    this.maxHistorySize = maxHistorySize;
	}

    /** Overwrites the default size ({@link #DEFAULT_LIVE_SIZE} entries) of the {@link #getLiveHistory()} collection.
     * <p>The range is 10 to 100,000 entries, otherwise an {@link IllegalArgumentException} is thrown</p> */
    public void setMaxLiveSize(int maxLiveSize) {
        if (maxLiveSize < 10 || maxLiveSize >= 100_000) throw new IllegalArgumentException("Invalid range: 10-100_000): " + maxLiveSize);
        this.maxLiveSize = maxLiveSize;
    }

    /** The default live interval between history entries is {@link #DEFAULT_LIVE_INTERVAL} (1 second).
     * This value cannot be smaller than 10ms */
    public void setLiveInterval(long liveInterval) {
        if (liveInterval < 10) throw new IllegalArgumentException("Invalid live interval: " + liveInterval);
        this.liveInterval = liveInterval;
    }

    /** @return The live interval, as defined by {@link #setLiveInterval(long)} or {@link #DEFAULT_LIVE_INTERVAL}, if not yet updated */
    public long getLiveInterval() {
        return liveInterval;
    }

    public long getHistoryInterval() {
        return historyInterval;
    }

    /** @see #startHistory(long) */
	public boolean isGatheringHistory() {
		return historyTimer != null;
	}

	/** @return Whether it was gathering information previously started with {@link #startHistory(long)} or not. */
	public synchronized boolean stopHistory() {
		if (historyTimer == null) return false;
        // Collected history is kept after stopping and stays readable through getHistory and
        // getLiveHistory.
        historyTimer.cancel();
        historyTimer = null;
        return true;
	}

	/** Retrieves the history of all collected {@link Details}, starting from the specified <code>sinceTimestamp</code>.
	 * @return An ordered array of all collected details with their timestamp from oldest to the newest, that is, from <code>sinceTimestamp</code>
	 * and up to {@link System#currentTimeMillis()} at the time of the last call to {@link #gatherEntry(boolean)}. */
    @SuppressWarnings("unchecked") public synchronized HistoryEntry<INFO>[] getHistory(final long since) {
		int size = history.size();
		// Zero means everything collected so far.
		if (since == 0) return history.toArray(new HistoryEntry[size]);
		// Linear scan for the first entry at or after since. Entries are in ascending timestamp
		// order, so the tail from there is the result.
		for (int i=0; i < size; i++) {
		    if (history.get(i).timestamp >= since) { // <-- found in the history
		        HistoryEntry<INFO>[] result = new HistoryEntry[size-i];
		        for (int j=0, k=i++; k < size; j++, k++) result[j] = history.get(k);
		        return result;
		    }
		}
		// Shared zero-length array when nothing is at or after since. Being empty, it cannot be
		// altered by callers.
		return (HistoryEntry<INFO>[]) EMPTY_HISTORY;
	}

	@SuppressWarnings("unchecked") public synchronized HistoryEntry<INFO>[] getLiveHistory() {
        return liveHistory.toArray(new HistoryEntry[liveHistory.size()]);
	}

	public synchronized HistoryEntry<INFO> getLatest() {
	    int size = liveHistory.size();
	    // The live history receives every entry, so its tail is the most recent one. The result is
	    // null only before startHistory or manual gathering.
	    return size > 0 ? liveHistory.get(size-1): null;
	}

	/** Adds a new {@link ILiveListener}
	 * @return Gets an instant access to the live history, that can be later used as the initial sync-history of {@link ILiveListener#onLiveEntry(HistoryEntry)} */
	@SuppressWarnings("unchecked") public synchronized HistoryEntry<INFO>[] addLiveListener(ILiveListener<INFO> entry) {
	   // Registration and the snapshot share the monitor used by gatherEntry. No entry can land
	   // both in the returned snapshot and in a callback, and none can fall between them.
	   liveListeners.addListener(entry);
	   return getLiveHistory();
	}

	/** Removes a previously added {@link ILiveListener}
	 * @return Whether the listener was removed or not */
	public boolean removeLiveListener(ILiveListener<INFO> entry) {
	    return liveListeners.removeListener(entry);
	}

	public boolean hasLiveListeners() {
	    return liveListeners.hasListeners();
	}

	private static final HistoryEntry<?>[] EMPTY_HISTORY = new HistoryEntry[0];

	/** Real time follow-up of the {@link #getLiveHistory()} */
	public static interface ILiveListener<INFO> {
	    void onLiveEntry(HistoryEntry<INFO> newEntry);
	}

	/** Uses {@link SystemConfig#windowsVersion} when available */
	public static String osNameOf(WindowsVersion localWindowsVersion, String composedJavaOsName) {
	    return localWindowsVersion != null ? localWindowsVersion.getName(): composedJavaOsName;
	}

    /** Uses {@link SystemConfig#windowsVersion} when available and not empty */
	public static String osVersionOf(WindowsVersion localWindowsVersion, String composedJavaVersion) {
	    String s = localWindowsVersion != null ? localWindowsVersion.getVersionText(): "";
	    // An empty Windows version text falls back to the Java value, like a null WindowsVersion.
	    return s.isEmpty() ? composedJavaVersion: s;
	}

	/** O.S. basic information, including the real underlying Windows version, if available.
	 * Beware that instances of this class may report partial information if some of these operations are not available. */
	public static final class Basic {
		public final String osArchitecture;
		public final String osName;
		public final String osVersion;
		private Basic() {
			osArchitecture = osBean.getArch();
			osName = osNameOf(SystemConfig.windowsVersion, osBean.getName());
			osVersion = osVersionOf(SystemConfig.windowsVersion, osBean.getVersion());
		}
	}

    /** Single {@link CpuLoadSampler} shared across all {@link Details} instances, computing the process CPU load from the
     * CPU time between two samples; samples taken less than 0.5 seconds apart return the previous load. */
    static final class CpuLoadSampler {
        private long lastCpuTime;
        private long lastSampleNanos;
        private boolean hasSample;
        private double lastLoad = -1.0;

        synchronized double sample(long cpuTimeNanos, long nowNanos, int processors) {
            if (hasSample) {
                long elapsed = nowNanos - lastSampleNanos;
                // Under 0.5 s since the baseline, the previous load is returned and the baseline
                // is kept, so the next sample covers the whole span. While no load exists yet
                // (-1), even a short gap is used. A non-positive gap, for example from equal
                // nanoTime readings, never divides.
                if (elapsed <= 0 || (elapsed < 500_000_000L && lastLoad >= 0)) return lastLoad;
                // Load is the CPU time consumed divided by wall time and by processors, clamped to
                // 0..1. For example, 2,000,000,000 ns of CPU time over 1,000,000,000 ns elapsed on
                // 4 processors gives 0.5.
                lastLoad = Math.min(Math.max(0.0, (double)(cpuTimeNanos - lastCpuTime) / elapsed / Math.max(1, processors)), 1.0);
            }
            // The very first call only records the baseline and returns -1, so the first Details
            // always reports processCPULoad as unknown.
            lastCpuTime = cpuTimeNanos;
            lastSampleNanos = nowNanos;
            hasSample = true;
            return lastLoad;
        }
    }

    /**
     * A single sampler for all instances, so the load measures the span between consecutive
     * Details, whichever OSSystemInfo created them.
     */
    private static final CpuLoadSampler cpuSampler = new CpuLoadSampler();

    /** O.S. and JVM memory and CPU details */
	public static final class Details {
		/** {@link Runtime#totalMemory()} */
		public final long totalJVMMemorySize = runtime.totalMemory();
		/** {@link Runtime#maxMemory()} */
		public final long maxJVMMemorySize = runtime.maxMemory();
		/** {@link Runtime#freeMemory()} */
		public final long freeJVMMemorySize = runtime.freeMemory();
	    private static boolean detailsInitialized, totalPhysicalAvailable, freePhysicalAvailable, committedVirtualAvailable;
	    public final long totalPhysicalMemorySize, freePhysicalMemorySize, committedVirtualMemorySize;
	    private static boolean totalSwapAvailable, freeSwapAvailable;
	    public final long totalSwapSpaceSize, freeSwapSpaceSize;
	    private static boolean systemCpuLoadAvailable, processCpuTimeAvailable;
	    public final double systemCPULoad;
	    /** % of CPU used by the current process, averaged by the number of available processors, and calculated on a best effort manner.
	     * If less than 0.5 seconds passed since the previous sample, the previous value is reported.
	     * @see #getAvailableProcessors() */
	    public final double processCPULoad;
        public final long processCPUTime;

		/**
		 * The first construction probes every getter and records in static flags which ones work.
		 * Later instances call only the supported ones and report -1 for the rest without logging
		 * again. A getter that returns a negative value also counts as unsupported from then on.
		 */
		Details() { // <-- we use the fields just to track what is supported and speed-up things after first attempt fails
            if (detailsInitialized) {
                this.totalPhysicalMemorySize = totalPhysicalAvailable   ? sunOsBean.getTotalMemorySize(): -1;
                this.freePhysicalMemorySize = freePhysicalAvailable     ? sunOsBean.getFreeMemorySize(): -1;
                this.committedVirtualMemorySize = committedVirtualAvailable    ? sunOsBean.getCommittedVirtualMemorySize(): -1;
                this.totalSwapSpaceSize = totalSwapAvailable            ? sunOsBean.getTotalSwapSpaceSize(): -1;
                this.freeSwapSpaceSize = freeSwapAvailable              ? sunOsBean.getFreeSwapSpaceSize(): -1;
                this.systemCPULoad = systemCpuLoadAvailable             ? sunOsBean.getCpuLoad(): -1;
                long cpuTime = processCpuTimeAvailable ? sunOsBean.getProcessCpuTime(): -1;
                // Nanoseconds to milliseconds, for example 2,500,000,000 ns becomes 2500 ms.
                this.processCPUTime = processCpuTimeAvailable           ? cpuTime / 1000000: -1;
                this.processCPULoad = processCpuTimeAvailable           ? cpuSampler.sample(cpuTime, System.nanoTime(), getAvailableProcessors()): -1;
            } else {
                long totalPhysical;
                try {
                    totalPhysical = sunOsBean.getTotalMemorySize();
                } catch (Throwable t) {
                    totalPhysical = -1;
                    ILog.WARNING(OSSystemInfo.class, "Host system does not support OS information 'totalPhysicalMemorySize': " + t);
                }
                totalPhysicalAvailable = totalPhysical >= 0;
                this.totalPhysicalMemorySize = totalPhysical;

                long pFree;
                try {
                    pFree = sunOsBean.getFreeMemorySize();
                } catch (Throwable t) {
                    pFree = -1;
                    ILog.WARNING(OSSystemInfo.class, "Host system does not support OS information 'freePhysicalMemorySize': " + t);
                }
                freePhysicalAvailable = pFree >= 0;
                this.freePhysicalMemorySize = pFree;

                long committed;
                try {
                    committed = sunOsBean.getCommittedVirtualMemorySize();
                } catch (Throwable t) {
                    committed = -1;
                    ILog.WARNING(OSSystemInfo.class, "Host system does not support OS information 'committedVirtualMemorySize': " + t);
                }
                committedVirtualAvailable = committed >= 0;
                this.committedVirtualMemorySize = committed;

                long swapTotal;
                try {
                    swapTotal = sunOsBean.getTotalSwapSpaceSize();
                } catch (Throwable t) {
                    swapTotal = -1;
                    ILog.WARNING(OSSystemInfo.class, "Host system does not support OS information 'totalSwapSpaceSize': " + t);
                }
                totalSwapAvailable = swapTotal >= 0;
                this.totalSwapSpaceSize = swapTotal;

                long swapFree;
                try {
                    swapFree = sunOsBean.getFreeSwapSpaceSize();
                } catch (Throwable t) {
                    swapFree = -1;
                    ILog.WARNING(OSSystemInfo.class, "Host system does not support OS information 'freeSwapSpaceSize': " + t);
                }
                freeSwapAvailable = swapFree >= 0;
                this.freeSwapSpaceSize = swapFree;

                double systemCPULoad = -1;
                try {
                    systemCPULoad = sunOsBean.getCpuLoad();
                } catch (Throwable t) {
                    systemCPULoad = -1;
                    ILog.WARNING(OSSystemInfo.class, "Host system does not support OS information 'systemCPULoad': " + t);
                }
                systemCpuLoadAvailable = systemCPULoad >= 0;
                this.systemCPULoad = systemCPULoad;

                long processCpuTime;
                try {
                    processCpuTime = sunOsBean.getProcessCpuTime();
                } catch (Throwable t) {
                    processCpuTime = -1;
                    ILog.WARNING(OSSystemInfo.class, "Host system does not support OS information 'processCPUTime': " + t);
                }
                processCpuTimeAvailable = processCpuTime >= 0;
                // CPU time in ms. The same nanosecond value also seeds the shared load sampler's
                // baseline.
                this.processCPUTime = processCpuTimeAvailable ? processCpuTime / 1000000: -1;
                this.processCPULoad = processCpuTimeAvailable ? cpuSampler.sample(processCpuTime, System.nanoTime(), getAvailableProcessors()): -1;
                detailsInitialized = true;
			}
		}
	}
}
