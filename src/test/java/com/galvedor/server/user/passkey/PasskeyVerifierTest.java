/*
 * Acts as a minimal WebAuthn authenticator and feeds its responses to PasskeyVerifier. It builds
 * registration and assertion responses as JSON, with client data, authenticator data, a packed
 * attestation encoded in CBOR, and ES256 signatures from a fresh key pair. PasskeyStoreTest reuses
 * the same helpers, so challenge, expect, register, assertion and the constants are
 * package-visible. The tests cover a full registration and sign-in, and the refusal of a foreign
 * signature and of a counter that does not grow. They also cover the refusal of malformed
 * authenticator data, off-curve keys and duplicate CBOR map keys.
 */
package com.galvedor.server.user.passkey;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A registration and assertions of a passkey, made by a test authenticator that signs the
 * challenges with an ES256 key.
 */
class PasskeyVerifierTest {

	static final String RP_ID = "localhost", ORIGIN = "http://localhost:8443";
	/**
	 * Every response carries the same credential ID, 20 ASCII bytes, so a stored passkey can be
	 * found by it.
	 */
	static final byte[] CREDENTIAL_ID = "test-credential-0001".getBytes(StandardCharsets.US_ASCII);
	/**
	 * The user handle is sent in each assertion and passed to verifyAssertion as the expected
	 * handle.
	 */
	static final byte[] USER_HANDLE = new byte[64];

	/**
	 * newAuthenticator replaces the key pair, and a response signed before a replacement no longer
	 * matches the current key.
	 */
	private KeyPair keys;

	@BeforeEach
	void newAuthenticator() throws Exception {
		// A 256-bit EC key matches the 32-byte coordinates that coseKey writes.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(256);
		keys = generator.generateKeyPair();
	}

	@Test
	void registersAndSignsInWithAPasskey() throws Exception {
		byte[] challenge = challenge(1);
		PasskeyVerifier.Registration registration = PasskeyVerifier.verifyRegistration(expect(challenge), register(challenge));
		// -7 is the algorithm written into both the COSE key and the attestation statement.
		assertEquals(-7, registration.publicKey.algorithm);
		assertArrayEquals(CREDENTIAL_ID, registration.getCredentialId());
		assertEquals("00000000-0000-0000-0000-000000000000", registration.aaguid);
		// The response lists internal, hybrid and USB, yet only the first two come back.
		assertEquals("internal,hybrid", registration.transports);

		// What the store keeps is what the next sign-in verifies against.
		StoredPasskey stored = new StoredPasskey(registration.getCredentialId(), 7, RP_ID, registration.publicKey.algorithm,
				registration.publicKey.getEncoded(), registration.signCount, registration.aaguid, registration.transports,
				registration.backupEligible, registration.backedUp, registration.attestationFormat, 1, 0, "Key", false);
		assertEquals(43, stored.key.length());

		byte[] challenge2 = challenge(2);
		PasskeyVerifier.AssertionResponse response = PasskeyVerifier.parseAssertion(assertion(challenge2, 5));
		// Verification uses only what a store would keep: the decoded stored public key, its sign
		// count and its backup flag.
		PasskeyVerifier.Assertion assertion = PasskeyVerifier.verifyAssertion(expect(challenge2), response,
				CoseKey.decode(stored.getPublicKey()), stored.signCount, stored.backupEligible, USER_HANDLE, true);
		assertEquals(5, assertion.signCount);
		assertTrue(assertion.userVerified);
	}

	@Test
	void refusesAForgedOrReplayedAssertion() throws Exception {
		byte[] challenge = challenge(1);
		CoseKey key = PasskeyVerifier.verifyRegistration(expect(challenge), register(challenge)).publicKey;

		// Signed by another authenticator.
		byte[] challenge2 = challenge(2);
		// This assertion is signed with the first key and kept for the replay case below.
		String assertion = assertion(challenge2, 5);
		// This creates a new key pair. The assertion built inside the lambda is signed with it and
		// fails against the first key.
		newAuthenticator();
		PasskeyException forged = assertThrows(PasskeyException.class, () -> PasskeyVerifier.verifyAssertion(
				expect(challenge2), PasskeyVerifier.parseAssertion(assertion(challenge2, 5)), key, 0, false, USER_HANDLE, true));
		assertEquals("assertion: the signature does not verify", forged.getMessage());

		// The right signature, but a counter that does not grow.
		PasskeyException replayed = assertThrows(PasskeyException.class, () -> PasskeyVerifier.verifyAssertion(
				expect(challenge2), PasskeyVerifier.parseAssertion(assertion), key, 5, false, USER_HANDLE, true));
		// The earlier assertion was genuine, but with the stored count 5 equal to the reported 5
		// it is refused as a replay.
		assertTrue(replayed.getMessage().startsWith("assertion: the signature counter 5"), replayed.getMessage());
	}

	@Test
	void refusesMalformedAuthenticatorDataAndKeys() throws Exception {
		// With the attested data appended, this is 32 + 1 + 4 + 16 + 2 = 55 bytes of header,
		// followed by the 20-byte credential ID and the COSE key.
		byte[] authData = authData(0x45, 0, true);
		// Bytes after the credential's key.
		PasskeyException trailing = assertThrows(PasskeyException.class,
				() -> AuthenticatorData.decode(Arrays.copyOf(authData, authData.length + 1)));
		// One extra byte is reported as such. Cut at 60 bytes, only 5 of the 20 ID bytes announced
		// by the length field remain after the 55 header bytes.
		assertEquals("authenticator data: 1 bytes too many", trailing.getMessage());
		// The credential ID length runs past the end.
		assertThrows(PasskeyException.class, () -> AuthenticatorData.decode(Arrays.copyOf(authData, 60)));

		// A point that is not on the curve.
		byte[] cose = coseKey();
		// The last byte of the encoded key is the last byte of the y coordinate, which coseKey
		// writes last. Flipping its low bit moves the point off the curve.
		cose[cose.length - 1] ^= 1;
		PasskeyException offCurve = assertThrows(PasskeyException.class, () -> CoseKey.decode(cose));
		assertEquals("COSE key: the point is not on the curve", offCurve.getMessage());

		// A map key twice.
		assertThrows(PasskeyException.class, () -> Cbor.decode(new byte[] { (byte) 0xA2, 0x01, 0x02, 0x01, 0x03 }));
	}

	// The authenticator

	static byte[] challenge(int n) {
		// Every byte is n, so each n gives a distinct 32-byte challenge.
		byte[] challenge = new byte[32];
		Arrays.fill(challenge, (byte) n);
		return challenge;
	}

	static PasskeyVerifier.Expectation expect(byte[] challenge) {
		return new PasskeyVerifier.Expectation(challenge, RP_ID, Set.of(ORIGIN), true, Set.of(-7, -257));
	}

	String register(byte[] challenge) throws Exception {
		// A registration uses client data of type webauthn.create and authenticator data that
		// carries the credential and its key.
		byte[] clientData = clientData("webauthn.create", challenge);
		byte[] authData = authData(0x45, 0, true);
		Map<Object, Object> attStmt = new LinkedHashMap<>();
		attStmt.put("alg", -7L);
		// The attestation signature covers the authenticator data followed by the hash of the
		// client data, the same signed data as an assertion, and is made with the credential's own
		// key.
		attStmt.put("sig", sign(authData, clientData));
		Map<Object, Object> attestation = new LinkedHashMap<>();
		attestation.put("fmt", "packed");
		attestation.put("attStmt", attStmt);
		attestation.put("authData", authData);
		// Byte fields are base64url without padding, and id and rawId both carry the credential
		// ID.
		return "{\"id\":\"" + b64(CREDENTIAL_ID) + "\",\"rawId\":\"" + b64(CREDENTIAL_ID) + "\",\"type\":\"public-key\","
				+ "\"response\":{\"clientDataJSON\":\"" + b64(clientData) + "\",\"attestationObject\":\""
				+ b64(cbor(attestation)) + "\",\"transports\":[\"internal\",\"hybrid\",\"USB\"]}}";
	}

	String assertion(byte[] challenge, long signCount) throws Exception {
		byte[] clientData = clientData("webauthn.get", challenge);
		// Sign-in authenticator data has no credential data, only the RP ID hash, the flags and
		// the counter.
		byte[] authData = authData(0x05, signCount, false);
		return "{\"id\":\"" + b64(CREDENTIAL_ID) + "\",\"rawId\":\"" + b64(CREDENTIAL_ID) + "\",\"type\":\"public-key\","
				+ "\"response\":{\"clientDataJSON\":\"" + b64(clientData) + "\",\"authenticatorData\":\"" + b64(authData)
				+ "\",\"signature\":\"" + b64(sign(authData, clientData)) + "\",\"userHandle\":\"" + b64(USER_HANDLE) + "\"}}";
	}

	private static byte[] clientData(String type, byte[] challenge) {
		return ("{\"type\":\"" + type + "\",\"challenge\":\"" + b64(challenge) + "\",\"origin\":\"" + ORIGIN
				+ "\",\"crossOrigin\":false}").getBytes(StandardCharsets.UTF_8);
	}

	private byte[] authData(int flags, long signCount, boolean attested) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(PasskeyVerifier.sha256(RP_ID.getBytes(StandardCharsets.UTF_8)));
		// The 0x40 bit is set exactly when the credential data is appended below. For 0x45 it is
		// already set, since 0x45 | 0x40 = 0x45.
		out.write(flags | (attested ? 0x40 : 0));
		// The sign count is written as four big-endian bytes, which is the ByteBuffer default.
		out.write(ByteBuffer.allocate(4).putInt((int) signCount).array());
		if (attested) {
			// These are 16 zero bytes, which registration reports as the all-zero AAGUID string
			// asserted above.
			out.write(new byte[16]);
			// The credential ID length goes in two bytes, high byte first; write keeps only the
			// low eight bits of each int.
			out.write(CREDENTIAL_ID.length >> 8);
			out.write(CREDENTIAL_ID.length);
			out.write(CREDENTIAL_ID);
			out.write(coseKey());
		}
		return out.toByteArray();
	}

	private byte[] coseKey() {
		ECPublicKey pub = (ECPublicKey) keys.getPublic();
		Map<Object, Object> key = new LinkedHashMap<>();
		// The map is a LinkedHashMap, so the entries are encoded in this order with y last.
		key.put(1L, 2L);
		key.put(3L, -7L);
		key.put(-1L, 1L);
		// Each coordinate is fixed at 32 bytes.
		key.put(-2L, unsigned32(pub.getW().getAffineX()));
		key.put(-3L, unsigned32(pub.getW().getAffineY()));
		return cbor(key);
	}

	private byte[] sign(byte[] authData, byte[] clientData) throws Exception {
		Signature signature = Signature.getInstance("SHA256withECDSA");
		signature.initSign(keys.getPrivate());
		signature.update(authData);
		// The signed data is the authenticator data followed by the SHA-256 of the client data
		// JSON.
		signature.update(PasskeyVerifier.sha256(clientData));
		return signature.sign();
	}

	private static byte[] unsigned32(BigInteger n) {
		// toByteArray is signed and minimal, so it may be 33 bytes with a leading zero or shorter
		// than 32. The last 32 bytes at most are copied right-aligned. For 33 bytes, len is 32 and
		// copying starts at index 1; for 31 bytes, r[0] stays 0.
		byte[] b = n.toByteArray();
		byte[] r = new byte[32];
		int len = Math.min(b.length, 32);
		System.arraycopy(b, b.length - len, r, 32 - len, len);
		return r;
	}

	private static String b64(byte[] bytes) {
		// WebAuthn's JSON fields are base64url without padding.
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	// A CBOR encoder of the items the test needs: Long, String, byte[] and maps.
	private static byte[] cbor(Object item) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		encode(out, item);
		return out.toByteArray();
	}

	private static void encode(ByteArrayOutputStream out, Object item) {
		// Non-negative longs use major type 0 with n itself, and negative ones use major type 1
		// with -1 - n. So -7 becomes 6 and encodes as 0x26.
		if (item instanceof Long n) {
			head(out, n >= 0 ? 0 : 1, n >= 0 ? n : -1 - n);
		} else if (item instanceof String s) {
			byte[] b = s.getBytes(StandardCharsets.UTF_8);
			head(out, 3, b.length);
			out.writeBytes(b);
		} else if (item instanceof byte[] b) {
			head(out, 2, b.length);
			out.writeBytes(b);
		} else {
			// Anything else is taken to be a map. Entries are written in the map's iteration
			// order, so the LinkedHashMaps above fix the byte layout.
			Map<?, ?> map = (Map<?, ?>) item;
			head(out, 5, map.size());
			map.forEach((k, v) -> {
				encode(out, k);
				encode(out, v);
			});
		}
	}

	private static void head(ByteArrayOutputStream out, int major, long n) {
		// The top three bits hold the major type. The low five bits hold n itself below 24, or 24
		// or 25 for one or two following big-endian bytes. A 32-byte string gives 2 << 5 | 24 =
		// 0x58 followed by 0x20.
		if (n < 24) {
			out.write(major << 5 | (int) n);
		} else if (n < 256) {
			out.write(major << 5 | 24);
			out.write((int) n);
		} else {
			out.write(major << 5 | 25);
			out.write((int) (n >> 8));
			out.write((int) n);
		}
	}
}
