/*
 * Gives an image transparent rounded corners, either in memory or from one file to another in a
 * named ImageIO output format.
 */
package com.galvedor.image;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class RoundedCorners
{
    public static void round( final File fileToBeRead, final File fileToBeWritten, final String fileExtension, final int percent ) throws IOException
    {
        // An unreadable input makes ImageIO.read return null, which round rejects with a
        // NullPointerException.
        final var bufferedImage = round( ImageIO.read( fileToBeRead ), percent );
        try ( var out = new FileOutputStream( fileToBeWritten ) )
        {
            if ( !ImageIO.write( bufferedImage, fileExtension, out ) ) throw new IOException( "no suitable writer for format: " + fileExtension );
        }
    }

    public static BufferedImage round( final BufferedImage sourceImage, final int percent )
    {
        if ( sourceImage == null ) throw new NullPointerException( "image is null" );
        if ( ( percent < 0 ) || ( percent > 100 ) ) throw new IllegalArgumentException( "radiusPercent must be 0-100: " + percent );

        final var width = sourceImage.getWidth();
        final var height = sourceImage.getHeight();
        // Integer arithmetic on the longer side. The value is passed as the corner arc width and
        // height, which are arc diameters, so 200x100 at 20 percent gives 40, a 20-pixel corner
        // radius.
        final var radius = Math.max( width, height ) * percent / 100;

        var roundedImage = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );

        var g2d = roundedImage.createGraphics();
        // The new ARGB image starts fully transparent; Src fills an opaque white rounded mask
        // whose edges are antialiased.
        g2d.setComposite( AlphaComposite.Src );
        g2d.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
        g2d.setColor( Color.WHITE );
        g2d.fill( new RoundRectangle2D.Float( 0, 0, width, height, radius, radius ) );

        // SrcAtop draws the source only where the mask has alpha and keeps the mask's alpha, so
        // the corners stay transparent.
        g2d.setComposite( AlphaComposite.SrcAtop );
        g2d.drawImage( sourceImage, 0, 0, null );
        g2d.dispose();

        return roundedImage;
    }
}
