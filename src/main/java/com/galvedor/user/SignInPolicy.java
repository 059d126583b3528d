package com.galvedor.user;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The sign-in rules of an application: the second factor, its methods, the trusted devices,
 * self sign-up and the support contact.
 *
 * @param secondFactor whether users need a second factor
 * @param secondFactorAdministrators whether administrators need one whatever the users need
 * @param methods the second-step methods allowed, in order
 * @param trustDeviceDays the days a device may skip the second step, 0 for none
 * @param selfSignUp whether visitors may create accounts
 * @param support the support contact, null for none
 */
public record SignInPolicy(SecondFactor secondFactor, boolean secondFactorAdministrators, Set<String> methods,
		int trustDeviceDays, boolean selfSignUp, String support) {

	/** Whether users need a second factor; the ordinal is the value of the setting. */
	public enum SecondFactor {
		OFF, OPTIONAL, REQUIRED
	}

	/** The methods when none are set. */
	public static final Set<String> DEFAULT_METHODS = methodsOf("passkey,totp,recovery");

	/** The rules when an application sets none. */
	public static final SignInPolicy DEFAULT = new SignInPolicy(SecondFactor.OPTIONAL, false, DEFAULT_METHODS, 30, false, null);

	/**
	 * @param value the methods separated by commas, null or blank for the default
	 * @return the methods in lower case, in order
	 */
	public static Set<String> methodsOf(String value) {
		if (value == null || value.isBlank())
			return DEFAULT_METHODS;
		Set<String> methods = new LinkedHashSet<>();
		for (String m : value.split(",")) {
			m = m.trim().toLowerCase(Locale.ROOT);
			if (!m.isEmpty())
				methods.add(m);
		}
		return Collections.unmodifiableSet(methods);
	}

	/**
	 * @return whether the method may be used as a second step
	 */
	public boolean allows(String method) {
		return methods.contains(method);
	}

	/**
	 * The second factors a user can set up, in the order of the methods: a passkey where the page
	 * can make one, and an authenticator app.
	 *
	 * @param passkeyUsable whether the page can use passkeys
	 */
	public List<String> enrolmentChoices(boolean passkeyUsable) {
		List<String> choices = new ArrayList<>();
		for (String m : methods)
			if ("totp".equals(m) || "passkey".equals(m) && passkeyUsable)
				choices.add(m);
		return choices;
	}
}
