package com.galvedor.image;

import com.galvedor.ILog;
import com.galvedor.util.ContentSniffer;
import com.twelvemonkeys.imageio.plugins.webp.WebPImageReaderSpi;

import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.spi.ImageWriterSpi;

/**
 * Registration and detection of WebP image support through the TwelveMonkeys ImageIO WebP plugin.
 *
 * @see com.galvedor.util.ContentSniffer
 */

public final class WebPSupport
{
	/** Media type of WebP images. */
	public static final String MEDIA_TYPE = "image/webp";

	/** Result of the first {@link #register()} call that completed; {@code null} until then. */
	private static Boolean startupRegistered = null;

//----------------------------------------------------------------------------------------------------------------------------------

	private WebPSupport()
	{
		// static service class
	}

//----------------------------------------------------------------------------------------------------------------------------------

	/**
	 * Registers the TwelveMonkeys WebP image reader in the default {@link IIORegistry}, unless it is already registered.
	 *
	 * <p>{@link NoClassDefFoundError} or {@link ClassNotFoundException} is thrown if the plugin is not on the classpath.
	 *
	 * @return {@code true} if this call registered the reader, {@code false} otherwise.
	 * @see #registerAtStart()
	 */

	public static synchronized boolean register()
	{
		final var registry = IIORegistry.getDefaultInstance();

		boolean registered = false;
		// Avoids a second instance when the reader is already present. registerServiceProvider
		// also returns false if a provider of that class is already registered.
		if ( registry.getServiceProviderByClass( WebPImageReaderSpi.class ) == null )
			registered = registry.registerServiceProvider( new WebPImageReaderSpi(), ImageReaderSpi.class );

		// Only the first completed call is recorded. If register throws, the value stays null.
		if ( startupRegistered == null ) startupRegistered = registered;
		return registered;
	}

	/**
	 * Calls {@link #register()}; on failure logs a warning naming the missing class if a TwelveMonkeys class
	 * is missing, else logs a severe error with the stack trace.
	 *
	 * @return {@code true} if {@link #register()} did not fail.
	 */

	public static boolean registerAtStart()
	{
		try
		{
			// The result is ignored: true means no exception, even if the reader was already
			// registered.
			register();
			return true;
		}
		catch ( final Throwable e )
		{
			// A missing TwelveMonkeys class is a deployment case worth only a warning; anything
			// else is logged as severe.
			final var missing = missingClassName( e );
			if ( missing != null )
				ILog.WARNING( WebPSupport.class, "No WebP image reader: the TwelveMonkeys ImageIO WebP plugin (imageio-webp-3.15.3.jar and the jars it needs, lib/image "
							+ "of com.galvedor.core) is not on the class path, " + missing + " not found; WebP images are not read" );
			else
				ILog.SEVERE( WebPSupport.class, "Failed registering the WebP image reader", e );
			return false;
		}
	}

	/**
	 * The class name from the first {@link NoClassDefFoundError} or {@link ClassNotFoundException} in the cause chain
	 * (up to 10 levels) that names a {@code com.twelvemonkeys.} class, else {@code null}.
	 */

	static String missingClassName( Throwable ex )
	{
		// The cause chain walk is bounded at 10 levels.
		for ( int depth = 0; ( ex != null ) && ( depth < 10 ); depth++, ex = ex.getCause() )
			if ( ex instanceof NoClassDefFoundError || ex instanceof ClassNotFoundException )
			{
				// NoClassDefFoundError messages can use slash-separated names. A null message
				// becomes empty and never matches.
				final var name = ( ex.getMessage() == null )? "" : ex.getMessage().trim().replace( '/', '.' );
				if ( name.startsWith( "com.twelvemonkeys." ) ) return name;
			}
		return null;
	}

	/**
	 * @return {@code null} if {@link #register()} has not completed yet, else the result of its first call.
	 */

	public static synchronized Boolean registeredAtStart()
	{
		return startupRegistered;
	}

//----------------------------------------------------------------------------------------------------------------------------------

	/**
	 * @return Whether a TwelveMonkeys WebP image reader is registered with the default {@link IIORegistry}.
	 */
	public static boolean hasReader()
	{
		return readerCount() > 0;
	}

	/**
	 * @return The number of registered TwelveMonkeys WebP image readers.
	 * @see #hasReader()
	 */
	public static int readerCount()
	{
		int count = 0;
		// Matches by package prefix, so any reader class from that package counts, not only
		// WebPImageReaderSpi.
		final var providers = IIORegistry.getDefaultInstance().getServiceProviders( ImageReaderSpi.class, false );
		while ( providers.hasNext() )
		{
			final var provider = providers.next();
			if ( provider.getClass().getName().startsWith( "com.twelvemonkeys.imageio.plugins.webp." ) ) count++;
		}
		return count;
	}

	/**
	 * @return Whether any image writer for the media type {@value #MEDIA_TYPE} is registered.
	 */
	public static boolean hasWriter()
	{
		// Counts writers from any vendor, not only TwelveMonkeys.
		final var providers = IIORegistry.getDefaultInstance().getServiceProviders( ImageWriterSpi.class, false );
		while ( providers.hasNext() )
		{
			final var mediaTypes = providers.next().getMIMETypes();
			// getMIMETypes may return null.
			if ( mediaTypes == null ) continue;
			for ( final var mediaType : mediaTypes ) if ( MEDIA_TYPE.equals( mediaType ) ) return true;
		}
		return false;
	}

//----------------------------------------------------------------------------------------------------------------------------------

	/**
	 * @param  data   Data to sniff.
	 * @param  length Length to sniff.
	 * @return Whether the sniffed content type of the data is WebP.
	 */
	public static boolean isWebP( final byte[] data, final int length )
	{
		return MEDIA_TYPE.equals( ContentSniffer.sniff( data, length ) );
	}
}
