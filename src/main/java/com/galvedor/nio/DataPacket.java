package com.galvedor.nio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * The packets of the binary frames of a link: compressed data starts with the byte {@link #COMPRESSED}, followed by the DEFLATE
 * data; plain data must start with a byte whose high bit is clear. The links are secured by TLS where the port is, so a packet
 * travels otherwise as it is.
 */
public class DataPacket {

    /** The first byte of compressed data. */
    static final int COMPRESSED = 0x80;

    /**
     * @param b The data.
     * @param len The length of the data.
     * @return The packet to send.
     */
    public byte[] encrypt(byte[] b, int len) {
        return Arrays.copyOf(b, len);
    }

    /**
     * @param b The received bytes.
     * @param off The start of the packet.
     * @param len The length of the packet.
     * @return The data of the packet.
     */
    public byte[] decrypt(byte[] b, int off, int len) {
        return Arrays.copyOfRange(b, off, off + len);
    }

    /**
     * @param b The data.
     * @param len The length of the data.
     * @return The compressed data, or null when compressing does not make it smaller.
     */
    public static byte[] compress(byte[] b, int len) {
        var deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        try {
            deflater.setInput(b, 0, len);
            deflater.finish();
            var out = new ByteArrayOutputStream(len / 2 + 16);
            out.write(COMPRESSED);
            var buffer = new byte[4096];
            while (!deflater.finished()) {
                out.write(buffer, 0, deflater.deflate(buffer));
                if (out.size() >= len) {
                    return null;
                }
            }
            return out.toByteArray();
        } finally {
            deflater.end();
        }
    }

    /**
     * @param b Compressed data.
     * @return The data.
     * @throws IOException When the data is not valid compressed data.
     */
    public static byte[] decompress(byte[] b) throws IOException {
        if (b.length == 0 || (b[0] & 0xFF) != COMPRESSED) {
            throw new IOException("Not compressed data");
        }
        var inflater = new Inflater(true);
        try {
            inflater.setInput(b, 1, b.length - 1);
            var out = new ByteArrayOutputStream(b.length * 3);
            var buffer = new byte[8192];
            while (!inflater.finished()) {
                var n = inflater.inflate(buffer);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new IOException("Truncated compressed data");
                }
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (DataFormatException e) {
            throw new IOException("Invalid compressed data", e);
        } finally {
            inflater.end();
        }
    }
}
