package com.galvedor.license;

/**
 * Told by the licence system what it decides on the running server.
 */
public interface ILicenseCallback {

	/**
	 * The licence requires the server to shut down.
	 *
	 * @param reason why
	 */
	void onLicenseShutdown(String reason);
}
