package com.galvedor.license;

/**
 * The licence server's reply on the licence of this server.
 */
public enum ValidateReply {
	/** The licence is valid. */
	VALID,
	/** A valid trial licence. */
	VALID_TRIAL,
	/** The server has no registered licence. */
	NOT_REGISTERED,
	/** The licence has expired. */
	EXPIRED,
	/** The licence has been revoked. */
	REVOKED,
	/** The licence has been deactivated. */
	DEACTIVATED,
	/** The licence could not be verified. */
	NOT_VERIFIABLE,
	/** The licence is not valid. */
	INVALID
}
