package com.galvedor.util;

/**
 * Tells the media type of data from its first bytes (its "magic" signature).
 */
public final class ContentSniffer
{
	private ContentSniffer()
	{
		// static service class
	}

	/**
	 * @param  data   Data to sniff.
	 * @param  length Number of valid bytes at the start of data.
	 * @return The media type of the data, or {@code null} if no known signature matches.
	 */
	public static String sniff( final byte[] data, final int length )
	{
		final var n = Math.min( length, data.length );
		if ( startsWith( data, n, 0, 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A ) ) return "image/png";
		if ( startsWith( data, n, 0, 0xFF, 0xD8, 0xFF ) ) return "image/jpeg";
		if ( startsWith( data, n, 0, 'G', 'I', 'F', '8' ) ) return "image/gif";
		// RIFF container: "RIFF", 4 bytes of size, then the form type "WEBP".
		if ( startsWith( data, n, 0, 'R', 'I', 'F', 'F' ) && startsWith( data, n, 8, 'W', 'E', 'B', 'P' ) ) return "image/webp";
		return null;
	}

	private static boolean startsWith( final byte[] data, final int length, final int offset, final int... signature )
	{
		if ( length < offset + signature.length ) return false;
		for ( int i = 0; i < signature.length; i++ )
			if ( ( data[offset + i] & 0xFF ) != signature[i] ) return false;
		return true;
	}
}
