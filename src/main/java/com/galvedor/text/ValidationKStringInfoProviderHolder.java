package com.galvedor.text;

import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

/**
 * A holder whose provider resolves text references from the property tree of a context property,
 * for validating texts outside of a session.
 */
public class ValidationKStringInfoProviderHolder extends DefaultInfoHolder {

	/**
	 * @param context a property of the tree that references are resolved in
	 * @param languageCode the language texts are picked in, null for the default texts
	 */
	public ValidationKStringInfoProviderHolder(GProp<?> context, String languageCode) {
		super(new IKStringInfoProvider() {
			@Override
			public PropCnr getRootFromName(GProp<?> fromPropertyForMessages, String rootName) {
				return context.resolveRootName(rootName);
			}

			@Override
			public String getTargetLanguageCode() {
				return languageCode;
			}
		});
	}
}
