package com.galvedor.user;

/**
 * The result of a sign-in and the user it signed in.
 */
public interface IUserAuthenticationInfo {

	SigninResult getSigninResult();

	/**
	 * @return the user, may be null
	 */
	IAuthenticatedUser getAuthenticatedUser();
}
