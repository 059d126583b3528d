package com.galvedor.server.user;

import com.galvedor.ILog;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.geo.UserLocationHistory;
import com.galvedor.server.push.engine.store.SubscriptionStore;
import com.galvedor.server.user.mfa.UserMFA;
import com.galvedor.server.user.passkey.PasskeyStore;
import com.galvedor.user.IAuthenticatedUser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A user of the server's database as the sessions know it, or the undefined user, who has no
 * account. {@link UserAuthentication} caches one per account; listeners hear when its account
 * information is updated.
 */
public class AuthenticatedUser implements IAuthenticatedUser {

	/** The device pixel ratios of a profile image when none are asked for. */
	public static final double[] DEFAULT_DPRS = { 1, 2 };

	/** The device pixel ratios of the common devices. */
	public static final double[] COMMON_DPRS = { 1, 1.5, 2, 3 };

	private static final AuthenticatedUser undefinedUser = new AuthenticatedUser(null);

	/**
	 * What the removal of an account removed.
	 *
	 * @param removed whether the account was removed
	 * @param devices the devices signed out
	 * @param subscriptions the push subscriptions deleted
	 * @param secondFactor whether an authenticator app was set up
	 * @param recoveryCodes the unused recovery codes deleted
	 * @param passkeys the passkeys deleted
	 * @param sessions the application sessions ended
	 */
	public record Removal(boolean removed, int devices, int subscriptions, boolean secondFactor, int recoveryCodes,
			int passkeys, int sessions) {
	}

	/** The user name, null for the undefined user. */
	public final String userName;

	private volatile BasicUserInfo basicUserInfo;
	private volatile long lastAccessedTime = System.currentTimeMillis();
	private volatile UserLocationHistory locationHistory;
	private final CopyOnWriteArrayList<Runnable> infoListeners = new CopyOnWriteArrayList<>();

	/**
	 * @param basicUserInfo the account, null for the undefined user
	 */
	public AuthenticatedUser(BasicUserInfo basicUserInfo) {
		this.basicUserInfo = basicUserInfo;
		this.userName = basicUserInfo != null ? basicUserInfo.userName : null;
	}

	/**
	 * @return the user without an account
	 */
	public static AuthenticatedUser getUndefinedUser() {
		return undefinedUser;
	}

	@Override
	public boolean isUndefined() {
		return basicUserInfo == null;
	}

	@Override
	public BasicUserInfo getBasicUserInfo() {
		lastAccessedTime = System.currentTimeMillis();
		return basicUserInfo;
	}

	/**
	 * Sets the account information read at a sign-in.
	 */
	public void setBasicUserInfo(BasicUserInfo basicUserInfo) {
		this.basicUserInfo = basicUserInfo;
		lastAccessedTime = System.currentTimeMillis();
	}

	/**
	 * Sets the account information read after a change and tells the listeners.
	 */
	public void updateBasicUserInfo(BasicUserInfo basicUserInfo) {
		setBasicUserInfo(basicUserInfo);
		for (Runnable l : infoListeners) {
			try {
				l.run();
			} catch (Throwable t) {
				ILog.WARNING(getClass(), "A listener of the account of user \"" + userName + "\" failed", t);
			}
		}
	}

	/**
	 * @return the time the account information was last used, in milliseconds since the epoch
	 */
	public long getLastAccessedTime() {
		return lastAccessedTime;
	}

	/**
	 * @param listener told when the account information is updated
	 */
	public boolean addInfoListener(Runnable listener) {
		return infoListeners.addIfAbsent(listener);
	}

	public boolean removeInfoListener(Runnable listener) {
		return infoListeners.remove(listener);
	}

	/**
	 * @return the history of the user's device locations, created on first use; null for the
	 *         undefined user
	 */
	public UserLocationHistory getLocationHistory() {
		if (isUndefined())
			return null;
		UserLocationHistory history = locationHistory;
		if (history == null) {
			synchronized (this) {
				if ((history = locationHistory) == null)
					locationHistory = history = new UserLocationHistory(this);
			}
		}
		return history;
	}

	/**
	 * Removes the account with its devices, push subscriptions, second factors and passkeys in the
	 * transaction of the connection, commits, and ends the sessions of the user.
	 *
	 * @param conn a connection with the auto-commit disabled
	 * @return what was removed
	 * @throws SQLException on a database failure; nothing is removed then
	 */
	public Removal remove(Connection conn) throws SQLException {
		BasicUserInfo info = basicUserInfo;
		if (info == null)
			return new Removal(false, 0, 0, false, 0, 0, 0);
		try {
			int devices = UserAuthentication.getInstance().getDeviceTokenStore().revokeAll(conn, info.id);
			int subscriptions = SubscriptionStore.removeByUser(conn, info.id).size();
			UserMFA.Factors factors = UserMFA.getInstance().remove(conn, info.id);
			int passkeys = PasskeyStore.removeAll(conn, info.id);
			int removed;
			try (PreparedStatement ps = conn.prepareStatement("DELETE FROM IZS.USERS WHERE uid=?")) {
				ps.setLong(1, info.id);
				removed = ps.executeUpdate();
			}
			if (removed == 0) {
				conn.rollback();
				return new Removal(false, 0, 0, false, 0, 0, 0);
			}
			conn.commit();
			UserAuthentication.getInstance().removeUserCache(conn, info);
			int sessions = UserSessionEnder.endAll(info.id, info.userName, "the account was deleted");
			ILog.INFO(getClass(), "Removed user \"" + info.userName + "\": " + devices + " device(s), " + subscriptions
					+ " push subscription(s), " + passkeys + " passkey(s), " + Math.max(0, sessions) + " session(s) ended");
			return new Removal(true, devices, subscriptions, factors.totp(), factors.recoveryCodes(), passkeys, Math.max(0, sessions));
		} catch (SQLException | RuntimeException e) {
			conn.rollback();
			throw e;
		}
	}

	@Override
	public String toString() {
		return isUndefined() ? "(undefined user)" : userName;
	}
}
