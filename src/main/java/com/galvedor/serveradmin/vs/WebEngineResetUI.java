package com.galvedor.serveradmin.vs;

import com.galvedor.ILog;
import com.galvedor.LocaleInfo;
import com.galvedor.SessionInfo;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.gyro.IMessageBox;
import com.galvedor.prop.ColorSlug;
import com.galvedor.server.ServerShell;
import com.galvedor.server.webengine.WebEngineHistory;
import com.galvedor.text.KString;
import com.galvedor.text.KStringException;
import com.galvedor.text.LocaleString;
import com.galvedor.user.SessionUserIdentifier;

import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.List;

/**
 * Gyro side of the web engine counts reset: the dates shown to the administrator,
 * the warnings and the two confirmations (reset and undo, the undo only stays open for a set
 * number of days).
 */
final class WebEngineResetUI {
	/** The text file every string shown on these windows is read from. */
	private static final String TEXTS = "ServerAdmin:/text/texts-en/";

	/** Dates shown to the administrator, in the local time zone, without seconds. */
	static final DateTimeFormatter LOCAL = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

	static String local(Instant moment) {
		// The pattern has no zone of its own, and an Instant cannot be formatted without one, so
		// the zone from LocaleInfo is attached here.
		return LOCAL.withZone(LocaleInfo.getNonNull(null, false).getZoneId()).format(moment);
	}

	private WebEngineResetUI() {
	}

	/** The web engine history of the running server, or null when there is no server. */
	static WebEngineHistory history() {
		ServerShell shell = ServerShell.getInstance();
		return shell != null ? shell.getWebEngineHistory() : null;
	}

	/** Who is taking the action, recorded with the reset or undo. */
	static String who(VSActionEvent event) {
		SessionUserIdentifier identity = event.getAppSessionGyro().getSessionUserIdentifier();
		// This fallback text is what gets recorded and logged when no user is known.
		return identity != null ? identity.getUserID() : "an unknown user";
	}

	/** A tag referencing a text in the text file, for use inside HTML text. */
	static String tt(String key) {
		// The key is placed unescaped inside the attribute, so it must not contain a double quote.
		return "<IZ type=\"tt\" ref=\"" + TEXTS + key + "\">";
	}

	/** An HTML text, or an empty text when it cannot be built. */
	static KString html(String html) {
		try {
			return new KString(KString.Type.HTML, html);
		} catch(KStringException e) {
			ILog.SEVERE(WebEngineResetUI.class, "The web engine text cannot be built: "+e.getMessage(), html);
			// The failure is logged with the HTML, and an empty text lets the window still open.
			return KString.EMPTY;
		}
	}

	/** The period heading, "last 7 days". */
	static KString periodHeading(int periodDays) {
		return html(tt("lastDaysPrefixText")+" "+periodDays+" "+tt("lastDaysSuffixText"));
	}

	/** The warning sentence, the warnings separated by a middle dot, or an empty text when
	 * there are no warnings. */
	static KString warningText(List<WebEngineHistory.Warning> warnings) {
		if(warnings==null || warnings.isEmpty()) return KString.EMPTY;
		StringBuilder b=new StringBuilder();
		// The error colour comes from the theme variable, falling back to #c00000.
		b.append("<SPAN style=\"color:var(").append(ColorSlug.property("ErrorText"))
			.append(",#c00000);font-weight:bold\">").append(tt("webWarningText")).append("</SPAN>: ");
		boolean first=true;
		for(WebEngineHistory.Warning w : warnings) {
			// The dot goes before every warning but the first. Each reads like "app 85% … 80% (7
			// …)".
			if(!first) b.append(" \u00b7 ");
			first=false;
			b.append(w.appID()).append(' ').append(w.percent()).append("% ")
				.append(tt("webWarningDetailText")).append(' ').append(w.threshold()).append("% (")
				.append(w.periodDays()).append(' ').append(tt("lastDaysSuffixText")).append(')');
		}
		return html(b.toString());
	}

	/** The undo deadline text, empty when there is nothing to undo. */
	static KString undoUntilText(WebEngineHistory.ResetInfo reset, Instant now) {
		// A missing reset, or one whose deadline has passed at now, shows nothing.
		if(reset==null || !reset.canUndo(now)) return KString.EMPTY;
		return html(tt("undoUntilText")+" "+local(reset.undoUntil()));
	}

	/** Asks for confirmation before resetting the counts. The question names the day the reset
	 * can be undone until, or that it cannot be undone. */
	static void confirmReset(VSActionEvent event, Runnable after) {
		WebEngineHistory history=history();
		SessionInfo settings=SessionInfo.getSessionInfo();
		if(history==null) {
			event.getAppSessionGyro().messageBox(null, IMessageBox.Icon.exclamation_triangle,
				html(tt("webResetTitleText")), html(tt("webHistoryUnavailableText")),
				new KString[] { LocaleString.Action_OK.asKString(settings) });
			return;
		}
		// Zero or fewer days gives the no-undo wording. Otherwise the shown deadline is the
		// history clock's now plus the days, e.g. 3 days means three days from when the question
		// opens.
		int undoDays=history.getSettings().undoDays();
		String tail=undoDays>0
			? tt("webResetUndoUntilText")+" "+local(history.getClock().instant().plus(Duration.ofDays(undoDays)))+"."
			: tt("webResetNoUndoText");
		event.getAppSessionGyro().messageBox((action)->{
			// Only the first button, OK, acts. Cancel does nothing and skips after.
			if(action!=0) return;
			try {
				history.reset(who(event));
			} catch(SQLException x) {
				ILog.WARNING(WebEngineResetUI.class,
					"The web engine counts could not be reset by "+who(event)+": "+x.getMessage());
				event.getAppSessionGyro().messageBox(null, IMessageBox.Icon.exclamation_triangle,
					html(tt("webResetTitleText")), html(tt("webResetFailedText")),
					new KString[] { LocaleString.Action_OK.asKString(settings) });
			}
			// This runs even when the reset failed, once the failure box has been requested.
			after.run();
		}, IMessageBox.Icon.question_circle,
			html(tt("webResetTitleText")), html(tt("webResetQuestionText")+" "+tail),
			new KString[] { LocaleString.Action_OK.asKString(settings),
				LocaleString.Action_Cancel.asKString(settings) });
	}

	/** Asks for confirmation before undoing the last reset, naming the deadline. When there
	 * is no reset or its undo period has run out, the administrator is told so instead. */
	static void confirmUndo(VSActionEvent event, Runnable after) {
		WebEngineHistory history=history();
		SessionInfo settings=SessionInfo.getSessionInfo();
		if(history==null) {
			event.getAppSessionGyro().messageBox(null, IMessageBox.Icon.exclamation_triangle,
				html(tt("webUndoTitleText")), html(tt("webHistoryUnavailableText")),
				new KString[] { LocaleString.Action_OK.asKString(settings) });
			return;
		}
		WebEngineHistory.ResetInfo reset=history.lastReset();
		// The check uses the history clock, the same one the undo deadline is measured against.
		if(reset==null || !reset.canUndo(history.getClock().instant())) {
			String message=reset==null ? "webUndoNoneText" : "webUndoExpiredText";
			event.getAppSessionGyro().messageBox(null, IMessageBox.Icon.info_circle,
				html(tt("webUndoTitleText")), html(tt(message)),
				new KString[] { LocaleString.Action_OK.asKString(settings) });
			after.run();
			return;
		}
		event.getAppSessionGyro().messageBox((action)->{
			// Cancel leaves everything unchanged and skips after.
			if(action!=0) return;
			String message="webUndoDoneText";
			IMessageBox.Icon icon=IMessageBox.Icon.info_circle;
			try {
				// Any outcome other than NONE or EXPIRED is reported as done.
				WebEngineHistory.UndoResult result=history.undo(who(event));
				if(result.outcome()==WebEngineHistory.UndoOutcome.NONE) message="webUndoNoneText";
				else if(result.outcome()==WebEngineHistory.UndoOutcome.EXPIRED) message="webUndoExpiredText";
			} catch(SQLException x) {
				ILog.WARNING(WebEngineResetUI.class,
					"The web engine counts reset could not be undone by "+who(event)+": "+x.getMessage());
				message="webUndoFailedText";
				icon=IMessageBox.Icon.exclamation_triangle;
			}
			// The view is refreshed before the outcome box is shown.
			after.run();
			// the outcome is reported, including a deadline that passed while the question was open
			event.getAppSessionGyro().messageBox(null, icon,
				html(tt("webUndoTitleText")), html(tt(message)),
				new KString[] { LocaleString.Action_OK.asKString(settings) });
		}, IMessageBox.Icon.question_circle,
			html(tt("webUndoTitleText")),
			html(tt("webUndoQuestionText")+" "+tt("webUndoDeadlineText")+" "+local(reset.undoUntil())+"."),
			new KString[] { LocaleString.Action_OK.asKString(settings),
				LocaleString.Action_Cancel.asKString(settings) });
	}

}
