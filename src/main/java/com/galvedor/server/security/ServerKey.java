package com.galvedor.server.security;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A server key: an AES key with the time it was made, named by its fingerprint (the Base64
 * {@linkplain ServerSecurityManager#digest digest} of its bytes). It encrypts a text with
 * AES-GCM into URL-safe Base64 text.
 */
public class ServerKey {

	/** The cipher of the values. */
	private static final String CIPHER = "AES/GCM/NoPadding";

	/** The bytes of a nonce. */
	private static final int NONCE_LENGTH = 12;

	private static final SecureRandom random = new SecureRandom();

	private final byte[] bytes;
	private final long timestamp;
	private final String fingerPrint;

	/**
	 * Makes a new key, timed now.
	 */
	public ServerKey() {
		this(newBytes(), System.currentTimeMillis());
	}

	/**
	 * @param bytes the key bytes
	 * @param timestamp when the key was made, in milliseconds
	 */
	public ServerKey(byte[] bytes, long timestamp) {
		this.bytes = bytes.clone();
		this.timestamp = timestamp;
		this.fingerPrint = Base64.getEncoder().encodeToString(ServerSecurityManager.digest(bytes));
	}

	private static byte[] newBytes() {
		final byte[] b = new byte[32];
		random.nextBytes(b);
		return b;
	}

	public String getFingerPrint() {
		return fingerPrint;
	}

	public byte[] getBytes() {
		return bytes.clone();
	}

	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * @return the text encrypted, in URL-safe Base64 without padding
	 */
	public String encrypt(String text) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		final byte[] nonce = new byte[NONCE_LENGTH];
		random.nextBytes(nonce);
		final byte[] sealed = cipher(Cipher.ENCRYPT_MODE, nonce).doFinal(text.getBytes(StandardCharsets.UTF_8));
		return Base64.getUrlEncoder().withoutPadding().encodeToString(ByteBuffer.allocate(NONCE_LENGTH + sealed.length).put(nonce).put(sealed).array());
	}

	/**
	 * @return the text an {@link #encrypt} of this key gave
	 * @throws BadPaddingException if the text was not encrypted with this key, or is damaged
	 */
	public String decrypt(String encrypted) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		final byte[] sealed;
		try {
			sealed = Base64.getUrlDecoder().decode(encrypted);
		}
		catch (IllegalArgumentException e) {
			throw new BadPaddingException("Not Base64: " + e.getMessage());
		}
		if (sealed.length <= NONCE_LENGTH)
			throw new IllegalBlockSizeException("Too short: " + encrypted);
		return new String(cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(sealed, NONCE_LENGTH)).doFinal(sealed, NONCE_LENGTH, sealed.length - NONCE_LENGTH), StandardCharsets.UTF_8);
	}

	private Cipher cipher(int mode, byte[] nonce) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
		final Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(mode, new SecretKeySpec(bytes, "AES"), new GCMParameterSpec(128, nonce));
		return cipher;
	}
}
