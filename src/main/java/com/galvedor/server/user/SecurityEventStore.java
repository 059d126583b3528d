package com.galvedor.server.user;

import com.galvedor.security.SecurityEventKind;
import com.galvedor.security.SecuritySeverity;
import com.galvedor.server.push.engine.store.ConnectionSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The security events in the table IZS.SECURITY_EVENTS.
 */
public final class SecurityEventStore {

	/**
	 * A security event.
	 *
	 * @param time the time in milliseconds since the epoch
	 * @param severity the severity
	 * @param kind the kind
	 * @param uid the user, null for none
	 * @param userName the user name, may be null
	 * @param appID the application, may be null
	 * @param deviceID the device, may be null
	 * @param address the client address, may be null
	 * @param place the place of the address, may be null
	 * @param text what happened
	 */
	public record Event(long time, SecuritySeverity severity, SecurityEventKind kind, Long uid, String userName,
			String appID, String deviceID, String address, String place, String text) {
	}

	private final ConnectionSource connections;

	/**
	 * @param connections the connections of the server database
	 */
	public SecurityEventStore(ConnectionSource connections) {
		this.connections = Objects.requireNonNull(connections, "connections");
	}

	/**
	 * Writes an event.
	 *
	 * @param ev the event
	 * @throws SQLException on a database failure
	 */
	public void write(Event ev) throws SQLException {
		try (Connection con = connections.open()) {
			UserTables.ensure(con);
			try (PreparedStatement ps = con.prepareStatement("INSERT INTO IZS.SECURITY_EVENTS (logged,severity,kind,uid,user_name,"
					+ "app_id,device_id,address,place,message) VALUES (?,?,?,?,?,?,?,?,?,?)")) {
				ps.setLong(1, ev.time());
				ps.setString(2, ev.severity().name());
				ps.setString(3, ev.kind().name());
				if (ev.uid() != null)
					ps.setLong(4, ev.uid());
				else
					ps.setNull(4, Types.BIGINT);
				ps.setString(5, ev.userName());
				ps.setString(6, ev.appID());
				ps.setString(7, ev.deviceID());
				ps.setString(8, ev.address());
				ps.setString(9, ev.place());
				String text = ev.text();
				ps.setString(10, text.length() > 2000 ? text.substring(0, 2000) : text);
				ps.executeUpdate();
			}
			con.commit();
		}
	}

	/**
	 * @param uid the user, null for the events of all users
	 * @param atLeast the lowest severity, null for all
	 * @param max the most events listed
	 * @return the events, the latest first
	 * @throws SQLException on a database failure
	 */
	public List<Event> list(Long uid, SecuritySeverity atLeast, int max) throws SQLException {
		List<Event> list = new ArrayList<>();
		try (Connection con = connections.open()) {
			UserTables.ensure(con);
			try (PreparedStatement ps = con.prepareStatement("SELECT logged,severity,kind,uid,user_name,app_id,device_id,address,place,"
					+ "message FROM IZS.SECURITY_EVENTS" + (uid != null ? " WHERE uid=?" : "") + " ORDER BY logged DESC,id DESC")) {
				if (uid != null)
					ps.setLong(1, uid);
				try (ResultSet rs = ps.executeQuery()) {
					while (list.size() < max && rs.next()) {
						SecuritySeverity severity = SecuritySeverity.valueOf(rs.getString(2));
						if (atLeast != null && severity.compareTo(atLeast) < 0)
							continue;
						long user = rs.getLong(4);
						Long uidValue = rs.wasNull() ? null : user;
						list.add(new Event(rs.getLong(1), severity, SecurityEventKind.valueOf(rs.getString(3)),
								uidValue, rs.getString(5), rs.getString(6), rs.getString(7), rs.getString(8),
								rs.getString(9), rs.getString(10)));
					}
				}
			}
			con.commit();
		}
		return list;
	}

	/**
	 * Deletes the events older than the retention.
	 *
	 * @param retainDays the days kept
	 * @return the events deleted
	 * @throws SQLException on a database failure
	 */
	public int purge(int retainDays) throws SQLException {
		try (Connection con = connections.open()) {
			UserTables.ensure(con);
			try (PreparedStatement ps = con.prepareStatement("DELETE FROM IZS.SECURITY_EVENTS WHERE logged<?")) {
				ps.setLong(1, System.currentTimeMillis() - retainDays * 86_400_000L);
				int n = ps.executeUpdate();
				con.commit();
				return n;
			}
		}
	}
}
