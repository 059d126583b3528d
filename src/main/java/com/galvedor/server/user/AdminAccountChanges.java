package com.galvedor.server.user;

import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.mail.MailSender;
import com.galvedor.passwordpolicy.PasswordPolicy;
import com.galvedor.passwordpolicy.PasswordPolicyResult;
import com.galvedor.security.SecurityEventKind;
import com.galvedor.security.SecuritySeverity;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.db.DBUtilities;
import com.galvedor.server.user.mfa.UserMFA;
import com.galvedor.server.user.passkey.PasskeyStore;
import com.galvedor.user.EmailAddressForm;
import com.galvedor.user.IAuthenticatedUser;
import com.galvedor.user.UserLocaleString;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.function.Function;

/**
 * The changes an administrator makes to another user's account: its e-mail address, its password,
 * the end of its hold, and signing its devices out, with or without a reset of its sign-in
 * methods. The changes of credentials and devices are refused on the administrator's own account,
 * which is changed in Sign-in &amp; security, where the current password is asked. The owner is
 * told of each change by mail ({@link AccountNotices}).
 */
public final class AdminAccountChanges {

	/** The refusal on the administrator's own account. */
	static final String OWN_ACCOUNT = "your own account is changed in Sign-in & security (the menu Account), where your current password is asked";

	/** Ends the sessions of an account. */
	@FunctionalInterface
	public interface ISessionEnder {
		/**
		 * @param user the account
		 * @param why the reason, for the log
		 * @return the sessions ended
		 */
		int end(BasicUserInfo user, String why);
	}

	/**
	 * The outcome of a change of the e-mail address or the password.
	 *
	 * @param refusal why nothing was changed, null when the change was made
	 * @param notice what the mails of the change have to tell, null for nothing
	 */
	public record Outcome(String refusal, String notice) {
		public boolean isDone() {
			return refusal == null;
		}
	}

	/**
	 * The outcome of the end of a hold.
	 *
	 * @param refusal why nothing was changed, null when the failed sign-ins were cleared
	 * @param held whether the account was held
	 * @param failures the failed sign-ins cleared
	 */
	public record HoldOutcome(String refusal, boolean held, int failures) {
		public boolean isDone() {
			return refusal == null;
		}
	}

	/**
	 * What signing the devices out, or resetting the sign-in methods, did.
	 *
	 * @param secondFactor whether an authenticator app was deleted
	 * @param recoveryCodes the unused recovery codes deleted
	 * @param passkeys the passkeys deleted
	 * @param devices the devices signed out
	 * @param sessions the sessions ended
	 */
	public record Done(boolean secondFactor, int recoveryCodes, int passkeys, int devices, int sessions) {
	}

	/**
	 * The outcome of signing the devices out, or resetting the sign-in methods.
	 *
	 * @param refusal why nothing was changed, null when it was done
	 * @param done what was done, null when refused
	 * @param notice what the notice to the owner has to tell, null for nothing
	 */
	public record DevicesOutcome(String refusal, Done done, String notice) {
		public boolean isDone() {
			return refusal == null;
		}
	}

	private AdminAccountChanges() {
	}

	/**
	 * @param admin the signed-in administrator, may be null
	 * @param user the account
	 * @return whether the account is the administrator's own
	 */
	public static boolean isOwnAccount(IAuthenticatedUser admin, BasicUserInfo user) {
		return admin != null && !admin.isUndefined() && admin.getBasicUserInfo() != null && admin.getBasicUserInfo().id == user.id;
	}

	/**
	 * Sets the e-mail address of another account, not verified: a verification link is mailed to the
	 * new address and the old address is told of the change.
	 *
	 * @param admin the signed-in administrator
	 * @param user the account
	 * @param email the new address
	 * @param mailSender the mail sender, null for none
	 * @param sendMail delivers the mails
	 * @param verificationURL the verification link of an address of the account
	 * @param context where the change was made from
	 * @return the outcome
	 */
	public static Outcome setEmail(IAuthenticatedUser admin, BasicUserInfo user, String email, MailSender mailSender,
			AccountEmailChange.IMailStep sendMail, Function<String, String> verificationURL, AccountNotices.Context context) {
		if (isOwnAccount(admin, user))
			return new Outcome(OWN_ACCOUNT, null);
		String old = user.email;
		long now = System.currentTimeMillis();
		try (Connection con = DBUtilities.getPooledConnection()) {
			AccountEmailChange.Refusal refusal = AccountEmailChange.refusal(con, user, email);
			if (refusal != null)
				return new Outcome(switch (refusal) {
					case INVALID -> "the address is not a valid e-mail address";
					case EXTERNAL -> "the account is authenticated by an external sign-in provider";
					case NAME_IS_EMAIL -> "the account's name is its e-mail address";
				}, null);
			AccountEmailChange.applyEmailChange(con, user, email, false, now);
			con.commit();
			AccountEmailChange.refreshed(con, user.id);
		} catch (SQLException | NotFoundException e) {
			ILog.SEVERE(AdminAccountChanges.class, "Failed setting the e-mail address of user \"" + user.userName + "\"", e);
			return new Outcome("the database failed: " + e.getMessage(), null);
		}
		ILog.INFO(AdminAccountChanges.class, "Administrator \"" + nameOf(admin) + "\" changed the e-mail address of user \"" + user.userName
				+ "\" from " + EmailAddressForm.masked(old) + " to " + EmailAddressForm.masked(email) + "; it is not verified yet");
		String notice = verificationMail(user, email, mailSender, sendMail, verificationURL);
		String failure = old != null && !old.isBlank()
				? AccountEmailChange.noticeFailure(mailSender, sendMail, user, old, email, AccountNotices.By.ADMINISTRATOR, context, now)
				: null;
		return new Outcome(null, failure != null ? notice + " " + Character.toUpperCase(failure.charAt(0)) + failure.substring(1) + "." : notice);
	}

	/** Mails the verification link to the new address; returns the sentence telling how it went. */
	private static String verificationMail(BasicUserInfo user, String email, MailSender mailSender, AccountEmailChange.IMailStep sendMail,
			Function<String, String> verificationURL) {
		if (mailSender == null)
			return "No mail sender is configured, so no verification link was mailed.";
		try {
			String link = verificationURL.apply(email);
			if (sendMail.deliver(AccountMails.accountNotice(mailSender, email, "Verify your e-mail address " + email,
					"Dear " + user.userName + ",\n\nAn administrator made " + email + " the e-mail address of your account. To verify it, open this link:\n\n"
							+ link + "\n\nBest regards")))
				return "A verification link was mailed to " + email + ".";
			return "The verification mail was not accepted for delivery.";
		} catch (Exception e) {
			ILog.WARNING(AdminAccountChanges.class, "The verification mail of user \"" + user.userName + "\" could not be mailed", e);
			return "The verification mail could not be mailed (see the log).";
		}
	}

	/**
	 * Sets the password of another account, after the password policy; the owner is told of it.
	 *
	 * @param admin the signed-in administrator
	 * @param user the account
	 * @param password the new password
	 * @param mustChange whether the owner must change it at the next sign-in
	 * @param policy the password policy of the account
	 * @param mailSender the mail sender, null for none
	 * @param sendMail delivers the notice
	 * @param context where the change was made from
	 * @return the outcome
	 */
	public static Outcome setPassword(IAuthenticatedUser admin, BasicUserInfo user, String password, boolean mustChange, PasswordPolicy policy,
			MailSender mailSender, AccountEmailChange.IMailStep sendMail, AccountNotices.Context context) {
		if (isOwnAccount(admin, user))
			return new Outcome(OWN_ACCOUNT, null);
		PasswordPolicyResult result = policy.validate(user.userName, password);
		if (result.returnCode != PasswordPolicyResult.ReturnCode.OK)
			return new Outcome(result.toString(), null);
		boolean held;
		int failures;
		try (Connection con = DBUtilities.getPooledConnection()) {
			user.refreshFromDB(con);
			held = AccountHold.isHeld(user, System.currentTimeMillis());
			failures = user.getFailCount();
			UserLocaleString error = user.writePasswordSetByAdministrator(con, password, mustChange, policy.getMemory());
			if (error != null) {
				con.rollback();
				return new Outcome(error.english, null);
			}
			con.commit();
		} catch (SQLException | NotFoundException e) {
			ILog.SEVERE(AdminAccountChanges.class, "Failed setting the password of user \"" + user.userName + "\"", e);
			return new Outcome("the database failed: " + e.getMessage(), null);
		}
		InitialAdminPassword.passwordChanged(user.userName);
		LockEvents.endByAdministratorReset(user, held, failures);
		ILog.INFO(AdminAccountChanges.class, "Administrator \"" + nameOf(admin) + "\" set the password of user \"" + user.userName + "\""
				+ (mustChange ? "; it must be changed at the next sign-in" : ""));
		return new Outcome(null, notify(user, AccountNotices.Kind.PASSWORD_CHANGED, mailSender, sendMail, context));
	}

	/**
	 * Ends the hold of an account: its failed sign-ins are cleared.
	 *
	 * @param admin the signed-in administrator
	 * @param user the account
	 * @return the outcome
	 */
	public static HoldOutcome endHold(IAuthenticatedUser admin, BasicUserInfo user) {
		boolean held;
		int failures;
		try (Connection con = DBUtilities.getPooledConnection()) {
			user.refreshFromDB(con);
			held = AccountHold.isHeld(user, System.currentTimeMillis());
			failures = user.clearFailedLogins(con);
			con.commit();
		} catch (NotFoundException e) {
			return new HoldOutcome("The account was not unlocked: the account is not in the database any more", false, 0);
		} catch (SQLException e) {
			ILog.SEVERE(AdminAccountChanges.class, "Failed ending the hold of user \"" + user.userName + "\"", e);
			return new HoldOutcome("The account was not unlocked: the database failed: " + e.getMessage(), false, 0);
		}
		LockEvents.endByAdministrator(user, held, failures);
		ILog.INFO(AdminAccountChanges.class, "Administrator \"" + nameOf(admin) + "\" ended the hold of user \"" + user.userName + "\"");
		return new HoldOutcome(null, held, failures);
	}

	/**
	 * Signs every device of another account out and ends its sessions; the owner is told of it.
	 *
	 * @param admin the signed-in administrator
	 * @param user the account
	 * @param ender ends the sessions of the account
	 * @param mailSender the mail sender, null for none
	 * @param sendMail delivers the notice
	 * @param context where the change was made from
	 * @return the outcome
	 */
	public static DevicesOutcome signOutEverywhere(IAuthenticatedUser admin, BasicUserInfo user, ISessionEnder ender, MailSender mailSender,
			AccountEmailChange.IMailStep sendMail, AccountNotices.Context context) {
		return devicesAction(admin, user, false, ender, mailSender, sendMail, context);
	}

	/**
	 * Deletes the second factors and passkeys of another account, signs its devices out and ends its
	 * sessions; the owner is told of it.
	 *
	 * @param admin the signed-in administrator
	 * @param user the account
	 * @param ender ends the sessions of the account
	 * @param mailSender the mail sender, null for none
	 * @param sendMail delivers the notice
	 * @param context where the change was made from
	 * @return the outcome
	 */
	public static DevicesOutcome resetSignInMethods(IAuthenticatedUser admin, BasicUserInfo user, ISessionEnder ender, MailSender mailSender,
			AccountEmailChange.IMailStep sendMail, AccountNotices.Context context) {
		return devicesAction(admin, user, true, ender, mailSender, sendMail, context);
	}

	private static DevicesOutcome devicesAction(IAuthenticatedUser admin, BasicUserInfo user, boolean reset, ISessionEnder ender,
			MailSender mailSender, AccountEmailChange.IMailStep sendMail, AccountNotices.Context context) {
		if (isOwnAccount(admin, user))
			return new DevicesOutcome(OWN_ACCOUNT, null, null);
		UserMFA.Factors factors = UserMFA.Factors.NONE;
		int passkeys = 0, devices;
		try (Connection con = DBUtilities.getPooledConnection()) {
			if (reset) {
				factors = UserMFA.getInstance().remove(con, user.id);
				passkeys = PasskeyStore.removeAll(con, user.id);
			}
			devices = UserAuthentication.getInstance().getDeviceTokenStore().revokeAll(con, user.id);
			con.commit();
		} catch (SQLException e) {
			ILog.SEVERE(AdminAccountChanges.class, "Failed signing out the devices of user \"" + user.userName + "\"", e);
			return new DevicesOutcome("the database failed: " + e.getMessage(), null, null);
		}
		String what = reset ? "reset the sign-in methods of the account" : "signed the account out everywhere";
		int sessions = ender.end(user, "administrator \"" + nameOf(admin) + "\" " + what);
		SecurityEventLog.getInstance().log(SecuritySeverity.WARNING, SecurityEventKind.SIGN_OUT, "Administrator \"" + nameOf(admin) + "\" " + what
				+ ": " + devices + " device(s) signed out, " + sessions + " session(s) ended"
				+ (reset ? ", " + (factors.totp() ? "the authenticator app and " : "") + passkeys + " passkey(s) deleted" : ""),
				SecurityEventLog.contextOf(user, null));
		return new DevicesOutcome(null, new Done(factors.totp(), factors.recoveryCodes(), passkeys, devices, sessions),
				notify(user, reset ? AccountNotices.Kind.SIGN_IN_METHODS_RESET : AccountNotices.Kind.SIGNED_OUT_EVERYWHERE, mailSender, sendMail, context));
	}

	/** Tells the owner of the change; returns the sentence telling how it went. */
	private static String notify(BasicUserInfo user, AccountNotices.Kind kind, MailSender mailSender, AccountEmailChange.IMailStep sendMail,
			AccountNotices.Context context) {
		return switch (AccountNotices.sendTo(user.email, kind, user, AccountNotices.By.ADMINISTRATOR, context, System.currentTimeMillis(), null,
				mailSender, sendMail)) {
			case SENT -> "The owner was told by mail.";
			case OPTED_OUT -> "The owner has turned the account notices off.";
			case PLACEHOLDER_ADDRESS -> "The account has a placeholder address, so the owner was not told.";
			case NO_ADDRESS -> "The account has no address, so the owner was not told.";
			case NO_SENDER -> "No mail sender is configured, so the owner was not told.";
			case NOT_ACCEPTED -> "The notice to the owner was not accepted for delivery.";
			case FAILED -> "The notice to the owner could not be mailed (see the log).";
		};
	}

	private static String nameOf(IAuthenticatedUser admin) {
		return admin != null && admin.getBasicUserInfo() != null ? admin.getBasicUserInfo().userName : "-";
	}
}
