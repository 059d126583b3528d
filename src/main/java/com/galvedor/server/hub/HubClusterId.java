package com.galvedor.server.hub;

import com.galvedor.ILog;
import com.galvedor.server.db.DBUtilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

/**
 * The <b>shared-DB identity</b> of a hub: a UUID which is created once per
 * hub name in {@code HUB.CLUSTER} on the shared database and read back by
 * every member.
 * <p>
 * A member without a readable shared DB (a local-DB member) has <b>no
 * shared-DB identity</b>: {@link #read(String)} gives {@code null} there.
 */
public final class HubClusterId
{
	/** the hub-global table which carries the shared-DB identity */
	public static final String TABLE = "HUB.CLUSTER";

	/** SQLSTATE of a uniqueness violation of the PK {@code hub_name} */
	public static final String UNIQUE_VIOLATION = "23505";

	/** the same SQLSTATE of a uniqueness violation (MySQL) */
	public static final String UNIQUE_VIOLATION_MYSQL = "23000";

	private HubClusterId()
	{
	}

	/**
	 * The shared-DB identity of the hub {@code hubName} from the pooled
	 * connection: {@code null} when there is none yet or none can be read.
	 * 
	 * @param hubName name of the hub
	 * @return shared-DB identity; {@code null} if unreadable or not yet anchored
	 */
	public static String read(String hubName)
	{
		// A null hub name gives null without taking a connection from the pool.
		if (hubName == null)
			return null;
		// a missing shared DB is normal here (a local-DB member): only a FINE notice
		try (Connection c = DBUtilities.getPooledConnection())
		{
			return read(c, hubName);
		}
		catch (SQLException e)
		{
			// Only the SQLSTATE is logged. A local-DB member lands here on every call, so this
			// stays at FINE.
			ILog.FINE(HubClusterId.class, "Hub '" + hubName
					+ "': no shared-DB identity is readable (" + e.getSQLState() + "): a local-DB member");
			return null;
		}
	}

	/**
	 * Reads the shared-DB identity from an open connection.
	 * 
	 * @param c database connection
	 * @param hubName name of the hub
	 * @return shared-DB identity; {@code null} if not yet anchored
	 * @throws SQLException database error when reading
	 */
	public static String read(Connection c, String hubName) throws SQLException
	{
		try (PreparedStatement st = c.prepareStatement("SELECT cluster_uuid FROM " + TABLE
				+ " WHERE hub_name=?"))
		{
			st.setString(1, hubName);
			try (ResultSet rs = st.executeQuery())
			{
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	/**
	 * Anchors the hub {@code hubName} on the shared DB (create-or-read) from
	 * the pooled connection. A race with a second, simultaneous first member
	 * is settled by the uniqueness violation and a re-read to a single UUID.
	 * 
	 * @param hubName name of the hub
	 * @return shared-DB identity: own or that of the concurrently arisen hub
	 * @throws SQLException database error when anchoring
	 */
	public static String ensure(String hubName) throws SQLException
	{
		try (Connection c = DBUtilities.getPooledConnection())
		{
			return ensure(c, hubName);
		}
	}

	/**
	 * Anchors the hub {@code hubName} on the shared DB (create-or-read)
	 * <b>from an open connection</b>: the INSERT is committed, or rolled back
	 * on failure.
	 * 
	 * @param c shared-DB connection
	 * @param hubName name of the hub
	 * @return shared-DB identity: own or that of the concurrently arisen hub
	 * @throws SQLException database error when anchoring
	 */
	public static String ensure(Connection c, String hubName) throws SQLException
	{
		// Read first, so that a hub which is already anchored never gets a second INSERT. This is
		// the path every member after the first one takes.
		String existing = read(c, hubName);
		if (existing != null)
			return existing;

		// A new random UUID for each attempt. It is only returned if its INSERT commits.
		String uuid = UUID.randomUUID().toString();
		try
		{
			try (PreparedStatement st = c.prepareStatement("INSERT INTO " + TABLE
					+ " (hub_name,cluster_uuid,created) VALUES (?,?,?)"))
			{
				st.setString(1, hubName);
				st.setString(2, uuid);
				st.setLong(3, System.currentTimeMillis());
				st.executeUpdate();
			}
			// The commit makes the row visible to the other members before its UUID is returned.
			c.commit();
			ILog.INFO(HubClusterId.class, "Hub '" + hubName
					+ "': the shared-DB identity " + uuid + " was created in " + TABLE);
			return uuid;
		}
		catch (SQLException e)
		{
			// Roll back before the re-read. On databases which abort a transaction after an error,
			// the SELECT on this connection would fail otherwise.
			c.rollback();
			// a uniqueness violation: a simultaneous first member has anchored first
			String state = e.getSQLState();
			if (UNIQUE_VIOLATION.equals(state) || UNIQUE_VIOLATION_MYSQL.equals(state))
			{
				// The winner's UUID is returned, so both racing members end with the same
				// identity.
				String raced = read(c, hubName);
				if (raced != null)
					return raced;
			}
			// Any other failure is rethrown, as is a uniqueness violation whose row still cannot
			// be read.
			throw e;
		}
	}
}
