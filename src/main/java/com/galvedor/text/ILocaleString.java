package com.galvedor.text;

/**
 * A source of localized texts, such as an application session.
 */
public interface ILocaleString {

	/**
	 * Looks up a text by its ID in the current language.
	 *
	 * @param optional true if a missing text is not an error
	 * @return the text, or null if none is found
	 */
	KString getLocaleKString(String textID, boolean optional);

	/**
	 * @return the provider used to turn the texts into plain strings, may be null
	 */
	IKStringInfoProvider getKStringInfoProvider();
}
