package com.galvedor.gyro;

import java.time.LocalDate;

/**
 * How current the web engine of a client is, judged by its user agent against the web-engine
 * support table.
 *
 * @param platform the platform of the client
 * @param osVersion the version of its operating system, null if not known
 * @param product the engine product, e.g. "Chrome", "AndroidWebView", "Firefox", "Edge" or
 *            "Safari"; null if not known
 * @param engineMajor the major version of the engine, smaller than 0 if not known
 * @param engineVersion the whole version of the engine, null if not known
 * @param status the status
 * @param since the day the engine got the status, null if not known
 * @param possiblyEnded whether the user agent hides the version of the operating system, which may
 *            no longer be supported
 */
public record WebEngineStatus(Platform platform, String osVersion, String product, int engineMajor, String engineVersion,
		Status status, LocalDate since, boolean possiblyEnded) {

	/**
	 * The status of a web engine.
	 */
	public enum Status {
		/** Its platform or line gets no security releases any more. */
		ENDED,
		/** A newer major with security releases is out. */
		BEHIND,
		/** It gets the security releases. */
		PATCHED,
		/** Not known to the support table. */
		NOT_ASSESSED
	}

	/**
	 * The platform of a client.
	 */
	public enum Platform {
		ANDROID("Android"), //$NON-NLS-1$
		IOS("iOS"), //$NON-NLS-1$
		WINDOWS("Windows"), //$NON-NLS-1$
		MACOS("macOS"), //$NON-NLS-1$
		CHROMEOS("ChromeOS"), //$NON-NLS-1$
		LINUX("Linux"), //$NON-NLS-1$
		OTHER("Other"); //$NON-NLS-1$

		private final String displayName;

		Platform(String displayName) {
			this.displayName = displayName;
		}

		public String getDisplayName() {
			return displayName;
		}
	}

	/**
	 * @return the major of the version of the operating system, -1 if not known
	 */
	public int osMajor() {
		if(osVersion == null)
			return -1;
		int end = 0;
		while(end < osVersion.length() && Character.isDigit(osVersion.charAt(end)))
			end++;
		return end > 0 && end < 10 ? Integer.parseInt(osVersion.substring(0, end)) : -1;
	}
}
