package com.galvedor.image;

import java.util.Locale;

/**
 * The image types known by media type and file name extension.
 */
public enum ImageType
{
	PNG( "image/png", ".png" ),
	JPEG( "image/jpeg", ".jpg", ".jpeg" ),
	GIF( "image/gif", ".gif" ),
	SVG( "image/svg+xml", ".svg" ),
	/** Any image: the media type {@code image/*}, with no extension. */
	ALL_IMAGES( "image/*" ),
	/** A type that is not known; the lookups never return it. */
	UNKNOWN( null );

	/** The media type, {@code null} for {@link #UNKNOWN}. */
	public final String mediaType;

	/** The usual file name extension with its dot, e.g. ".jpg"; {@code null} when the type has none. */
	public final String firstExtension;

	private final String[] extensions;

//----------------------------------------------------------------------------------------------------------------------------------

	private ImageType( final String mediaType, final String... extensions )
	{
		this.mediaType = mediaType;
		this.extensions = extensions;
		firstExtension = ( extensions.length == 0 ? null : extensions[0] );
	}

//----------------------------------------------------------------------------------------------------------------------------------

	/**
	 * @param  mediaType A media type such as "image/png"; parameters after ';' are ignored.
	 * @return The image type, or {@code null} if the media type is not known.
	 */
	public static ImageType fromMediaType( final String mediaType )
	{
		if ( mediaType == null ) return null;
		final var posSemicolon = mediaType.indexOf( ';' );
		final var type = ( posSemicolon < 0 ? mediaType : mediaType.substring( 0, posSemicolon ) ).trim().toLowerCase( Locale.ENGLISH );
		for ( final var imageType : values() )
			if ( type.equals( imageType.mediaType ) ) return imageType;
		return null;
	}

	/**
	 * @param  extension A file name extension with or without its dot, e.g. "png" or ".png".
	 * @return The image type, or {@code null} if the extension is not known.
	 */
	public static ImageType fromExtension( final String extension )
	{
		if ( extension == null ) return null;
		final var ext = ( extension.startsWith( "." ) ? extension : "." + extension ).toLowerCase( Locale.ENGLISH );
		for ( final var imageType : values() )
			for ( final var e : imageType.extensions )
				if ( ext.equals( e ) ) return imageType;
		return null;
	}
}
