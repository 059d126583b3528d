package com.galvedor.image;

import java.io.IOException;

class IcoEntry
{
    final byte[] imageData;
    private final int width, bitCount, imageOffset;

    /**
     * imageOffset is counted from the start of the ICO file. Callers pass only square images, so
     * width also stands for height.
     */
    IcoEntry( final byte[] bytes, final int width, final int bitCount, final int imageOffset )
    {
        super();
        this.imageData = bytes;
        this.width = ( width == 256 ? 0 : width );  // 0 represents size 256
        this.bitCount = bitCount;
        this.imageOffset = imageOffset;
    }

    void writeDirectoryEntry( final LittleEndianOutputStream out ) throws IOException
    {
        // Height is written from the width value; this is valid only because createIco admits
        // square images alone.
        out.writeByte( width );  // width of image in pixels (byte, 0 means 256)
        out.writeByte( width );  // height of image in pixels (byte, 0 means 256)
        out.writeByte( 0 );  // color palette count, 0 for no palette
        out.writeByte( 0 );  // reserved byte
        out.writeShortLE( 1 );  // color planes short
        out.writeShortLE( bitCount );  // bits per pixel
        out.writeIntLE( imageData.length );  // size of image (PNG format) in bytes
        out.writeIntLE( imageOffset );  // offset of image data in entire ICO data stream
    }
}
