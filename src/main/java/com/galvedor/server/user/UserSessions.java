package com.galvedor.server.user;

import com.galvedor.SessionInfo;
import com.galvedor.server.ServerShell;
import com.galvedor.server.client.ClientParams;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.user.SessionUserIdentifier;
import com.galvedor.user.UserException;

import java.util.LinkedHashMap;
import java.util.UUID;

/**
 * The application sessions of one user in one application, by their session IDs. The sessions
 * are counted in the {@link ActiveUserSessions}, under its lock.
 */
public class UserSessions {

	/** The application ID. */
	public final String appID;

	/** The user, with an empty session ID. */
	public final SessionUserIdentifier userIdentifier;

	private final ActiveUserSessions activeUserSessions;

	// The sessions by ID, in the order of adding; used under the lock of activeUserSessions
	private final LinkedHashMap<String, AppSessionGyro> sessions = new LinkedHashMap<>();

	/**
	 * @param activeUserSessions the active sessions of the server
	 * @param userIdentifier the user
	 * @param appID the application ID
	 */
	public UserSessions(ActiveUserSessions activeUserSessions, SessionUserIdentifier userIdentifier, String appID) {
		this.activeUserSessions = activeUserSessions;
		this.userIdentifier = userIdentifier;
		this.appID = appID;
	}

	public String getAppID() {
		return appID;
	}

	public SessionUserIdentifier getUserIdentifier() {
		return userIdentifier;
	}

	/**
	 * @param sessionID the session ID
	 * @return the session, null for none
	 */
	public AppSessionGyro getAppSessionGyro(String sessionID) {
		synchronized (activeUserSessions) {
			return sessions.get(sessionID);
		}
	}

	/**
	 * @return the session IDs
	 */
	public String[] getSessionIDs() {
		synchronized (activeUserSessions) {
			return sessions.keySet().toArray(new String[sessions.size()]);
		}
	}

	/**
	 * @return the sessions
	 */
	public AppSessionGyro[] getAllAppSessionGyros() {
		synchronized (activeUserSessions) {
			return sessions.values().toArray(new AppSessionGyro[sessions.size()]);
		}
	}

	/**
	 * Creates a session of the client, or returns the live session the client names by its ID, and
	 * counts a new one as started.
	 *
	 * @throws UserException if the session refuses the user
	 */
	public AppSessionGyro createAppSessionGyro(ServerShell server, SessionInfo sessionInfo, ClientParams params,
			AuthenticatedUser user) throws UserException {
		synchronized (activeUserSessions) {
			String sessionID = params.user.getSessionID();
			AppSessionGyro gyro = sessionID != null ? sessions.get(sessionID) : null;
			if (gyro != null && !gyro.isDisposed())
				return gyro;
			gyro = new AppSessionGyro(server, sessionInfo, this, params, user);
			gyro.assignUserSessions(this, new SessionUserIdentifier(userIdentifier.getUserID(), addAppSession(gyro)));
			activeUserSessions.sessionStarted();
			return gyro;
		}
	}

	/**
	 * Adds a session.
	 *
	 * @return its new session ID
	 */
	public String addAppSession(AppSessionGyro gyro) {
		String sessionID = UUID.randomUUID().toString();
		synchronized (activeUserSessions) {
			sessions.put(sessionID, gyro);
		}
		return sessionID;
	}

	/**
	 * Removes a session.
	 *
	 * @return whether it was the last one
	 */
	public boolean removeAppSession(AppSessionGyro gyro) {
		synchronized (activeUserSessions) {
			sessions.values().remove(gyro);
			return sessions.isEmpty();
		}
	}

	/**
	 * The session was disposed of: it is removed and counted as ended.
	 */
	public void onDisposed(AppSessionGyro gyro) {
		synchronized (activeUserSessions) {
			if (sessions.values().remove(gyro))
				activeUserSessions.sessionEnded(this, gyro, sessions.isEmpty());
		}
	}

	@Override
	public String toString() {
		return userIdentifier.getUserID() + " in " + appID;
	}
}
