package com.galvedor.server.user;

import com.galvedor.user.IUserAuthenticationInfo;
import com.galvedor.user.SigninResult;

/**
 * The result of a user authentication: the sign-in result, the user and a
 * hold time.
 */
public final class UserAuthenticationInfo implements IUserAuthenticationInfo {
  // Static:

  /**
   * A successful result with the undefined user.
   */
  public static final UserAuthenticationInfo EXTERNAL_USER = new UserAuthenticationInfo(
    SigninResult.SUCCESS, AuthenticatedUser.getUndefinedUser());
  // Instance:
  // The sign-in result
  public final SigninResult result;
  // The authenticated user; may be null
  private final AuthenticatedUser authenticatedUser;
  /* The hold time in milliseconds; 0 when none
   */
  private final long holdMillis;

  /**
   * The constructor without a user.
   * 
   * @param result the sign-in result
   */
  UserAuthenticationInfo(SigninResult result) {
    // No user and no hold time.
    this(result, null, 0L);
  }
  /**
   * The constructor.
   * 
   * @param result            the sign-in result
   * @param authenticatedUser the user
   */
  UserAuthenticationInfo(SigninResult result, AuthenticatedUser authenticatedUser) {
    // No hold time; the user may still be null.
    this(result, authenticatedUser, 0L);
  }
  /**
   * The constructor.
   * 
   * @param result            the sign-in result
   * @param authenticatedUser the user; may be {@code null}
   * @param holdMillis        the hold time in milliseconds
   */
  UserAuthenticationInfo(SigninResult result, AuthenticatedUser authenticatedUser, long holdMillis) {
    this.result = result;
    this.authenticatedUser = authenticatedUser;
    // The hold time is not checked; 0 means that no hold was given.
    this.holdMillis = holdMillis;
  }
  @Override
  public SigninResult getSigninResult() {
    return this.result;
  }
  @Override
  public AuthenticatedUser getAuthenticatedUser() {
    return this.authenticatedUser;
  }
  /**
   * Returns the hold time.
   * 
   * @return the milliseconds
   */
  public long getHoldMillis() {
    return this.holdMillis;
  }
}
