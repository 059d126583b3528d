package com.galvedor.user;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The basic information of a user account: its ID, names, e-mail address and languages, and
 * what its store keeps of it (password state, failed sign-ins and details).
 */
public abstract class UserInfoBase {
	/** The user ID. */
	public final long id;
	/** The user name, trimmed. */
	public final String userName;
	/** The user name in lower case. */
	public final String userNameLower;
	/** The e-mail address, may be null. */
	public final String email;
	/** The language codes in order of preference, never null. */
	public final List<String> langCodes;
	/** The creation time in milliseconds since the epoch. */
	public final long created;

	/**
	 * @param languageCodes the language codes separated by commas, may be null or empty
	 */
	protected UserInfoBase(long id, String userName, String userNameLower, String email, String languageCodes, long created) {
		this.id = id;
		this.userName = userName;
		this.userNameLower = userNameLower;
		this.email = email;
		this.langCodes = languageCodes == null || languageCodes.isBlank() ? List.of()
				: Arrays.stream(languageCodes.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList();
		this.created = created;
	}

	/**
	 * @return whether the password must be changed at the next sign-in
	 */
	public abstract boolean mustChangePassword();

	/**
	 * @return null if the password may be changed, otherwise why not
	 */
	public abstract UserLocaleString canChangePassword();

	/**
	 * @return the time of the last sign-in, 0 for none
	 */
	public abstract long getLastLogin();

	/**
	 * @return the time of the last failed sign-in, 0 for none
	 */
	public abstract long getLastFail();

	/**
	 * @return the failed sign-ins since the last sign-in
	 */
	public abstract int getFailCount();

	/**
	 * @return why the user is disabled, null if not
	 */
	public abstract UserLocaleString getDisabledReason();

	/**
	 * @return the details as loaded, never null
	 */
	public abstract Map<String, String> getDetails();

	/**
	 * @param refresh true to load them again
	 * @return the details, never null
	 */
	public abstract Map<String, String> getDetails(boolean refresh) throws SQLException;

	/**
	 * @param con the connection to load them with
	 * @param refresh true to load them again
	 * @return the details, never null
	 */
	public abstract Map<String, String> getDetails(Connection con, boolean refresh) throws SQLException;
}
