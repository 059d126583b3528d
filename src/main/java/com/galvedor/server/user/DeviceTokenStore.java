package com.galvedor.server.user;

import com.galvedor.server.push.engine.store.ConnectionSource;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.function.LongSupplier;

/**
 * The devices that stay signed in, in the table IZS.DEVICE_TOKENS. A device keeps a random token;
 * the table keeps only its SHA-256. A token lasts the stay-signed-in time from its last use, and
 * may let its device skip the second step until a time.
 */
public final class DeviceTokenStore {

	/**
	 * A device signed in.
	 *
	 * @param uid the user
	 * @param appID the application
	 * @param deviceID the device
	 * @param deviceName the name of the device, may be null
	 * @param lastUsed the time of the last use in milliseconds since the epoch
	 * @param mfaTrustedUntil until when the device skips the second step, 0 for not
	 * @param tokenHash the hash of the device's token
	 */
	public record Entry(long uid, String appID, String deviceID, String deviceName, long lastUsed, long mfaTrustedUntil,
			String tokenHash) {
	}

	private static final String COLUMNS = "uid,app_id,device_id,device_name,last_used,mfa_trusted_until,token_hash";

	private final ConnectionSource connections;
	private final LongSupplier clock;
	private final LongSupplier ttl;
	private final SecureRandom random = new SecureRandom();

	/**
	 * @param connections the connections of the server database
	 * @param clock the time in milliseconds since the epoch
	 * @param ttl how long a token lasts from its last use, in milliseconds
	 */
	public DeviceTokenStore(ConnectionSource connections, LongSupplier clock, LongSupplier ttl) {
		this.connections = Objects.requireNonNull(connections, "connections");
		this.clock = Objects.requireNonNull(clock, "clock");
		this.ttl = Objects.requireNonNull(ttl, "ttl");
	}

	/**
	 * @param deviceID a device ID, may be null
	 * @return its start for the log
	 */
	public static String abbreviate(String deviceID) {
		if (deviceID == null)
			return "-";
		return deviceID.length() <= 8 ? deviceID : deviceID.substring(0, 8) + "...";
	}

	/**
	 * @param token a token
	 * @return its hash as kept in the table
	 */
	public static String hashOf(String token) {
		try {
			return Base64.getUrlEncoder().withoutPadding()
					.encodeToString(MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new InternalError(e);
		}
	}

	/**
	 * Signs a device in to stay: an earlier token of the same user, application and device is
	 * replaced.
	 *
	 * @return the token the device keeps
	 * @throws SQLException on a database failure
	 */
	public String issue(long uid, String appID, String deviceID, String deviceName) throws SQLException {
		byte[] bytes = new byte[32];
		random.nextBytes(bytes);
		String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
		long now = clock.getAsLong();
		try (Connection con = connections.open()) {
			UserTables.ensure(con);
			try (PreparedStatement del = con.prepareStatement("DELETE FROM IZS.DEVICE_TOKENS WHERE uid=? AND app_id=? AND device_id=?");
					PreparedStatement ins = con.prepareStatement("INSERT INTO IZS.DEVICE_TOKENS (token_hash,uid,app_id,device_id,"
							+ "device_name,created,last_used,expires) VALUES (?,?,?,?,?,?,?,?)")) {
				del.setLong(1, uid);
				del.setString(2, appID);
				del.setString(3, deviceID);
				del.executeUpdate();
				ins.setString(1, hashOf(token));
				ins.setLong(2, uid);
				ins.setString(3, appID);
				ins.setString(4, deviceID);
				ins.setString(5, deviceName);
				ins.setLong(6, now);
				ins.setLong(7, now);
				ins.setLong(8, now + ttl.getAsLong());
				ins.executeUpdate();
			}
			con.commit();
		}
		return token;
	}

	/**
	 * Finds the device of a token of an application that has not expired, and renews its time.
	 *
	 * @return the device, null for none
	 * @throws SQLException on a database failure
	 */
	public Entry use(String token, String appID) throws SQLException {
		long now = clock.getAsLong();
		try (Connection con = connections.open()) {
			UserTables.ensure(con);
			Entry entry = null;
			try (PreparedStatement ps = con.prepareStatement("SELECT " + COLUMNS + " FROM IZS.DEVICE_TOKENS WHERE token_hash=?"
					+ " AND app_id=? AND expires>?")) {
				ps.setString(1, hashOf(token));
				ps.setString(2, appID);
				ps.setLong(3, now);
				List<Entry> found = read(ps);
				entry = found.isEmpty() ? null : found.get(0);
			}
			if (entry != null) {
				try (PreparedStatement ps = con.prepareStatement("UPDATE IZS.DEVICE_TOKENS SET last_used=?,expires=? WHERE token_hash=?")) {
					ps.setLong(1, now);
					ps.setLong(2, now + ttl.getAsLong());
					ps.setString(3, entry.tokenHash());
					ps.executeUpdate();
				}
			}
			con.commit();
			return entry;
		}
	}

	/**
	 * @return the devices of the user that have not expired, the last used first
	 * @throws SQLException on a database failure
	 */
	public List<Entry> list(long uid) throws SQLException {
		try (Connection con = connections.open()) {
			UserTables.ensure(con);
			try (PreparedStatement ps = con.prepareStatement("SELECT " + COLUMNS + " FROM IZS.DEVICE_TOKENS WHERE uid=? AND expires>?"
					+ " ORDER BY last_used DESC")) {
				ps.setLong(1, uid);
				ps.setLong(2, clock.getAsLong());
				List<Entry> list = read(ps);
				con.commit();
				return list;
			}
		}
	}

	private static List<Entry> read(PreparedStatement ps) throws SQLException {
		List<Entry> list = new ArrayList<>();
		try (ResultSet rs = ps.executeQuery()) {
			while (rs.next())
				list.add(new Entry(rs.getLong(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getLong(5), rs.getLong(6),
						rs.getString(7)));
		}
		return list;
	}

	/**
	 * Lets the device of a token skip the second step until a time.
	 *
	 * @param until the time in milliseconds since the epoch, 0 to end it
	 * @return whether the token is known
	 * @throws SQLException on a database failure
	 */
	public boolean trust(String token, long until) throws SQLException {
		try (Connection con = connections.open()) {
			UserTables.ensure(con);
			try (PreparedStatement ps = con.prepareStatement("UPDATE IZS.DEVICE_TOKENS SET mfa_trusted_until=? WHERE token_hash=?")) {
				ps.setLong(1, until);
				ps.setString(2, hashOf(token));
				int n = ps.executeUpdate();
				con.commit();
				return n > 0;
			}
		}
	}

	/**
	 * Signs a device of the user out of an application.
	 *
	 * @return whether it was signed in
	 * @throws SQLException on a database failure
	 */
	public boolean revoke(long uid, String appID, String deviceID) throws SQLException {
		try (Connection con = connections.open()) {
			UserTables.ensure(con);
			try (PreparedStatement ps = con.prepareStatement("DELETE FROM IZS.DEVICE_TOKENS WHERE uid=? AND app_id=? AND device_id=?")) {
				ps.setLong(1, uid);
				ps.setString(2, appID);
				ps.setString(3, deviceID);
				int n = ps.executeUpdate();
				con.commit();
				return n > 0;
			}
		}
	}

	/**
	 * Signs every device of the user out, in the transaction of the connection.
	 *
	 * @return the devices signed out
	 * @throws SQLException on a database failure
	 */
	public int revokeAll(Connection con, long uid) throws SQLException {
		UserTables.ensure(connections);
		try (PreparedStatement ps = con.prepareStatement("DELETE FROM IZS.DEVICE_TOKENS WHERE uid=?")) {
			ps.setLong(1, uid);
			return ps.executeUpdate();
		}
	}

	/**
	 * Deletes the tokens that have expired.
	 *
	 * @return the tokens deleted
	 * @throws SQLException on a database failure
	 */
	public int purgeExpired() throws SQLException {
		try (Connection con = connections.open()) {
			UserTables.ensure(con);
			try (PreparedStatement ps = con.prepareStatement("DELETE FROM IZS.DEVICE_TOKENS WHERE expires<=?")) {
				ps.setLong(1, clock.getAsLong());
				int n = ps.executeUpdate();
				con.commit();
				return n;
			}
		}
	}
}
