/*
 * Checks that verifying an image component reports an unknown media type and an unknown file
 * extension in its types list, each with its own message.
 */
package com.galvedor.prop.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropVerification;
import com.galvedor.text.DefaultInfoHolder;

import org.junit.jupiter.api.Test;

class UIImage2Test {

	/**
	 * Builds a fresh image with the given types, verifies it and returns the first error text, or
	 * null when there is none.
	 */
	private static String verifyTypes(String types) {
		UIImage2 image = new UIImage2(Atom.get("image"));
		image.setString("types", types);
		PropVerification verification = new PropVerification(new DefaultInfoHolder(null));
		image.verify(verification);
		return verification.hasErrors() ? verification.getErrors()[0].errorText : null;
	}

	@Test
	void verifiesMediaTypesAsMediaTypes() {
		assertEquals(null, verifyTypes(".png,image/png,image/jpeg"));
		assertEquals("Unknown image media type 'image/tiff'", verifyTypes(".png,image/tiff"));
		assertEquals("Image file extension '.tif' is unknown", verifyTypes(".png,.tif"));
	}
}
