package com.galvedor.selector;

import java.util.Locale;
import java.util.Set;

/**
 * Language codes such as "en", "en-GB" or "zh_Hant_TW".
 */
public final class LanguageMatch {

	private static final Set<String> LANGUAGES = Set.of(Locale.getISOLanguages());

	private LanguageMatch() {
	}

	private static Locale toLocale(String code) {
		return code == null || code.isBlank() ? null : Locale.forLanguageTag(code.trim().replace('_', '-'));
	}

	/**
	 * @return whether the code names a known language, with an optional script and region
	 */
	public static boolean exists(String code) {
		final Locale locale = toLocale(code);
		return locale != null && LANGUAGES.contains(locale.getLanguage())
				&& locale.toLanguageTag().equalsIgnoreCase(code.trim().replace('_', '-'));
	}

	/**
	 * @return the English name of the language of the code, e.g. "English (United Kingdom)"
	 */
	public static String getDescription(String code) {
		final Locale locale = toLocale(code);
		return locale != null && !locale.getLanguage().isEmpty() ? locale.getDisplayName(Locale.ENGLISH) : code;
	}
}
