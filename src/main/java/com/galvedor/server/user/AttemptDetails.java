package com.galvedor.server.user;

import com.galvedor.SystemConfig;

import java.net.InetAddress;

/**
 * The server's side of a sign-in attempt, kept with its record: the host name of the server that
 * handled it and the server's build, which tell the members of a hub sharing one database apart.
 *
 * @param server the host name of the server
 * @param build the version and build of the server
 */
public record AttemptDetails(String server, String build) {

	private static volatile AttemptDetails current;

	/**
	 * @return the details of an attempt handled now
	 */
	public static AttemptDetails current() {
		AttemptDetails details = current;
		if (details == null) {
			String host;
			try {
				host = InetAddress.getLocalHost().getHostName();
			} catch (Exception e) {
				host = null;
			}
			current = details = new AttemptDetails(host, SystemConfig.VERSION_BUILD);
		}
		return details;
	}
}
