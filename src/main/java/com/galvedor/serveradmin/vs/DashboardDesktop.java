/*
 * Fills the ServerAdmin dashboard and runs its server actions. onCreate binds the dashboard's
 * fields and actions by path, then fills them through refreshDashboard and refreshServer.
 * refreshDashboard covers traffic statistics, session and license counts, web-engine tracking and
 * OS/JVM memory; refreshServer covers the server lifecycle card. Action handlers rerun these
 * refreshes after a garbage collection, a web-engine reset or undo, or an update choice. Restart,
 * update and stop requests go through PendingChanges, a confirmation box and ServerShell's
 * exit-refusal checks. The save, restart and saveMessage fields drive a small state machine that
 * shows or hides the save panels of the other ServerAdmin spaces, so onCreate must run before any
 * other method.
 */
package com.galvedor.serveradmin.vs;

import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.SystemConfig;
import com.galvedor.Utilities;
import com.galvedor.api.vs.OnVSAction;
import com.galvedor.api.vs.OnVSChange;
import com.galvedor.api.vs.OnVSCreate;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.api.vs.VSChangeEvent;
import com.galvedor.api.vs.VSCreateEvent;
import com.galvedor.comm.statistics.SessionConnectionStatistics;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.WebEngineStatus;
import com.galvedor.license.ValidateReply;
import com.galvedor.os.OSSystemInfo;
import com.galvedor.prop.ColorSlug;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.ServerShell;
import com.galvedor.server.UserInfoHistoryEntry;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.tools.DistributionFlavour;
import com.galvedor.server.user.ActiveUserSessions;
import com.galvedor.server.user.LicenseCounter;
import com.galvedor.server.webengine.WebEngineAdvisor;
import com.galvedor.server.webengine.WebEngineHistory;
import com.galvedor.server.webengine.WebEngineStats;
import com.galvedor.server.webengine.WebEngineSupportTable;
import com.galvedor.text.KString;
import com.galvedor.text.KStringException;
import com.galvedor.user.SessionUserIdentifier;
import com.galvedor.user.SigninResult;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

/**
 * Binds this class to the dashboard VS reference, so the annotated methods below are called by the
 * name of the field or action that fires.
 */
@VS(ref = "ServerAdmin:/vs/dashboard")
public class DashboardDesktop {
    /**
     * These three are the values saveMessage takes: empty means nothing is announced, SAVE means a
     * save is waiting and RESTART means a restart is waiting. NONE is also the name of the default
     * create handler.
     */
    private static final String NONE    = "";
    private static final String SAVE    = "Save";
    private static final String RESTART = "Restart";
    /**
     * Kept from onCreate so that text() can resolve text resources later, including inside
     * message-box callbacks that run after the event has returned.
     */
    private VirtualSpace textSpace;
	/**
	 * Set by applyDetails and never cleared afterwards. It enables the history action and decides
	 * whether a garbage collection is followed by a refresh.
	 */
	private boolean hasOSInfo;
	
	/**
	 * Each field is bound by path in onCreate. The u_ fields hold the same byte counts as the
	 * matching plain fields, but as text from Utilities.getEnglishSize.
	 */
	private VSField  current;
	private VSField  start;
	private VSField  elapsed;
	private VSField  rcvTotal;
	private VSField  rcvPerMinute;
	private VSField  rcvAvgSize;
	private VSField  rcvTotalSize;
	private VSField  u_rcvTotalSize;
	private VSField  sentTotal;
	private VSField  sentPerMinute;
	private VSField  sentAvgSize;
	private VSField  sentTotalSize;
	private VSField  u_sentTotalSize;
	private VSField  appPeak;
	private VSField  appCurr;
	private VSField  appWarn;
	private VSField  appMax;
	private VSField  appProgress;
	private VSField  userPeak;
	private VSField  userCurr;
	private VSField  userWarn;
	private VSField  userMax;
	private VSField  userProgress;
	private VSField  license;
	private VSField  totalPeak;
	private VSField  totalCurr;
	private VSField  totalWarn;
	private VSField  totalMax;
	private VSField  totalProgress;
	private VSField  webEndedNow;
	private VSField  webEndedSince;
	private VSField  webBehindNow;
	private VSField  webBehindSince;
	private VSField  webPatchedNow;
	private VSField  webPatchedSince;
	private VSField  webNotAssessedNow;
	private VSField  webNotAssessedSince;
	private VSField  webStart;
	private VSField  webTableAsOf;
	private VSField  webEndedPeriod;
	private VSField  webBehindPeriod;
	private VSField  webPatchedPeriod;
	private VSField  webNotAssessedPeriod;
	private VSField  webPeriodHeading;
	private VSField  webWarning;
	private VSField  webUndoUntil;
	/**
	 * Enabled only while the history reports that its last reset can still be undone.
	 */
	private VSAction webUndo;
	private VSField  osName;
	private VSField  osVersion;
	private VSField  osArchitecture;
	private VSField  availableProcessors;
	private VSField  systemLoadAverage;
	private VSField  totalJVMMemorySize;
	private VSField  freeJVMMemorySize;
	private VSField  progressJVM;
	private VSField  u_totalJVMMemorySize;
	private VSField  u_freeJVMMemorySize;
	private VSField  totalPhysicalMemorySize;
	private VSField  freePhysicalMemorySize;
	private VSField  committedVirtualMemorySize;
	private VSField  progressPhysical;
	private VSField  u_totalPhysicalMemorySize;
	private VSField  u_freePhysicalMemorySize;
	private VSField  u_committedVirtualMemorySize;
	private VSField  totalSwapSpaceSize;
	private VSField  freeSwapSpaceSize;
	private VSField  progressSwap;
	private VSField  u_totalSwapSpaceSize;
	private VSField  u_freeSwapSpaceSize;
	private VSField  systemCPULoad;
	private VSField  processCPULoad;
	private VSField  processCPUTime;
	private VSAction history;
	/**
	 * saveCount counts updateSave events since the last resetSave. Its change handler shows the
	 * save panels while the count is above zero.
	 */
	VSField          saveCount;
	VSField          saveMessage;
	VSField          save;
	VSField          restart;
	VSField          settingsValid;
	VSAction         saveSettings;
	/**
	 * These fields make up the lifecycle card, which refreshServer rewrites as a whole after each
	 * server action.
	 */
	private VSField  serverSupervisor;
	private VSField  serverPending;
	private VSField  serverUpdateFiles;
	private VSField  serverUpdateFile;
	private VSField  serverUpdateHint;
	private VSField  serverPassword;
	private VSField  serverMessage;
	private VSAction serverRestart;
	private VSAction serverUpdate;
	private VSAction serverStop;

    /**
     * The prefix that tt() puts in front of a text id to build the resource reference for the
     * license line.
     */
    private static final String         TEXTS       = "ServerAdmin:/text/texts-en/";
    /**
     * Formats the grace and refusal instants of the license line in UTC to minute precision, with
     * a literal UTC suffix.
     */
    private static final DateTimeFormatter UTC      = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm 'UTC'")
                    .withZone(ZoneOffset.UTC);

	@OnVSCreate(name=NONE)  // default
	public void onCreate(VSCreateEvent e) throws ValueConversionException, NotFoundException
	{
	    // The fields must be bound before the refreshes below run, because they write into all of
	    // them.
	    VirtualSpace nsMain = e.getVirtualSpace();
	    textSpace = nsMain;
		current                         = nsMain.getField("dashboard/time/current");
		start                           = nsMain.getField("dashboard/time/start");
		elapsed                         = nsMain.getField("dashboard/time/elapsed");
		rcvTotal                        = nsMain.getField("dashboard/trans/rcvTotal");
		rcvPerMinute                    = nsMain.getField("dashboard/trans/rcvPerMinute");
		rcvAvgSize                      = nsMain.getField("dashboard/trans/rcvAvgSize");
		rcvTotalSize                    = nsMain.getField("dashboard/trans/rcvTotalSize");
		u_rcvTotalSize                  = nsMain.getField("dashboard/trans/u_rcvTotalSize");
		sentTotal                       = nsMain.getField("dashboard/trans/sentTotal");
		sentPerMinute                   = nsMain.getField("dashboard/trans/sentPerMinute");
		sentAvgSize                     = nsMain.getField("dashboard/trans/sentAvgSize");
		sentTotalSize                   = nsMain.getField("dashboard/trans/sentTotalSize");
		u_sentTotalSize                 = nsMain.getField("dashboard/trans/u_sentTotalSize");
		appPeak                         = nsMain.getField("dashboard/sess/appPeak");
		appCurr                         = nsMain.getField("dashboard/sess/appCurr");
		appWarn                         = nsMain.getField("dashboard/sess/appWarn");
		appMax                          = nsMain.getField("dashboard/sess/appMax");
		appProgress                     = nsMain.getField("dashboard/sess/appProgress");
		userPeak                        = nsMain.getField("dashboard/sess/userPeak");
		userCurr                        = nsMain.getField("dashboard/sess/userCurr");
		userWarn                        = nsMain.getField("dashboard/sess/userWarn");
		userMax                         = nsMain.getField("dashboard/sess/userMax");
		userProgress                    = nsMain.getField("dashboard/sess/userProgress");
		license                         = nsMain.getField("dashboard/sess/license");
		totalPeak                       = nsMain.getField("dashboard/sess/totalPeak");
		totalCurr                       = nsMain.getField("dashboard/sess/totalCurr");
		totalWarn                       = nsMain.getField("dashboard/sess/totalWarn");
		totalMax                        = nsMain.getField("dashboard/sess/totalMax");
		totalProgress                   = nsMain.getField("dashboard/sess/totalProgress");
		webEndedNow                     = nsMain.getField("dashboard/web/endedNow");
		webEndedSince                   = nsMain.getField("dashboard/web/endedSince");
		webBehindNow                    = nsMain.getField("dashboard/web/behindNow");
		webBehindSince                  = nsMain.getField("dashboard/web/behindSince");
		webPatchedNow                   = nsMain.getField("dashboard/web/patchedNow");
		webPatchedSince                 = nsMain.getField("dashboard/web/patchedSince");
		webNotAssessedNow               = nsMain.getField("dashboard/web/notAssessedNow");
		webNotAssessedSince             = nsMain.getField("dashboard/web/notAssessedSince");
		webStart                        = nsMain.getField("dashboard/web/start");
		webTableAsOf                    = nsMain.getField("dashboard/web/tableAsOf");
		webEndedPeriod                  = nsMain.getField("dashboard/web/endedPeriod");
		webBehindPeriod                 = nsMain.getField("dashboard/web/behindPeriod");
		webPatchedPeriod                = nsMain.getField("dashboard/web/patchedPeriod");
		webNotAssessedPeriod            = nsMain.getField("dashboard/web/notAssessedPeriod");
		webPeriodHeading                = nsMain.getField("dashboard/web/periodHeading");
		webWarning                      = nsMain.getField("dashboard/web/warning");
		webUndoUntil                    = nsMain.getField("dashboard/web/undoUntil");
		webUndo                         = nsMain.getAction("dashboard/web/undo");
		
		osName                          = nsMain.getField("dashboard/os/osName");
		osVersion                       = nsMain.getField("dashboard/os/osVersion");
		osArchitecture                  = nsMain.getField("dashboard/os/osArchitecture");
		availableProcessors             = nsMain.getField("dashboard/os/availableProcessors");
		systemLoadAverage               = nsMain.getField("dashboard/os/systemLoadAverage");
		totalJVMMemorySize              = nsMain.getField("dashboard/os/totalJVMMemorySize");
		freeJVMMemorySize               = nsMain.getField("dashboard/os/freeJVMMemorySize");
		progressJVM                     = nsMain.getField("dashboard/os/progressJVM");
		u_totalJVMMemorySize            = nsMain.getField("dashboard/os/u_totalJVMMemorySize");
		u_freeJVMMemorySize             = nsMain.getField("dashboard/os/u_freeJVMMemorySize");
		totalPhysicalMemorySize         = nsMain.getField("dashboard/os/totalPhysicalMemorySize");
		freePhysicalMemorySize          = nsMain.getField("dashboard/os/freePhysicalMemorySize");
		committedVirtualMemorySize      = nsMain.getField("dashboard/os/committedVirtualMemorySize");
		progressPhysical                = nsMain.getField("dashboard/os/progressPhysical");
		u_totalPhysicalMemorySize       = nsMain.getField("dashboard/os/u_totalPhysicalMemorySize");
		u_freePhysicalMemorySize        = nsMain.getField("dashboard/os/u_freePhysicalMemorySize");
		u_committedVirtualMemorySize    = nsMain.getField("dashboard/os/u_committedVirtualMemorySize");
		totalSwapSpaceSize              = nsMain.getField("dashboard/os/totalSwapSpaceSize");
		freeSwapSpaceSize               = nsMain.getField("dashboard/os/freeSwapSpaceSize");
		progressSwap                    = nsMain.getField("dashboard/os/progressSwap");
		u_totalSwapSpaceSize            = nsMain.getField("dashboard/os/u_totalSwapSpaceSize");
		u_freeSwapSpaceSize             = nsMain.getField("dashboard/os/u_freeSwapSpaceSize");
		systemCPULoad                   = nsMain.getField("dashboard/os/systemCPULoad");
		processCPULoad                  = nsMain.getField("dashboard/os/processCPULoad");
		processCPUTime                  = nsMain.getField("dashboard/os/processCPUTime");
		history                         = nsMain.getAction("dashboard/os/history");
		
		saveCount  = nsMain.getField("saveCount");
		saveMessage= nsMain.getField("saveMessage");
		saveSettings= nsMain.getAction("saveSettings");
		
		save = nsMain.getField("save");
		restart = nsMain.getField("restart");

		serverSupervisor= nsMain.getField("dashboard/server/supervisor");
		serverPending   = nsMain.getField("dashboard/server/pending");
		serverUpdateFiles= nsMain.getField("dashboard/server/updateFiles");
		serverUpdateFile= nsMain.getField("dashboard/server/updateFile");
		serverUpdateHint= nsMain.getField("dashboard/server/updateHint");
		serverPassword  = nsMain.getField("dashboard/server/password");
		serverMessage   = nsMain.getField("dashboard/server/message");
		serverRestart   = nsMain.getAction("dashboard/server/restart");
		serverUpdate    = nsMain.getAction("dashboard/server/update");
		serverStop      = nsMain.getAction("dashboard/server/stop");
		
		AppSessionGyro appGyro = (AppSessionGyro)e.getAppSessionGyro();
		// This replaces the saveSettings action read above with the one from the settings VS, in
		// its virtualized form. Enabling it in updateSaveButton therefore acts on that component.
		GProp<?> prop = appGyro.getRuntimePropFromReference("ServerAdmin:/vs/settings/settings/saveSettings", true);
		IVSComponent component = (IVSComponent) prop;
		if(!component.isPropVirtualized()) {
		    component = appGyro.getVirtualizedVSComponent(component);
		}
		saveSettings = (VSAction)component;
		
		// Bound from the main2 space rather than from this dashboard.
		prop = appGyro.getRuntimePropFromReference("ServerAdmin:/vs/main2/updateSave", true);
		settingsValid = (VSField)(Object)prop;

		// A null message lets refreshServer choose its own text: the last update result, else a
		// refusal text, else empty.
		refreshDashboard();
		refreshServer(null);

		// Clears both pending flags and the message, then hides every save panel, so a new
		// dashboard starts with no save prompt.
		save.set_Boolean(false);
		restart.set_Boolean(false);
		saveMessage.set_String(NONE);
		setSaveButton(false);
	}

	/**
	 * Rereads every dashboard source on each call; nothing is cached between calls except
	 * hasOSInfo.
	 */
	private void refreshDashboard() throws ValueConversionException, NotFoundException {
	    ServerShell server = ServerShell.getInstance();

        long startTime = server.getStartTime();
        long now = System.currentTimeMillis();
        long elapsedTime = now - startTime;
        applyTime(now);
        // Integer division gives whole minutes. For example, 150000 ms elapsed gives 2 minutes,
        // and anything under 60000 ms gives 0.
        long minutes = elapsedTime / 60000;

        long count;
        long size;
        {
            SessionConnectionStatistics.Global stats = SessionConnectionStatistics.getGlobalInstance();
            count = stats.getTransactionsReceived();
            size = stats.getBytesReceived();
            rcvTotal.set_Long(count);
            // The rate is the count per whole minute. For example, 300 transactions over 2 minutes
            // gives 150.0; while minutes is 0 the raw count is shown.
            rcvPerMinute.set_Double(minutes <= 0 ? count : ((double)count/minutes));
            // Integer division, so 1000 bytes over 3 transactions gives 333. With no transactions
            // the total size itself is shown.
            rcvAvgSize.set_Long(count <= 0 ? size : (size / count));
            rcvTotalSize.set_Long(size);
            u_rcvTotalSize.set_String(Utilities.getEnglishSize(size));
            // The same count and size variables are reused for the sent direction, so the received
            // values must already be written at this point.
            count = stats.getTransactionsSent();
            size = stats.getBytesSent();
            sentTotal.set_Long(count);
            sentPerMinute.set_Double(minutes <= 0 ? count : ((double)count/minutes));
            sentAvgSize.set_Long(count <= 0 ? size : (size / count));
            sentTotalSize.set_Long(size);
            u_sentTotalSize.set_String(Utilities.getEnglishSize(size));
        }
        {
            ActiveUserSessions sessions = server.getActiveUserSessions();
            int peak, curr, warn, max;
            double prog;
            // Application sessions scale against fixed warning and maximum counts.
            peak = sessions.getPeakAppSessionCount();
            curr = sessions.getCurrentAppSessionCount();
            warn = 800;
            max = 1000;
            // Capped at 100 when the current count passes the maximum. For example, 250 of 1000
            // gives 25.0 and 1200 gives 100.
            prog = Math.min(100.0 * curr / max, 100);
            appPeak.set_Integer(peak);
            appCurr.set_Integer(curr);
            appWarn.set_Integer(warn);
            appMax.set_Integer(max);
            appProgress.set_Double(prog);
            // Users scale against the license counter when the license limits
            // the users (maximum users = warning, ceiling = maximum), else
            // against the fixed counts.
            LicenseCounter.Status status = sessions.getLicenseCounter().getStatus();
            // A negative maxUsers means the license sets no user limit, so the fixed 800 and 1000
            // apply. Otherwise the warning is maxUsers and the scale is the ceiling, raised to at
            // least 1 so the percentage stays a number. For example, maxUsers 10, ceiling 12 and 6
            // users give 50.0.
            int licenseWarn = status.maxUsers() >= 0 ? status.maxUsers() : warn;
            int licenseMax = status.maxUsers() >= 0? Math.max(1, status.ceiling()) : max;
            peak = sessions.getPeakUserCount();
            curr = sessions.getCurrentUserCount();
            prog = Math.min(100.0 * curr / licenseMax, 100);
            userPeak.set_Integer(peak);
            userCurr.set_Integer(curr);
            userWarn.set_Integer(licenseWarn);
            userMax.set_Integer(licenseMax);
            userProgress.set_Double(prog);
            // The license facts on one HTML status line.
            license.set_KString(licenseStatusText(status));
            // Total sessions scale against the same fixed counts as application sessions, not
            // against the license.
            peak = sessions.getPeakSessionCount();
            curr = sessions.getCurrentSessionCount();
            prog = Math.min(100.0 * curr / max, 100);
            totalPeak.set_Integer(peak);
            totalCurr.set_Integer(curr);
            totalWarn.set_Integer(warn);
            totalMax.set_Integer(max);
            totalProgress.set_Double(prog);
        }
	    // Passes the current snapshot, the support table and the history to the web-engine fields.
	    // The history may be null; refreshWebEngines then leaves the period fields empty.
	    refreshWebEngines(server.getWebEngineStats().snapshot(), WebEngineAdvisor.getTable(), server.getWebEngineHistory());

        OSSystemInfo.Basic basic = OSSystemInfo.getBasic();
        // The OS card is filled only when basic info exists, and the memory figures only when
        // details exist as well, so hasOSInfo becomes true only through applyDetails.
        if(basic!=null) {
            osName.set_String(basic.osName);
            osVersion.set_String(basic.osVersion);
            osArchitecture.set_String(basic.osArchitecture);
            availableProcessors.set_Integer(OSSystemInfo.getAvailableProcessors());
            // The load average is scaled by 100 and held between 0 and 100. For example, 0.37
            // gives 37.0, 2.5 gives 100 and a negative value gives 0.
            systemLoadAverage.set_Double(Math.min(Math.max(0, 100*OSSystemInfo.getSystemLoadAverage()),100));
            OSSystemInfo.Details details = OSSystemInfo.getDetails();
            if(details!=null) {
                applyDetails(details);
            }
        }
		// Once OS details have been seen, this stays enabled even if a later refresh finds none.
		history.setEnabled(hasOSInfo);
	}

	/*
	 * Rewrite the dashboard time fields (wall clock and elapsed since start)
	 * from a single instant. Shared by the on-screen refresh and a live sample.
	 */
    private void applyTime(long now) throws ValueConversionException {
        // Reads the server start time again, so elapsed is always measured from the start time
        // that ServerShell reports now.
        long startTime = ServerShell.getInstance().getStartTime();
        current.set_Long(now);
        start.set_Long(startTime);
        elapsed.set_Long(now - startTime);
    }

	/** Rewrite the OS-information fields from a sampled/measured Details. */
	private void applyDetails(OSSystemInfo.Details d) throws ValueConversionException
	{
        // Marks that OS details have been shown at least once; refreshDashboard and the
        // garbage-collection handler read this.
        hasOSInfo = true;
        {
            // Index 0 of the heap array is the ceiling and index 2 is free. The gauge shows the
            // free share: for example, a 1024 MB ceiling with 256 MB free gives 25.0.
            long[] m = jvmHeap(d);
            long t = m[0];
            long f = m[2];
            double prog = Math.min(100.0*f/t, 100);

            totalJVMMemorySize.set_Long(t);
            freeJVMMemorySize.set_Long(f);
            progressJVM.set_Double(prog);

            u_totalJVMMemorySize.set_String(Utilities.getEnglishSize(t));
            u_freeJVMMemorySize.set_String(Utilities.getEnglishSize(f));
        }
        {
            long t = d.totalPhysicalMemorySize;
            long f = d.freePhysicalMemorySize;
            // As for the heap, the physical gauge shows the free share of total memory, capped at
            // 100.
            double prog = Math.min(100.0*f/t, 100);

            totalPhysicalMemorySize.set_Long(t);
            freePhysicalMemorySize.set_Long(f);
            committedVirtualMemorySize.set_Long(d.committedVirtualMemorySize);
            progressPhysical.set_Double(prog);

            u_totalPhysicalMemorySize.set_String(Utilities.getEnglishSize(t));
            u_freePhysicalMemorySize.set_String(Utilities.getEnglishSize(f));
            u_committedVirtualMemorySize.set_String(Utilities.getEnglishSize(d.committedVirtualMemorySize));
        }
        {
            long t = d.totalSwapSpaceSize;
            long f = d.freeSwapSpaceSize;
            // A machine without swap reports total 0, so the gauge is set to 0 instead of dividing
            // by zero.
            double prog = t > 0 ? Math.min(100.0*f/t, 100) : 0;

            totalSwapSpaceSize.set_Long(t);
            freeSwapSpaceSize.set_Long(f);
            progressSwap.set_Double(prog);

            u_totalSwapSpaceSize.set_String(Utilities.getEnglishSize(t));
            u_freeSwapSpaceSize.set_String(Utilities.getEnglishSize(f));
        }
        // Both loads go through cpuLoadPercent; CPU time is passed on unchanged.
        systemCPULoad.set_Double(cpuLoadPercent(d.systemCPULoad));
        processCPULoad.set_Double(cpuLoadPercent(d.processCPULoad));
        processCPUTime.set_Long(d.processCPUTime);
	}

	/*
	 * Rewrites the time and OS-information fields from a sampled entry; a
	 * failure is logged, not thrown.
	 */
    public void applySample(OSSystemInfo.HistoryEntry<UserInfoHistoryEntry> entry) {
        // Uses the sample's own timestamp, so the time fields show when the sample was taken
        // rather than the time now. The elapsed value still counts from the server start.
        try {
            applyTime(entry.timestamp);
            // An entry without details updates only the time fields and leaves the memory fields
            // as they were.
            if(entry.details!=null) {
                applyDetails(entry.details);
            }
        } catch(ValueConversionException e) {
            ILog.WARNING(getClass(), "The Dashboard cards could not take a live sample: "+e.getMessage());
        }
    }

    /**
     * The JVM heap figures. The ceiling is maxJVMMemorySize when it is set
     * (neither zero nor Long.MAX_VALUE), otherwise totalJVMMemorySize; free is
     * the ceiling less what is used.
     *
     * @return total, used and free, in that order, in bytes
     */
    public static long[] jvmHeap(OSSystemInfo.Details d) {
        // For example, a max of 4096, a total of 1024 and 256 free give used 768 and free 3328. A
        // max of 0 or Long.MAX_VALUE falls back to total, giving free 256. Both Math.max calls
        // keep the results from going negative.
        long total = d.maxJVMMemorySize>0 && d.maxJVMMemorySize<Long.MAX_VALUE
                   ? d.maxJVMMemorySize
                   : d.totalJVMMemorySize;
        long used = Math.max(0, d.totalJVMMemorySize - d.freeJVMMemorySize);
        return new long[]{total, used, Math.max(0, total - used)};
    }

    /** CPU load as a percentage, clamped like the other percentage cards. */
    static double cpuLoadPercent(double cpuLoad) {
        // For example, 0.42 gives 42.0, a negative reading gives 0 and 1.3 gives 100.
        return Math.min(Math.max(0, cpuLoad*100), 100);
    }

    private void refreshWebEngines(WebEngineStats.Snapshot snapshot, WebEngineSupportTable table, WebEngineHistory history) throws ValueConversionException {
        // The counts come in pairs per status, with active-now at the even index and connects at
        // the odd one, which is why each Since field receives a connects count.
        long[] c = webEngineCounts(snapshot);
        webEndedNow.set_Long(c[0]);
        webEndedSince.set_Long(c[1]);
        webBehindNow.set_Long(c[2]);
        webBehindSince.set_Long(c[3]);
        webPatchedNow.set_Long(c[4]);
        webPatchedSince.set_Long(c[5]);
        webNotAssessedNow.set_Long(c[6]);
        webNotAssessedSince.set_Long(c[7]);
        // The start of the snapshot is stored as epoch milliseconds.
        webStart.set_Long(snapshot.since().toEpochMilli());
        webTableAsOf.set_String(webEngineTableAsOf(table));

        // Period counts, heading and warnings; empty without a history.
        int days = history != null ? history.getSettings().periodDays() : 0;
        WebEngineHistory.Period p = history != null ? history.period(days) : null;
        long[] w = webEnginePeriodCounts(p);
        webEndedPeriod.set_Long(w[0]);
        webBehindPeriod.set_Long(w[1]);
        webPatchedPeriod.set_Long(w[2]);
        webNotAssessedPeriod.set_Long(w[3]);
        webPeriodHeading.set_KString(history != null
                ? com.galvedor.serveradmin.vs.WebEngineResetUI.periodHeading(days) : KString.EMPTY);
        webWarning.set_KString(history != null
                ? com.galvedor.serveradmin.vs.WebEngineResetUI.warningText(history.warnings(p)) : KString.EMPTY);

        // Undo is offered only while the last reset can still be undone.
        WebEngineHistory.ResetInfo last = history != null ? history.lastReset() : null;
        // The undo window is judged at the history's own clock, the same clock that stamped the
        // reset.
        Instant now = history != null ? history.getClock().instant() : null;
        boolean undoable = last != null && last.canUndo(now);
        webUndoUntil.set_KString(undoable
                ? com.galvedor.serveradmin.vs.WebEngineResetUI.undoUntilText(last, now) : KString.EMPTY);
        webUndo.setEnabled(undoable);
    }

    /**
     * The per-status period counts, in {@link #webEngineCounts(WebEngineStats.Snapshot)}
     * order: engines that ended, behind, patched, not assessed. Zeroes when
     * there is no period.
     */
    static long[] webEnginePeriodCounts(WebEngineHistory.Period p) {
        // This order must match the four period fields written in refreshWebEngines. A null period
        // yields four zeroes.
        WebEngineStatus.Status[] statuses = {WebEngineStatus.Status.ENDED, WebEngineStatus.Status.BEHIND,
                                             WebEngineStatus.Status.PATCHED, WebEngineStatus.Status.NOT_ASSESSED};
        long[] c = new long[statuses.length];
        if(p != null) {
            for(int i = 0; i < statuses.length; i++) {
                c[i] = p.of(statuses[i]);
            }
        }
        return c;
    }

    /*
     * Refresh after a reset or undo: a failure here is only logged, so a
     * completed action does not read as failed.
     */
    private void refreshWebEnginesQuietly() {
        // Catches every Exception, including runtime ones, because it runs as a callback after a
        // reset or undo has already been carried out.
        try {
            ServerShell server = ServerShell.getInstance();
            refreshWebEngines(server.getWebEngineStats().snapshot(), WebEngineAdvisor.getTable(),
                    server.getWebEngineHistory());
        } catch(Exception e) {
            ILog.WARNING(getClass(), "Could not refresh the web engine counts: "+e.getMessage());
        }
    }

    /* Reset of the web engine tracking, after confirmation. */
    @OnVSAction(name="dashboard/web/reset")
    public void onWebEngineReset(VSActionEvent e) {
        // WebEngineResetUI shows the confirmation and is given the quiet refresh to run
        // afterwards.
        com.galvedor.serveradmin.vs.WebEngineResetUI.confirmReset(e, this::refreshWebEnginesQuietly);
    }

    /* Undo of the last reset, after confirmation. */
    @OnVSAction(name="dashboard/web/undo")
    public void onWebEngineUndo(VSActionEvent e) {
        // Works like the reset handler, with undo in place of reset.
        com.galvedor.serveradmin.vs.WebEngineResetUI.confirmUndo(e, this::refreshWebEnginesQuietly);
    }

    /**
     * The active/connect counts, in field order: engines that ended, behind,
     * patched, not assessed - active-now and connect pairs.
     */
    static long[] webEngineCounts(WebEngineStats.Snapshot snapshot) {
        // For example, BEHIND is at i = 1, so its counts land in c[2] and c[3], which become
        // webBehindNow and webBehindSince.
        WebEngineStatus.Status[] statuses = {WebEngineStatus.Status.ENDED, WebEngineStatus.Status.BEHIND,
                                             WebEngineStatus.Status.PATCHED, WebEngineStatus.Status.NOT_ASSESSED};
        long[] c = new long[statuses.length*2];
        for(int i = 0; i < statuses.length; i++) {
            WebEngineStats.Totals t = snapshot.of(statuses[i]);
            c[i*2] = t.activeNow();
            c[i*2+1] = t.connects();
        }
        return c;
    }

    /** The support table's as-of date, or "-" when there is none. */
    static String webEngineTableAsOf(WebEngineSupportTable table) {
        // Returns "-" both for a missing table and for a table without an as-of date.
        return table != null && table.getAsOf() != null ? table.getAsOf().toString() : "-";
    }

    /**
     * The license status line: the license state and the users against the
     * maximum, followed in the error colour by any over-limit or refusal
     * notice.
     *
     * @return the line as HTML, or KString.EMPTY when it cannot be built
     */
    static KString licenseStatusText(LicenseCounter.Status status) {
        // The line is built from tt tags rather than literal text. An example of the order is:
        // license label, state, users label, 7 / 10, and then the flags.
        StringBuilder sb = new StringBuilder();

        // facts first
        sb.append(tt("licenseText")).append(": ").append(tt(stateText(status.reply())));
        sb.append(" · ").append(tt("usersText")).append(' ').append(status.users()).append(" / ");
        // A negative maxUsers means there is no limit, so the unlimited text takes the place of a
        // number.
        if(status.maxUsers() >= 0)
            sb.append(status.maxUsers());
        else
            sb.append(tt("licenseUnlimitedText"));

        // flags after
        String overLimit = null;
        // An over-limit license shows its grace end when graceUntil is positive, and otherwise the
        // plain over-limit text.
        if(status.isOverLimit())
            overLimit = status.graceUntil() > 0
                      ? tt("licenseGraceUntilText") + " " + UTC.format(Instant.ofEpochMilli(status.graceUntil()))
                      : tt("licenseOverLimitText");

        String refuse = null;
        // A refusal in force takes precedence over a future refusal date. enforcing chooses
        // between the wording for acting and the wording for only observing.
        if(status.refusing())
            refuse = tt(status.enforcing() ? "licenseRefusedText" : "licenseWouldRefuseText");
        else if(status.refuseFrom() > 0)
            refuse = tt(status.enforcing() ? "licenseWillRefuseFromText" : "licenseRefuseFromText")
                   + " " + UTC.format(Instant.ofEpochMilli(status.refuseFrom()));

        // The error span is added only when at least one flag applies. Its colour comes from the
        // ErrorText CSS variable, with #c00000 as the fallback.
        if(overLimit != null || refuse != null) {
            sb.append(" · <SPAN style=\"color:var(").append(ColorSlug.property("ErrorText"))
              .append(",#c00000);font-weight:bold\">");
            if(overLimit != null)
                sb.append(overLimit);
            if(refuse != null)
                sb.append(overLimit != null? " · " : "").append(refuse);
            sb.append("</SPAN>");
            // A refusal that is not enforced is followed by the observed note, placed outside the
            // coloured span.
            if(refuse != null && !status.enforcing())
                sb.append(' ').append(tt("licenseObservedText"));
        }

        try {
            // If the HTML cannot be built, the error is logged as SEVERE together with the raw
            // text, and the line is blanked instead of the exception being passed on.
            return new KString(KString.Type.HTML, sb.toString());
        } catch(KStringException e) {
            ILog.SEVERE(DashboardDesktop.class, "The license status line cannot be built: "+e.getMessage(), sb.toString());
            return KString.EMPTY;
        }
    }

    /** The id of the server text resource naming the reply. */
    private static String stateText(ValidateReply reply) {
        // A null reply and NOT_REGISTERED both map to the missing text, and any reply not listed
        // maps to the invalid text.
        if(reply == null)                                return "licenseMissingText";
        return switch(reply) {
            case VALID        -> "licenseValidText";
            case VALID_TRIAL  -> "licenseTrialText";
            case NOT_REGISTERED -> "licenseMissingText";
            case EXPIRED      -> "licenseExpiredText";
            case REVOKED      -> "licenseRevokedText";
            case DEACTIVATED  -> "licenseDeactivatedText";
            case NOT_VERIFIABLE -> "licenseNotVerifiableText";
            default           -> "licenseInvalidText";
        };
    }

    /** Server text resource reference as an HTML tag. */
    private static String tt(String id) {
        // For example, tt("usersText") gives <IZ type="tt"
        // ref="ServerAdmin:/text/texts-en/usersText">.
        return "<IZ type=\"tt\" ref=\""+TEXTS+id+"\">";
    }

	@OnVSAction(name="dashboard/sess/change")
	public void onChangeMaximumWarningCounts(VSActionEvent e) throws ValueConversionException, NotFoundException
	{
	}
	
    @OnVSAction(name="dashboard/os/compact")
    public void onPerformGarbageCollection(VSActionEvent e) throws ValueConversionException, NotFoundException
    {
        ILog.FINE(this.getClass(), "Full garbage collection requested from ServerAdmin");
        // Refreshes only when OS details have been shown, and then rereads the whole dashboard,
        // not just the memory cards.
        Utilities.fullGC();
        if(hasOSInfo) {
            refreshDashboard();
        }
    }

    @OnVSAction(name="saveSettings")
    public void onSaveSettings(VSActionEvent e) throws ValueConversionException
    {
        try
        {
            // Returns when neither a save nor a restart is waiting.
            if(!restart.get_Boolean() && !save.get_Boolean()) {
                return;
            }
        }
        catch(Exception ex)
        {
            ;
        }
        // Button 0 is the yes answer. Everything inside runs only when the user confirms.
        e.getAppSessionGyro().messageBox(i -> 
        {
            if(i == 0)
            {
                try
                {
                    // Runs the settings VS's save action, which onCreate put in place of this
                    // space's own, and then writes the server configuration file.
                    saveSettings.invokeExecute();
                    ServerShell.getInstance().saveServerConfig();
                    saveMessage.set_String(NONE);
                    save.set_Boolean(false);
                    ILog.INFO(this.getClass(), "Server configuration saved from ServerAdmin: "+ServerShell.getInstance().getServerConfigFile().getAbsolutePath());
                    // When a restart is also waiting, a second box offers to restart now or later.
                    if(restart.get_Boolean())
                    {
                        e.getAppSessionGyro().messageBox(i2 -> 
                        {
                            if(i2 == 0)
                            {
                                try
                                {
                                    // The restart flag and the message are cleared only after
                                    // restartServer returns without throwing.
                                    restartServer(e, false);
                                    restart.set_Boolean(false);
                                    saveMessage.set_String(NONE);
                                }
                                catch(Exception e2)
                                {
                                    ILog.SEVERE(this.getClass(), "Cannot restart the server: "+ServerShell.getInstance().getServerConfigFile().getAbsolutePath(), e2);
                                }
                            }
                        },
                        2,
                        text("dashRestartTitleText"),
                        text("dashRestartQuestionText"), 
                        new String[] {text("serverRestartText"), text("dashLaterText")});
                        // Set as soon as the restart box has been opened. A restart confirmed in
                        // that box clears it again.
                        saveMessage.set_String(RESTART);
                    }
                }
                catch(Exception e2)
                {
                    ILog.SEVERE(this.getClass(), "Cannot save server configuration: "+ServerShell.getInstance().getServerConfigFile().getAbsolutePath(), e2);
                }
            }
        },
        2,
        text("saveConfigTitleText"),
        text("dashSaveQuestionText"), 
        new String[] {text("yesText"), text("noText")});
    }

    private int updateSaveButton(boolean reset) throws PropException {
        // Reset sets the count to 0 and disables the settings save action. Otherwise the count
        // goes up by one, for example from 2 to 3, and the action is enabled.
        int sc = reset? 0 : saveCount.get_Integer() + 1;
        saveCount.set_Integer(sc);
        saveSettings.setEnabled(!reset);
        return sc;
    }

    @OnVSAction(name="updateSave")
    public void onUpdateSave(VSActionEvent e) throws PropException
    {
        updateSaveButton(false);
    }

    @OnVSAction(name="resetSave")
    public void onResetSave(VSActionEvent e) throws PropException
    {
        updateSaveButton(true);
    }

    private void setSaveState(String panel, boolean on, AppSessionGyro appGyro) {
        // Panels that are not yet virtualized are swapped for their virtualized form before being
        // shown or hidden, the same way onCreate treats saveSettings.
        GProp<?> prop = appGyro.getRuntimePropFromReference(panel, true);
        IVSComponent component = (IVSComponent) prop;
        if(!component.isPropVirtualized()) {
            component = appGyro.getVirtualizedVSComponent(component);
        }
        component.setVisible(on);
    }

    @OnVSChange(name="saveCount")
    public void onSaveCountChange(VSChangeEvent e) throws ValueConversionException
    {
        // The panels are shown while at least one update is counted. The ten references are the
        // same ones setSaveButton uses.
        boolean on = saveCount.get_Integer() > 0;
        AppSessionGyro appGyro = (AppSessionGyro)e.getAppSessionGyro();
        setSaveState("ServerAdmin:/vs/log/serverAction", on, appGyro);
        setSaveState("ServerAdmin:/vs/applications/serverAction", on, appGyro);
        setSaveState("ServerAdmin:/vs/sessions/serverAction", on, appGyro);
        setSaveState("ServerAdmin:/vs/users/serverAction", on, appGyro);
        setSaveState("ServerAdmin:/vs/groups/serverAction", on, appGyro);
        setSaveState("ServerAdmin:/vs/ports/serverAction", on, appGyro);
        setSaveState("ServerAdmin:/vs/domains/serverAction", on, appGyro);
        setSaveState("ServerAdmin:/vs/settings/serverAction", on, appGyro);
        setSaveState("ServerAdmin:/vs/dashboard/saveSettings", on, appGyro);
        setSaveState("ServerAdmin:/vs/environments/serverAction", on, appGyro);
    }

    public void setSaveButton(boolean on) throws ValueConversionException {
        // Takes the gyro from the saveMessage field rather than from an event, so this works
        // outside an event but needs onCreate to have bound saveMessage.
        AppSessionGyro appGyro = (AppSessionGyro)saveMessage.getAppSessionGyro();
        setSaveState("ServerAdmin:/vs/log/serverAction", on, appGyro);
        setSaveState("ServerAdmin:/vs/applications/serverAction", on, appGyro);
        setSaveState("ServerAdmin:/vs/sessions/serverAction", on, appGyro);
        setSaveState("ServerAdmin:/vs/users/serverAction", on, appGyro);
        setSaveState("ServerAdmin:/vs/groups/serverAction", on, appGyro);
        setSaveState("ServerAdmin:/vs/ports/serverAction", on, appGyro);
        setSaveState("ServerAdmin:/vs/domains/serverAction", on, appGyro);
        setSaveState("ServerAdmin:/vs/settings/serverAction", on, appGyro);
        setSaveState("ServerAdmin:/vs/dashboard/saveSettings", on, appGyro);
        setSaveState("ServerAdmin:/vs/environments/serverAction", on, appGyro);
    }
    
    @OnVSChange(name="save")
    public void onSaveStateChange(VSChangeEvent e) throws ValueConversionException
    {
        // Hides the panels when a message is already set or the flag went false. Otherwise it sets
        // SAVE and shows them. For example, an empty message with save true gives SAVE and visible
        // panels, while a RESTART message with save true hides them.
        if(!saveMessage.get_String().isEmpty() || !((VSField)e.getSource()).get_Boolean()) {
            setSaveButton(false);
        }
        else {
            saveMessage.set_String(SAVE);
            setSaveButton(true);
        }
    }

    @OnVSChange(name="restart")
    public void onRestartStateChange(VSChangeEvent e) throws ValueConversionException
    {
        // A restart can replace an empty message or a SAVE message. For example, SAVE with restart
        // true becomes RESTART with the panels shown, while any other case hides them.
        if((saveMessage.get_String().isEmpty() || saveMessage.get_String().equals(SAVE)) && ((VSField)e.getSource()).get_Boolean()) {
            saveMessage.set_String(RESTART);
            setSaveButton(true);
        }
        else
        {
            setSaveButton(false);
        }
    }

	@OnVSAction(name="showMenu")
	public void showMenu(VSActionEvent e)
	{
	}

	@OnVSAction(name="menu/account")
	public void onAccount(VSActionEvent e)
	{
	    IAppSessionGyro gyro = e.getAppSessionGyro();
	    GProp<?> prop;
	    // Goes ahead only when the sign-in reference resolves to a VSAction. The virtualized
	    // action then runs for the client session that triggered the event.
	    if((Object)(prop = gyro.getRuntimePropFromReference("SignIn:/vs/signin/entry/account", true)) instanceof VSAction account)
	    {
	        // Opens the account action once pending changes are handled.
	        PendingChanges.of(gyro).leave(e, "saveLeaveAccountText", () ->
	            gyro.getVirtualizedVSComponent(account)
	                .invokeExecute(e.getTriggerClientSessionGyro()));
	    }
	}

	private String refusalText(ServerShell.ExitRefusal r) {
	    // The switch expression has no default, so it must name every ExitRefusal constant or it
	    // will not compile.
	    return switch(r) {
	        case UNSUPERVISED       -> text("dashUnsupervisedText");
	        case DEVELOPMENT_SERVER -> text("dashDevelopmentServerText");
	        case NO_UPDATE_PENDING  -> text("dashNoUpdateChosenText");
	        case UPDATE_REQUEST_FAILED -> text("dashUpdateRequestFailedText");
	        case ALREADY_EXITING    -> text("dashGoingDownText");
	    };
	}

	private static String who(VSActionEvent e) {
	    SessionUserIdentifier sui = e.getAppSessionGyro().getSessionUserIdentifier();
	    // The user ID goes into log lines and into the restart and stop calls. A session without
	    // an identifier gives a fixed fallback text.
	    return sui!=null ? sui.getUserID() : "an unknown user";
	}

	/** The update packages in the updates directory, sorted by name. */
	private String updatePackages(ServerShell s) {
	    // The suffix match ignores case. listFiles returns null when the directory is missing or
	    // unreadable, which is treated the same as an empty directory.
	    File[] files = s.getUpdatesDirectory().listFiles((dir,name) -> name.toLowerCase().endsWith(".jar"));
	    if(files==null || files.length==0)
	        return text("dashUpdatesNoneText", "dir", s.getUpdatesDirectory().getAbsolutePath());
	    String[] names = new String[files.length];
	    for(int i=0; i<files.length; i++)
	        names[i] = files[i].getName();
	    // Sorted so that the list appears in name order no matter what order the file system
	    // returns.
	    Arrays.sort(names);
	    return String.join("\n", names);
	}

	/**
	 * The name pattern of an update package for the running flavour and
	 * version.
	 */
	static String updatePackageName() {
	    // Builds the hint shown beside the update file field from the running flavour and
	    // SystemConfig.VERSION; one flavour adds its own name segment.
	    String flavour = DistributionFlavour.named(DistributionFlavour.running());
	    return "iiziServer-"+("normelin".equals(flavour)? "normelin-" : "")
	            +"distribution-"+SystemConfig.VERSION+".nnnnn.jar";
	}

	/**
	 * The first line of update.result in the updates directory. Null when
	 * there is no such file.
	 */
	private String lastUpdateResult(ServerShell s) {
	    // Returns null when the file is absent, which lets refreshServer fall back to a refusal
	    // text.
	    File f = new File(s.getUpdatesDirectory(), "update.result");
	    if(!f.isFile())
	        return null;
	    try {
	        String r = Files.readString(f.toPath(), StandardCharsets.UTF_8);
	        // A file without a newline is used whole. The first line is trimmed before it goes
	        // into the text.
	        int nl = r.indexOf('\n');
	        if(nl < 0)
	            nl = r.length();
	        return text("dashLastUpdateText", "what", r.substring(0, nl).trim());
	    } catch(IOException e) {
	        return text("dashLastUpdateUnreadText", "why", e.getMessage());
	    }
	}

	/** Fill the lifecycle card from the server's current state. */
	private void refreshServer(String message) throws ValueConversionException
	{
	    // Each call rereads the pending update, the supervisor option, the package list and the
	    // three refusal checks, so the buttons match the current server state.
	    ServerShell s = ServerShell.getInstance();
	    File pending = ServerShell.getPendingUpdate();
	    serverSupervisor.set_String(ServerShell.getSupervisor().option);
	    serverPending.set_String(pending != null ? pending.getName() : "none");
	    serverUpdateFiles.set_String(updatePackages(s));
	    serverUpdateHint.set_String(updatePackageName());
	    // The restart button uses code 100 and the update button code 101, the same codes that
	    // restartAsked and updateAsked check before asking.
	    ServerShell.ExitRefusal restartRefusal = s.getExitRefusal(100);
	    ServerShell.ExitRefusal updateRefusal = s.getExitRefusal(101);
	    serverRestart.setEnabled(restartRefusal == null);
	    serverUpdate.setEnabled(updateRefusal == null);
	    serverStop.setEnabled(s.getExitRefusal(0) == null);
	    // A message from the caller wins. Otherwise the last update result is used, then the
	    // restart refusal, then the update refusal, and else empty.
	    if(message == null) {
	        message = lastUpdateResult(s);
	        if(message == null)
	            message = restartRefusal != null ? refusalText(restartRefusal)
	                    : updateRefusal != null ? refusalText(updateRefusal) : "";
	    }
	    serverMessage.set_String(message);
	}

	private void restartServer(VSActionEvent e, boolean applyUpdate) {
	    try {
	        // restart returns null when it goes ahead. A refusal shows its own text; otherwise the
	        // restarting or updating text is shown.
	        ServerShell.ExitRefusal refusal = ServerShell.getInstance().restart(applyUpdate, who(e));
	        refreshServer(refusal != null ? refusalText(refusal)
	                : text(applyUpdate ? "dashUpdatingText" : "dashRestartingText"));
	    } catch(ValueConversionException ex) {
	        ILog.SEVERE(this.getClass(), "Cannot show the server's answer", ex);
	    }
	}

	@OnVSAction(name="dashboard/server/refresh")
	public void onRefreshServer(VSActionEvent e) throws ValueConversionException {
	    // A null message makes refreshServer rebuild its text from the server state.
	    refreshServer(null);
	}

	@OnVSAction(name="dashboard/server/choose")
	public void onChooseUpdate(VSActionEvent e) throws ValueConversionException {
	    // Only an existing .jar file in the updates directory can be chosen;
	    // an empty name clears the choice
	    String name = serverUpdateFile.get_String().trim();
	    // An empty name clears the pending update.
	    if(name.isEmpty()) {
	        ServerShell.setPendingUpdate(null);
	        refreshServer(text("dashNoUpdateText"));
	    } else if(name.indexOf('/')>=0 || name.indexOf('\\')>=0 || name.equals("..")) {
	        // A package is named, not given a path, so the pending choice
	        // always points inside the updates directory
	        refreshServer(text("dashUpdateNotAPathText", "name", name));
	    } else if(!name.toLowerCase().endsWith(".jar")) {
	        refreshServer(text("dashUpdateNotAJarText", "name", name));
	    } else {
	        ServerShell s = ServerShell.getInstance();
	        File found = new File(s.getUpdatesDirectory(), name);
	        // The name must be a regular file inside the updates directory before it becomes the
	        // pending update.
	        if(!found.isFile()) {
	            refreshServer(text("dashUpdateNoFileText", "dir", s.getUpdatesDirectory().getAbsolutePath(), "name", name));
	        } else {
	            ServerShell.setPendingUpdate(found);
	            ILog.INFO(this.getClass(), "Update package chosen in ServerAdmin by "+who(e)+": "+found.getAbsolutePath());
	            refreshServer(text("dashUpdatePendingText", "name", name));
	        }
	    }
	}

	@OnVSAction(name="dashboard/server/restart")
	public void onRestartServer(VSActionEvent e) throws ValueConversionException {
	    // Pending changes are handled first; restartAsked runs only once PendingChanges lets the
	    // action go on.
	    leaving(e, "saveLeaveRestartText", this::restartAsked);
	}

	private void restartAsked(VSActionEvent e) throws ValueConversionException {
	    // A refusal is shown at once, so the confirmation box appears only when the restart is
	    // currently allowed. restart itself can still refuse later.
	    ServerShell.ExitRefusal refusal = ServerShell.getInstance().getExitRefusal(100);
	    if(refusal != null) {
	        refreshServer(refusalText(refusal));
	        return;
	    }
	    e.getAppSessionGyro().messageBox(i -> { if(i == 0) restartServer(e, false); },
	            2,
	            text("dashRestartTitleText"),
	            text("dashRestartNowText"),
	            new String[] {text("serverRestartText"), text("cancelText")});
	}

	@OnVSAction(name="dashboard/server/update")
	public void onUpdateServer(VSActionEvent e) throws ValueConversionException {
	    leaving(e, "saveLeaveUpdateText", this::updateAsked);
	}

	private void updateAsked(VSActionEvent e) throws ValueConversionException {
	    ServerShell.ExitRefusal refusal = ServerShell.getInstance().getExitRefusal(101);
	    if(refusal != null) {
	        refreshServer(refusalText(refusal));
	        return;
	    }
	    // Installing an update requires the account's password again,
	    // checked by the session's authenticator.
	    String password = serverPassword.get_String();
	    serverPassword.set_String("");
	    if(password.isEmpty()) {
	        refreshServer(text("dashUpdatePasswordText"));
	        return;
	    }
	    SigninResult rc;
	    try {
	        // Reauthentication is tied to the client session that triggered the event. An
	        // IllegalStateException from it is reported as not signed in.
	        rc = e.getAppSessionGyro().getUserAuthenticationUI()
	                .reauthenticate(e.getTriggerClientSessionGyro(), password);
	    } catch(IllegalStateException notSignedIn) {
	        refreshServer(text("confirmNotSignedInText"));
	        return;
	    }
	    if(rc != SigninResult.SUCCESS) {
	        // Both password errors share one text. Any other result shows the generic text with
	        // the result code filled in.
	        refreshServer(switch(rc) {
	            case INVALID_PASSWORD, INVALID_USER_OR_PASSWORD -> text("dashPasswordWrongText");
	            case TOO_MANY_INVALID_LOGINS_RETRY_LATER        -> text("confirmTooManyText");
	            default                                             -> text("confirmNotCheckedText", "rc", rc);
	        });
	        return;
	    }
	    // The confirmation names the pending package, or shows none when none was chosen.
	    File pending = ServerShell.getPendingUpdate();
	    String name = pending != null ? pending.getName() : "none";
	    e.getAppSessionGyro().messageBox(i -> { if(i == 0) restartServer(e, true); },
	            2,
	            text("dashUpdateTitleText"),
	            text("dashUpdateNowText", "name", name),
	            new String[] {text("dashUpdateButtonText"), text("cancelText")});
	}

	@OnVSAction(name="dashboard/server/stop")
	public void onStopServer(VSActionEvent e) throws ValueConversionException {
	    leaving(e, "saveLeaveStopText", this::stopAsked);
	}

	private void stopAsked(VSActionEvent e) throws ValueConversionException {
	    // Unlike restart and update, stop asks first and checks no refusal beforehand. The refusal
	    // returned by stop is shown after the confirmation.
	    e.getAppSessionGyro().messageBox(i -> {
	        if(i == 0){
	            try {
	                ServerShell.ExitRefusal refusal = ServerShell.getInstance().stop(who(e));
	                refreshServer(refusal != null ? refusalText(refusal) : text("dashStoppingText"));
	            } catch(ValueConversionException x) {
	                ILog.SEVERE(this.getClass(), "Cannot show the server's answer", x);
	            }
	        }
	    },
            2,
            text("dashStopTitleText"),
            text("dashStopNowText"),
            new String[] {text("stopText"), text("cancelText")});
	}

    /** Resolve a server text resource against the open ServerAdmin VS. */
    private String text(String id, Object... pairs) {
        // Call sites pass alternating names and values after the id, for example "dir" and a path,
        // to fill the resource text.
        return AdminTexts.text(textSpace, id, pairs);
    }

	/** Handle pending changes, then continue with the action. */
    private void leaving(VSActionEvent e, String reason, ServerAction action) {
        // The reason id names the text PendingChanges shows. A ValueConversionException raised by
        // the action is logged rather than passed on.
        PendingChanges.of(e.getAppSessionGyro()).leave(e, reason, () -> {
            try {
                action.run(e);
            } catch(ValueConversionException x) {
                ILog.SEVERE(this.getClass(), "Cannot show the server's answer", x);
            }
        });
    }

    @OnVSAction(name="menu/save")
    public void onSaveAll(VSActionEvent e)
    {
        // Saves all pending changes through PendingChanges for this session.
        PendingChanges.of(e.getAppSessionGyro()).save(e);
    }

	/**
	 * A callback that takes the triggering event and may throw ValueConversionException, which
	 * leaving catches. restartAsked, updateAsked and stopAsked are passed in this form.
	 */
	private interface ServerAction {
	    void run(VSActionEvent e) throws ValueConversionException;
	}
}
