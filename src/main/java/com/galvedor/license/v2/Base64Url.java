package com.galvedor.license.v2;

import java.util.Base64;

/**
 * Base64url (RFC 4648 section 5) decoding of the version 2 fields.
 */
final class Base64Url {

	private Base64Url () {
	}

	/**
	 * Decodes a base64url value.
	 *
	 * @throws IllegalArgumentException if the value is not valid base64url
	 */
	static byte[] decode (String value) {
		return Base64.getUrlDecoder().decode(value);
	}
}
