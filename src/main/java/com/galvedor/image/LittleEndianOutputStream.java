package com.galvedor.image;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A data output stream that also writes shorts and ints low byte first, as the ICO format stores
 * them.
 */
class LittleEndianOutputStream extends DataOutputStream
{
    LittleEndianOutputStream( final OutputStream out )
    {
        super( out );
    }

    /** Writes the low 16 bits of v, low byte first. */
    void writeShortLE( final int v ) throws IOException
    {
        write( v );
        write( v >>> 8 );
    }

    /** Writes v, low byte first. */
    void writeIntLE( final int v ) throws IOException
    {
        writeShortLE( v );
        writeShortLE( v >>> 16 );
    }
}
