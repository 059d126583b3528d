package com.galvedor.push;

import com.galvedor.server.push.engine.transport.P256Keys;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.util.Base64;

/**
 * VAPID key pairs (RFC 8292): the public key is the uncompressed P-256 point, the private key the
 * 32-byte scalar, both in unpadded base64url.
 */
public final class VAPIDKeys {

	private VAPIDKeys() {
	}

	/**
	 * @return null for a valid public key, else why it is not
	 */
	public static String validatePublicKey(String key) {
		if(key == null || key.isBlank())
			return "the public key is empty";
		try {
			P256Keys.loadPublicKey(key.strip());
			return null;
		}
		catch(IllegalArgumentException | GeneralSecurityException e) {
			return "the public key is not a P-256 point in base64url: " + e.getMessage();
		}
	}

	/**
	 * @return null for a valid private key, else why it is not
	 */
	public static String validatePrivateKey(String key) {
		if(key == null || key.isBlank())
			return "the private key is empty";
		try {
			final ECPrivateKey k = P256Keys.loadPrivateKey(key.strip());
			final BigInteger s = k.getS();
			if(s.signum() <= 0 || s.compareTo(k.getParams().getOrder()) >= 0)
				return "the private key is outside the P-256 scalar range";
			return null;
		}
		catch(IllegalArgumentException | GeneralSecurityException e) {
			return "the private key is not a P-256 scalar in base64url: " + e.getMessage();
		}
	}

	/**
	 * Generates a key pair.
	 *
	 * @return the public key, then the private key
	 * @throws IllegalStateException if the platform cannot make P-256 keys
	 */
	public static String[] generateKeys() {
		try {
			final KeyPair pair = P256Keys.generateKeyPair(new SecureRandom());
			final Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
			final byte[] scalar = ((ECPrivateKey)pair.getPrivate()).getS().toByteArray();
			final byte[] fixed = new byte[32];
			// toByteArray may add a sign byte or drop leading zeros: right-align into 32 bytes
			final int n = Math.min(32, scalar.length);
			System.arraycopy(scalar, scalar.length - n, fixed, 32 - n, n);
			return new String[] { b64.encodeToString(P256Keys.encodePublicKey((ECPublicKey)pair.getPublic())),
				b64.encodeToString(fixed) };
		}
		catch(GeneralSecurityException e) {
			throw new IllegalStateException("A P-256 key pair cannot be generated", e); //$NON-NLS-1$
		}
	}

	/**
	 * The fingerprint of a public key, stored with the subscriptions made with it: the SHA-256 of
	 * the key in unpadded base64url, 43 characters.
	 *
	 * @return the fingerprint, null for a null or empty key
	 */
	public static String fingerprint(String publicKey) {
		if(publicKey == null || publicKey.isBlank())
			return null;
		byte[] bytes;
		try {
			String key = publicKey.strip().replace('+', '-').replace('/', '_');
			final int pad = key.indexOf('=');
			bytes = Base64.getUrlDecoder().decode(pad >= 0 ? key.substring(0, pad) : key);
		}
		catch(IllegalArgumentException e) {
			bytes = publicKey.strip().getBytes(StandardCharsets.UTF_8);
		}
		try {
			return Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(bytes)); //$NON-NLS-1$
		}
		catch(NoSuchAlgorithmException e) {
			throw new InternalError("SHA-256 is missing", e); //$NON-NLS-1$
		}
	}
}
