package com.galvedor.server.user;

import com.galvedor.ILog;
import com.galvedor.server.ServerShell;
import com.galvedor.server.gyro.AppSessionGyro;

/**
 * Ends the application sessions of a user, e.g. when the account is disabled or deleted.
 */
public final class UserSessionEnder {

	private UserSessionEnder() {
	}

	/**
	 * Disposes of the application sessions signed in as the user.
	 *
	 * @param uid the user
	 * @param userName the user name, for the log
	 * @param reason why, for the log
	 * @return the sessions ended
	 */
	public static int endAll(long uid, String userName, String reason) {
		ServerShell server = ServerShell.getInstance();
		if (server == null)
			return 0;
		int ended = 0;
		for (UserSessions sessions : server.getActiveUserSessions().getUserSessions()) {
			for (AppSessionGyro gyro : sessions.getAllAppSessionGyros()) {
				AuthenticatedUser user = gyro.getAuthenticatedUser();
				if (user != null && !user.isUndefined() && user.getBasicUserInfo().id == uid && gyro.dispose())
					ended++;
			}
		}
		if (ended > 0)
			ILog.INFO(UserSessionEnder.class, "Ended " + ended + " session(s) of user \"" + userName + "\": " + reason);
		return ended;
	}
}
