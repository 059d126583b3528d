package com.galvedor.server.user;

import com.galvedor.ILog;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.security.SecurityEventKind;
import com.galvedor.security.SecuritySeverity;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.db.DBUtilities;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.gyro.ClientSessionGyro;
import com.galvedor.server.web.ClientAddressResolver;
import com.galvedor.user.IAuthenticatedUser;

import java.net.InetAddress;

/**
 * The security events of the accounts: each is logged and kept in the {@link SecurityEventStore}.
 * A failure to keep one is logged and never reaches the caller.
 */
public final class SecurityEventLog {

	/**
	 * Who and where an event concerns; every part may be null.
	 *
	 * @param uid the user
	 * @param userName the user name
	 * @param appID the application
	 * @param deviceID the device
	 * @param address the client address
	 * @param place the place of the address
	 */
	public record Context(Long uid, String userName, String appID, String deviceID, InetAddress address, String place) {
		/** Nothing known. */
		public static final Context NONE = new Context(null, null, null, null, null, null);
	}

	private static final SecurityEventLog instance = new SecurityEventLog(new SecurityEventStore(DBUtilities::getPooledConnection));

	private final SecurityEventStore store;

	private SecurityEventLog(SecurityEventStore store) {
		this.store = store;
	}

	/**
	 * @return the log of the server database
	 */
	public static SecurityEventLog getInstance() {
		return instance;
	}

	/**
	 * @return the store of the events
	 */
	public SecurityEventStore getStore() {
		return store;
	}

	/**
	 * @param gyro the client session, may be null
	 * @return its user, application, device, address and place
	 */
	public static Context contextOf(IClientSessionGyro gyro) {
		if (gyro == null)
			return Context.NONE;
		IAuthenticatedUser user = gyro.getAppSessionGyro() instanceof AppSessionGyro app ? app.getAuthenticatedUser() : null;
		boolean defined = user != null && !user.isUndefined() && user.getBasicUserInfo() != null;
		InetAddress address = ClientPlace.resolve(gyro).address();
		return new Context(defined ? user.getBasicUserInfo().id : null, defined ? user.getBasicUserInfo().userName : null,
				gyro.getAppSessionGyro() != null ? gyro.getAppSessionGyro().getAppID() : null,
				gyro instanceof ClientSessionGyro client ? client.getSignInDeviceID() : null, address,
				ClientPlace.placeOf(ClientPlace.lookup(address)));
	}

	/**
	 * @param user the account
	 * @param appID the application, may be null
	 * @return the account and the application
	 */
	public static Context contextOf(BasicUserInfo user, String appID) {
		return new Context(user.id, user.userName, appID, null, null, null);
	}

	/**
	 * Logs an event of a client session.
	 */
	public void log(SecuritySeverity severity, SecurityEventKind kind, String text, IClientSessionGyro gyro) {
		log(severity, kind, text, contextOf(gyro));
	}

	/**
	 * Logs an event of an application session, in the context of its first client session.
	 */
	public void log(SecuritySeverity severity, SecurityEventKind kind, String text, AppSessionGyro gyro) {
		IClientSessionGyro[] clients = gyro.getClientSessionGyros();
		log(severity, kind, text, clients.length > 0 ? contextOf(clients[0]) : Context.NONE);
	}

	/**
	 * Logs an event.
	 */
	public void log(SecuritySeverity severity, SecurityEventKind kind, String text, Context context) {
		Context c = context != null ? context : Context.NONE;
		String address = c.address() != null ? ClientAddressResolver.toText(c.address()) : null;
		String line = "Security event " + kind + ": " + text + " (user " + (c.userName() != null ? "\"" + c.userName() + "\"" : "-")
				+ ", app " + (c.appID() != null ? c.appID() : "-") + ", address " + (address != null ? address : "-") + ")";
		if (severity == SecuritySeverity.INFO)
			ILog.INFO(getClass(), line);
		else if (severity == SecuritySeverity.WARNING)
			ILog.WARNING(getClass(), line);
		else
			ILog.SEVERE(getClass(), line);
		try {
			store.write(new SecurityEventStore.Event(System.currentTimeMillis(), severity, kind, c.uid(), c.userName(), c.appID(),
					c.deviceID(), address, c.place(), text));
		} catch (Throwable t) {
			ILog.WARNING(getClass(), "A security event could not be kept in IZS.SECURITY_EVENTS", t);
		}
	}

	/**
	 * Deletes the events older than the retention.
	 *
	 * @param retainDays the days kept
	 * @return the events deleted, 0 on a failure
	 */
	public int purge(int retainDays) {
		try {
			return store.purge(retainDays);
		} catch (Throwable t) {
			ILog.WARNING(getClass(), "Failed deleting the old security events; it is tried again in a day", t);
			return 0;
		}
	}
}
