package com.galvedor.server.user.mfa;

import com.galvedor.NotFoundException;
import com.galvedor.server.app.AppFactory;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.db.DBUtilities;
import com.galvedor.server.user.AdministratorAccess;
import com.galvedor.server.user.passkey.PasskeyStore;
import com.galvedor.user.StrongAuthPolicy;
import com.galvedor.user.StrongAuthSupport;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.UnaryOperator;

/**
 * The guards of a change of the strong authentication: it must be possible to meet in a browser,
 * it must not lock the administrators out, and it must keep the definitions of the applications
 * valid. Each guard gives why it refuses, or null.
 */
public final class StrongAuthGuards {

	/**
	 * An administrator and the factors he has set up.
	 *
	 * @param userName the user name
	 * @param factors the factors: "totp", "passkey"
	 */
	public record Enrolled(String userName, Set<String> factors) {
	}

	private StrongAuthGuards() {
	}

	/**
	 * Whether a browser can give the factors of a strong authentication: the supported ones, a
	 * passkey where the page can use it and an authenticator app.
	 *
	 * @param appId the application, null for the server settings
	 * @param source the strong authentication
	 * @return why it cannot, null when it can
	 */
	public static String browserSatisfiable(String appId, StrongAuthPolicy.Source source) {
		Set<String> lacking = StrongAuthPolicy.unchecked(source).lacking(StrongAuthSupport.factors());
		return lacking.isEmpty() ? null
				: "The strong sign-in of " + (appId != null ? appId : "the server") + " needs factors no browser can give: "
						+ String.join(", ", lacking);
	}

	/**
	 * Whether the administrators could still sign in to the administration: the factors they can
	 * give are an authenticator app and, where passkeys are on, a passkey.
	 *
	 * @param policy the strong authentication of the administration
	 * @param passkeysEnabled whether passkeys are on for the administration
	 * @return why they would be locked out, null when they would not
	 */
	public static String lockOut(StrongAuthPolicy policy, boolean passkeysEnabled) {
		Set<String> can = passkeysEnabled ? Set.of("totp", "passkey") : Set.of("totp");
		Set<String> lacking = policy.lacking(can);
		return lacking.isEmpty() ? null
				: "The administrators could not sign in any more: the strong sign-in needs " + String.join(", ", lacking)
						+ (passkeysEnabled ? "" : ", and passkeys are off for the administration");
	}

	/**
	 * Whether an administrator can meet a strong authentication with the factors he has set up,
	 * on a client that can give all of them.
	 *
	 * @return why he cannot, null when he can
	 */
	public static String cannotMeet(StrongAuthPolicy policy, Set<String> factors) {
		Set<String> lacking = lacking(policy, factors);
		return lacking.isEmpty() ? null
				: "You have not set up the factors the strong sign-in needs: " + String.join(", ", lacking);
	}

	/**
	 * @param others the other administrators
	 * @return the warning naming those who cannot meet a strong authentication with the factors
	 *         they have set up, null when all can
	 */
	public static String othersLacking(StrongAuthPolicy policy, List<Enrolled> others) {
		List<String> names = new ArrayList<>();
		for (Enrolled e : others) {
			Set<String> lacking = lacking(policy, e.factors());
			if (!lacking.isEmpty())
				names.add(e.userName() + " (" + String.join(", ", lacking) + ")");
		}
		return names.isEmpty() ? null
				: "These administrators must set up factors at their next sign-in: " + String.join("; ", names);
	}

	/**
	 * The administrators of the server, who are not disabled, with the factors they have set up.
	 *
	 * @param rpId the relying party of the passkeys that count, null when passkeys do not count
	 */
	public static List<Enrolled> enrolledAdministrators(String rpId) throws SQLException {
		List<Enrolled> enrolled = new ArrayList<>();
		try (Connection con = DBUtilities.getPooledConnection()) {
			for (long uid : BasicUserInfo.getUserIDs(con)) {
				BasicUserInfo info;
				try {
					info = BasicUserInfo.newBasicUserInfo(con, uid);
					if (AdministratorAccess.refusal(info) != null)
						continue;
				} catch (NotFoundException e) {
					continue; // deleted meanwhile
				}
				Set<String> factors = new LinkedHashSet<>();
				if (rpId != null && !PasskeyStore.list(uid, rpId).isEmpty())
					factors.add("passkey");
				if (UserMFA.getInstance().get(uid).totp())
					factors.add("totp");
				enrolled.add(new Enrolled(info.userName, factors));
			}
		}
		return enrolled;
	}

	/**
	 * The applications whose strong authentication could no longer be had.
	 *
	 * @param apps the applications
	 * @param settings the server settings to take instead of the stored ones, null for those
	 * @param appId the application whose definition is changed, null for none
	 * @param candidate its changed definition
	 * @return the IDs of those applications
	 */
	public static List<String> inconsistentApplications(List<AppFactory> apps, UnaryOperator<String> settings, String appId,
			StrongAuthPolicy.Source candidate) {
		List<String> ids = new ArrayList<>();
		for (AppFactory app : apps)
			if (SignInPolicies.strongCandidate(app, settings, app.getAppID().equals(appId) ? candidate : null).isFailed())
				ids.add(app.getAppID());
		return ids;
	}

	// The factors a user lacks for a policy, on a client that can give all of them
	private static Set<String> lacking(StrongAuthPolicy policy, Set<String> factors) {
		StrongAuthPolicy strict = new StrongAuthPolicy(policy.count(), policy.factors(), policy.mandatory(),
				StrongAuthPolicy.Device.STRICT, policy.floor(), policy.who());
		return strict.lacking(factors);
	}
}
