package com.galvedor.server.user;

import com.galvedor.ILog;

/**
 * Decides whose profile (name, e-mail address, picture) the URN providers give out: not that of a
 * disabled account.
 */
public final class UserProfileStringURNProvider {

	private static final UserProfileStringURNProvider shared = new UserProfileStringURNProvider();

	private UserProfileStringURNProvider() {
	}

	/**
	 * @return the provider of the server
	 */
	public static UserProfileStringURNProvider sharedInstance() {
		return shared;
	}

	/**
	 * Checks that the profile of a user may be given out; a refusal is logged.
	 *
	 * @param provider the provider asked
	 * @param user the user
	 * @param what the profile asked for, for the log
	 * @return whether it may
	 */
	public static boolean isAllowed(UserProfileStringURNProvider provider, AuthenticatedUser user, String what) {
		String disabled = user.isUndefined() ? null : user.getBasicUserInfo().getDisabledReasonText();
		if (disabled == null)
			return true;
		ILog.INFO(provider.getClass(), "The profile " + what + " of a disabled account is asked for: " + disabled);
		return false;
	}
}
