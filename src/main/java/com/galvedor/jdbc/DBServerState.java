package com.galvedor.jdbc;

/**
 * Operational state of a DB server instance.
 *
 */
public enum DBServerState
{
	/**
	 * The DB server instance is successfully started.
	 */
	STARTED,

	/**
	 * The DB server instance is stopped.
	 */
	STOPPED,

	/**
	 * The DB server instance is currently starting.
	 */
	STARTING,

	/**
	 * The DB server instance is currently stopping.
	 */
	STOPPING,

	/**
	 * The DB server instance failed to start.
	 */
	START_FAILED,

	/**
	 * The DB server instance is not started, but can be connected.
	 */
	CONNECTABLE,

	/**
	 * The DB server instance is connectable, but cannot handle a given JDBC URL.
	 */
	OTHER_DATABASE,

	/**
	 * The DB server instance cannot be connected.
	 */
	CONNECTION_FAILED,

	/**
	 * The host name for connecting to the DB server instance was invalid.
	 */
	INVALID_HOST,

	/**
	 * The state of the DB server instance is unknown.
	 */
	UNKNOWN
}
