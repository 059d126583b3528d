package com.galvedor.server.wsfile;

import com.galvedor.ILog;
import com.galvedor.prop.SecretsStores;
import com.galvedor.server.prop.ServerSettings;
import com.galvedor.server.secrets.SecretsLifecycle;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The per server key used to derive the subject of the file URLs which are private to one user.
 *
 * <p>The subject is a {@code HMAC-SHA256} of the user ID using this key. The key is kept in the secrets store under
 * {@code <secretsContext>/$userFilesKey} when possible, so that the URLs stay valid over the restarts. When there is
 * no secrets context, no secrets store, or the secrets store is read-only or refuses the key, the key is held in memory
 * for the current run only and the user file URLs change at the next start.</p>
 */
public final class UserFilesKey {

	/** Name of the secrets store entry, which contains the {@code HMAC-SHA256} key. */
	public static final String ATOM = "$userFilesKey";

	/** Length of the key in bytes. */
	public static final int KEY_LENGTH = 32;

	/** Length of the subject in bytes, before encoding. */
	public static final int SUBJECT_LENGTH = 16;

	/** The key, once it has been obtained : a user private URL is always the same during one run. */
	private static byte[] cachedKey;

	private UserFilesKey() {
		super();
	}

	/**
	 * Returns the {@code HMAC-SHA256} key.
	 *
	 * <p>The value is read from the secrets store entry {@link #ATOM} whenever it is available, generated and stored
	 * otherwise. When the secrets store is read-only or inaccessible, the value is kept in memory only, the user file
	 * URLs are not stable over the restarts then.</p>
	 *
	 * @param pSettings the server settings, which contain the secrets context, or {@code null}.
	 * @return the 32 bytes long key. Never {@code null}.
	 */
	public static synchronized byte [] get(ServerSettings pSettings) {
		// Fast path.
		var result = cachedKey;
		// Once set, the key never changes for the rest of the run, so a user's subject stays the
		// same until the next start.
		if (result != null) {
			return result;
		}

		var secretsContext = pSettings == null ? null : pSettings.getSecretsContext();
		if (secretsContext == null) {
			// Without a secrets context there is no entry name to read or write, so only an
			// in-memory key is possible.
			return setCachedKey(generateKey(), "the server configuration has no $secretsContext");
		}

		// Check the process global secrets store.
		if (!SecretsStores.isInstalled()) {
			return setCachedKey(generateKey(), "no secrets store is installed in this process");
		}

		// For example, the context "srv" gives the entry "srv/$userFilesKey".
		var secretsKey = secretsContext + '/' + ATOM;
		var secretsStore = SecretsStores.get();

		var storedValue = secretsStore.get(secretsKey);
		var storedKey = decodeKey(storedValue);
		// A stored value decoding to exactly 32 bytes is reused, so URLs handed out in earlier
		// runs stay valid.
		if (storedKey != null) {
			cachedKey = storedKey;
			ILog.INFO(
					UserFilesKey.class,
					"The user files URL key is read from the secrets store under " + secretsKey);
			return storedKey;
		}

		// A value that is not URL-safe Base64, or not 32 bytes once decoded, is overwritten below
		// when the store is writable.
		if (storedValue != null) {
			ILog.WARNING(
					UserFilesKey.class,
					"The secrets store entry " + secretsKey + " is not a " + KEY_LENGTH + "-byte key: a new key is generated");
		}

		var newKey = generateKey();
		// This reason is kept only when the store is read-only; a refused put replaces it.
		var failureReason = "the secrets store " + secretsStore + " is read-only and holds no " + secretsKey;
		if (!secretsStore.isReadOnly()) {
			try {
				secretsStore.put(secretsKey, encodeKey(newKey));
				// The flush is inside the try, so a RuntimeException from it also counts as a
				// refusal and the key is kept in memory only.
				SecretsLifecycle.flush();
				cachedKey = newKey;
				ILog.INFO(
						UserFilesKey.class,
						"The user files URL key is generated and stored in the secrets store under "
							+ secretsKey);
				return newKey;
			}
			catch (RuntimeException exception) {
				failureReason = "the secrets store " + secretsStore + " refused the key " + secretsKey
					+ ": " + exception.getMessage();
			}
		}

		return setCachedKey(newKey, failureReason);
	}

	/**
	 * Returns the subject of the file access URN of a user.
	 *
	 * @param pId An user ID.
	 * @param pSettings The server settings.
	 * @return The subject, ie a 22 characters long string.
	 */
	public static String subject(long pId, ServerSettings pSettings) {
		return subject(pId, get(pSettings));
	}

	/**
	 * Returns the subject of the file access URN of a user.
	 *
	 * @param pId An user ID.
	 * @param pKey A key, as returned by {@link #get(ServerSettings)}.
	 * @return The subject, ie a 22 characters long string.
	 */
	public static String subject(long pId, byte [] pKey) {
		// A null or wrongly sized key is rejected before any MAC is computed.
		if (pKey == null || pKey.length != KEY_LENGTH) throw new IllegalArgumentException("The user files URL key must be " + KEY_LENGTH + " bytes");
		try {
			var mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(pKey, "HmacSHA256"));
			// The MAC input is "ud:" followed by the decimal ID, for example "ud:42". Changing the
			// prefix changes every subject.
			var data = mac.doFinal(("ud:" + pId).getBytes(StandardCharsets.UTF_8));
			// The 32-byte HMAC is cut to 16 bytes. 16 bytes of unpadded Base64 are 22 characters,
			// since 128 bits / 6 rounds up to 22.
			return Base64.getUrlEncoder().withoutPadding().encodeToString(Arrays.copyOf(data, SUBJECT_LENGTH));
		}
		catch (GeneralSecurityException exception) {
			throw new IllegalStateException("HmacSHA256 is not available", exception);
		}
	}

	private static byte [] generateKey() {
		byte [] result = new byte [KEY_LENGTH];
		new SecureRandom().nextBytes(result);
		return result;
	}

	private static String encodeKey(byte [] pKey) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(pKey);
	}

	private static byte [] decodeKey(String pValue) {
		if (pValue == null) return null;
		try {
			// Surrounding whitespace is ignored. The URL-safe alphabet matches encodeKey, and any
			// other input decodes to null.
			var result = Base64.getUrlDecoder().decode(pValue.trim());
			return result.length == KEY_LENGTH ? result : null;
		}
		catch (IllegalArgumentException exception) {
			return null;
		}
	}

	/**
	 * The generated key is cached so that later calls reuse it instead of generating a new key,
	 * which would change the URLs again.
	 */
	private static byte [] setCachedKey(byte [] pKey, String pFailureReason) {
		cachedKey = pKey;
		ILog.INFO(
				UserFilesKey.class,
				"The user files URL key is held in memory for this run only ("
					+ pFailureReason + "): the user file URLs change at the next start");
		return pKey;
	}

}
