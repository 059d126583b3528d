/*
 * Asks the JVM thread bean for deadlocked threads and logs each one with its live stack trace. One
 * static daemon timer, created and cleared under the class lock, runs the check at a fixed rate,
 * so a second start returns false until stop is called. Each check queries both the general and
 * the monitor-only detectors, and a failing query is logged once per method and exception class.
 */
package com.galvedor.os;

import com.galvedor.ILog;
import com.galvedor.Utilities;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Date;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

/** Wrapper around {@link ManagementFactory#getThreadMXBean()} to provide a single place where to go get access to these classes,
 * and periodic deadlock checks. */
public class ThreadDeadlockDetector {
	private static final ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();

	public static ThreadMXBean getThreadMXBean() {
		return threadBean;
	}

    private static Timer deadlockTimer;

	/** Start checking for deadlocks at the default interval of 1 minute. */
	public static boolean startDeadlockCheck() {
	    // 60,000 ms is one minute.
	    return startDeadlockCheck(60_000L);
	}

    /** @param interval In milliseconds */
	public static boolean startDeadlockCheck(long interval) {
	    Timer timer;
	    // Check and assignment share the class lock, so two concurrent callers cannot both create
	    // a timer; the later one gets false.
	    synchronized (ThreadDeadlockDetector.class) {
	        if (deadlockTimer != null) return false;
	        deadlockTimer = timer = new Timer(true);
	    }
	    ILog.INFO(ThreadDeadlockDetector.class, "Deadlock detection started: checking interval is " + Utilities.formatEnglishDuration(interval));
        // The first check runs at once, then every interval; the daemon timer does not keep the
        // JVM alive.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override public void run() {
                checkForDeadlocks();
            }
        }, new Date(), interval);
        return true;
	}

    /** @return Whether there was an ongoing deadlock checking or not. */
	public static boolean stopDeadlockCheck() {
        synchronized (ThreadDeadlockDetector.class) {
            if (deadlockTimer == null) return false;
            // Cancel stops future runs; a check already running still finishes.
            deadlockTimer.cancel();
            deadlockTimer = null;
        }
        ILog.INFO(ThreadDeadlockDetector.class, "Deadlock detection stopped");
        return true;
	}

	/** Checks for deadlocks using the JVM {@link ThreadMXBean}, and logs any of them with {@link ILog#SEVERE}. */
	public static void checkForDeadlocks() {
	    reportDeadlocks(getThreadMXBean());
	}

	/**
	 * Guarded by its own monitor because the timer thread and direct callers of checkForDeadlocks
	 * may log at the same time.
	 */
	private static final HashSet<String> reportedFailures = new HashSet<>();

    static void reportDeadlocks(ThreadMXBean tmx) {
        try {
            // Each query has its own try, so a failure in the first still lets the monitor query
            // run.
            logDeadlockedThreads(tmx, tmx.findDeadlockedThreads());
        } catch (Throwable t) {
            logFailureOnce("findDeadlockedThreads", t);
        }
        try {
            logDeadlockedThreads(tmx, tmx.findMonitorDeadlockedThreads());
        } catch (Throwable t) {
            logFailureOnce("findMonitorDeadlockedThreads", t);
        }
    }

    private static void logDeadlockedThreads(ThreadMXBean tmx, long[] deadlockedThreads) {
        // A null or empty array means no deadlock, so nothing is logged.
        if (deadlockedThreads == null || deadlockedThreads.length <= 0) return;
        Thread[] javaThreads = new Thread[deadlockedThreads.length];
        for (int i=0; i < javaThreads.length; i++) {
            ThreadInfo threadInfo = tmx.getThreadInfo(deadlockedThreads[i]);
            // getThreadInfo returns null once a thread has died; such IDs print as unknown.
            javaThreads[i] = threadInfo == null ? null: findThread(threadInfo);
        }
        StringBuilder sb = new StringBuilder().append("DEADLOCKED THREADS DETECTED: count = ").append(javaThreads.length).append('\n');
        for (int i=0; i < javaThreads.length; i++) {
            Thread t = javaThreads[i];
            if (t == null) {
                sb.append("\n - Unknown thread ID " + deadlockedThreads[i]);
                continue;
            }
            sb.append("\n - Thread: " + t);
            // The stack is read when the log is built, so it may differ from the moment of
            // detection.
            StackTraceElement[] stInfoArr = t.getStackTrace();
            for (int j=0, sz=stInfoArr.length; j < sz; j++) sb.append("\n     " + stInfoArr[j]);
        }
        ILog.SEVERE(ThreadDeadlockDetector.class, sb.toString());
    }

    /** Finds the live {@link Thread} with the ID of the given {@link ThreadInfo} by searching all threads. */
    private static Thread findThread(ThreadInfo tInfo) {
        long id = tInfo.getThreadId();
        // A full scan of live threads for each deadlocked ID.
        for (Thread t: Thread.getAllStackTraces().keySet()) {
            if (t.threadId() == id) return t;
        }
        return null;
    }

    private static void logFailureOnce(String tmxMethod, Throwable t) {
        synchronized (reportedFailures) {
            // Set.add returns false for a repeat key, for example "findDeadlockedThreads
            // java.lang.UnsupportedOperationException"; another exception class for the same
            // method logs again.
            if (!reportedFailures.add(tmxMethod + " " + t.getClass().getName())) return;
        }
        ILog.WARNING(ThreadDeadlockDetector.class, "The deadlock check failed in " + tmxMethod
            + ", a deadlock may go unreported (logged once for this kind of failure): " + t, t);
    }
}
