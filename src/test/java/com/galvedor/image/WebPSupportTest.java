/*
 * Checks that WebPSupport registers an ImageIO reader that decodes a one-pixel WebP image, and
 * that isWebP tells WebP bytes apart from input that is too short and from a PNG.
 */
package com.galvedor.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class WebPSupportTest
{
	/** A 1x1 lossless WebP image. */
	private static final byte[] WEBP = Base64.getDecoder().decode( "UklGRhoAAABXRUJQVlA4TA0AAAAvAAAAEAcQERGIiP4HAA==" );

	@Test
	void registersTheReaderAndSniffsWebP() throws Exception
	{
		// registerAtStart returns true here, and hasReader then confirms ImageIO has the reader.
		assertTrue( WebPSupport.registerAtStart() );
		assertTrue( WebPSupport.hasReader() );
		assertEquals( 1, ImageIO.read( new ByteArrayInputStream( WEBP ) ).getWidth() );

		// isWebP looks only at the first length bytes it is given.
		assertTrue( WebPSupport.isWebP( WEBP, WEBP.length ) );
		// Too short to hold the form type.
		assertFalse( WebPSupport.isWebP( WEBP, 11 ) );
		final var png = new ByteArrayOutputStream();
		ImageIO.write( new BufferedImage( 2, 2, BufferedImage.TYPE_INT_RGB ), "png", png );
		// A PNG header is refused, so plain image data is not taken for WebP.
		assertFalse( WebPSupport.isWebP( png.toByteArray(), png.size() ) );
	}
}
