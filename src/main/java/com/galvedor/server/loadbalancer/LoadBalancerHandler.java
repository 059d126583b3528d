package com.galvedor.server.loadbalancer;

import com.galvedor.ILog;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ByteArrayProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.server.hub.HubClusterKey;
import com.galvedor.server.hub.HubDefinition;
import com.galvedor.server.hub.HubServerProp;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * The principal's member table: admits the members registering on their
 * {@link IMemberConnection connections}, keeps their reports and link quality,
 * records them in the database and hands the table out to every member.
 */
public final class LoadBalancerHandler {

  /**
   * The principal's own facts a registration is compared with.
   *
   * @param build the program build.
   * @param clusterId the hub's shared-DB identity, or {@code null}.
   * @param keyFingerprint the active server key fingerprint, or {@code null}.
   * @param development whether the principal runs in development mode: a
   *          member of another build is then admitted with a warning.
   */
  public record Facts(String build, String clusterId, String keyFingerprint,
      boolean development) {
  }

  /**
   * The answer to a registration.
   *
   * @param ok whether the member is admitted.
   * @param entry the member's entry when admitted.
   * @param reason the refusal reason ({@link HubServerProp#P_REASON}) when
   *          refused.
   * @param warnings the differences the member is admitted with.
   */
  public record Verdict(boolean ok, Entry entry, String reason,
      List<String> warnings) {

    static Verdict refused(final String reason) {
      return new Verdict(false, null, reason, List.of());
    }
  }

  /**
   * The principal's side of a member's connection.
   */
  public interface IMemberConnection {

    /** For the diagnostics around the connection. */
    String getRemoteDescription();

    /** Closes the connection, logging the reason. */
    void closeConnection(String reason);

    /** Sends the member table to the member. */
    void sendMembers(PropCnr members);
  }

  /**
   * Records a member's entry, in the database in production.
   */
  @FunctionalInterface
  public interface IRecorder {

    /**
     * @param hubName the hub's name.
     * @param entry the member's entry.
     * @param connected {@code false} when the member's connection has ended.
     */
    void recordMember(String hubName, Entry entry, boolean connected)
        throws SQLException;
  }

  /**
   * An admitted member.
   */
  public static final class Entry {

    /** The member ID. */
    public final String id;

    /** The run ID of the member's registration. */
    public final String run;

    /** The member's URL, from its registration. */
    public final String url;

    /** The member's build. */
    public final String build;

    /** The IDs of the applications the member runs. */
    public final List<String> apps;

    /** The time of the registration. */
    public final long registered;

    /** The connection the member registered on. */
    final IMemberConnection connection;

    /** The round-trip time the member reported, -1 until its first report. */
    volatile long rtt = -1;

    /** The round-trip time measured by the principal, -1 until the first. */
    volatile long rttm = -1;

    /** The time of the last report or heart beat. */
    volatile long lastSeen;

    Entry(final String id, final String run, final String url,
        final String build, final List<String> apps,
        final IMemberConnection connection) {
      this.id = id;
      this.run = run;
      this.url = url;
      this.build = build;
      this.apps = apps;
      this.connection = connection;
      this.registered = this.lastSeen = System.currentTimeMillis();
    }

    /** @return the round-trip time the member reported, -1 if none yet. */
    public long getRTT() {
      return rtt;
    }

    /** @return the time of the last report or heart beat. */
    public long getLastSeen() {
      return lastSeen;
    }
  }

  private final HubDefinition definition;

  private final HubClusterKey key;

  private final IHubLicence licence;

  private final Supplier<Facts> facts;

  private final IRecorder recorder;

  /** The admitted members by ID. */
  private final Map<String, Entry> members = new ConcurrentHashMap<>();

  /**
   * @param definition the principal's hub definition.
   * @param key the hub's cluster key, {@code null}: every registration is
   *          refused.
   * @param licence the hub licence.
   * @param facts the principal's facts, asked at every registration.
   * @param recorder records the members.
   */
  public LoadBalancerHandler(final HubDefinition definition,
      final HubClusterKey key, final IHubLicence licence,
      final Supplier<Facts> facts, final IRecorder recorder) {
    this.definition = definition;
    this.key = key;
    this.licence = licence;
    this.facts = facts;
    this.recorder = recorder;
  }

  /**
   * Checks the REGISTER of a member against the challenge of its connection
   * and admits it into the table. A member registering again replaces its
   * previous connection, which is closed.
   *
   * @param connection the member's connection.
   * @param challenge the challenge sent on the connection.
   * @param cnr the REGISTER parameters.
   * @return the verdict.
   */
  public Verdict register(final IMemberConnection connection,
      final byte[] challenge, final PropCnr cnr) {
    final String from = connection.getRemoteDescription();
    if (cnr == null
        || cnr.getInt(HubServerProp.P_WIRE, -1) != HubServerProp.WIRE_VERSION)
      return refuse(from, null, HubServerProp.REASON_WIRE);
    final String id = cnr.getString(HubServerProp.P_MEMBER);
    final String run = cnr.getString(HubServerProp.P_RUN, "");
    if (id == null || definition.isStandalone()
        || definition.getMembers().stream().noneMatch(m -> m.id().equals(id)))
      return refuse(from, id, HubServerProp.REASON_UNKNOWN_MEMBER);
    final ByteArrayProp cred = cnr.getProp(Atom.get(HubServerProp.P_CRED),
        ByteArrayProp.class, false);
    if (key == null || cred == null
        || !key.verify(challenge, id, run, cred.getByteArray()))
      return refuse(from, id, HubServerProp.REASON_AUTH);

    final Facts own = facts.get();
    final List<String> warnings = new ArrayList<>();
    final String build = cnr.getString(HubServerProp.P_BUILD, "");
    if (!build.equals(own.build())) {
      if (!own.development())
        return refuse(from, id, HubServerProp.REASON_BUILD);
      warnings.add(HubServerProp.REASON_BUILD);
    }
    if (differs(cnr.getString(HubServerProp.P_DEF),
        definition.getDefinitionHash()))
      warnings.add(HubServerProp.P_DEF);
    if (differs(cnr.getString(HubServerProp.P_DB), own.clusterId()))
      warnings.add(HubServerProp.P_DB);
    if (differs(cnr.getString(HubServerProp.P_KEYS), own.keyFingerprint()))
      warnings.add(HubServerProp.P_KEYS);

    final String apps = cnr.getString(HubServerProp.P_APPS, "");
    final Entry entry = new Entry(id, run,
        cnr.getString(HubServerProp.P_URL, ""), build,
        apps.isEmpty() ? List.of() : List.of(apps.split(",")), connection);
    final Entry previous;
    synchronized (members) {
      // the principal counts as one of the licenced servers
      final int servers = members.size() + (members.containsKey(id) ? 0 : 1) + 1;
      if (servers > licence.getMaxServers())
        return refuse(from, id, HubServerProp.REASON_SERVERS);
      previous = members.put(id, entry);
    }
    if (previous != null && previous.connection != connection)
      previous.connection.closeConnection("replaced by a new registration of the member");
    ILog.INFO(getClass(), "Hub member '" + id + "' (run " + run + ") from "
                          + from + " admitted"
                          + (warnings.isEmpty() ? "" : " with warnings: "
                                                      + String.join(",", warnings)));
    record(entry, true);
    sendMembersToAll();
    return new Verdict(true, entry, null, warnings);
  }

  /**
   * A REPORT of an admitted member: its round-trip time.
   *
   * @param connection the member's connection.
   * @param cnr the REPORT parameters.
   */
  public void onReport(final IMemberConnection connection, final PropCnr cnr) {
    final Entry entry = entryOf(connection);
    if (entry == null || cnr == null)
      return;
    entry.rtt = cnr.getLong(HubServerProp.P_RTT, -1);
    entry.lastSeen = System.currentTimeMillis();
    record(entry, true);
  }

  /**
   * A heart beat on an admitted member's connection.
   *
   * @param connection the member's connection.
   * @param beatMillis the round-trip time measured by the principal.
   */
  public void onHeartBeat(final IMemberConnection connection,
      final long beatMillis) {
    final Entry entry = entryOf(connection);
    if (entry == null)
      return;
    entry.rttm = beatMillis;
    entry.lastSeen = System.currentTimeMillis();
  }

  /**
   * The connection has ended: its member leaves the table, unless it
   * registered again on another connection.
   *
   * @param connection the ended connection.
   */
  public void onDisposed(final IMemberConnection connection) {
    final Entry entry = entryOf(connection);
    if (entry == null || !members.remove(entry.id, entry))
      return;
    ILog.INFO(getClass(), "Hub member '" + entry.id + "' left: its connection from "
                          + connection.getRemoteDescription() + " ended");
    record(entry, false);
    sendMembersToAll();
  }

  /**
   * @return the member table as handed out to the members: a {@code members}
   *         container with one container per member holding its url, build,
   *         apps, rtt and rttm.
   */
  public PropCnr buildMembersList() {
    final PropCnr list = new PropCnr(Atom.SYSTEM);
    final PropCnr table = new PropCnr(Atom.get(HubServerProp.P_MEMBERS));
    final Entry[] entries = members.values().toArray(new Entry[0]);
    Arrays.sort(entries, (a, b) -> a.id.compareTo(b.id));
    for (final Entry e : entries) {
      final PropCnr member = new PropCnr(Atom.get(e.id));
      member.setString(HubServerProp.P_URL, e.url);
      member.setString(HubServerProp.P_BUILD, e.build);
      member.setString(HubServerProp.P_APPS, String.join(",", e.apps));
      member.setLong(HubServerProp.P_RTT, e.rtt);
      member.setLong(HubServerProp.P_RTT_MEMBER, e.rttm);
      table.addProp2(member);
    }
    list.addProp2(table);
    return list;
  }

  private Verdict refuse(final String from, final String id,
      final String reason) {
    ILog.WARNING(getClass(), "Hub member '" + id + "' from " + from
                             + " refused: " + reason);
    return Verdict.refused(reason);
  }

  /** whether both are given and differ */
  private static boolean differs(final String member, final String own) {
    return member != null && !member.isEmpty() && own != null
           && !member.equals(own);
  }

  private Entry entryOf(final IMemberConnection connection) {
    for (final Entry e : members.values())
      if (e.connection == connection)
        return e;
    return null;
  }

  private void sendMembersToAll() {
    // each connection gets its own copy: a sent container belongs to its event
    for (final Entry e : members.values())
      e.connection.sendMembers(buildMembersList());
  }

  private void record(final Entry entry, final boolean connected) {
    try {
      recorder.recordMember(definition.getHubName(), entry, connected);
    } catch (final SQLException | RuntimeException e) {
      ILog.SEVERE(getClass(), "Hub member '" + entry.id
                              + "' could not be recorded in the database", e);
    }
  }

}
