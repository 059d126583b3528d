package com.galvedor.user;

/**
 * The user of a session: the user ID and the ID of the application session, without a
 * password.
 */
public class SessionUserIdentifier extends UserIdentifier {
	private final String sessionID;

	/**
	 * @param userID the user name
	 * @param sessionID the ID of the application session, empty for none
	 */
	public SessionUserIdentifier(String userID, String sessionID) {
		super(userID, null);
		this.sessionID = sessionID;
	}

	public String getSessionID() {
		return sessionID;
	}

	@Override
	public String toString() {
		return getUserID() + (sessionID == null || sessionID.isEmpty() ? "" : " (session " + sessionID + ")");
	}
}
