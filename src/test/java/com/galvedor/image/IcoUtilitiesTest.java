/*
 * Runs IcoUtilities.main with an output path and three PNG files, then reads the ICO back byte by
 * byte. It expects a 6-byte header with type 1 and the image count, then a 16-byte directory entry
 * per image giving its size, bit depth, data length and offset. Each entry points to PNG data that
 * decodes to an image of the same width.
 */
package com.galvedor.image;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IcoUtilitiesTest
{
    @TempDir
    Path dir;

    @Test
    void mainWritesAnIcoWithTheGivenSizes() throws Exception
    {
        final int[] sizes = { 16, 48, 256 };
        final var args = new String[sizes.length + 1];
        args[0] = dir.resolve( "app.ico" ).toString();
        for ( int i = 0; i < sizes.length; i++ )
        {
            final var file = dir.resolve( "icon" + sizes[i] + ".png" ).toFile();
            // These images are RGB without alpha, so the 32-bit depth checked below shows a
            // conversion took place.
            ImageIO.write( new BufferedImage( sizes[i], sizes[i], BufferedImage.TYPE_INT_RGB ), "png", file );
            args[i + 1] = file.getPath();
        }

        IcoUtilities.main( args );

        final var bytes = Files.readAllBytes( Path.of( args[0] ) );
        // ICO fields are little-endian.
        final var ico = ByteBuffer.wrap( bytes ).order( ByteOrder.LITTLE_ENDIAN );
        assertEquals( 0, ico.getShort( 0 ) );
        assertEquals( 1, ico.getShort( 2 ) );  // icon
        assertEquals( sizes.length, ico.getShort( 4 ) );
        for ( int i = 0; i < sizes.length; i++ )
        {
            // Entries start after the 6-byte header and take 16 bytes each; for i = 2 the entry
            // starts at 38.
            final var entry = 6 + 16 * i;
            // 256 is written as 0.
            assertEquals( sizes[i] % 256, ico.get( entry ) & 0xFF );
            assertEquals( sizes[i] % 256, ico.get( entry + 1 ) & 0xFF );
            assertEquals( 32, ico.getShort( entry + 6 ) );  // converted to ARGB
            // Bytes 8 and 12 of an entry hold the length of the data and its offset from the start
            // of the file.
            final var size = ico.getInt( entry + 8 );
            final var offset = ico.getInt( entry + 12 );
            final var png = Arrays.copyOfRange( bytes, offset, offset + size );
            // Each image is stored as PNG, which its signature bytes show.
            assertArrayEquals( new byte[] { (byte)0x89, 'P', 'N', 'G' }, Arrays.copyOf( png, 4 ) );
            assertEquals( sizes[i], ImageIO.read( new java.io.ByteArrayInputStream( png ) ).getWidth() );
        }
        // The data of the last image ends the file: its offset plus its length, read from the
        // entry at 38, equals the file size.
        assertEquals( bytes.length, ico.getInt( 6 + 16 * 2 + 12 ) + ico.getInt( 6 + 16 * 2 + 8 ) );
    }
}
