package com.galvedor.user;

/**
 * A message about a user account: one of the standard ones, or a text stored with the account.
 */
public final class UserLocaleString {
	/** The password is fixed and may not be changed. */
	public static final UserLocaleString FixedPassword = new UserLocaleString("The password may not be changed");
	/** The current password given does not match. */
	public static final UserLocaleString HashedPasswordMismatch = new UserLocaleString("The current password is wrong");
	/** The new password was used before. */
	public static final UserLocaleString PasswordReused = new UserLocaleString("The password was used before");

	/** The message in English. */
	public final String english;

	private UserLocaleString(String english) {
		this.english = english;
	}

	/**
	 * @param text the text, not null
	 * @return a message of the text
	 */
	public static UserLocaleString fromNonNull(String text) {
		if (text == null)
			throw new NullPointerException("text is null");
		return new UserLocaleString(text);
	}

	@Override
	public String toString() {
		return english;
	}
}
