package com.galvedor.server.user;

import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.passwordpolicy.PasswordPolicy;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.db.DBUtilities;
import com.galvedor.server.db.GroupInfo;
import com.galvedor.server.prop.ServerSettings;
import com.galvedor.user.EmailAddressForm;
import com.galvedor.user.IAuthenticatedUser;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Set;

/**
 * Decides whether a user may access the server's administration.
 * 
 * <p>A server administrator is a user who is not disabled and who belongs to an enabled
 * group named <em>Administrators</em> (compared without regard to case). A user whose
 * e-mail address is missing or a seeded placeholder must enter a real address first,
 * unless the address is managed externally; see {@link EmailAddressForm} for the forms
 * reckoned with.</p>
 */
public final class AdministratorAccess {
	/**
	 * The IDs of the applications that administer the server.
	 */
	public static final Set<String> SERVER_ADMIN_APP_IDS = Set.of("com.galvedor.server.admin", "com.galvedor.serveradmin");

	/**
	 * The domain of the placeholder e-mail addresses given to seeded administrators.
	 */
	public static final String SEEDED_EMAIL_DOMAIN = "iizi.server.administrator";

	/**
	 * Holds only static members and is never instantiated.
	 */
	private AdministratorAccess() {
	}

	/**
	 * Whether the application ID is one of the server's administration applications.
	 * 
	 * @param appURL
	 *            The application ID; may be {@code null}.
	 * @return Whether the application administers the server.
	 */
	public static boolean isServerAdmin(String appURL) {
		// The null check is needed because a set from Set.of throws NullPointerException on
		// contains(null).
		return appURL != null && SERVER_ADMIN_APP_IDS.contains(appURL);
	}

	/**
	 * The reason a user may not have access to the server's administrative interface, or
	 * {@code null} when he may.
	 * 
	 * @param owner
	 *            The signed-in user; may be none.
	 * @return The reason, or {@code null} if there is none.
	 * @throws SQLException
	 *             Reading the database failed.
	 * @throws NotFoundException
	 *             The user is not known by the database.
	 */
	public static String refusal(IAuthenticatedUser owner) throws SQLException, NotFoundException {
		if (owner == null || owner.isUndefined()) {
			return "nobody has signed in";
		}
		// Anything other than a BasicUserInfo, null included, is refused, because only database
		// users can belong to the Administrators group.
		return owner.getBasicUserInfo() instanceof BasicUserInfo info
				? refusal(info) : "the user is not a user of the server's database";
	}

	/**
	 * The reason the user behind the information may not have access to the server's
	 * administrative interface, or {@code null} when he may: a disabled user is refused,
	 * otherwise the membership in the <em>Administrators</em> group decides.
	 * 
	 * @param info
	 *            The information of the user that was signed in.
	 * @return The reason, or {@code null} if there is none.
	 * @throws SQLException
	 *             Reading the database failed.
	 * @throws NotFoundException
	 *             The user is not known by the database.
	 */
	public static String refusal(BasicUserInfo info) throws SQLException, NotFoundException {
		// The disabled state is checked before membership, so a disabled administrator is told he
		// is disabled rather than passing the group check.
		String disabled = info.getDisabledReasonText();
		if (disabled != null) {
			return "user '" + info.userName + "' is disabled: " + disabled;
		}
		return memberRefusal(info);
	}

	/**
	 * The reason the signed-in user may not use the administration session, or
	 * {@code null} when he may. The user is read anew from the database; besides the
	 * checks of {@link #refusal(BasicUserInfo)}, a pending password change and a missing
	 * real e-mail address refuse him.
	 * 
	 * @param owner
	 *            The signed-in user; may be none.
	 * @return The reason, or {@code null} if there is none.
	 * @throws SQLException
	 *             Reading the database failed.
	 * @throws NotFoundException
	 *             A group of the user is not known by the database.
	 */
	public static String sessionRefusal(IAuthenticatedUser owner) throws SQLException, NotFoundException {
		if (owner == null || owner.isUndefined()) {
			return "nobody has signed in";
		}
		if (!(owner.getBasicUserInfo() instanceof BasicUserInfo info)) {
			return "the user is not a user of the server's database";
		}
		// The user is read again by ID so that changes made since sign-in apply, such as being
		// disabled or leaving the group.
		BasicUserInfo current;
		try (Connection con = DBUtilities.getPooledConnection()) {
			try {
				current = BasicUserInfo.newBasicUserInfo(con, info.id);
			} catch (NotFoundException e) {
				return "user '" + info.userName + "' is not in the database any more";
			}
		}
		// Membership is checked before the password and e-mail, so a non-administrator learns why
		// he is not one rather than being asked for a password change.
		String reason = refusal(current);
		if (reason != null) {
			return reason;
		}
		if (current.mustChangePassword()) {
			return "user '" + current.userName + "' must change the password first";
		}
		return emailRefusal(current);
	}

	/**
	 * The reason the user must enter a real e-mail address first, or {@code null} when he
	 * need not: his address is real, it is managed externally, or he is no administrator
	 * anyway.
	 * 
	 * @param info
	 *            The information of the user that was signed in.
	 * @return The reason, or {@code null} if there is none.
	 * @throws SQLException
	 *             Reading the database failed.
	 * @throws NotFoundException
	 *             The user is not known by the database.
	 */
	public static String emailRefusal(BasicUserInfo info) throws SQLException, NotFoundException {
		// The membership query runs last and only when the address is missing or a placeholder and
		// not external; a non-administrator never needs a real address.
		if ((isSeededEmail(info.email) || hasNoEmail(info.email))
				&& !AccountEmailChange.isExternal(info) && memberRefusal(info) == null) {
			return "user '" + info.userName + "' must enter a real e-mail address first";
		}
		return null;
	}

	/**
	 * The outcome of entering a real e-mail address.
	 */
	public enum EmailOutcome {
		/**
		 * The e-mail address is set now.
		 */
		SET,
		/**
		 * The address isn't a real one or may not be taken.
		 */
		INVALID,
		/**
		 * No real address is required of the user.
		 */
		NOT_REQUIRED,
		/**
		 * Persisting it failed.
		 */
		FAILED
	}

	/**
	 * Whether the e-mail address is a seeded placeholder, see {@link EmailAddressForm}.
	 * 
	 * @param email
	 *            The e-mail address of a database account.
	 * @return Whether the address is a placeholder.
	 */
	public static boolean isSeededEmail(String email) {
		return EmailAddressForm.isSeededEmail(email);
	}

	/**
	 * Whether the address is a real one, see {@link EmailAddressForm}.
	 * 
	 * @param email
	 *            The e-mail address.
	 * @return Whether it is one.
	 */
	public static boolean isRealEmail(String email) {
		return EmailAddressForm.isRealEmail(email);
	}

	/**
	 * Whether no address stands behind the database account.
	 * 
	 * @param email
	 *            The e-mail address of the account.
	 * @return Whether there is none.
	 */
	public static boolean hasNoEmail(String email) {
		// A whitespace-only address counts as none.
		return email == null || email.isBlank();
	}

	/**
	 * Whether the user must enter a real e-mail address. A failure reading the database is
	 * logged and answered with {@code false}.
	 * 
	 * @param owner
	 *            The signed-in user.
	 * @return Whether he must enter a real address.
	 */
	public static boolean needsRealEmail(IAuthenticatedUser owner) {
		// No user, or one not from the server's database, is never asked for an address.
		if (owner == null || owner.isUndefined() || !(owner.getBasicUserInfo() instanceof BasicUserInfo info)) {
			return false;
		}
		try (Connection con = DBUtilities.getPooledConnection()) {
			return emailRefusal(BasicUserInfo.newBasicUserInfo(con, info.id)) != null;
		} catch (SQLException | NotFoundException e) {
			ILog.WARNING(AdministratorAccess.class,
					"Failed checking whether user \"" + info.userName + "\" must enter a real e-mail address", e);
			// A database failure does not prompt the user.
			return false;
		}
	}

	/**
	 * Lets the user enter his real e-mail address in place of the placeholder. The address
	 * is checked before anything changes and is <em>not verified</em>.
	 * 
	 * @param owner
	 *            The signed-in user.
	 * @param email
	 *            The address offered.
	 * @return The outcome.
	 */
	public static EmailOutcome setRealEmail(IAuthenticatedUser owner, String email) {
		if (owner == null || owner.isUndefined() || !(owner.getBasicUserInfo() instanceof BasicUserInfo info)) {
			return EmailOutcome.NOT_REQUIRED;
		}
		String trimmed = email == null ? "" : email.trim();
		// The address is checked before any connection is taken, so invalid input costs no
		// database access.
		if (!isRealEmail(trimmed)) {
			return EmailOutcome.INVALID;
		}
		try (Connection con = DBUtilities.getPooledConnection()) {
			// The account is read again so that an address set meanwhile, for example by another
			// session, is not overwritten.
			BasicUserInfo current = BasicUserInfo.newBasicUserInfo(con, info.id);
			if (emailRefusal(current) == null) {
				// Inzwischen ist keine echte Adresse mehr nötig.
				return EmailOutcome.NOT_REQUIRED;
			}
			// Any refusal of the change itself is reported as INVALID, not FAILED.
			if (AccountEmailChange.refusal(con, current, trimmed) != null) {
				return EmailOutcome.INVALID;
			}
			// Ohne Überprüfungs-Mail.
			AccountEmailChange.applyEmailChange(con, current, trimmed, false,
					System.currentTimeMillis());
			// After this commit the address is stored, so a failure in refreshed is still answered
			// with FAILED even though the change persists.
			con.commit();
			AccountEmailChange.refreshed(con, current.id);
		} catch (SQLException | NotFoundException e) {
			ILog.SEVERE(AdministratorAccess.class,
					"Failed setting the e-mail address of administrator \"" + info.userName + "\"", e);
			return EmailOutcome.FAILED;
		}
		// Logged only on success; the address is masked in the log.
		ILog.INFO(AdministratorAccess.class, "Administrator \"" + info.userName
				+ "\" entered the e-mail address " + EmailAddressForm.masked(trimmed)
				+ " in place of the placeholder; it is not verified yet");
		return EmailOutcome.SET;
	}

	/**
	 * The reason the user is not an administrator, or {@code null} when he is a member of
	 * an enabled group named <em>Administrators</em>.
	 * 
	 * @param info
	 *            The information of the user.
	 * @return The reason, or {@code null} if there is none.
	 * @throws SQLException
	 *             Reading the database failed.
	 * @throws NotFoundException
	 *             A group is not known by the database.
	 */
	public static String memberRefusal(BasicUserInfo info) throws SQLException, NotFoundException {
		// Nach Namen, ohne Beachtung der Groß- und Kleinschreibung.
		String administrators = "Administrators".toLowerCase(Locale.ENGLISH);
		GroupInfo[] groups = info.getGroups(true);
		StringBuilder names = new StringBuilder();
		boolean existsDisabled = false;
		for (GroupInfo group : groups) {
			if (group.getName().toLowerCase(Locale.ENGLISH).equals(administrators)) {
				// An enabled match grants access at once. A disabled match only sets a flag,
				// because another group whose name differs only in case may still be enabled.
				if (!group.isDisabled()) {
					return null;
				}
				existsDisabled = true;
			}

			// All groups are listed for the reason, for example "'Users', 'Sales' (disabled)".
			if (!names.isEmpty()) {
				names.append(", ");
			}
			names.append('\'').append(group.getName()).append('\'').append(group.isDisabled() ? " (disabled)" : "");
		}

		// A disabled Administrators group takes precedence over the list of groups in the reason.
		return existsDisabled
				? "user '" + info.userName + "' is in the group 'Administrators', which is disabled"
				: "user '" + info.userName + "' is in no group named 'Administrators' (groups: "
						+ (names.isEmpty() ? "none" : names) + "; \"all apps\" admits nobody)";
	}

	/**
	 * The password policy for the account: that of the administrators if the account is a
	 * member of a group named <em>Administrators</em>, that of the users otherwise or when
	 * its groups cannot be read.
	 * 
	 * @param settings
	 *            The settings of the server.
	 * @param info
	 *            The information of the account; may be {@code null}, which yields the
	 *            users' policy.
	 * @return The password policy.
	 */
	public static PasswordPolicy passwordPolicyFor(ServerSettings settings, BasicUserInfo info) {
		if (info != null) {
			try {
				// Unlike memberRefusal, a group's disabled state is ignored here, so a member of a
				// disabled Administrators group still gets the administrators' policy.
				for (GroupInfo group : info.getGroups(false)) {
					if ("Administrators".equalsIgnoreCase(group.getName())) {
						return settings.getAdministratorPasswordPolicy();
					}
				}
			} catch (Exception e) {
				// Any failure falls back to the users' policy instead of failing the caller.
				ILog.WARNING(AdministratorAccess.class,
						"Failed reading the groups of user \"" + info.userName
								+ "\" for its password policy: the users' policy applies", e);
			}
		}
		return settings.getUserPasswordPolicy();
	}
}
