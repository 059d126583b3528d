package com.galvedor.server.loadbalancer;

/**
 * The verdict of the hub licence on a user's login
 * ({@link IHubLicence#onLogin}).
 */
public enum LoginVerdict {

  /** The login is allowed. */
  ALLOW

}
