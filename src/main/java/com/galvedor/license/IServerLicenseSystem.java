package com.galvedor.license;

/**
 * The licence system of a running server.
 */
public interface IServerLicenseSystem {

	/**
	 * Ends the licence system of the server.
	 */
	void dispose();
}
