package com.galvedor.server.user;

import com.galvedor.server.push.engine.store.ConnectionSource;
import com.galvedor.user.FailedSignInInfo;
import com.galvedor.user.FailedSignInStep;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * The failed sign-ins in the table IZS.FAILED_SIGNINS, with the mail that told of each: an attempt
 * without a mail kind is pending.
 */
public final class FailedSignInStore {

	/**
	 * A failed sign-in.
	 *
	 * @param id the ID, 0 before it is written
	 * @param uid the user
	 * @param time the time in milliseconds since the epoch
	 * @param step the step that failed
	 * @param afterPassword whether the password was right
	 * @param urgent whether its mail is a warning, mailed at once
	 * @param appID the application, may be null
	 * @param deviceName the name of the device, may be null
	 * @param address the client address, may be null
	 * @param place the place of the address, may be null
	 * @param mailKind the mail that told of it (NOTICE, BATCH, WARNING, SUMMARY or NONE), null while
	 *        pending
	 * @param mailedAt the time of that mail, null while pending
	 * @param details the server's side of the attempt
	 */
	public record Attempt(long id, long uid, long time, FailedSignInStep step, boolean afterPassword, boolean urgent,
			String appID, String deviceName, String address, String place, String mailKind, Long mailedAt,
			AttemptDetails details) {

		/**
		 * @return the attempt as shown to the owner
		 */
		public FailedSignInInfo toInfo() {
			return new FailedSignInInfo(time, step, afterPassword, address, place, deviceName,
					mailKind != null && !"NONE".equals(mailKind));
		}
	}

	private static final String COLUMNS = "id,uid,failed_at,step,after_password,urgent,app_id,device_name,address,place,"
			+ "mail_kind,mailed_at,server,build";

	private final ConnectionSource connections;

	/**
	 * @param connections the connections of the server database
	 */
	public FailedSignInStore(ConnectionSource connections) {
		this.connections = Objects.requireNonNull(connections, "connections");
	}

	/**
	 * Writes a new attempt.
	 *
	 * @param a the attempt, its ID is ignored
	 * @return the attempt with its ID, null if it was not kept
	 * @throws SQLException on a database failure
	 */
	public Attempt write(Attempt a) throws SQLException {
		try (Connection con = connections.open()) {
			UserTables.ensure(con);
			try (PreparedStatement ps = con.prepareStatement("INSERT INTO IZS.FAILED_SIGNINS (uid,failed_at,step,after_password,"
					+ "urgent,app_id,device_name,address,place,mail_kind,mailed_at,server,build) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)",
					Statement.RETURN_GENERATED_KEYS)) {
				ps.setLong(1, a.uid());
				ps.setLong(2, a.time());
				ps.setInt(3, a.step().ordinal());
				ps.setBoolean(4, a.afterPassword());
				ps.setBoolean(5, a.urgent());
				ps.setString(6, a.appID());
				ps.setString(7, a.deviceName());
				ps.setString(8, a.address());
				ps.setString(9, a.place());
				ps.setString(10, a.mailKind());
				if (a.mailedAt() != null)
					ps.setLong(11, a.mailedAt());
				else
					ps.setNull(11, Types.BIGINT);
				ps.setString(12, a.details() != null ? a.details().server() : null);
				ps.setString(13, a.details() != null ? a.details().build() : null);
				long id = 0;
				if (ps.executeUpdate() == 1) {
					try (ResultSet rs = ps.getGeneratedKeys()) {
						if (rs.next())
							id = rs.getLong(1);
					}
				}
				con.commit();
				return id != 0 ? new Attempt(id, a.uid(), a.time(), a.step(), a.afterPassword(), a.urgent(), a.appID(),
						a.deviceName(), a.address(), a.place(), a.mailKind(), a.mailedAt(), a.details()) : null;
			}
		}
	}

	/**
	 * Marks attempts as told of by a mail.
	 *
	 * @param ids the attempts
	 * @param kind the mail (NOTICE, BATCH, WARNING, SUMMARY or NONE)
	 * @param now the time of the mail
	 * @throws SQLException on a database failure
	 */
	public void markMailed(List<Long> ids, String kind, long now) throws SQLException {
		if (ids.isEmpty())
			return;
		try (Connection con = connections.open()) {
			UserTables.ensure(con);
			try (PreparedStatement ps = con.prepareStatement("UPDATE IZS.FAILED_SIGNINS SET mail_kind=?,mailed_at=? WHERE id=?")) {
				for (long id : ids) {
					ps.setString(1, kind);
					ps.setLong(2, now);
					ps.setLong(3, id);
					ps.executeUpdate();
				}
			}
			con.commit();
		}
	}

	/**
	 * @param uid the user
	 * @param since the earliest time
	 * @param kind the mail
	 * @return the times of the mails of that kind since then, the earliest first
	 * @throws SQLException on a database failure
	 */
	public List<Long> mailedSince(long uid, long since, String kind) throws SQLException {
		List<Long> times = new ArrayList<>();
		try (Connection con = connections.open()) {
			UserTables.ensure(con);
			try (PreparedStatement ps = con.prepareStatement("SELECT mailed_at FROM IZS.FAILED_SIGNINS WHERE uid=? AND mail_kind=?"
					+ " AND mailed_at>=? ORDER BY mailed_at")) {
				ps.setLong(1, uid);
				ps.setString(2, kind);
				ps.setLong(3, since);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next())
						times.add(rs.getLong(1));
				}
			}
			con.commit();
		}
		return times;
	}

	/**
	 * @param uid the user
	 * @param kinds the mails
	 * @return the time of the last mail of the kinds, {@link Long#MIN_VALUE} for none
	 * @throws SQLException on a database failure
	 */
	public long lastMailedAt(long uid, String... kinds) throws SQLException {
		long last = Long.MIN_VALUE;
		try (Connection con = connections.open()) {
			UserTables.ensure(con);
			try (PreparedStatement ps = con.prepareStatement("SELECT MAX(mailed_at) FROM IZS.FAILED_SIGNINS WHERE uid=? AND mail_kind=?")) {
				for (String kind : kinds) {
					ps.setLong(1, uid);
					ps.setString(2, kind);
					try (ResultSet rs = ps.executeQuery()) {
						if (rs.next()) {
							long at = rs.getLong(1);
							if (!rs.wasNull())
								last = Math.max(last, at);
						}
					}
				}
			}
			con.commit();
		}
		return last;
	}

	/**
	 * @param uid the user
	 * @param urgent whether the urgent attempts are asked for, else the others
	 * @return the attempts no mail told of yet, the earliest first
	 * @throws SQLException on a database failure
	 */
	public List<Attempt> pending(long uid, boolean urgent) throws SQLException {
		try (Connection con = connections.open()) {
			UserTables.ensure(con);
			try (PreparedStatement ps = con.prepareStatement("SELECT " + COLUMNS + " FROM IZS.FAILED_SIGNINS WHERE uid=? AND urgent=?"
					+ " AND mail_kind IS NULL ORDER BY failed_at,id")) {
				ps.setLong(1, uid);
				ps.setBoolean(2, urgent);
				return read(con, ps, Integer.MAX_VALUE);
			}
		}
	}

	/**
	 * @return the users with attempts no mail told of yet
	 * @throws SQLException on a database failure
	 */
	public List<Long> pendingUsers() throws SQLException {
		List<Long> uids = new ArrayList<>();
		try (Connection con = connections.open()) {
			UserTables.ensure(con);
			try (PreparedStatement ps = con.prepareStatement("SELECT DISTINCT uid FROM IZS.FAILED_SIGNINS WHERE mail_kind IS NULL");
					ResultSet rs = ps.executeQuery()) {
				while (rs.next())
					uids.add(rs.getLong(1));
			}
			con.commit();
		}
		return uids;
	}

	/**
	 * @param uid the user
	 * @param limit the most attempts listed
	 * @return the attempts of the user, the latest first
	 * @throws SQLException on a database failure
	 */
	public List<Attempt> list(long uid, int limit) throws SQLException {
		try (Connection con = connections.open()) {
			UserTables.ensure(con);
			try (PreparedStatement ps = con.prepareStatement("SELECT " + COLUMNS + " FROM IZS.FAILED_SIGNINS WHERE uid=?"
					+ " ORDER BY failed_at DESC,id DESC")) {
				ps.setLong(1, uid);
				return read(con, ps, limit);
			}
		}
	}

	private static List<Attempt> read(Connection con, PreparedStatement ps, int limit) throws SQLException {
		List<Attempt> list = new ArrayList<>();
		try (ResultSet rs = ps.executeQuery()) {
			while (list.size() < limit && rs.next()) {
				long mailedAt = rs.getLong(12);
				Long mailed = rs.wasNull() ? null : mailedAt;
				list.add(new Attempt(rs.getLong(1), rs.getLong(2), rs.getLong(3), FailedSignInStep.values()[rs.getInt(4)],
						rs.getBoolean(5), rs.getBoolean(6), rs.getString(7), rs.getString(8), rs.getString(9),
						rs.getString(10), rs.getString(11), mailed, new AttemptDetails(rs.getString(13), rs.getString(14))));
			}
		}
		con.commit();
		return Collections.unmodifiableList(list);
	}

	/**
	 * Deletes the attempts of a user.
	 *
	 * @param uid the user
	 * @return the attempts deleted
	 * @throws SQLException on a database failure
	 */
	public int clear(long uid) throws SQLException {
		try (Connection con = connections.open()) {
			UserTables.ensure(con);
			try (PreparedStatement ps = con.prepareStatement("DELETE FROM IZS.FAILED_SIGNINS WHERE uid=?")) {
				ps.setLong(1, uid);
				int n = ps.executeUpdate();
				con.commit();
				return n;
			}
		}
	}

	/**
	 * Deletes the attempts older than the retention.
	 *
	 * @param retainDays the days kept
	 * @return the attempts deleted
	 * @throws SQLException on a database failure
	 */
	public int purge(int retainDays) throws SQLException {
		try (Connection con = connections.open()) {
			UserTables.ensure(con);
			try (PreparedStatement ps = con.prepareStatement("DELETE FROM IZS.FAILED_SIGNINS WHERE failed_at<?")) {
				ps.setLong(1, System.currentTimeMillis() - retainDays * 86_400_000L);
				int n = ps.executeUpdate();
				con.commit();
				return n;
			}
		}
	}
}
