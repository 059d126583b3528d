/*
 * Shows the server log in a table and keeps it live. onLogCreate binds the table and detail
 * fields, registers a listener on the ServerLogger and loads its history. The listener puts each
 * new entry at the top and trims the table to the logger's history size; when the logger
 * reinitializes, binding and loading run again. Each row carries its LogEntry as custom data,
 * which the detail actions read. Table changes go through synchronized methods on the instance.
 */
package com.galvedor.serveradmin.vs;

import com.galvedor.ILog;
import com.galvedor.LocaleInfo;
import com.galvedor.LogEntry;
import com.galvedor.Value;
import com.galvedor.api.vs.OnVSAction;
import com.galvedor.api.vs.OnVSCreate;
import com.galvedor.api.vs.OnVSState;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.api.vs.VSCreateEvent;
import com.galvedor.api.vs.VSStateEvent;
import com.galvedor.gyro.FocusException;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.prop.ColorSlug;
import com.galvedor.prop.GProp;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.vs.IVSComponentState;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSGroup;
import com.galvedor.prop.vs.VSRow;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.ILogHistoryListener;
import com.galvedor.server.ServerLogger;
import com.galvedor.server.ServerShell;
import com.galvedor.text.KString;
import com.galvedor.text.KStringException;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

/**
 * Desktop Virtual Space code for log screen
 *
 */
@VS(ref = "ServerAdmin:/vs/log")
public class LogDesktop {

	/**
	 * Longest message shown in the table; the detail field shows the full text.
	 */
	private static final int MAX_LOG_MSG_LEN = 120;

	/**
	 * The VS that roots the page on which this logic is operating
	 */
	private VirtualSpace nsLog; // focusing on log
	private ServerLogger logger;
	private VSTable logEntries;
	private int maxHistorySize;
	private VSField ldLevel;
	private VSField ldTimeStamp;
	private VSField ldName;
	private VSField ldOriginator;
	private VSField ldThread;
	private VSField ldMsg;
	private ServerShell server;
	private VSGroup logDetails;
	private VSAction detailsAction;
	/**
	 * Taken once at creation from the current locale and used for every timestamp shown.
	 */
	private ZoneId sessionZone;	

	/*
	 * constructor
	 * 
	 * @param event
	 */

	@OnVSCreate(name = "")
	public void onLogCreate(VSCreateEvent event) {
		server = ServerShell.getInstance();
		nsLog = event.getVirtualSpace();
		sessionZone = LocaleInfo.getCurrent(false).getZoneId();
		initializeLogEntries();

		detailsAction = nsLog.getAction("log/details");
		// Off until a row is selected; the listener turns it on whenever getSelectedIndex is not
		// -1.
		detailsAction.setEnabled(false);

		logEntries.addListener(selection -> {
			detailsAction.setEnabled(logEntries.getSelectedIndex() != -1);
		});
	}


	/**
	 * Builds a CSS var() expression for the color role, with a fixed color as fallback.
	 */
	private static String role(String role, String fallback) {
		return "var(" + ColorSlug.property(role) + "," + fallback + ")";
	}

	private void initializeLogEntries() {
		logEntries = nsLog.getTable("log/entries");
		this.ldLevel = nsLog.getField("logDetails/level");
		this.ldTimeStamp = nsLog.getField("logDetails/timeStamp");
		this.ldName = nsLog.getField("logDetails/name");
		this.ldOriginator = nsLog.getField("logDetails/originator");
		this.ldThread = nsLog.getField("logDetails/thread");
		this.ldMsg = nsLog.getField("logDetails/msg");
		this.logDetails = nsLog.getGroup("logDetails");

		// Removing before adding leaves a single registration when this runs again from
		// onInitialized; on the first call logger is still null and nothing is removed.
		disposeLoggerListener();
		logger = server.getServerLogger();
		// Read again on each initialization, so a reinitialized logger's size applies.
		maxHistorySize = logger.getMaximumHistorySize();
		logger.addListener(logListener);
		updateLogPanel();
	}

	/**
	 * Stops listening to the server logger.
	 */
	private void disposeLoggerListener() {
		if (logger != null)
			logger.removeListener(logListener);
	}

	/**
	 * Applies any current library log to this presentation.
	 */
	private synchronized void updateLogPanel() {
		// Walks the history array from its end and appends each row, so the table lists the array
		// in reverse; live entries are inserted at row 0 instead.
		logEntries.clear();
		LogEntry[] entries = logger.getHistory();
		int ii = entries.length;
		while (--ii >= 0)
			addLogEntry(entries[ii], false);
	}

	/**
	 * Instance field, so it exists before onLogCreate registers it; the same object is later
	 * removed.
	 */
	private final ILogHistoryListener logListener = new ILogHistoryListener() {
		@Override
		public void onInitialized() {
			initializeLogEntries();
		}
		
		@Override
		public void onEntry(LogEntry entry) {
			onNewLogEntry(entry);
		}
	};

	/**
	 * Indexed by entry.level - 1, so levels 1 to 7 map to Severe through Finest.
	 */
	private static final KString LOG_LEVELS[];

	static {
		try {
			LOG_LEVELS = new KString[] { 
					new KString(KString.Type.HTML, "<span style=\"color:" + role("ErrorText", "#c00") + "\"><b>Severe</b></span>"), 
					new KString(KString.Type.HTML, "<span style=\"color:" + role("WarningText", "#c90") + "\"><i>Warning</i></span>"), 
					new KString(KString.Type.HTML, "<span style=\"color:" + role("SuccessText", "#090") + "\">Info</span>"), 
					new KString(KString.Type.HTML, "<span style=\"color:" + role("MutedText", "#99c") + "\">Config</span>"), 
					new KString(KString.Type.HTML, "<span style=\"color:" + role("MutedText", "#9cc") + "\">Fine</span>"), 
					new KString(KString.Type.HTML, "<span style=\"color:" + role("MutedText", "#ccc") + "\">Finer</span>"), 
					new KString(KString.Type.HTML, "<span style=\"color:" + role("MutedText", "#d0d0d0") + "\">Finest</span>")
			};
		}
		catch (KStringException kse) {
			// A failure here becomes an InternalError, so the class cannot load.
			throw new InternalError("Shouldn't be", kse);
		}
	}

	/**
	 * Logger Listener
	 */
	private synchronized void onNewLogEntry(LogEntry entry) {
		
		// A disposed table is noticed only when the next entry arrives; the listener is removed
		// then.
		if (logEntries.isDisposed())
			disposeLoggerListener();
		else
			addLogEntry(entry, true);
	}

	private void addLogEntry(LogEntry entry, boolean isFromLogger) {
		if (isFromLogger) {
			// Rows are dropped from the end until the count is below the maximum, so after the
			// insert there are at most maxHistorySize rows. Example: maximum 500 with 500 rows
			// removes row 499, then the insert makes 500.
			int cc = logEntries.getRowCount();
			while (cc >= maxHistorySize)
				logEntries.removeRow(--cc);
		}
		String msg = entry.msg;
		// Truncation to 120 characters comes first, then a cut at the first newline. Example: a
		// 200-character message with a newline at index 50 shows its first 50 characters followed
		// by "...".
		if (msg.length() > MAX_LOG_MSG_LEN) msg = msg.substring(0, MAX_LOG_MSG_LEN) + "...";
		final int d = msg.indexOf('\n');
		// we only show up to the first newline
		if (d >= 0)
			msg = msg.substring(0, d) + "...";
		// Live entries go in at position 0, history rows at -1. The level label is cloned so each
		// row gets its own KString.
		final VSRow row = logEntries.insertRow(new Value[] { 
				new Value(LOG_LEVELS[entry.level - 1].clone()),
				new Value(sessionTime(entry.timeStamp, sessionZone)), new Value(entry.loggerName),
				new Value(entry.originator), new Value(entry.thread), new Value(msg) },
				isFromLogger ? 0 : -1);

		// A failed insert is only logged; otherwise the LogEntry is stored under "le" for the
		// detail actions.
		if (row == null)
			ILog.SEVERE(getClass(), "Failed inserting log entry row in VSTable: " + entry);
		else
			row.putCustomData("le", entry);
	}

	/**
	 * Converts epoch milliseconds to a local date-time in the given zone.
	 */
	static LocalDateTime sessionTime(long millis, ZoneId zone) {
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), zone);
	}


	@OnVSState(name = "log/entries")
	public void onLogEntrySelected(VSStateEvent event) {
		IVSComponentState.State state = event.getState();
		boolean selected = state == IVSComponentState.State.SELECTED;
	}
	
	@OnVSAction(name = "log/rotate")
	public void onRotateLog(VSActionEvent event) {

	}

	@OnVSAction(name = "log/show")
	public synchronized void onShowLogEntry(VSActionEvent event) throws ValueConversionException {
		// Fills the detail fields from the selected row's LogEntry, or clears them all when no row
		// with an entry is selected; unlike logDetail it does not move focus.
		VSRow row = logEntries.getFirstSelectedRow();
		LogEntry entry = row != null ? row.getCustomData("le", LogEntry.class) : null;
		if (entry != null) {
			ldLevel.set_KString(LOG_LEVELS[entry.level - 1].clone());
			ldTimeStamp.set_LocalDateTime(sessionTime(entry.timeStamp, sessionZone));
			ldName.set_String(entry.loggerName);
			ldOriginator.set_String(entry.originator);
			ldThread.set_String(entry.thread);
			ldMsg.set_String(entry.msg);
		}
		else {
			ldLevel.set_KString(null);
			ldTimeStamp.set_LocalDateTime(null);
			ldName.set_String(null);
			ldOriginator.set_String(null);
			ldThread.set_String(null);
			ldMsg.set_String(null);
		}
	}

	/**
	 * Save to Disk
	 * @param event
	 */
	@OnVSAction(name = "serverAction")
	public void onSave(VSActionEvent event) {
		// Same hand-off as the groups screen: runs the dashboard's saveSettings action.
		VSAction saveSettings = (VSAction) event.getAppSessionGyro().getRuntimePropFromReference("ServerAdmin:/vs/dashboard/saveSettings", true);
		saveSettings.invokeExecute();
	}

	@OnVSAction(name = "log/details")
	public void logDetail(VSActionEvent event) throws FocusException, ValueConversionException {
		VSRow row = logEntries.getFirstSelectedRow();
		LogEntry entry = row != null ? row.getCustomData("le", LogEntry.class) : null;
		if (entry != null) {
			ldLevel.set_KString(LOG_LEVELS[entry.level - 1].clone());			ldTimeStamp.set_LocalDateTime(sessionTime(entry.timeStamp, sessionZone));
			ldName.set_String(entry.loggerName);
			ldOriginator.set_String(entry.originator);
			ldThread.set_String(entry.thread);
			ldMsg.set_String(entry.msg);
		}
		else {
			ldLevel.set_KString(null);
			ldTimeStamp.set_LocalDateTime(null);
			ldName.set_String(null);
			ldOriginator.set_String(null);
			ldThread.set_String(null);
			ldMsg.set_String(null);
		}
		// After the fields are filled or cleared, focus moves to the details group; a
		// FocusException propagates to the caller.
		logDetails.requestFocusEx();
	}

	@OnVSAction(name = "menu/account")
	public void onAccount(VSActionEvent event) {
		IAppSessionGyro asg = event.getAppSessionGyro();
		// As on the other screens, the account action runs only through PendingChanges.leave, and
		// only when the reference is a VSAction.
		GProp ap = asg.getRuntimePropFromReference("SignIn:/vs/signin/entry/account", true);
		if (ap instanceof VSAction) {
			VSAction account = (VSAction) ap;
			PendingChanges.of(asg).leave(event, "saveLeaveAccountText", () -> {
				asg.getVirtualizedVSComponent(account).invokeExecute(event.getTriggerClientSessionGyro());
			});
		}
	}

	@OnVSAction(name = "menu/save")
	public void onSaveAll(VSActionEvent event) {
		// Saves all pending changes of this session.
		PendingChanges.of(event.getAppSessionGyro()).save(event);
	}

}
