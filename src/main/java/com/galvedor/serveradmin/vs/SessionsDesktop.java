package com.galvedor.serveradmin.vs;

import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.Value;
import com.galvedor.api.vs.OnVSAction;
import com.galvedor.api.vs.OnVSCreate;
import com.galvedor.api.vs.OnVSFocus;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.api.vs.VSCreateEvent;
import com.galvedor.api.vs.VSFocusEvent;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.WebEngineStatus;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.GProp;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSRow;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VSTableRowSelection;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.ServerShell;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.gyro.ClientSessionGyro;
import com.galvedor.server.user.UserSessions;
import com.galvedor.server.webengine.WebEngineHistory;
import com.galvedor.server.webengine.WebEngineStats;
import com.galvedor.text.KString;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Logic object for the sessions desktop view.
 */
@VS(ref = "ServerAdmin:/vs/sessions")
public class SessionsDesktop
{
	/**
	 * The virtual property for the table with the active sessions.
	 */
	private VSTable sessions_;

	/**
	 * The virtual property for the table with the hosted web engines.
	 */
	private VSTable webEngines_;

	/**
	 * The report periods the web engine view shows, in days. The order matches the indices of the period selection.
	 */
	static final int[] PERIODS = { 7, 30, 90, 365 };

	/**
	 * The virtual property for the table with the web engine report periods.
	 */
	private VSTable webPeriods_;

	/**
	 * The virtual property for the table with the daily web engine trend.
	 */
	private VSTable webTrend_;

	/**
	 * The virtual property for the field with the date the web engine data can be undone to.
	 */
	private VSField webUndoUntil_;

	/**
	 * The virtual property for the action that stops sessions.
	 */
	private VSAction stopSessions_;

	/**
	 * The virtual property for the action to get the session details.
	 */
	private VSAction detailsSessions_;

	/**
	 * The virtual property for the field with the user ID.
	 */
	private VSField userId_;

	/**
	 * The virtual property for the field with the user name.
	 */
	private VSField userName_;

	/**
	 * The virtual property for the field with the device ID, which is not set.
	 */
	private VSField deviceId_;

	/**
	 * The virtual property for the field with the web engine details of the session.
	 */
	private VSField application_;

	/**
	 * The virtual property for the field with the application session attributes.
	 */
	private VSField properties_;

	/**
	 * Sets up the virtual properties of the desktop view.
	 * 
	 * @param event The creation event.
	 * @throws ValueConversionException
	 * @throws NotFoundException
	 */
	@OnVSCreate(name = "")
	public void onSessionsCreate(VSCreateEvent event) throws ValueConversionException, NotFoundException
	{
		VirtualSpace nsApplication = event.getVirtualSpace();

		sessions_ = nsApplication.getTable("sessions/sessions");
		webEngines_ = nsApplication.getTable("sessions/webEngines");
		webPeriods_ = nsApplication.getTable("sessions/webPeriods");
		webTrend_ = nsApplication.getTable("sessions/webTrend");
		webUndoUntil_ = nsApplication.getField("sessions/webUndoUntil");

		// Selects the configured period, or index 1 (30 days) when the configured value is not one
		// of PERIODS. This happens before the listener is attached. The first fill of the tables
		// comes from onRefreshSessions below.
		webPeriods_.setSelection(periodIndex(periodDays()));
		// Each period change takes a fresh snapshot. A failure is logged so the selection change
		// itself does not fail.
		webPeriods_.addListener(selection -> {
			try
			{
				refreshWebEngines(ServerShell.getInstance().getWebEngineStats().snapshot());
			}
			catch(Exception e)
			{
				ILog.WARNING("Could not update the web engines: " + e.getMessage());
			}
		});
		stopSessions_ = nsApplication.getAction("sessions/stop");
		detailsSessions_ = nsApplication.getAction("sessions/details");
		userId_ = nsApplication.getField("sessionDetails/userId");
		userName_ = nsApplication.getField("sessionDetails/userName");
		deviceId_ = nsApplication.getField("sessionDetails/deviceId");
		application_ = nsApplication.getField("sessionDetails/application");
		properties_ = nsApplication.getField("sessionDetails/properties");

		// Clearing the selection first makes onRefreshSessions restore -1, so the view opens with
		// no session selected.
		sessions_.setSelection(-1);

		onRefreshSessions(null);

		// The stop and details actions only make sense with a selected row.
		boolean selected = (sessions_.getSelectedIndex() != -1);

		stopSessions_.setEnabled(selected);
		detailsSessions_.setEnabled(selected);
	}

	/**
	 * Enables the session actions if the table selection changes.
	 * 
	 * @param event The creation event.
	 */
	@OnVSCreate(name = "sessions/sessions")
	public void onSessionsTableCreate(VSCreateEvent event)
	{
		((VSTable)event.getSource()).addListener((VSTableRowSelection vtrs) ->
		{
			boolean selected = (sessions_.getSelectedIndex() != -1);

			stopSessions_.setEnabled(selected);
			detailsSessions_.setEnabled(selected);
		});
	}

	/**
	 * Searches for sessions. Does nothing yet.
	 * 
	 * @param event The action event of the button.
	 * @throws ValueConversionException
	 * @throws NotFoundException
	 */
	@OnVSAction(name = "sessions/search")
	public void onSearchSessions(VSActionEvent event) throws ValueConversionException, NotFoundException
	{
	}

	/**
	 * Refreshes the user sessions table.
	 * 
	 * @param event The action event of the button.
	 * @throws ValueConversionException
	 * @throws NotFoundException
	 */
	@OnVSAction(name = "sessions/refresh")
	public void onRefreshSessions(VSActionEvent event) throws ValueConversionException, NotFoundException
	{
		UserSessions[] userSessionsList = ServerShell.getInstance().getActiveUserSessions().getUserSessions();
		String sessionId;
		AppSessionGyro appSession;
		Value uuid;
		Value creationTime;
		Value appSessionID;
		Value user;
		Value app;
		Value webEngine;
		// The selection is kept by row position, not by session UUID, so after sessions start or
		// end the same index can land on a different session.
		int sessionInd = sessions_.getSelectedIndex();

		sessions_.clear();
		for(UserSessions userSession: userSessionsList)
		{
			app = new Value(userSession.getAppID());
			user = new Value(userSession.getUserIdentifier().getUserID());
			for(String sid: userSession.getSessionIDs())
			{
				appSession = userSession.getAppSessionGyro(sid);
				long creationMillis = appSession.getAppSessionInfo().creationTime;
				creationTime = Value.fromLocalDateTime(creationMillis);
				sessionId = sid;
				appSessionID = new Value(sessionId);
				uuid = new Value(appSession.getAppSessionInfo().getUUIDString());
				app = new Value(appSession.getAppID());
				webEngine = new Value(webEngineColumn(webEngineStatuses(appSession)));
				// The column order is a contract: column 0 is the UUID, 1 the user and 2 the
				// session ID, which onSessionDetails and onAppSessionStop read back by index.
				sessions_.addRow(new Value[] { uuid, user, appSessionID, app, creationTime, webEngine });
			}
		}
		sessions_.setSelection(sessionInd);

		// Refresh the web engine tables as well.
		refreshWebEngines(ServerShell.getInstance().getWebEngineStats().snapshot());
	}

	/**
	 * Refreshes the web engine tables and the undo date: the web engine groups and the daily trend.
	 * 
	 * @param snapshot The web engine statistics snapshot.
	 */
	private void refreshWebEngines(WebEngineStats.Snapshot snapshot)
	{
		WebEngineHistory history = WebEngineResetUI.history();
		int days = selectedPeriodDays();
		WebEngineHistory.Period period = (history != null) ? history.period(days) : null;
		Value lastActive;

		webEngines_.clear();
		for(WebEngineStats.Row r: snapshot.rows())
		{
			// Without history the period connects column is 0 for every group.
			Object[] cells = webEngineRow(r, (period != null) ? period.of(r.group()) : 0L);

			// Index 9 is the last seen instant. A group never seen falls back to the start of the
			// snapshot.
			lastActive = ((cells[9] != null) ? Value.fromLocalDateTime(((Instant)cells[9]).toEpochMilli())
																			 : Value.fromLocalDateTime(snapshot.since().toEpochMilli()));
			// The indices and casts follow the order returned by webEngineRow: six strings, three
			// counts, then the last seen instant.
			webEngines_.addRow(new Value[] { new Value((String)cells[0]), new Value((String)cells[1]), new Value((String)cells[2]),
																			 new Value((String)cells[3]), new Value((String)cells[4]), new Value((String)cells[5]),
																			 new Value((Long)cells[6]), new Value((Long)cells[7]), new Value((Long)cells[8]), lastActive });
		}

		// The trend table is cleared even without history, so it stays empty rather than showing
		// stale days.
		webTrend_.clear();
		if(history != null)
		{
			for(WebEngineHistory.DayTotals d: history.trend(days))
			{
				Object[] cells = webTrendRow(d);

				// The indices and casts follow the order returned by webTrendRow.
				webTrend_.addRow(new Value[] { new Value((String)cells[0]), new Value((Long)cells[1]), new Value((Long)cells[2]),
																			 new Value((Long)cells[3]), new Value((Long)cells[4]), new Value((String)cells[5]) });
			}
		}
		try
		{
			// Without history there is nothing to undo, so the field is emptied.
			webUndoUntil_.set_KString((history != null)
																		? WebEngineResetUI.undoUntilText(history.lastReset(), history.getClock().instant())
																		: KString.EMPTY);
		}
		catch(ValueConversionException e)
		{
			ILog.WARNING("Could not show the undo date: " + e.getMessage());
		}
	}

	/**
	 * Gets the selected report period in days.
	 * 
	 * @return The report period in days.
	 */
	private int selectedPeriodDays()
	{
		int ind = webPeriods_.getSelectedIndex();

		// A cleared selection (-1) or an index outside PERIODS falls back to the configured
		// period.
		return (ind >= 0) && (ind < PERIODS.length) ? PERIODS[ind] : periodDays();
	}

	/**
	 * Gets the configured report period, applied when no period is selected.
	 * 
	 * @return The report period in days.
	 */
	private static int periodDays()
	{
		WebEngineHistory history = WebEngineResetUI.history();

		// 30 days applies while no history is available.
		return (history != null) ? history.getSettings().periodDays() : 30;
	}

	/**
	 * Gets the index of a report period in the period selection.
	 * 
	 * @param days The report period in days.
	 * @return The index of the period, or 1 if the period is not listed.
	 */
	static int periodIndex(int days)
	{
		for(int i = 0; i < PERIODS.length; i++ )
			if(PERIODS[i] == days)
				return i;

		// Index 1 is the 30-day entry, which matches the default in periodDays.
		return 1;
	}

	/**
	 * Outputs one day of the web engine trend.
	 * 
	 * @param d The totals of the day.
	 * @return The table row. A missing unpatched share is left empty.
	 */
	static Object[] webTrendRow(WebEngineHistory.DayTotals d)
	{
		// A negative share means it is unknown. For example, 12 becomes "12%" and -1 becomes an
		// empty cell.
		int percent = d.unpatchedPercent();

		return new Object[] { d.day().toString(), d.ended(), d.behind(), d.patched(), d.notAssessed(),
																					(percent >= 0) ? (percent + "%") : "" };
	}

	/**
	 * Opens the dialog to reset the web engine data after a confirmation.
	 * 
	 * @param event The action event of the button.
	 */
	@OnVSAction(name = "sessions/webReset")
	public void onWebEngineReset(VSActionEvent event)
	{
		// After a confirmed reset the sessions and web engine tables are reloaded. A reload
		// failure is only logged.
		WebEngineResetUI.confirmReset(event, this::refreshSessionsQuietly);
	}

	/**
	 * Opens the dialog to undo the last reset.
	 * 
	 * @param event The action event of the button.
	 */
	@OnVSAction(name = "sessions/webUndo")
	public void onWebEngineUndo(VSActionEvent event)
	{
		WebEngineResetUI.confirmUndo(event, this::refreshSessionsQuietly);
	}

	/**
	 * Refreshes the session table, logging but not propagating a failure.
	 */
	private void refreshSessionsQuietly()
	{
		try
		{
			onRefreshSessions(null);
		}
		catch(Exception e)
		{
			ILog.WARNING("Could not update sessions: " + e.getMessage());
		}
	}

	/**
	 * Outputs one web engine table row.
	 * 
	 * @param r The row of the group.
	 * @param period The connects of the group within the report period.
	 * @return The table values: application, platform, OS major version, engine, status, since, active now, connects,
	 *         period connects, last seen.
	 */
	static Object[] webEngineRow(WebEngineStats.Row r, long period)
	{
		WebEngineStats.Group g = r.group();

		// The overflow group has no single application, so it is labelled instead. A negative OS
		// major version leaves the cell empty.
		return new Object[] { g.isOverflow() ? "(overflow)" : g.appID(), g.platform().getDisplayName(),
																							(g.osMajor() >= 0) ? String.valueOf(g.osMajor()) : "",
																							engine(g.product(), g.engineMajor()), g.status().name(),
																							(r.since() != null) ? r.since().toString() : "", r.activeNow(), r.connects(),
																							period, r.lastSeen() };
	}

	/**
	 * Gets the web engine statuses of an application session: the statuses of its client sessions, or the status of
	 * the environment if there are no client sessions.
	 * 
	 * @param asg The application session.
	 * @return The statuses.
	 */
	static WebEngineStatus[] webEngineStatuses(AppSessionGyro asg)
	{
		List<WebEngineStatus> list = new ArrayList<>();
		EnvProps env;
		
		for(ClientSessionGyro csg: asg.getClientSessionGyros())
			list.add(csg.getWebEngineStatus());
		// The environment is only consulted when no client session reports a status. The result
		// can still be empty, which gives an empty column or null details.
		if(list.isEmpty())
		{
			env = asg.getEnvironment();
			if((env != null) && (env.getWebEngineStatus() != null))
				list.add(env.getWebEngineStatus());
		}
		return list.toArray(new WebEngineStatus[list.size()]);
	}

	/**
	 * Describes the web engines of the table column: the distinct engine major versions with version state.
	 * 
	 * @param statuses The statuses of the clients.
	 * @return The description.
	 */
	static String webEngineColumn(WebEngineStatus... statuses)
	{
		// The set drops repeated texts and keeps the first-seen order. For example, two clients
		// with the same product, major version and status produce one entry. Null and NOT_ASSESSED
		// statuses are skipped, and no statuses give an empty string.
		Set<String> texts = new LinkedHashSet<>();

		for(WebEngineStatus s: statuses)
			if((s != null) && (s.status() != WebEngineStatus.Status.NOT_ASSESSED))
				texts.add(engine(s.product(), s.engineMajor()) + " - " + s.status().name());
		return String.join(", ", texts);
	}

	/**
	 * Describes the web engines of a session in a dialog: the platform with OS and the engine product and version.
	 * 
	 * @param statuses The statuses of the clients.
	 * @return The description, or <code>null</code> if there is none.
	 */
	static String webEngineDetails(WebEngineStatus... statuses)
	{
		Set<String> texts = new LinkedHashSet<>();
		StringBuilder sb;

		for(WebEngineStatus s: statuses)
			if(s != null)
			{
				sb = new StringBuilder(s.platform().getDisplayName());
				if(s.osVersion() != null)
					sb.append(' ').append(s.osVersion());
				// On iOS the engine product and version are left out of the description.
				if((s.product() != null) && (s.platform() != WebEngineStatus.Platform.IOS))
				{
					sb.append(" - ").append(engine(s.product(), -1));
					if(s.engineVersion() != null)
						sb.append(' ').append(s.engineVersion());
				}
				sb.append(" - ").append(s.status().name());
				if(s.since() != null)
					sb.append(" since ").append(s.since());
				if(s.possiblyEnded())
					sb.append(" - OS hidden, possibly ended");
				texts.add(sb.toString());
			}
		// Null rather than an empty string, so the details field is cleared.
		return texts.isEmpty() ? null : String.join("; ", texts);
	}

	/**
	 * Describes a web engine by its engine product and major version. Products ending in WebView are shown as WebView.
	 * 
	 * @param product The engine product, or <code>null</code> if not known.
	 * @param major The major version, or smaller 0 if not known.
	 * @return The description of the engine.
	 */
	private static String engine(String product, int major)
	{
		String name;

		if(product == null)
			return "";
		// Example: product "AndroidWebView" with major 120 gives "WebView 120", and a negative
		// major gives just "WebView". A null product gives "" whatever the major version.
		name = product.endsWith("WebView") ? "WebView" : product;
		return (major >= 0) ? (name + ' ' + major) : name;
	}

	/**
	 * Gets the details of the first selected session and fills the fields of the details group.
	 * 
	 * @param event The action event of the button.
	 * @throws ValueConversionException
	 * @throws NotFoundException
	 */
	@OnVSAction(name = "sessions/details")
	public void onSessionDetails(VSActionEvent event) throws ValueConversionException, NotFoundException
	{
		VSRow vsr = sessions_.getFirstSelectedRow();
		StringBuilder sb = new StringBuilder();
		String sessUuid;
		String sessSoftware = null;
		String sessDevice = null;
		String name = null;
		String uid = null;

		if(vsr != null)
		{
			// Column 0 holds the UUID, the only column used to find the live application session.
			sessUuid = vsr.getValue(0).toString();
			for(UserSessions userSession: ServerShell.getInstance().getActiveUserSessions().getUserSessions())
				for(AppSessionGyro asg: userSession.getAllAppSessionGyros())
					if(sessUuid.equals(asg.getAppSessionInfo().getUUIDString()))
					{
						uid = vsr.getValue(1).toString();
						name = vsr.getValue(1).toString();
						// The client environment value is treated as a map of names to values.
						// Entries with null or empty values are not listed.
						EnvProps env = asg.getEnvironment();
						Map<String, String> map = (env != null) ? env.getClientEnv().getPropValue() : null;
						String value;

						sessSoftware = webEngineDetails(webEngineStatuses(asg));
						if(map != null)
							for(String key: map.keySet())
								if(((value = map.get(key)) != null) && !value.isEmpty())
									sb.append(key).append(":").append(value).append("\n");
					}
		}
		// With no selected row or no matching session, every field is set to null, which clears
		// the details. The device ID is always null.
		userId_.set_String(uid);
		userName_.set_String(name);
		deviceId_.set_String(sessDevice);
		application_.set_String(sessSoftware);
		userId_.set_String(uid);
		properties_.set_String((sb.length() > 0) ? sb.toString() : null);
	}

	/**
	 * Stops the sessions of the selected rows of the table.
	 * 
	 * @param event The action event of the button.
	 * @throws ValueConversionException
	 * @throws NotFoundException
	 */
	@OnVSAction(name = "sessions/stop")
	public void onAppSessionStop(VSActionEvent event) throws ValueConversionException, NotFoundException
	{
		event.getAppSessionGyro().messageBox(action ->
		{
			// Action 0 is the first button, "yes". Any other answer leaves all sessions running.
			if(action == 0)
			{
				for(VSRow vsRow: sessions_.getSelectedRows())
				{
					// Each selected row is matched by UUID against every active user session.
					String sessUuid = vsRow.getValue(0).toString();
					for(UserSessions userSession: ServerShell.getInstance().getActiveUserSessions().getUserSessions())
						for(String sid: userSession.getSessionIDs())
						{
							AppSessionGyro asg = userSession.getAppSessionGyro(sid);
							if(sessUuid.equals(asg.getAppSessionInfo().getUUIDString()))
							{
								// Stopping the own session needs a second confirmation.
								if(asg.equals(event.getAppSessionGyro()))
									event.getAppSessionGyro().messageBox(actionOwn ->
									{
										// The own session gets a second question. It may have
										// ended by the time it is answered, so disposal is checked
										// again.
										if((actionOwn == 0) && !asg.isDisposed())
											asg.dispose();
									},
									3,
									AdminTexts.text(event.getVirtualSpace(), "sessionOwnDisconnectTitleText"),
									AdminTexts.text(event.getVirtualSpace(), "sessionOwnDisconnectText"),
									new String[] { AdminTexts.text(event.getVirtualSpace(), "yesText"),
																 AdminTexts.text(event.getVirtualSpace(), "noText") });
								else if(!asg.isDisposed())
									asg.dispose();
								// A UUID matches at most one session, so the scan of this user's
								// session IDs stops. Other users are still scanned.
								break;
							}
						}
				}
				// The table is reloaded after the stop so ended sessions disappear. A failure is
				// logged, not thrown into the message box callback.
				try
				{
					onRefreshSessions(null);
				}
				catch(ValueConversionException | NotFoundException e)
				{
					ILog.WARNING("Could not update sessions: " + e.getMessage());
				}
			}
		},
																					 2,
																					 AdminTexts.text(event.getVirtualSpace(), "sessionDisconnectTitleText"),
																					 AdminTexts.text(event.getVirtualSpace(), "sessionDisconnectQuestionText"),
																					 new String[] { AdminTexts.text(event.getVirtualSpace(), "yesText"),
																													AdminTexts.text(event.getVirtualSpace(), "noText") });
	}

	/**
	 * Saves the settings by invoking the save action of the dashboard.
	 * 
	 * @param event The action event of the save button.
	 */
	@OnVSAction(name = "serverAction")
	public void onSave(VSActionEvent event)
	{
		((VSAction)event.getAppSessionGyro().getRuntimePropFromReference("ServerAdmin:/vs/dashboard/saveSettings", true)).invokeExecute();
	}

	/**
	 * Refreshes the sessions when the desktop gets the focus.
	 * 
	 * @param event The focus event of the desktop.
	 */
	@OnVSFocus(name = "sessions")
	public void onSessionsFocus(VSFocusEvent event)
	{
		try
		{
			// A failed refresh on focus is logged so the focus change itself still completes.
			onRefreshSessions(null);
		}
		catch(ValueConversionException | NotFoundException e)
		{
			ILog.WARNING("Could not update sessions: " + e.getMessage());
		}
	}

	/**
	 * Opens the account page, guarded by the pending change guard.
	 * 
	 * @param event The action event of the menu entry.
	 */
	@OnVSAction(name = "menu/account")
	public void onAccount(VSActionEvent event)
	{
		IAppSessionGyro gyro = event.getAppSessionGyro();
		GProp account;

		// The account action only runs when the reference resolves to a VSAction. Otherwise the
		// menu entry does nothing.
		if((account = gyro.getRuntimePropFromReference("SignIn:/vs/signin/entry/account", true)) instanceof VSAction)
			PendingChanges.of(gyro).leave(event, "saveLeaveAccountText",
																		() -> gyro.getVirtualizedVSComponent((VSAction)account)
																																					 .invokeExecute(event.getTriggerClientSessionGyro()));
	}

	/**
	 * Saves the configuration.
	 * 
	 * @param event The action event of the menu entry.
	 */
	@OnVSAction(name = "menu/save")
	public void onSaveAll(VSActionEvent event)
	{
		PendingChanges.of(event.getAppSessionGyro()).save(event);
	}
}
