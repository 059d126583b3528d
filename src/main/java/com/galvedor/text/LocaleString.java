package com.galvedor.text;

/**
 * Common localized texts, with their English fallback.
 */
public enum LocaleString implements IEnumLocaleString {
	Action_OK("OK"),
	Action_Cancel("Cancel"),
	Action_Yes("Yes"),
	Action_No("No");

	/** The text ID prefix, e.g. "ci.locale_Action_OK". */
	public static final String PREFIX = "ci.locale_";

	private final String id;
	private final String fallback;

	LocaleString(String fallback) {
		this.id = PREFIX + name();
		this.fallback = fallback;
	}

	@Override
	public String getID() {
		return id;
	}

	@Override
	public String getFallback() {
		return fallback;
	}
}
