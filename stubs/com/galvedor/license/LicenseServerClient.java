package com.galvedor.license;

/**
 * Stands in for the client of the licence server, which is not here. It answers every question
 * NOT_REGISTERED with no users allowed, so the licence check always refuses.
 */
public final class LicenseServerClient {

	/**
	 * The licence server's answer.
	 *
	 * @param reply the state of the licence
	 * @param maxUsers the users the licence allows, negative for no limit
	 * @param ceiling the users the licence tolerates over the maximum
	 * @param graceUntil the end of the grace time of an exceeded maximum, 0 for none
	 * @param refuseFrom the time from which users over the maximum are refused, 0 for none
	 */
	public record Answer(ValidateReply reply, int maxUsers, int ceiling, long graceUntil, long refuseFrom) {
	}

	private LicenseServerClient() {
	}

	/**
	 * Asks for the licence of an application.
	 *
	 * @param appID the application ID
	 * @param users the users counted if one more is let in
	 * @return the answer: always NOT_REGISTERED
	 */
	public static Answer validate(String appID, int users) {
		return new Answer(ValidateReply.NOT_REGISTERED, 0, 0, 0, 0);
	}
}
