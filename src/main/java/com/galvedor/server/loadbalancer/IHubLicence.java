package com.galvedor.server.loadbalancer;

/**
 * The licence of the hub: member verification, the number of servers, and the
 * accounting of logins and releases.
 */
public interface IHubLicence {

  /**
   * Verifies a member at registration.
   *
   * @param adminKeyHash the admin key hash, or {@code null}.
   * @param memberToken the member token.
   * @param signature the signature.
   * @param adminFingerprint the admin fingerprint.
   * @param signedData the signed data.
   *
   * @return a {@link MemberLicence}, may be {@code null}.
   */
  MemberLicence verifyMember(String adminKeyHash, byte[] memberToken,
      byte[] signature,
      String adminFingerprint, byte[] signedData);

  /**
   * The licenced number of servers.
   *
   * @return the licenced number of servers.
   */
  int getMaxServers();

  /**
   * Records one login of the user {@code userId} in cluster
   * {@code clusterId} on member {@code memberId}.
   *
   * @param memberId the member emitting the login.
   * @param userId the user's key.
   * @param clusterId the cluster's key.
   * @param replay {@code true} for a replayed login.
   *
   * @return the verdict for the login.
   */
  LoginVerdict onLogin(String memberId, long userId, String clusterId,
      boolean replay);

  /**
   * Notifies the release of a login of the user {@code userId} in cluster
   * {@code clusterId} on member {@code memberId}.
   *
   * @param memberId the member emitting the release.
   * @param userId the user's key.
   * @param clusterId the cluster's key.
   */
  void onRelease(String memberId, long userId, String clusterId);

}
