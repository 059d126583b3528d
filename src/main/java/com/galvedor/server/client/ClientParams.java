package com.galvedor.server.client;

import com.galvedor.Utilities;
import com.galvedor.server.IServer;
import com.galvedor.server.ServerShell;
import com.galvedor.server.app.AppFactory;
import com.galvedor.user.SessionUserIdentifier;

import java.util.LinkedHashMap;

/**
 * The parameters of the query of a client's request: "[&lt;hint&gt;&amp;]name=value&amp;...", e.g.
 * "0:0&amp;app=demo&amp;lang=en". A part without '=' is a hint of the page and is skipped. The
 * application named by "app" is looked up; "user" and "sid" name the user and the application
 * session, "env" the server configuration environment, "reconnect", "serial" and "rt" the session
 * a client reconnects to, the serial it last received and its reconnect token.
 */
public class ClientParams {

	/** The application ID, null when none is named. */
	public final String appID;
	/** The application, null when none is named or it is unknown. */
	public final AppFactory app;
	/** The user and application session of the client; the user is empty before sign-in. */
	public final SessionUserIdentifier user;
	/** Why the query is refused, null when it is valid. */
	public final String error;
	/** Whether the query is refused because the application it names is unknown. */
	public final boolean isUnknownApp;

	private final LinkedHashMap<String, String> parameters = new LinkedHashMap<>();

	/**
	 * @param shell The server.
	 * @param query The query, without the '?'.
	 * @param appRequired Whether the query must name an application.
	 */
	public ClientParams(ServerShell shell, String query, boolean appRequired) {
		String problem = null;
		for (String part : query.split("&")) {
			int eq = part.indexOf('=');
			if (eq < 0) {
				continue;
			}
			if (eq == 0) {
				problem = "parameter without a name";
				break;
			}
			try {
				parameters.putIfAbsent(Utilities.decodeURIComponent(part.substring(0, eq)), Utilities.decodeURIComponent(part.substring(eq + 1)));
			} catch (IllegalArgumentException e) {
				problem = "invalid encoding of parameter \"" + part.substring(0, eq) + "\"";
				break;
			}
		}
		this.appID = parameters.get("app");
		AppFactory factory = null;
		boolean unknown = false;
		if (problem == null) {
			if (appID != null) {
				IServer.InvalidAppID invalid = IServer.validateAppID(appID);
				factory = invalid == null ? shell.getApplication(appID) : null;
				if (factory == null) {
					unknown = true;
					problem = invalid != null ? invalid.englishText : "application \"" + appID + "\" is unknown";
				}
			} else if (appRequired) {
				problem = "no application is named (no \"app=\")";
			}
		}
		this.app = factory;
		this.isUnknownApp = unknown;
		this.error = problem;
		String userID = parameters.get("user");
		String sessionID = parameters.get("sid");
		this.user = new SessionUserIdentifier(userID != null ? userID : "", sessionID != null ? sessionID : "");
	}

	/**
	 * @return The decoded value of a parameter, or null when the query has none.
	 */
	public String getParameterValue(String name) {
		return parameters.get(name);
	}

	/**
	 * @return The parameters, with the secret ones masked.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("ClientParams[");
		parameters.forEach((name, value) -> sb.append(name).append('=')
				.append(name.equals("rt") || name.equals("pw") || name.equals("epw") ? "***" : value).append(' '));
		return sb.append(']').toString();
	}
}
