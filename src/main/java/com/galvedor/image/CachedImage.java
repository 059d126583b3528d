/*
 * Holds a decoded image together with the path it came from or is meant for, split into a
 * lower-cased extension, a base name and the path without its extension. Images are loaded from a
 * file through ImageIO, optionally keeping the raw file bytes, or wrapped from an existing
 * BufferedImage. The scale methods produce new instances whose path gets a suffix inserted before
 * the extension. writeTo encodes the image in the format named by the target file's extension.
 * Load failures other than IOException are logged and rethrown wrapped in an IOException.
 */
package com.galvedor.image;

import com.galvedor.ILog;
import com.galvedor.Size;
import com.galvedor.Utilities;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Locale;

import javax.imageio.ImageIO;

import net.coobird.thumbnailator.resizers.DefaultResizerFactory;
import net.coobird.thumbnailator.resizers.Resizer;

public class CachedImage
{
	/**
	 * The directory field holds the full path up to the last dot of the file name, not a
	 * directory: for "/img/logo.png" it is "/img/logo". Without a dot it is the whole path and
	 * extension is null.
	 */
	private final String baseName, directory, path, extension;
	/**
	 * Raw file bytes, set only by the file constructor when keepFileData is true, and reset to
	 * null if decoding them fails; getData hands out copies.
	 */
	private byte[] fileData;
	private final BufferedImage image;

//----------------------------------------------------------------------------------------------------------------------------------

	private CachedImage( final BufferedImage bufferedImage, final String baseName, final String directory, final String fileName, final String fileExtension )
	{
		// Used only by scale, which supplies all name parts already derived; the new instance
		// carries no file bytes.
		fileData = null;
		image = bufferedImage;
		this.baseName = baseName;
		this.directory = directory;
		path = fileName;
		extension = fileExtension;
	}

	public CachedImage( final BufferedImage bufferedImage, final String fileName )
	{
		super();

		if ( bufferedImage == null ) throw new NullPointerException( "bufferedImage" );

		// Only the last path component is searched for a dot, so dots in directory names never
		// count as an extension.
		final var name = new File( fileName ).getName();
		final var posDot = name.lastIndexOf( '.' );

		fileData = null;
		image = bufferedImage;
		path = fileName;
		extension = ( posDot < 0 ? null : name.substring( posDot + 1 ).toLowerCase( Locale.ENGLISH ) );
		baseName = ( posDot < 0 ? name : name.substring( 0, posDot ) );
		// posDot + fileName.length() - name.length() is the dot's index in the full path: for
		// "/img/logo.png" it is 4 + 13 - 8 = 9, giving "/img/logo".
		directory = ( posDot < 0 ? fileName : fileName.substring( 0, posDot + fileName.length() - name.length() ) );
	}

	public CachedImage( final File imageFile ) throws IOException
	{
		this( imageFile, false );
	}

	public CachedImage( final File imageFile, final boolean keepFileData ) throws IOException
	{
		super();

		// Assigned before the existence check so the exception message can name the path as given.
		path = imageFile.getPath();
		if ( !imageFile.isFile() ) throw new FileNotFoundException( "Image file not found: " + path );

		final var name = imageFile.getName();
		final var posDot = name.lastIndexOf( '.' );

		extension = ( posDot < 0 ? null : name.substring( posDot + 1 ).toLowerCase( Locale.ENGLISH ) );
		baseName = ( posDot < 0 ? name : name.substring( 0, posDot ) );
		directory = ( posDot < 0 ? path : path.substring( 0, posDot + path.length() - name.length() ) );
		fileData = null;

		// The bytes and the image are read from the file returned here, while path keeps the name
		// as given.
		final var file = Utilities.getCanonicalFile( imageFile );

		if ( keepFileData )
		{
			fileData = Files.readAllBytes( file.toPath() );

			// Decoding from the kept bytes avoids reading the file a second time.
			try ( var in = new ByteArrayInputStream( this.fileData ) )
			{
				image = ImageIO.read( in );
				// ImageIO.read returns null when no registered reader accepts the data, and that
				// case is turned into an IOException.
				if ( image == null ) throw new IOException( "Unsupported image format: " + file );
			}
			catch ( final IOException e )
			{
				fileData = null;
				throw e;
			}
			catch ( final Throwable e )
			{
				// Any other throwable, errors included, is logged and wrapped, so callers only
				// ever see IOException.
				fileData = null;
				final var us = "Failed loading image from file: " + file;
				ILog.SEVERE( getClass(), us, e );
				throw new IOException( us, e );
			}
		}
		else
		{
			try
			{
				image = ImageIO.read( file );
				if ( image == null ) throw new IOException( "Unsupported image format: " + file );
			}
			catch ( final IOException e )
			{
				throw e;
			}
			catch ( final Throwable e )
			{
				final var us = "Failed loading image from file: " + file;
				ILog.SEVERE( getClass(), us, e );
				throw new IOException( us, e );
			}
		}
	}

//----------------------------------------------------------------------------------------------------------------------------------

	public BufferedImage getBufferedImage()
	{
		return image;
	}

	public String getFileName()
	{
		return path;
	}

	public String getFileExtension()
	{
		return extension;
	}

	public Size getSize()
	{
		// Built anew from the image dimensions on each call.
		return new Size( image.getWidth(), image.getHeight() );
	}

	public byte[] getData()
	{
		try
		{
			final var data = fileData;
			return data == null ? null : data.clone();  // null if not set, else a copy of the data
		}
		catch ( final Throwable e )
		{
			// A failed copy, for instance from lack of memory, is logged and reported as null, the
			// same result as having no bytes.
			ILog.SEVERE( getClass(), "Failed cloning file data, file name: " + path, e );
			return null;
		}
	}

	public void writeTo( final File file ) throws IOException
	{
		final var name = file.getName();
		final var posDot = name.lastIndexOf( '.' );
		// The target's extension, lower-cased, serves as the ImageIO format name, so "out.PNG" is
		// written as PNG.
		if ( posDot < 0 ) throw new IllegalArgumentException( "Missing file name extension: " + file );
		final var fileExtension = name.substring( posDot + 1 ).toLowerCase( Locale.ENGLISH );

		final var f = file.getCanonicalFile();
		// ImageIO.write returns false when no writer handles that format name, and that case
		// becomes an IOException.
		try { if ( !ImageIO.write( image, fileExtension, f ) ) throw new IOException( "No image writer for format: " + fileExtension ); }
		catch ( final IOException e ) { throw e; }
		catch ( final Throwable e )
		{
			final var us = "Failed writing image to file: " + f;
			ILog.SEVERE( getClass(), us, e );
			throw new IOException( us, e );
		}
	}

//----------------------------------------------------------------------------------------------------------------------------------

    public CachedImage scale( final double dpr, final String suffixBaseName )
    {
		// Zero or negative factors are refused. The target size is rounded and never below 1
		// pixel: 200x100 at 1.5 gives 300x150, and at 0.001 it gives 1x1.
		if ( dpr <= 0 ) throw new IllegalArgumentException( "DPR must be greater than 0: dpr=" + dpr );

		final var srcW = image.getWidth();
		final var srcH = image.getHeight();

		final var destW = Math.max( 1, (int)Math.round( srcW * dpr ) );
		final var destH = Math.max( 1, (int)Math.round( srcH * dpr ) );

		// Thumbnailator chooses the resizing algorithm from the source and target dimensions.
		final var resizer = DefaultResizerFactory.getInstance().getResizer( new Dimension( srcW, srcH ), new Dimension( destW, destH ) );
		// TYPE_CUSTOM cannot be passed to this BufferedImage constructor, so such images are
		// scaled into a TYPE_INT_ARGB image instead.
		final var destImage = new BufferedImage( destW, destH, image.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : image.getType() );
		resizer.resize( image, destImage );

		final var destBaseName = baseName + suffixBaseName;
		final var destDir = directory + suffixBaseName;
		final var destFile = extension == null ? destDir : destDir + "." + extension;

		return new CachedImage( destImage, destBaseName, destDir, destFile, extension );
    }

    public CachedImage scale( final int preferredWidth, final int preferredHeight, final String suffixBaseName )
    {
		if ( ( preferredWidth < 1 ) || ( preferredHeight < 1 ) ) throw new IllegalArgumentException( "Width and height must be greater than 1: width=" + preferredWidth + ", height=" + preferredHeight );
		// The smaller of the two ratios keeps the aspect ratio and fits both bounds: 400x200 into
		// 100x100 uses min(0.25, 0.5) = 0.25, giving 100x50.
		return scale( Math.min( (double)preferredWidth / (double)image.getWidth(), (double)preferredHeight / (double)image.getHeight() ), suffixBaseName );
    }
}
