/*
 * Takes a passkey from registration to removal against the test database. PasskeyVerifierTest
 * serves as the authenticator, and its registration is verified and stored for a new user. A later
 * assertion is verified against the stored public key, sign count and backup flag, and only then
 * is the use recorded. The store is checked for three things: a duplicate insert, the update of
 * count and time of use, and removal.
 */
package com.galvedor.server.user.passkey;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.db.TestDatabase;
import com.galvedor.server.user.UserAuthentication;

import org.junit.jupiter.api.Test;

class PasskeyStoreTest {

	@Test
	void theStoreKeepsTheVerifiedPasskeyAndItsUse() throws Exception {
		TestDatabase.open();
		String name = "passkey" + System.nanoTime();
		long uid = BasicUserInfo.createNewUser(name, UserAuthentication.getInstance().createNewPasswordHash(name, "Key-Pass-1"), false,
				null, null, false, null).id;
		PasskeyVerifierTest authenticator = new PasskeyVerifierTest();
		// newAuthenticator is called by hand because its @BeforeEach only runs for
		// PasskeyVerifierTest's own tests.
		authenticator.newAuthenticator();
		byte[] challenge = PasskeyVerifierTest.challenge(1);
		PasskeyVerifier.Registration registration = PasskeyVerifier.verifyRegistration(PasskeyVerifierTest.expect(challenge),
				authenticator.register(challenge));
		StoredPasskey verified = new StoredPasskey(registration.getCredentialId(), uid, PasskeyVerifierTest.RP_ID,
				registration.publicKey.algorithm, registration.publicKey.getEncoded(), registration.signCount, registration.aaguid,
				registration.transports, registration.backupEligible, registration.backedUp, registration.attestationFormat, 1, 0, "Key",
				false);
		assertTrue(PasskeyStore.insert(verified));
		// The same credential cannot be inserted twice, so the second insert answers false.
		assertFalse(PasskeyStore.insert(verified));

		// The next sign-in verifies against what the store kept, and its use is kept.
		StoredPasskey stored = PasskeyStore.find(PasskeyVerifierTest.CREDENTIAL_ID);
		assertEquals(uid, stored.userID);
		byte[] challenge2 = PasskeyVerifierTest.challenge(2);
		// The assertion reports count 9 while the stored count is still the registration's 0, so
		// the counter has grown and the check passes.
		PasskeyVerifier.Assertion assertion = PasskeyVerifier.verifyAssertion(PasskeyVerifierTest.expect(challenge2),
				PasskeyVerifier.parseAssertion(authenticator.assertion(challenge2, 9)), CoseKey.decode(stored.getPublicKey()),
				stored.signCount, stored.backupEligible, PasskeyVerifierTest.USER_HANDLE, true);
		// The use is recorded with the new count, the backup state and the time 1234, which list
		// then returns.
		assertTrue(PasskeyStore.recordUse(stored, assertion.signCount, assertion.backedUp, 1234));
		StoredPasskey used = PasskeyStore.list(uid, PasskeyVerifierTest.RP_ID).get(0);
		assertEquals(9, used.signCount);
		assertEquals(1234, used.lastUsed);
		// The key is removed by user and stored key string, leaving no passkey for that relying
		// party.
		assertTrue(PasskeyStore.remove(uid, used.key));
		assertTrue(PasskeyStore.list(uid, PasskeyVerifierTest.RP_ID).isEmpty());
	}
}
