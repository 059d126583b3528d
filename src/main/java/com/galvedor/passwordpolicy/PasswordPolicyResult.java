package com.galvedor.passwordpolicy;

import com.galvedor.text.IEnumLocaleString;
import com.galvedor.text.IKStringInfoProvider;
import com.galvedor.text.ILocaleString;
import com.galvedor.text.KString;

/**
 * What a password policy says of a password: a return code and the number it refers to.
 */
public final class PasswordPolicyResult {

	/**
	 * The return codes. The order is fixed: the sign-in screens switch on the ordinal
	 * (SignInHandler.policyText).
	 */
	public enum ReturnCode implements IEnumLocaleString {
		OK("The password is accepted"),
		/** The value is the minimum length. */
		TOO_SHORT("The password is too short, it must have at least {0} characters"),
		/** The value is the maximum length. */
		TOO_LONG("The password is too long, it may have at most {0} characters"),
		/** The value is the number of kinds needed. */
		TOO_FEW_KINDS("The password must mix at least {0} kinds of characters: lower case, upper case, digits and others"),
		CONTAINS_USER_NAME("The password may not contain the user name"),
		/** The value is the number of earlier passwords remembered. */
		REUSED("The password was used before"),
		COMMON("The password is too common"),
		REPEATED("The password repeats the same characters"),
		SEQUENCE("The password is a sequence of characters");

		/** The text ID prefix, e.g. "ci.passwordpolicy_TOO_SHORT". */
		public static final String PREFIX = "ci.passwordpolicy_";

		private final String fallback;

		ReturnCode(String fallback) {
			this.fallback = fallback;
		}

		@Override
		public String getID() {
			return PREFIX + name();
		}

		@Override
		public String getFallback() {
			return fallback;
		}
	}

	/** The password is accepted. */
	public static final PasswordPolicyResult OK = new PasswordPolicyResult(ReturnCode.OK, 0);

	public final ReturnCode returnCode;
	/** The number the code refers to, 0 for none. */
	public final int value;

	public PasswordPolicyResult(ReturnCode returnCode, int value) {
		this.returnCode = returnCode;
		this.value = value;
	}

	/**
	 * @param texts the source of the localized texts, null for English
	 * @param infoProvider the provider to make the text plain, null for that of the texts
	 * @return the text of the result, with its value in place of {0}
	 */
	public String getLocalizedText(ILocaleString texts, IKStringInfoProvider infoProvider) {
		KString ks = texts != null ? texts.getLocaleKString(returnCode.getID(), true) : null;
		String text = ks != null ? ks.getPLAINString(infoProvider != null ? infoProvider : texts.getKStringInfoProvider())
				: returnCode.getFallback();
		return text.replace("{0}", Integer.toString(value));
	}

	@Override
	public String toString() {
		return getLocalizedText(null, null);
	}
}
