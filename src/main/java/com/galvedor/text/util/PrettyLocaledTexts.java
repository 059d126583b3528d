package com.galvedor.text.util;

import com.galvedor.text.ILocaleString;

/**
 * The localized texts of one session, made once per application session.
 */
public class PrettyLocaledTexts {

	private final ILocaleString locale;

	public PrettyLocaledTexts(ILocaleString locale) {
		this.locale = locale;
	}
}
