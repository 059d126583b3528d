package com.galvedor.server.user.mfa;

import com.galvedor.server.db.DBUtilities;
import com.galvedor.server.push.engine.store.ConnectionSource;
import com.galvedor.server.user.UserTables;

import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The second factors of the users, in the table IZS.USER_MFA: an authenticator app (TOTP, RFC 6238:
 * HMAC-SHA1, 30 s, 6 digits, one step of clock drift either way, no time step accepted twice), the
 * recovery codes (kept as SHA-256, each used once), and whether a passkey is a second factor.
 */
public final class UserMFA {

	/**
	 * The second factors of a user.
	 *
	 * @param totp whether an authenticator app is set up
	 * @param recoveryCodes the unused recovery codes
	 * @param passkey whether a passkey is a second factor
	 * @param preferred the method asked first, null for the default
	 * @param issuer the issuer the app shows, null for none
	 * @param account the account the app shows, null for none
	 * @param clockOffset the seconds the app's clock was off at its last code
	 */
	public record Factors(boolean totp, int recoveryCodes, boolean passkey, String preferred, String issuer, String account,
			int clockOffset) {
		/** No second factor. */
		public static final Factors NONE = new Factors(false, 0, false, null, null, null, 0);
	}

	/** The number of recovery codes made at a time. */
	public static final int RECOVERY_CODES = 10;

	private static final int STEP_SECONDS = 30;
	private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

	private static final UserMFA instance = new UserMFA(DBUtilities::getPooledConnection);

	private final ConnectionSource connections;
	private final SecureRandom random = new SecureRandom();

	private UserMFA(ConnectionSource connections) {
		this.connections = connections;
	}

	public static UserMFA getInstance() {
		return instance;
	}

	/**
	 * @return whether the user has an authenticator app or a passkey as a second factor
	 * @throws SQLException on a database failure
	 */
	public boolean hasSecondFactor(long uid) throws SQLException {
		Factors f = get(uid);
		return f.totp() || f.passkey();
	}

	/**
	 * @return the second factors of the user
	 * @throws SQLException on a database failure
	 */
	public Factors get(long uid) throws SQLException {
		try (Connection con = connections.open()) {
			UserTables.ensure(con);
			Factors f = read(con, uid);
			con.commit();
			return f;
		}
	}

	private static Factors read(Connection con, long uid) throws SQLException {
		try (PreparedStatement ps = con.prepareStatement("SELECT totp_secret,recovery_codes,passkey_factor,preferred,totp_issuer,"
				+ "totp_account,totp_offset FROM IZS.USER_MFA WHERE uid=?")) {
			ps.setLong(1, uid);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next())
					return Factors.NONE;
				return new Factors(rs.getString(1) != null, codes(rs.getString(2)).size(), rs.getBoolean(3), rs.getString(4),
						rs.getString(5), rs.getString(6), rs.getInt(7));
			}
		}
	}

	private static List<String> codes(String value) {
		return value == null || value.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(value.split(",")));
	}

	/**
	 * Deletes the second factors of the user in the transaction of the connection.
	 *
	 * @return what was deleted
	 * @throws SQLException on a database failure
	 */
	public Factors remove(Connection con, long uid) throws SQLException {
		UserTables.ensure(connections);
		Factors f = read(con, uid);
		try (PreparedStatement ps = con.prepareStatement("DELETE FROM IZS.USER_MFA WHERE uid=?")) {
			ps.setLong(1, uid);
			ps.executeUpdate();
		}
		return f;
	}

	// Runs an update of the user's row, creating the row first when it is missing
	private void update(long uid, String sql, Object... values) throws SQLException {
		try (Connection con = connections.open()) {
			UserTables.ensure(con);
			try (PreparedStatement ps = con.prepareStatement("INSERT INTO IZS.USER_MFA (uid) SELECT uid FROM IZS.USERS u WHERE uid=?"
					+ " AND NOT EXISTS (SELECT 1 FROM IZS.USER_MFA m WHERE m.uid=u.uid)")) {
				ps.setLong(1, uid);
				ps.executeUpdate();
			}
			try (PreparedStatement ps = con.prepareStatement("UPDATE IZS.USER_MFA SET " + sql + " WHERE uid=?")) {
				for (int i = 0; i < values.length; i++)
					ps.setObject(i + 1, values[i]);
				ps.setLong(values.length + 1, uid);
				ps.executeUpdate();
			}
			con.commit();
		}
	}

	/**
	 * @return a new secret of an authenticator app, 160 bits in base32
	 */
	public String newSecret() {
		byte[] bytes = new byte[20];
		random.nextBytes(bytes);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i += 5) {
			long v = 0;
			for (int j = 0; j < 5; j++)
				v = (v << 8) | (bytes[i + j] & 0xff);
			for (int j = 7; j >= 0; j--)
				sb.append(BASE32.charAt((int) (v >> (5 * j)) & 31));
		}
		return sb.toString();
	}

	/**
	 * @return the otpauth URI of a secret, for an authenticator app
	 */
	public static String uri(String secret, String issuer, String account) {
		String label = URLEncoder.encode(issuer + ":" + account, StandardCharsets.UTF_8).replace("+", "%20");
		return "otpauth://totp/" + label + "?secret=" + secret + "&issuer="
				+ URLEncoder.encode(issuer, StandardCharsets.UTF_8).replace("+", "%20") + "&algorithm=SHA1&digits=6&period=30";
	}

	/**
	 * Checks a code of an authenticator app at the current time step or one step either way.
	 *
	 * @param secret the secret in base32
	 * @param code the code
	 * @param now the time in milliseconds since the epoch
	 * @return the time step of the code, -1 if it is wrong
	 */
	public static long stepOf(String secret, String code, long now) {
		String digits = code.replaceAll("\\s", "");
		if (!digits.matches("\\d{6}"))
			return -1;
		byte[] key = decode(secret);
		long step = now / 1000 / STEP_SECONDS;
		for (long s : new long[] { step, step - 1, step + 1 })
			if (code(key, s).equals(digits))
				return s;
		return -1;
	}

	/**
	 * The clock offset of a code that is wrong now but right within ten time steps.
	 *
	 * @return the seconds the app's clock is off, 0 when the code is none of those
	 * @throws SQLException on a database failure
	 */
	public int driftOf(long uid, String code, long now) throws SQLException {
		String secret;
		try (Connection con = connections.open()) {
			UserTables.ensure(con);
			try (PreparedStatement ps = con.prepareStatement("SELECT totp_secret FROM IZS.USER_MFA WHERE uid=?")) {
				ps.setLong(1, uid);
				try (ResultSet rs = ps.executeQuery()) {
					secret = rs.next() ? rs.getString(1) : null;
				}
			}
			con.commit();
		}
		String digits = code.replaceAll("\\s", "");
		if (secret == null || !digits.matches("\\d{6}"))
			return 0;
		byte[] key = decode(secret);
		long step = now / 1000 / STEP_SECONDS;
		for (int d = 2; d <= 10; d++)
			for (int sign : new int[] { -1, 1 })
				if (code(key, step + sign * d).equals(digits))
					return sign * d * STEP_SECONDS;
		return 0;
	}

	static String code(byte[] key, long step) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key, "HmacSHA1"));
			byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
			int o = h[h.length - 1] & 0xf;
			int v = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
			return String.format("%06d", v % 1_000_000);
		} catch (GeneralSecurityException e) {
			throw new InternalError(e);
		}
	}

	private static byte[] decode(String base32) {
		String s = base32.toUpperCase(Locale.ROOT).replace("=", "");
		ByteBuffer out = ByteBuffer.allocate(s.length() * 5 / 8);
		long buffer = 0;
		int bits = 0;
		for (char c : s.toCharArray()) {
			buffer = (buffer << 5) | BASE32.indexOf(c);
			bits += 5;
			if (bits >= 8) {
				out.put((byte) (buffer >> (bits - 8)));
				bits -= 8;
			}
		}
		return Arrays.copyOf(out.array(), out.position());
	}

	/**
	 * Sets up an authenticator app and makes new recovery codes.
	 *
	 * @param step the time step of the code that confirmed the setup
	 * @return the recovery codes
	 * @throws SQLException on a database failure
	 */
	public String[] setTotp(long uid, String secret, String issuer, String account, long step) throws SQLException {
		String[] codes = newCodes();
		update(uid, "totp_secret=?,totp_issuer=?,totp_account=?,totp_last_step=?,totp_offset=0,recovery_codes=?", secret, issuer,
				account, step, hashes(codes));
		return codes;
	}

	/**
	 * Checks a code of the user's authenticator app; a time step is accepted once.
	 *
	 * @param now the time in milliseconds since the epoch
	 * @return whether the code is accepted; false also when no app is set up
	 * @throws SQLException on a database failure
	 */
	public synchronized boolean acceptCode(long uid, String code, long now) throws SQLException {
		String secret;
		long last;
		try (Connection con = connections.open()) {
			UserTables.ensure(con);
			try (PreparedStatement ps = con.prepareStatement("SELECT totp_secret,totp_last_step FROM IZS.USER_MFA WHERE uid=?")) {
				ps.setLong(1, uid);
				try (ResultSet rs = ps.executeQuery()) {
					if (!rs.next() || rs.getString(1) == null) {
						con.commit();
						return false;
					}
					secret = rs.getString(1);
					last = rs.getLong(2);
				}
			}
			con.commit();
		}
		long step = stepOf(secret, code, now);
		if (step < 0 || step <= last)
			return false;
		update(uid, "totp_last_step=?,totp_offset=?", step, (int) (step - now / 1000 / STEP_SECONDS) * STEP_SECONDS);
		return true;
	}

	/**
	 * Deletes the user's authenticator app, and the recovery codes when no passkey is a second
	 * factor.
	 *
	 * @throws SQLException on a database failure
	 */
	public void removeTotp(long uid) throws SQLException {
		update(uid, "totp_secret=NULL,totp_issuer=NULL,totp_account=NULL,recovery_codes=CASE WHEN passkey_factor THEN"
				+ " recovery_codes ELSE NULL END");
	}

	/**
	 * Makes a passkey a second factor of the user, or not.
	 *
	 * @return the new recovery codes when none were left, else none
	 * @throws SQLException on a database failure
	 */
	public String[] setPasskeyFactor(long uid, boolean on) throws SQLException {
		if (on && get(uid).recoveryCodes() == 0)
		{
			String[] codes = newCodes();
			update(uid, "passkey_factor=TRUE,recovery_codes=?", hashes(codes));
			return codes;
		}
		update(uid, "passkey_factor=?", on);
		return new String[0];
	}

	/**
	 * Replaces the recovery codes of the user.
	 *
	 * @return the new codes
	 * @throws SQLException on a database failure
	 */
	public String[] newRecoveryCodes(long uid) throws SQLException {
		String[] codes = newCodes();
		update(uid, "recovery_codes=?", hashes(codes));
		return codes;
	}

	/**
	 * Uses up a recovery code of the user.
	 *
	 * @return whether the code was an unused one
	 * @throws SQLException on a database failure
	 */
	public synchronized boolean useRecoveryCode(long uid, String code) throws SQLException {
		String hash = hash(code.replaceAll("[\\s-]", "").toLowerCase(Locale.ROOT));
		try (Connection con = connections.open()) {
			UserTables.ensure(con);
			List<String> codes;
			try (PreparedStatement ps = con.prepareStatement("SELECT recovery_codes FROM IZS.USER_MFA WHERE uid=?")) {
				ps.setLong(1, uid);
				try (ResultSet rs = ps.executeQuery()) {
					codes = rs.next() ? codes(rs.getString(1)) : new ArrayList<>();
				}
			}
			if (!codes.remove(hash)) {
				con.commit();
				return false;
			}
			try (PreparedStatement ps = con.prepareStatement("UPDATE IZS.USER_MFA SET recovery_codes=? WHERE uid=?")) {
				ps.setString(1, String.join(",", codes));
				ps.setLong(2, uid);
				ps.executeUpdate();
			}
			con.commit();
			return true;
		}
	}

	/**
	 * Sets the method asked first.
	 *
	 * @throws SQLException on a database failure
	 */
	public void setPreferred(long uid, String method) throws SQLException {
		update(uid, "preferred=?", method);
	}

	private String[] newCodes() {
		String[] codes = new String[RECOVERY_CODES];
		for (int i = 0; i < codes.length; i++) {
			StringBuilder sb = new StringBuilder();
			for (int j = 0; j < 10; j++)
				sb.append(BASE32.charAt(random.nextInt(32)));
			codes[i] = sb.toString().toLowerCase(Locale.ROOT);
			codes[i] = codes[i].substring(0, 5) + "-" + codes[i].substring(5);
		}
		return codes;
	}

	private static String hashes(String[] codes) {
		StringBuilder sb = new StringBuilder();
		for (String c : codes)
			sb.append(sb.isEmpty() ? "" : ",").append(hash(c.replace("-", "")));
		return sb.toString();
	}

	private static String hash(String code) {
		try {
			return Base64.getUrlEncoder().withoutPadding()
					.encodeToString(MessageDigest.getInstance("SHA-256").digest(code.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new InternalError(e);
		}
	}
}
