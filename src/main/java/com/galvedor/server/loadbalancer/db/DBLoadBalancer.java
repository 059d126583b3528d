package com.galvedor.server.loadbalancer.db;

import com.galvedor.ILog;
import com.galvedor.server.db.DBUtilities;
import com.galvedor.server.loadbalancer.LoadBalancerHandler;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * The hub tables of the principal's database, schema HUB: the hubs'
 * shared-DB identities ({@code HUB.CLUSTER}) and the admitted members
 * ({@code HUB.MEMBERS}).
 */
public final class DBLoadBalancer {

  /** The schema of the hub tables. */
  public static final String SCHEMA = "HUB";

  /** The table of the members, created last. */
  public static final String MEMBERS_TABLE = "MEMBERS";

  /** The script creating the tables, in the folder of this class. */
  private static final String SCRIPT = "createHubTables.sql";

  private DBLoadBalancer() {
  }

  /**
   * Creates the hub tables unless they exist.
   *
   * @return whether the tables were created by this call.
   * @throws SQLException on a database failure.
   */
  public static synchronized boolean createTables() throws SQLException {
    try (Connection c = DBUtilities.getPooledConnection()) {
      if (DBUtilities.isTableCreated(c, SCHEMA, MEMBERS_TABLE))
        return false;
      final InputStream in = DBLoadBalancer.class.getResourceAsStream(SCRIPT);
      if (in == null)
        throw new SQLException("Failed opening \"" + SCRIPT + "\"");
      ILog.INFO(DBLoadBalancer.class, "Creating the hub tables from SQL file " + SCRIPT);
      DBUtilities.createTables(c, in);
      c.commit();
      return true;
    }
  }

  /**
   * Records a member of a hub: its registration, last report and whether it
   * is connected.
   *
   * @param hubName the hub's name.
   * @param entry the member's entry.
   * @param connected whether the member's connection is up.
   * @throws SQLException on a database failure.
   */
  public static void recordMember(final String hubName,
      final LoadBalancerHandler.Entry entry, final boolean connected)
      throws SQLException {
    try (Connection c = DBUtilities.getPooledConnection()) {
      int updated;
      try (PreparedStatement st = c.prepareStatement("UPDATE " + SCHEMA + "."
          + MEMBERS_TABLE + " SET run_id=?, url=?, build=?, apps=?, rtt=?,"
          + " connected=?, registered=?, last_seen=? WHERE hub_name=? AND member_id=?")) {
        setMember(st, entry, connected, 1);
        st.setString(9, hubName);
        st.setString(10, entry.id);
        updated = st.executeUpdate();
      }
      if (updated == 0)
        try (PreparedStatement st = c.prepareStatement("INSERT INTO " + SCHEMA
            + "." + MEMBERS_TABLE + " (hub_name, member_id, run_id, url, build,"
            + " apps, rtt, connected, registered, last_seen) VALUES (?,?,?,?,?,?,?,?,?,?)")) {
          st.setString(1, hubName);
          st.setString(2, entry.id);
          setMember(st, entry, connected, 3);
          st.executeUpdate();
        }
      c.commit();
    }
  }

  /** sets the member's eight values from parameter {@code first} on */
  private static void setMember(final PreparedStatement st,
      final LoadBalancerHandler.Entry entry, final boolean connected,
      final int first) throws SQLException {
    st.setString(first, entry.run);
    st.setString(first + 1, entry.url);
    st.setString(first + 2, entry.build);
    st.setString(first + 3, String.join(",", entry.apps));
    st.setLong(first + 4, entry.getRTT());
    st.setBoolean(first + 5, connected);
    st.setLong(first + 6, entry.registered);
    st.setLong(first + 7, entry.getLastSeen());
  }

}
