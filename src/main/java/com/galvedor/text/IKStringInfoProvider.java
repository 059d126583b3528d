package com.galvedor.text;

import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

/**
 * Supplies what a {@link KString} needs to resolve its tags: the property roots that text
 * references name, and the language to pick texts in.
 */
public interface IKStringInfoProvider {

	/**
	 * Gets the property root with the given name, e.g. "Main" for the reference "Main:/text/texts/id".
	 *
	 * @param fromPropertyForMessages the property the lookup is made for, may be null
	 * @return the root, or null if none has that name
	 */
	PropCnr getRootFromName(GProp<?> fromPropertyForMessages, String rootName);

	/**
	 * @return the language code that texts are picked in, or null for the default texts
	 */
	String getTargetLanguageCode();
}
