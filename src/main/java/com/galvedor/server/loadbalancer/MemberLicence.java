package com.galvedor.server.loadbalancer;

/**
 * The licence of a member as verified by the hub licence at registration
 * ({@link IHubLicence#verifyMember}).
 *
 * @param memberId the member the licence was verified for.
 */
public record MemberLicence(String memberId) {
}
