package com.galvedor.user;

/**
 * A user as the sessions know it: a signed-in account, or the undefined user.
 */
public interface IAuthenticatedUser {

	/**
	 * @return whether this is the undefined user, who has no account
	 */
	boolean isUndefined();

	/**
	 * @return the basic information of the account, null for none
	 */
	UserInfoBase getBasicUserInfo();
}
