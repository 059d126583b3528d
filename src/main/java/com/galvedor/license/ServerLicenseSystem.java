package com.galvedor.license;

import com.galvedor.ILog;
import com.galvedor.virtual.VirtualThreads;

/**
 * The licence system of a licensed server module: once started it asks the licence server for
 * the module's licence and, when the licence is not valid, tells its callback that the server
 * must shut down.
 */
public final class ServerLicenseSystem implements IServerLicenseSystem {

	private final String licenseID;
	private final ILicenseCallback callback;
	private volatile boolean disposed;

	private ServerLicenseSystem(String licenseID, ILicenseCallback callback) {
		this.licenseID = licenseID;
		this.callback = callback;
	}

	/**
	 * Starts the licence system of a module: the licence server is asked on a thread of its own.
	 *
	 * @param licenseID the ID of the licence
	 * @param callback told when the server must shut down
	 * @return the started licence system
	 */
	public static ServerLicenseSystem start(String licenseID, ILicenseCallback callback) {
		ServerLicenseSystem system = new ServerLicenseSystem(licenseID, callback);
		VirtualThreads.getVirtualThreads().startThread(system::check, "license-system");
		return system;
	}

	private void check() {
		LicenseServerClient.Answer a = LicenseServerClient.validate(licenseID, 1);
		if (a.reply() == ValidateReply.VALID || a.reply() == ValidateReply.VALID_TRIAL) {
			ILog.INFO(getClass(), "License of " + licenseID + ": " + a.reply());
			return;
		}
		if (!disposed)
			callback.onLicenseShutdown("the license of " + licenseID + " is " + a.reply());
	}

	@Override
	public void dispose() {
		disposed = true;
	}
}
