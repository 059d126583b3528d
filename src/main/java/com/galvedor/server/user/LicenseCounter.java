package com.galvedor.server.user;

import com.galvedor.ILog;
import com.galvedor.license.LicenseServerClient;
import com.galvedor.license.ValidateReply;

/**
 * The licence gate of the counted users: a user not counted yet is admitted only when the licence
 * is valid and allows the users counted with it. The licence server is asked at every admission;
 * the counter keeps its last answer and the count of users for the dashboard.
 * Refusals are always enforced.
 */
public final class LicenseCounter {

	/**
	 * The licence's decision on one more user.
	 *
	 * @param users the users counted if the user is let in
	 * @param appID the application ID the licence was asked for
	 * @param reply the state of the licence
	 * @param refused whether the user is refused
	 */
	public record Admission(int users, String appID, ValidateReply reply, boolean refused) {
	}

	/**
	 * The state of the licence and the counts.
	 *
	 * @param reply the state of the licence, null before the licence was asked
	 * @param users the counted users
	 * @param maxUsers the users the licence allows, negative for no limit
	 * @param ceiling the users the licence tolerates over the maximum
	 * @param isOverLimit whether more users are counted than the licence allows
	 * @param graceUntil the end of the grace time of an exceeded maximum, 0 for none
	 * @param refusing whether the last admission was refused
	 * @param enforcing whether refusals are enforced
	 * @param refuseFrom the time from which users over the maximum are refused, 0 for none
	 */
	public record Status(ValidateReply reply, int users, int maxUsers, int ceiling, boolean isOverLimit,
			long graceUntil, boolean refusing, boolean enforcing, long refuseFrom) {
	}

	// The last answer of the licence server, null before the first admission
	private LicenseServerClient.Answer answer;

	private int users;
	private boolean refusing;

	/**
	 * Asks the licence whether one more user may be counted.
	 *
	 * @param users the users counted if the user is let in
	 * @param appID the application ID of the licence
	 * @return the decision
	 */
	public Admission admit(int users, String appID) {
		LicenseServerClient.Answer a = LicenseServerClient.validate(appID, users);
		synchronized (this) {
			answer = a;
		}
		boolean valid = a.reply() == ValidateReply.VALID || a.reply() == ValidateReply.VALID_TRIAL;
		return new Admission(users, appID, a.reply(), !valid || (a.maxUsers() >= 0 && users > a.maxUsers()));
	}

	/**
	 * The refused user is turned away.
	 *
	 * @param admission the refused admission
	 */
	public void refuse(Admission admission) {
		synchronized (this) {
			refusing = true;
		}
		ILog.WARNING(getClass(), "License: refused a user of application ID \"" + admission.appID() + "\": the license is "
				+ admission.reply() + ", " + admission.users() + " user(s) with this one");
	}

	/**
	 * The admitted user is counted.
	 *
	 * @param admission the admission
	 */
	public synchronized void confirm(Admission admission) {
		refusing = false;
	}

	/**
	 * The counts after a change.
	 *
	 * @param users the counted users
	 * @param sessions the sessions, not limited by the licence
	 */
	public synchronized void update(int users, int sessions) {
		this.users = users;
	}

	/**
	 * @return the state of the licence and the counts
	 */
	public synchronized Status getStatus() {
		LicenseServerClient.Answer a = answer;
		int maxUsers = a != null ? a.maxUsers() : 0;
		return new Status(a != null ? a.reply() : null, users, maxUsers, a != null ? a.ceiling() : 0,
				maxUsers >= 0 && users > maxUsers, a != null ? a.graceUntil() : 0, refusing, true,
				a != null ? a.refuseFrom() : 0);
	}
}
