package com.galvedor.server.push.engine.http;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The user name and password of an HTTP Basic {@code Authorization} header (RFC 7617), UTF-8.
 */
public record BasicCredentials(String userName, String password) {

	/**
	 * @return the credentials of the header, or null when it is no well-formed Basic header
	 */
	public static BasicCredentials parse(String header) {
		if (header == null)
			return null;
		final String Value = header.strip();
		if (Value.length() < 6 || !Value.regionMatches(true, 0, "Basic ", 0, 6))
			return null;
		final String Text;
		try {
			Text = StandardCharsets.UTF_8.newDecoder()
					.decode(ByteBuffer.wrap(Base64.getDecoder().decode(Value.substring(6).strip()))).toString();
		} catch (IllegalArgumentException | CharacterCodingException e) {
			return null;
		}
		final int Colon = Text.indexOf(':');
		if (Colon <= 0)
			return null;
		return new BasicCredentials(Text.substring(0, Colon), Text.substring(Colon + 1));
	}

	@Override
	public String toString() {
		return "BasicCredentials[" + userName + "]";
	}
}
