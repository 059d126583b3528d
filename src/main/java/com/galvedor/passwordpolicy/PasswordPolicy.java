package com.galvedor.passwordpolicy;

import com.galvedor.passwordpolicy.PasswordPolicyResult.ReturnCode;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.Set;

/**
 * The rules a new password must keep: a minimum length, the kinds of characters it mixes, no
 * user name and no weak pattern; and how many earlier passwords may not be used again.
 */
public final class PasswordPolicy {
	/** No password may be longer. */
	public static final int MAXIMUM_LENGTH = 256;

	// Passwords too common to be taken, compared in lower case without trailing digits.
	private static final Set<String> COMMON = Set.of("password", "passw0rd", "qwerty", "qwertz", "azerty", "letmein",
			"welcome", "admin", "administrator", "iloveyou", "monkey", "dragon", "secret", "changeme");

	// Characters of generated passwords, without those that are easily confused (0 O 1 l I).
	private static final String LOWER = "abcdefghijkmnopqrstuvwxyz", UPPER = "ABCDEFGHJKLMNPQRSTUVWXYZ",
			DIGITS = "23456789", OTHERS = "-_.!#%+=?";
	private static final SecureRandom RANDOM = new SecureRandom();

	private final int minimumLength;
	private final int characterKinds;
	private final int memory;

	/**
	 * @param minimumLength the minimum length
	 * @param characterKinds the kinds of characters to mix, 1 to 4: lower case, upper case, digits
	 *        and others
	 * @param memory the number of earlier passwords that may not be used again, 0 for none
	 */
	public PasswordPolicy(int minimumLength, int characterKinds, int memory) {
		this.minimumLength = minimumLength;
		this.characterKinds = characterKinds;
		this.memory = memory;
	}

	/**
	 * @return the number of earlier passwords that may not be used again, 0 for none
	 */
	public int getMemory() {
		return memory;
	}

	/**
	 * Checks a new password; whether it was used before is for the caller to check against
	 * {@link #getMemory()} ({@link ReturnCode#REUSED}).
	 *
	 * @param userName the user name, may be null
	 * @param password the new password
	 * @return the result, {@link PasswordPolicyResult#OK} when the password is accepted
	 */
	public PasswordPolicyResult validate(String userName, String password) {
		int length = password.codePointCount(0, password.length());
		if (length < minimumLength)
			return new PasswordPolicyResult(ReturnCode.TOO_SHORT, minimumLength);
		if (length > MAXIMUM_LENGTH)
			return new PasswordPolicyResult(ReturnCode.TOO_LONG, MAXIMUM_LENGTH);
		if (kinds(password) < characterKinds)
			return new PasswordPolicyResult(ReturnCode.TOO_FEW_KINDS, characterKinds);
		String lower = password.toLowerCase(Locale.ROOT);
		if (userName != null && !userName.isBlank() && lower.contains(userName.trim().toLowerCase(Locale.ROOT)))
			return new PasswordPolicyResult(ReturnCode.CONTAINS_USER_NAME, 0);
		if (COMMON.contains(lower.replaceAll("[0-9]+$", "")))
			return new PasswordPolicyResult(ReturnCode.COMMON, 0);
		if (isRepeated(password))
			return new PasswordPolicyResult(ReturnCode.REPEATED, 0);
		if (isSequence(lower))
			return new PasswordPolicyResult(ReturnCode.SEQUENCE, 0);
		return PasswordPolicyResult.OK;
	}

	/**
	 * @return a random password of 16 characters that mixes all kinds of characters
	 */
	public static String generateStrongPassword() {
		String all = LOWER + UPPER + DIGITS + OTHERS;
		char[] c = new char[16];
		// One of each kind, the rest of any, then shuffled.
		c[0] = pick(LOWER);
		c[1] = pick(UPPER);
		c[2] = pick(DIGITS);
		c[3] = pick(OTHERS);
		for (int i = 4; i < c.length; i++)
			c[i] = pick(all);
		for (int i = c.length - 1; i > 0; i--) {
			int j = RANDOM.nextInt(i + 1);
			char t = c[i];
			c[i] = c[j];
			c[j] = t;
		}
		return new String(c);
	}

	private static char pick(String chars) {
		return chars.charAt(RANDOM.nextInt(chars.length()));
	}

	// The kinds of characters used: lower case, upper case, digits, others.
	private static int kinds(String password) {
		boolean lower = false, upper = false, digit = false, other = false;
		for (int i = 0; i < password.length(); i++) {
			char ch = password.charAt(i);
			if (Character.isLowerCase(ch))
				lower = true;
			else if (Character.isUpperCase(ch))
				upper = true;
			else if (Character.isDigit(ch))
				digit = true;
			else
				other = true;
		}
		return (lower ? 1 : 0) + (upper ? 1 : 0) + (digit ? 1 : 0) + (other ? 1 : 0);
	}

	// Whether the password is a shorter part repeated, e.g. "aaaaaaaa" or "abcabcabc".
	private static boolean isRepeated(String password) {
		int n = password.length();
		for (int unit = 1; unit <= n / 2; unit++)
			if (n % unit == 0 && password.substring(0, unit).repeat(n / unit).equals(password))
				return true;
		return false;
	}

	// Whether each character follows the one before, up or down, e.g. "12345678" or "hgfedcba".
	private static boolean isSequence(String password) {
		if (password.length() < 3)
			return false;
		int step = password.charAt(1) - password.charAt(0);
		if (step != 1 && step != -1)
			return false;
		for (int i = 2; i < password.length(); i++)
			if (password.charAt(i) - password.charAt(i - 1) != step)
				return false;
		return true;
	}
}
