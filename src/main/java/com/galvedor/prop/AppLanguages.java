package com.galvedor.prop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The languages of an application: one string property each, holding a language code such as
 * "en" or "pt-BR", the first being the default unless "$default" names another.
 */
public class AppLanguages extends PropCnr {

	/** The default language code, when not the first one. */
	public static final Atom DEFAULT = Atom.get("$default"); //$NON-NLS-1$

	/**
	 * The language of the application that a client language maps to.
	 */
	public static final class Result {

		/** The language code of the application, the default one for an unknown language. */
		public final String applicationLanguageCode;
		/** Whether the client language matches none of the application. */
		public final boolean isUnknownLanguage;

		Result(String applicationLanguageCode, boolean isUnknownLanguage) {
			this.applicationLanguageCode = applicationLanguageCode;
			this.isUnknownLanguage = isUnknownLanguage;
		}
	}

	public AppLanguages() {
	}

	public AppLanguages(Atom atom) {
		super(atom);
	}

	/**
	 * @return the language codes of the application, in order
	 */
	public List<String> getApplicationLanguageCodes() {
		final ArrayList<String> codes = new ArrayList<>();
		for(final StringProp p : getProps(StringProp.class)) {
			final String code = p.getString();
			if(p.getPropAtom() != DEFAULT && code != null && !code.isBlank() && !codes.contains(code.trim()))
				codes.add(code.trim());
		}
		return Collections.unmodifiableList(codes);
	}

	/**
	 * @return the default language code, or null when the application declares no language
	 */
	public String getDefaultLanguageCode() {
		final String code = getString(DEFAULT);
		if(code != null && !code.isBlank())
			return code.trim();
		final List<String> codes = getApplicationLanguageCodes();
		return codes.isEmpty() ? null : codes.get(0);
	}

	/**
	 * Maps a client language to one of the application: the same code, else the first with the same
	 * language ("en-GB" maps to "en" or "en-US"), else the default one as an unknown language.
	 *
	 * @return the mapping, null for a null code
	 */
	public Result mapLanguage(String languageCode) {
		if(languageCode == null)
			return null;
		final Locale client = Locale.forLanguageTag(languageCode.trim().replace('_', '-'));
		final List<String> codes = getApplicationLanguageCodes();
		for(final String code : codes)
			if(Locale.forLanguageTag(code.replace('_', '-')).equals(client))
				return new Result(code, false);
		for(final String code : codes)
			if(Locale.forLanguageTag(code.replace('_', '-')).getLanguage().equals(client.getLanguage()) && !client.getLanguage().isEmpty())
				return new Result(code, false);
		return new Result(getDefaultLanguageCode(), true);
	}
}
