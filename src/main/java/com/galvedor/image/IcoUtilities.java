/*
 * Builds an ICO icon file from 1 to 32 square images of distinct sizes between 16 and 256 pixels.
 * createIco first reads and validates every input, converting each to 32-bit ARGB. It then encodes
 * each image as PNG in memory with one shared writer, recording its byte length and offset in an
 * IcoEntry. Finally it writes the 6-byte header, one 16-byte directory entry per image and then
 * the PNG data, in the same order so the recorded offsets hold. main is a command-line front end
 * that takes the destination followed by the input files.
 */
package com.galvedor.image;

import java.awt.AlphaComposite;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.imageio.stream.MemoryCacheImageOutputStream;

public class IcoUtilities
{
    public static void createIco( final File ico, final File... files ) throws IOException
    {
        if ( ico == null ) throw new NullPointerException( "ico is null" );
        if ( files == null ) throw new NullPointerException( "files is null" );

        final var n = files.length;
        if ( ( n == 0 ) || ( n > 32 ) ) throw new IllegalArgumentException( "Invalid file count (range 1-32): " + n );

        int maxWidth = 0;
        var widths = new int[n];
        var images = new BufferedImage[n];

        for ( int i = 0;  i < n; i++ )
        {
            final var file = files[i];
            if ( file == null ) throw new NullPointerException( "files contains a null file" );
            if ( !file.exists() ) throw new IOException( "Input file does not exist: \"" + file + "\"" );
            if ( file.isDirectory() ) throw new IOException( "Input file is a directory: \"" + file + "\"" );
            // The format is taken from the content, so the extension of an input file does not
            // matter.
            var bufferedImage = ImageIO.read( file );
            if ( bufferedImage == null ) throw new IOException( "Not an image ImageIO can read: \"" + file + "\"" );

            final int width = bufferedImage.getWidth(), height = bufferedImage.getHeight();
            if ( width != height ) throw new IllegalArgumentException( "Image in file \"" + files[i] + "\" not square: width = " + width + ", height = " + height );
            if ( ( width < 16 ) || ( width > 256 ) ) throw new IllegalArgumentException( "Invalid image size in file \"" + files[i] + "\" (range 16-256): " + width );
            // Compares against all earlier widths, with j running from i - 1 down to 0; two inputs
            // of the same size are refused.
            for ( int j = i; --j >= 0; ) if ( widths[j] == width ) throw new IllegalArgumentException( "The image files \"" + files[i] + "\" and \"" + files[j] + "\" are of same size: " + width );
            widths[i] = width;

            if ( width > maxWidth ) maxWidth = width;

            // Non-ARGB images are redrawn into a TYPE_INT_ARGB copy. The Src composite copies
            // pixels and alpha as they are instead of blending them over the empty target, and
            // every entry then reports 32 bits per pixel.
            if ( bufferedImage.getType() != BufferedImage.TYPE_INT_ARGB )
            {
                var colorModifiedBufferedImage = new BufferedImage( width, width, BufferedImage.TYPE_INT_ARGB );
                var graphics2D = colorModifiedBufferedImage.createGraphics();
                try
                {
                    graphics2D.setComposite( AlphaComposite.Src );
                    graphics2D.drawImage( bufferedImage, 0, 0, null );
                }
                finally
                {
                    graphics2D.dispose();
                }
                bufferedImage = colorModifiedBufferedImage;
            }

            images[i] = bufferedImage;
        }

        var icoEntries = new IcoEntry[n];
        final var imageWriter = ImageIO.getImageWritersByFormatName( "png" ).next();
        // Image data starts after the 6-byte header and n 16-byte directory entries, so for 3
        // images the first PNG begins at offset 54.
        var position = 6 + n * 16;
        int iImage = 0;
        try
        {
            // The initial capacity is the raw PNG scanline data of the largest image, 4 bytes per
            // pixel plus one filter byte per row, plus 256; for 256 pixels that is 262656 bytes.
            // The stream grows if a PNG is larger.
            final var bytesCount = maxWidth * ( 4 * maxWidth + 1 ) + 256;
            var byteArrayOutputStream = new ByteArrayOutputStream( bytesCount );
            for ( var bufferedImage : images )
            {
                // Closing the image stream after each image flushes its cached bytes into the byte
                // array stream before they are taken.
                try ( var imageOutputStream = new MemoryCacheImageOutputStream( byteArrayOutputStream ) )
                {
                    imageWriter.setOutput( imageOutputStream );
                    imageWriter.write( bufferedImage );
                }
                var bytes = byteArrayOutputStream.toByteArray();
                // toByteArray returns a copy, so the buffer can be reset and reused for the next
                // image.
                byteArrayOutputStream.reset();
                // IcoEntry stores a width of 256 as 0, because the directory field is a single
                // byte.
                icoEntries[iImage++] = new IcoEntry( bytes, bufferedImage.getWidth(), bufferedImage.getColorModel().getPixelSize(), position );
                // Each offset is the previous one plus the length of the PNG just encoded, which
                // matches the order in which the data is written below.
                position += bytes.length;
            }
        }
        finally
        {
            // The writer is disposed even when encoding fails.
            imageWriter.dispose();
        }

        // An existing file at the destination is overwritten.
        try ( var out = new LittleEndianOutputStream( new BufferedOutputStream( new FileOutputStream( ico ) ) ) )
        {
            out.writeShortLE( 0 );  // reserved short
            out.writeShortLE( 1 );  // type short; 1 == icon
            out.writeShortLE( n );  // image count short

            // All directory entries come before any image data, in input order.
            for ( var icoEntry : icoEntries ) icoEntry.writeDirectoryEntry( out );
            for ( var icoEntry : icoEntries ) out.write( icoEntry.imageData );
        }
    }

    public static void main( final String[] args )
    {
        if ( args.length < 2 )
        {
            System.err.println(  "IcoUtilities: syntax: IcoUtilities ico-destination-file ...list-of-input-files...\nwhere the input files can be in JPEG/JPG, BMP or PNG formats.\n" +
                                 "The image format is read from the file's content, not from its extension,\nso any other format ImageIO can read (e.g. GIF) is accepted too.\n" +
                                 "The ico-destination-file is overwritten if present. The count of input files must\n" +
                                 "be between 1 and 32, images must be square with a size between 16 and 256.\n" +
                                 "Duplicate sizes for image files are not allowed." );
            // Exit code 9 reports wrong usage and 1 a failed conversion.
            System.exit( 9 );
        }

        final var icoFile = new File( args[0] ).getAbsoluteFile();
        var file = new File[args.length - 1];
        // args[0] is the destination; args[1..] map to file[0..], which is filled from the last
        // element backwards.
        for ( int i = args.length; --i > 0; ) file[i - 1] = new File( args[i] ).getAbsoluteFile();
        try { createIco( icoFile, file ); }
        catch ( final Throwable e )
        {
            System.err.println( "Failed creating ICO file " + '\"' + icoFile + '\"' );
            e.printStackTrace( System.err );
            System.exit( 1 );
        }
    }
}
