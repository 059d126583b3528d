package com.galvedor.server.loadbalancer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A permit-everything {@link IHubLicence} recording the logins held by
 * {@code (cluster, user)}. The member a login comes from is not part of the
 * tally.
 *
 * <p>It never denies anything and verifies nothing: {@link #verifyMember}
 * always answers {@code null}.
 *
 * <h3>Pool semantics</h3>
 * <p>The count keys on the ({@code cluster}, {@code user}) pair: one user across
 * two members counts once, two distinct users count twice; accounts signed into
 * different clusters never share a pool.
 *
 * <h3>Balance</h3>
 * <p>A replayed login ({@code replayed == true}) is not counted, so the tally
 * only grows on a first login. A release decrements and drops the user when
 * its count reaches zero; a release for a pair never counted is a no-op.
 */
public final class AllowAllHubLicence implements IHubLicence {

  /**
   * No server limit: the maximum is {@link Integer#MAX_VALUE}.
   */
  public AllowAllHubLicence() {
    this(Integer.MAX_VALUE);
  }

  /**
   * @param maxServers the value returned by {@link #getMaxServers()}.
   */
  public AllowAllHubLicence(final int maxServers) {
    this.maxServers = maxServers;
  }

  private final int maxServers;

  /**
   * Outer key is the cluster id, inner key the user id, and the value is that user's login count
   * summed over all members. ConcurrentHashMap rejects null keys, so a null clusterId or userId
   * lookup throws NullPointerException.
   */
  private final Map<String, Map<Long, AtomicInteger>> loginCounts = new ConcurrentHashMap<>();

  /**
   * {@inheritDoc}
   *
   * @return {@code null}, always.
   */
  @Override
  public MemberLicence verifyMember(
      final String adminKeyHash,
      final byte[] memberToken,
      final byte[] signature,
      final String adminFingerprint,
      final byte[] signedData) {
    return null;
  }

  /** {@inheritDoc} */
  @Override
  public int getMaxServers() {
    return maxServers;
  }

  /**
   * {@inheritDoc}
   *
   * @return {@link LoginVerdict#ALLOW} unconditionally; only the tally moves.
   */
  @Override
  public LoginVerdict onLogin(
      final String memberId,
      final long userId,
      final String clusterId,
      final boolean replayed) {
    // Only first logins count. For example, two first logins of user 7 in cluster "a" give a count
    // of 2, and one release brings it to 1, so user 7 is still counted by getUserCount("a").
    if (!replayed)
      loginCounts
          .computeIfAbsent(clusterId, kclusterId -> new ConcurrentHashMap<>())
          .computeIfAbsent(userId, kuserId -> new AtomicInteger())
          .incrementAndGet();
    return LoginVerdict.ALLOW;
  }

  /** {@inheritDoc} */
  @Override
  public void onRelease(
      final String memberId,
      final long userId, final String clusterId) {
    final Map<Long, AtomicInteger> users = loginCounts.get(clusterId);
    if (users == null) return;
    final AtomicInteger count = users.get(userId);
    // The user is dropped at zero or below, so getUserCount counts only users with at least one
    // held login. An unknown user is a no-op.
    if (count != null && count.decrementAndGet() <= 0) {
      users.remove(userId);
    }
  }

  /**
   * The distinct users currently held for {@code clusterId}.
   *
   * @param clusterId the pool to count.
   *
   * @return the number of distinct users held for {@code clusterId}; {@code 0}
   *         if none is held.
   */
  public int getUserCount(final String clusterId) {
    final Map<Long, AtomicInteger> users = loginCounts.get(clusterId);
    // An unknown cluster reports 0. A cluster whose users were all released keeps an empty inner
    // map and also reports 0.
    return users != null ? users.size() : 0;
  }

}
