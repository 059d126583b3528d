package com.galvedor.text;

/**
 * A localized text named by an enum constant: its text ID, and the text used when no localized
 * text is found.
 */
public interface IEnumLocaleString {

	String getID();

	String getFallback();

	/**
	 * @param locale the text source, may be null for the fallback text
	 * @return the localized plain text, or the fallback text
	 */
	default String asString(ILocaleString locale) {
		final KString ks = locale != null ? locale.getLocaleKString(getID(), true) : null;
		return ks != null ? ks.getPLAINString(locale.getKStringInfoProvider()) : getFallback();
	}

	/**
	 * @param locale the text source, may be null for the fallback text
	 * @return the localized text, or the fallback text as a plain KString
	 */
	default KString asKString(ILocaleString locale) {
		final KString ks = locale != null ? locale.getLocaleKString(getID(), true) : null;
		return ks != null ? ks : KString.newPlainKString(getFallback());
	}
}
