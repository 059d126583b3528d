package com.galvedor.server.user.passkey;

import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A decoder of the CBOR (RFC 8949) that WebAuthn uses: integers become {@link Long}, byte
 * strings {@code byte[]}, text strings {@link String}, arrays {@link List}, maps
 * {@link LinkedHashMap}, simple values {@link Boolean} or {@code null}, floats {@link Double};
 * tags are passed over. Indefinite lengths and duplicate map keys are refused.
 */
final class Cbor {

    /** The deepest nesting of arrays and maps that is decoded. */
    private static final int MAX_DEPTH = 16;

    private final byte[] data;
    private int position;

    private Cbor(byte[] data, int position)
    {
        this.data = data;
        this.position = position;
    }

    /**
     * Decodes one item that takes all the bytes.
     *
     * @throws PasskeyException when the bytes are not one well-formed item
     */
    static Object decode(byte[] data) throws PasskeyException
    {
        final Cbor cbor = new Cbor(data, 0);
        final Object item = cbor.item(0);
        if (cbor.position != data.length)
            throw new PasskeyException("CBOR: " + (data.length - cbor.position) + " bytes after the item");
        return item;
    }

    /**
     * Decodes one item at an offset.
     *
     * @param end receives the offset after the item
     * @throws PasskeyException when the bytes are not a well-formed item
     */
    static Object decode(byte[] data, int offset, int[] end) throws PasskeyException
    {
        final Cbor cbor = new Cbor(data, offset);
        final Object item = cbor.item(0);
        end[0] = cbor.position;
        return item;
    }

    private Object item(int depth) throws PasskeyException
    {
        if (depth > MAX_DEPTH)
            throw new PasskeyException("CBOR: nested deeper than " + MAX_DEPTH);
        final int initial = readByte();
        final int major = initial >>> 5;
        final int info = initial & 0x1F;
        if (major == 7)
            return simple(info);
        final long argument = argument(info);
        switch (major)
        {
        case 0:
            return argument;
        case 1:
            // -1 - n; an n above Long.MAX_VALUE was refused by argument().
            return -1L - argument;
        case 2:
            return bytes(argument);
        case 3:
            try {
                return StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(bytes(argument))).toString();
            }
            catch (CharacterCodingException error) {
                throw new PasskeyException("CBOR: a text string that is not UTF-8");
            }
        case 4:
        {
            final List<Object> list = new ArrayList<>();
            for (long i = 0; i < argument; i++)
                list.add(item(depth + 1));
            return list;
        }
        case 5:
        {
            final Map<Object, Object> map = new LinkedHashMap<>();
            for (long i = 0; i < argument; i++)
            {
                final Object key = item(depth + 1);
                if (key instanceof byte[])
                    throw new PasskeyException("CBOR: a byte string as a map key");
                if (map.containsKey(key))
                    throw new PasskeyException("CBOR: the map key " + key + " twice");
                map.put(key, item(depth + 1));
            }
            return map;
        }
        default:
            // A tag: its content stands for it.
            return item(depth + 1);
        }
    }

    private Object simple(int info) throws PasskeyException
    {
        switch (info)
        {
        case 20: return Boolean.FALSE;
        case 21: return Boolean.TRUE;
        case 22: case 23: return null;
        case 25:
            return (double) Float.float16ToFloat((short) readNumber(2));
        case 26:
            return (double) Float.intBitsToFloat((int) readNumber(4));
        case 27:
            return Double.longBitsToDouble(readNumber(8));
        default:
            throw new PasskeyException("CBOR: the simple value " + info + " is not supported");
        }
    }

    /** The argument of an initial byte: the length, count or value. */
    private long argument(int info) throws PasskeyException
    {
        if (info < 24)
            return info;
        final long value = switch (info)
        {
        case 24 -> readNumber(1);
        case 25 -> readNumber(2);
        case 26 -> readNumber(4);
        case 27 -> readNumber(8);
        default -> throw new PasskeyException("CBOR: an indefinite length or a reserved value " + info);
        };
        if (value < 0)
            throw new PasskeyException("CBOR: a number above " + Long.MAX_VALUE);
        return value;
    }

    private byte[] bytes(long length) throws PasskeyException
    {
        if (length > data.length - position)
            throw new PasskeyException("CBOR: a string of " + length + " bytes with " + (data.length - position) + " left");
        final byte[] result = new byte[(int) length];
        System.arraycopy(data, position, result, 0, result.length);
        position += result.length;
        return result;
    }

    private long readNumber(int size) throws PasskeyException
    {
        long value = 0;
        for (int i = 0; i < size; i++)
            value = (value << 8) | readByte();
        return value;
    }

    private int readByte() throws PasskeyException
    {
        if (position >= data.length)
            throw new PasskeyException("CBOR: the data ends within an item");
        return data[position++] & 0xFF;
    }
}
