package com.galvedor.user;

/**
 * A user ID with the password given for it.
 */
public class UserIdentifier {
	private final String userID;
	private final String password;

	/**
	 * @param userID the user name
	 * @param password the password, null for none
	 */
	public UserIdentifier(String userID, String password) {
		this.userID = userID;
		this.password = password;
	}

	public String getUserID() {
		return userID;
	}

	/**
	 * @return the password, null for none
	 */
	public String getPassword() {
		return password;
	}

	/** The user ID; never the password. */
	@Override
	public String toString() {
		return userID;
	}
}
