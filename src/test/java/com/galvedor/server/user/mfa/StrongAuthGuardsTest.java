/*
 * Checks StrongAuthGuards, which refuses strong-authentication policies the administrators could
 * not meet. The first test works from policies alone. The second creates one administrator and one
 * ordinary user in the test database, each with a TOTP secret. It then checks which administrators
 * are listed as enrolled and which policies their factors cannot satisfy. policy builds a resolved
 * StrongAuthPolicy from only a factor count and a mandatory factor.
 */
package com.galvedor.server.user.mfa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.db.TestDatabase;
import com.galvedor.server.user.UserAuthentication;
import com.galvedor.user.StrongAuthPolicy;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class StrongAuthGuardsTest {

	private static StrongAuthPolicy policy(String count, String mandatory) {
		return StrongAuthPolicy.resolve(StrongAuthPolicy.Source.of("", count, null, mandatory, null, null, null));
	}

	@Test
	void aStrengthTheAdministratorsCannotGiveIsRefused() {
		// Requiring biometric for module "a" is refused in the browser, while two factors with no
		// module named are accepted.
		assertNotNull(StrongAuthGuards.browserSatisfiable("a", StrongAuthPolicy.Source.of("", "1", "biometric", null, null, null, null)));
		assertNull(StrongAuthGuards.browserSatisfiable(null, StrongAuthPolicy.Source.of("", "2", null, null, null, null, null)));
		// A mandatory passkey locks everybody out of an administration without passkeys.
		assertNotNull(StrongAuthGuards.lockOut(policy("1", "passkey"), false));
		// The second argument says whether passkeys are available. With them, a mandatory passkey
		// is allowed, and a policy without a mandatory factor does not lock anyone out even
		// without them.
		assertNull(StrongAuthGuards.lockOut(policy("1", "passkey"), true));
		assertNull(StrongAuthGuards.lockOut(policy("1", null), false));
	}

	@Test
	void theAdministratorsAreCheckedWithTheFactorsTheyHaveSetUp() throws Exception {
		TestDatabase.open();
		String hash = UserAuthentication.getInstance().createNewPasswordHash("guarded", "Guarded-password-1");
		// Only this user is put in the Administrators group.
		BasicUserInfo admin = BasicUserInfo.createNewUser("guarded-admin", hash, false, "guarded@mail.test", null, false, null, "Administrators");
		BasicUserInfo user = BasicUserInfo.createNewUser("guarded-user", hash, false, "user@mail.test", null, false, null);
		UserMFA.getInstance().setTotp(admin.id, UserMFA.getInstance().newSecret(), "test", "guarded-admin", 0);
		UserMFA.getInstance().setTotp(user.id, UserMFA.getInstance().newSecret(), "test", "guarded-user", 0);

		// The administrator is listed with its TOTP factor. The ordinary user is not listed, even
		// though it has TOTP too.
		List<StrongAuthGuards.Enrolled> enrolled = StrongAuthGuards.enrolledAdministrators("example.com");
		assertTrue(enrolled.contains(new StrongAuthGuards.Enrolled("guarded-admin", Set.of("totp"))), enrolled.toString());
		assertTrue(enrolled.stream().noneMatch(e -> e.userName().equals("guarded-user")), "only administrators count");

		Set<String> totp = Set.of("totp");
		// One TOTP factor meets a count of one, but it does not meet a count of two, and an empty
		// set of factors meets nothing.
		assertNull(StrongAuthGuards.cannotMeet(policy("1", null), totp));
		// Two factors, even with a floor of one on a client that cannot give more
		assertNotNull(StrongAuthGuards.cannotMeet(policy("2", null), totp));
		assertNotNull(StrongAuthGuards.cannotMeet(policy("1", null), Set.of()));
		// The message names each lacking administrator with the factor it still needs, here the
		// mandatory passkey.
		assertEquals("These administrators must set up factors at their next sign-in: guarded-admin (passkey)",
				StrongAuthGuards.othersLacking(policy("1", "passkey"), List.of(new StrongAuthGuards.Enrolled("guarded-admin", totp))));
	}
}
