package com.galvedor.server.user;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Hashes and checks the passwords of the users with PBKDF2 (HMAC-SHA512). A hash is
 * <code>PBKDF2:&lt;iterations&gt;:&lt;salt&gt;:&lt;key&gt;</code>, salt and key in base64; the salt is
 * random and is followed in the derivation by the user name in lower case.
 */
public final class PasswordHasher {

	/** The prefix of a hash. */
	public static final String PREFIX = "PBKDF2:";

	/** The iterations of a new hash. */
	public static final int ITERATIONS = 210_000;

	private static final String ALGORITHM = "PBKDF2WithHmacSHA512";
	private static final int SALT_BYTES = 16;
	private static final int KEY_BITS = 512;

	private final SecureRandom random = new SecureRandom();

	/**
	 * Checks that a hash is one of this hasher or of an external Sign In Provider.
	 *
	 * @param hashPW the hash
	 * @throws IllegalArgumentException if the hash is not supported
	 */
	public static void validate(String hashPW) {
		if (hashPW.startsWith("EXT:"))
			return;
		if (parse(hashPW) == null)
			throw new IllegalArgumentException("hashPW is not a supported password hash");
	}

	/**
	 * Hashes a password with a new salt.
	 *
	 * @param userName the user name
	 * @param password the password
	 * @return the hash
	 * @throws InvalidKeySpecException if the key cannot be derived
	 */
	public String hash(String userName, String password) throws InvalidKeySpecException {
		byte[] salt = new byte[SALT_BYTES];
		random.nextBytes(salt);
		Base64.Encoder b64 = Base64.getEncoder();
		return PREFIX + ITERATIONS + ':' + b64.encodeToString(salt) + ':'
				+ b64.encodeToString(derive(userName, password, salt, ITERATIONS));
	}

	/**
	 * Checks a password against a hash.
	 *
	 * @param userName the user name
	 * @param password the password
	 * @param hash the hash
	 * @return whether the password is the one hashed; false for a hash not supported
	 */
	public boolean matches(String userName, String password, String hash) {
		Object[] parts = parse(hash);
		if (parts == null)
			return false;
		try {
			byte[] key = (byte[]) parts[2];
			return MessageDigest.isEqual(key, derive(userName, password, (byte[]) parts[1], (Integer) parts[0]));
		} catch (InvalidKeySpecException e) {
			return false;
		}
	}

	// The iterations, salt and key of a hash, null if it is not one
	private static Object[] parse(String hash) {
		if (hash == null || !hash.startsWith(PREFIX))
			return null;
		String[] fields = hash.substring(PREFIX.length()).split(":", -1);
		if (fields.length != 3)
			return null;
		try {
			int iterations = Integer.parseInt(fields[0]);
			byte[] salt = Base64.getDecoder().decode(fields[1]);
			byte[] key = Base64.getDecoder().decode(fields[2]);
			if (iterations < 1 || salt.length == 0 || key.length != KEY_BITS / 8)
				return null;
			return new Object[] { iterations, salt, key };
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private static byte[] derive(String userName, String password, byte[] salt, int iterations) throws InvalidKeySpecException {
		byte[] name = userName.trim().toLowerCase(Locale.ENGLISH).getBytes(StandardCharsets.UTF_8);
		byte[] fullSalt = Arrays.copyOf(salt, salt.length + name.length);
		System.arraycopy(name, 0, fullSalt, salt.length, name.length);
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), fullSalt, iterations, KEY_BITS);
		try {
			return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).getEncoded();
		} catch (NoSuchAlgorithmException e) {
			throw new InternalError(ALGORITHM + " is missing", e);
		} finally {
			spec.clearPassword();
		}
	}
}
