package com.galvedor.server.push.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.json.JSONObject;

/**
 * Stands in for a browser's web-push service on this machine: a subscription of a test browser
 * (its own P-256 key pair and auth secret), and a servlet at {@code /push/<name>} that checks the
 * VAPID JWT (RFC 8292) and decrypts the aes128gcm body (RFC 8291) of what it receives, then
 * answers with the status set for the subscription (201 by default).
 */
final class WebPushService extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/** A browser subscription: its receiver key pair and auth secret. */
	record Browser(String name, KeyPair keys, byte[] auth) {

		JSONObject subscription(String base) {
			Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
			return new JSONObject().put("endpoint", base + "/push/" + name).put("keys", new JSONObject()
					.put("p256dh", b64.encodeToString(raw((ECPublicKey) keys.getPublic()))).put("auth", b64.encodeToString(auth)));
		}
	}

	final Map<String, Browser> browsers = new ConcurrentHashMap<>();
	/** The status each subscription answers with. */
	final Map<String, Integer> status = new ConcurrentHashMap<>();
	/** The notifications received and decrypted. */
	final LinkedBlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
	/** The VAPID public key the sends must be signed with. */
	volatile String vapidKey;

	Browser browser(String name) throws GeneralSecurityException {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(new ECGenParameterSpec("secp256r1"));
		byte[] auth = new byte[16];
		new SecureRandom().nextBytes(auth);
		Browser browser = new Browser(name, generator.generateKeyPair(), auth);
		browsers.put(name, browser);
		return browser;
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			Browser browser = browsers.get(request.getPathInfo().substring(1));
			assertEquals("aes128gcm", request.getHeader("Content-Encoding"));
			assertTrue(Long.parseLong(request.getHeader("TTL")) >= 0);
			String origin = "http://" + request.getServerName() + ":" + request.getServerPort();
			checkVapid(request.getHeader("Authorization"), origin);
			received.add(new JSONObject(new String(decrypt(request.getInputStream().readAllBytes(), browser), StandardCharsets.UTF_8)));
			int answer = status.getOrDefault(browser.name(), 201);
			if (answer == 503)
				response.setHeader("Retry-After", "1");
			response.setStatus(answer);
		} catch (Throwable e) {
			// a failed check answers 400, which the transport reports as rejected
			received.add(new JSONObject().put("failure", e.toString()));
			response.setStatus(400);
		}
	}

	/** Checks the {@code vapid t=<JWT>, k=<key>} header: the key, the ES256 signature, aud, exp and sub. */
	private void checkVapid(String header, String origin) throws Exception {
		assertTrue(header.startsWith("vapid t="), header);
		String jwt = header.substring(8, header.indexOf(','));
		String key = header.substring(header.indexOf("k=") + 2).strip();
		assertEquals(vapidKey, key);
		JsonWebSignature jws = new JsonWebSignature();
		jws.setCompactSerialization(jwt);
		jws.setKey(publicKey(Base64.getUrlDecoder().decode(key)));
		assertEquals("ES256", jws.getAlgorithmHeaderValue());
		assertTrue(jws.verifySignature(), "VAPID signature");
		JwtClaims claims = JwtClaims.parse(jws.getPayload());
		assertEquals(origin, claims.getAudience().get(0));
		long exp = claims.getExpirationTime().getValue() - System.currentTimeMillis() / 1000;
		assertTrue(exp > 0 && exp <= 24 * 3600, "exp " + exp);
		assertTrue(claims.getSubject().startsWith("mailto:") || claims.getSubject().startsWith("https:"));
	}

	/** RFC 8291: the receiver's side of the aes128gcm record. */
	static byte[] decrypt(byte[] body, Browser browser) throws GeneralSecurityException {
		ByteBuffer in = ByteBuffer.wrap(body);
		byte[] salt = new byte[16];
		in.get(salt);
		in.getInt();
		byte[] senderKey = new byte[in.get()];
		in.get(senderKey);
		byte[] ciphertext = new byte[in.remaining()];
		in.get(ciphertext);
		KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
		agreement.init(browser.keys().getPrivate());
		agreement.doPhase(publicKey(senderKey), true);
		byte[] ecdh = agreement.generateSecret();
		byte[] receiverKey = raw((ECPublicKey) browser.keys().getPublic());
		byte[] info = concat("WebPush: info\0".getBytes(StandardCharsets.US_ASCII), receiverKey, senderKey);
		byte[] ikm = expand(hmac(browser.auth(), ecdh), info, 32);
		byte[] prk = hmac(salt, ikm);
		byte[] cek = expand(prk, "Content-Encoding: aes128gcm\0".getBytes(StandardCharsets.US_ASCII), 16);
		byte[] nonce = expand(prk, "Content-Encoding: nonce\0".getBytes(StandardCharsets.US_ASCII), 12);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(cek, "AES"), new GCMParameterSpec(128, nonce));
		byte[] padded = cipher.doFinal(ciphertext);
		int end = padded.length - 1;
		while (padded[end] == 0)
			end--;
		assertEquals(2, padded[end], "last record delimiter");
		return Arrays.copyOf(padded, end);
	}

	private static byte[] hmac(byte[] key, byte[] data) throws GeneralSecurityException {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		return mac.doFinal(data);
	}

	private static byte[] expand(byte[] prk, byte[] info, int length) throws GeneralSecurityException {
		return Arrays.copyOf(hmac(prk, concat(info, new byte[] { 1 })), length);
	}

	private static byte[] concat(byte[]... parts) {
		ByteBuffer out = ByteBuffer.allocate(Arrays.stream(parts).mapToInt(p -> p.length).sum());
		for (byte[] part : parts)
			out.put(part);
		return out.array();
	}

	static byte[] raw(ECPublicKey key) {
		byte[] out = new byte[65];
		out[0] = 4;
		byte[] x = key.getW().getAffineX().toByteArray(), y = key.getW().getAffineY().toByteArray();
		System.arraycopy(x, Math.max(0, x.length - 32), out, 1 + 32 - Math.min(32, x.length), Math.min(32, x.length));
		System.arraycopy(y, Math.max(0, y.length - 32), out, 33 + 32 - Math.min(32, y.length), Math.min(32, y.length));
		return out;
	}

	static PublicKey publicKey(byte[] raw) throws GeneralSecurityException {
		java.security.AlgorithmParameters parameters = java.security.AlgorithmParameters.getInstance("EC");
		parameters.init(new ECGenParameterSpec("secp256r1"));
		ECPoint point = new ECPoint(new BigInteger(1, Arrays.copyOfRange(raw, 1, 33)), new BigInteger(1, Arrays.copyOfRange(raw, 33, 65)));
		return KeyFactory.getInstance("EC").generatePublic(
				new ECPublicKeySpec(point, parameters.getParameterSpec(java.security.spec.ECParameterSpec.class)));
	}
}
