package com.galvedor.codepage;

import java.nio.charset.Charset;

/**
 * Maps single bytes of the EBCDIC (code page 037) and ANSI (Windows-1252) code pages to
 * characters.
 */
public final class CodepageMapper {

	private static final char[] EBCDIC = table(Charset.forName("IBM037"));

	private static final char[] ANSI = table(Charset.forName("windows-1252"));

	private CodepageMapper() {
	}

	private static char[] table(Charset charset) {
		byte[] bytes = new byte[256];
		for (int i = 0; i < 256; i++) {
			bytes[i] = (byte) i;
		}
		return new String(bytes, charset).toCharArray();
	}

	/**
	 * @return The character of an EBCDIC byte.
	 */
	public static char convertEBCDICToChar(byte b) {
		return EBCDIC[b & 0xFF];
	}

	/**
	 * @return The character of an ANSI byte.
	 */
	public static char convertAnsiToChar(byte b) {
		return ANSI[b & 0xFF];
	}
}
