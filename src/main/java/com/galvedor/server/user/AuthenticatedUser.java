package com.galvedor.server.user;

import com.galvedor.ILog;
import com.galvedor.image.RoundedCorners;
import com.galvedor.prop.image.ClientImageData;
import com.galvedor.prop.image.RuntimeImageDefinition;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.geo.UserLocationHistory;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.gyro.ClientSessionGyro;
import com.galvedor.server.push.engine.store.SubscriptionStore;
import com.galvedor.server.user.mfa.UserMFA;
import com.galvedor.server.user.passkey.PasskeyStore;
import com.galvedor.server.wsfile.WSFileProvider;
import com.galvedor.user.IAuthenticatedUser;
import com.galvedor.wsfile.IWSFile;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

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

	/**
	 * The application session whose files serve the user's profile images when a request names no
	 * session; null for none.
	 */
	public volatile AppSessionGyro fallbackGyro;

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

	/**
	 * Makes the profile image of the user, a PNG file published in the files of an application
	 * session. The server keeps no pictures of its users (the users table has no column for one), so
	 * the image is the default one: a figure on a colour of the user name, on grey for the undefined
	 * user.
	 *
	 * @param sessionGyro the {@link ClientSessionGyro} or {@link AppSessionGyro} whose application
	 *            session serves the file, null for none
	 * @param width the width shown, in CSS pixels
	 * @param height the height shown, in CSS pixels
	 * @param quality 0 to 100 for a lossy format; the PNG file is lossless
	 * @param createDefault whether the default image is made
	 * @param corners the radius of the corners in CSS pixels, negative for a circle
	 * @param dprs the device pixel ratios: the file has the pixels of the largest
	 * @return the image, null when no default image is asked for
	 * @throws IOException without a session, or if the file cannot be written
	 */
	public RuntimeImageDefinition createProfileImage(Object sessionGyro, int width, int height, int quality, boolean createDefault,
			int corners, double[] dprs) throws IOException {
		if (!createDefault)
			return null;
		AppSessionGyro app = sessionGyro instanceof ClientSessionGyro client ? client.getAppSessionGyro() : (AppSessionGyro) sessionGyro;
		if (app == null)
			throw new IOException("No application session serves the profile image of " + this);
		double dpr = 1;
		for (double d : dprs)
			dpr = Math.max(dpr, d);
		int w = (int) Math.round(width * dpr), h = (int) Math.round(height * dpr), size = Math.min(w, h);
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(isUndefined() ? Color.LIGHT_GRAY : Color.getHSBColor((userName.toLowerCase(Locale.ROOT).hashCode() & 0xffff) / 65536f, 0.45f, 0.75f));
		g.fillRect(0, 0, w, h);
		// A head and shoulders
		g.setColor(Color.WHITE);
		g.fill(new Ellipse2D.Double(w / 2.0 - size * 0.18, h / 2.0 - size * 0.3, size * 0.36, size * 0.36));
		g.fill(new Ellipse2D.Double(w / 2.0 - size * 0.35, h / 2.0 + size * 0.12, size * 0.7, size * 0.6));
		g.dispose();
		if (corners != 0)
			image = RoundedCorners.round(image, corners < 0 ? 100 : (int) Math.min(100, Math.round(200 * corners * dpr / Math.max(w, h))));
		WSFileProvider files = app.getAppSessionFileProvider();
		File file = File.createTempFile("profile-", ".png", files.getRoot());
		ImageIO.write(image, "png", file);
		IWSFile served = files.reserveFile(file, "Profile image of " + this, null);
		served.publish();
		return new RuntimeImageDefinition(file.getName(), new ClientImageData(served.getFullTargetURL(), width, height));
	}

	@Override
	public String toString() {
		return isUndefined() ? "(undefined user)" : userName;
	}
}
