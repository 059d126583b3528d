package com.galvedor;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Reads the data that {@link SendTransaction} made: {@link #from} gives a reader over the whole
 * data, and {@link #readTransaction()} gives the transactions in it one after the other, each
 * reading its own elements. Every element carries its type, so unread elements can be
 * {@linkplain #smartSkip skipped}, and the strings they define still reach the string cache.
 */
public class ReadTransaction {

	private static final class Source {
		final byte[] data;
		final HashMap<Integer, String> stringCache;
		int nextRecord;

		Source(byte[] data, HashMap<Integer, String> stringCache) {
			this.data = data;
			this.stringCache = stringCache;
		}
	}

	private final Source source;
	private int pos;
	private final int end;
	private int smartSkipElements;

	private ReadTransaction(Source source, int pos, int end) {
		this.source = source;
		this.pos = pos;
		this.end = end;
	}

	/**
	 * @param stringCache the strings the peer sent with an ID, kept for the connection
	 * @return a reader whose {@link #readTransaction()} gives the first transaction
	 */
	public static ReadTransaction from(byte[] data, HashMap<Integer, String> stringCache) {
		return new ReadTransaction(new Source(data, stringCache != null ? stringCache : new HashMap<>()), 0, 0);
	}

	/**
	 * @return the next transaction of the data, or null after the last
	 */
	public ReadTransaction readTransaction() {
		final Source s = source;
		synchronized(s) {
			if(s.nextRecord >= s.data.length)
				return null;
			final int at = s.nextRecord;
			if(at + 4 > s.data.length)
				throw new IllegalStateException("Transaction length exceeds the data"); //$NON-NLS-1$
			final int length = (s.data[at] & 0xFF) << 24 | (s.data[at + 1] & 0xFF) << 16 | (s.data[at + 2] & 0xFF) << 8 | s.data[at + 3] & 0xFF;
			final int start = at + 4;
			if(length < 0 || start + length > s.data.length)
				throw new IllegalStateException("Transaction of " + length + " bytes exceeds the data"); //$NON-NLS-1$ //$NON-NLS-2$
			s.nextRecord = start + length;
			return new ReadTransaction(s, start, start + length);
		}
	}

	private static long unsigned(byte[] data, int[] at) {
		long v = 0;
		int shift = 0;
		for(;;) {
			final int b = data[at[0]++] & 0xFF;
			v |= (long)(b & 0x7F) << shift;
			if((b & 0x80) == 0)
				return v;
			shift += 7;
		}
	}

	private int tag(int expected) {
		if(pos >= end)
			throw new IllegalStateException("No more data in the transaction"); //$NON-NLS-1$
		final int tag = source.data[pos];
		if(expected != 0 && tag != expected)
			throw new IllegalStateException("Element of type " + expected + " expected, found type " + tag); //$NON-NLS-1$ //$NON-NLS-2$
		pos++;
		return tag;
	}

	private long unsigned() {
		final int[] at = { pos };
		final long v = unsigned(source.data, at);
		pos = at[0];
		return v;
	}

	private long fixed(int bytes) {
		long v = 0;
		for(int i = 0; i < bytes; i++)
			v = (v << 8) | (source.data[pos++] & 0xFF);
		return v;
	}

	/**
	 * @return the value of the next element if it is a byte, without reading it, else -1
	 */
	public int getByte() {
		return pos + 1 < end && source.data[pos] == SendTransaction.BYTE ? source.data[pos + 1] & 0xFF : -1;
	}

	public int readByte() {
		tag(SendTransaction.BYTE);
		return source.data[pos++] & 0xFF;
	}

	public boolean readBoolean() {
		tag(SendTransaction.BOOLEAN);
		return source.data[pos++] != 0;
	}

	public int readUShort() {
		tag(SendTransaction.USHORT);
		return (int)fixed(2);
	}

	public int readUnsigned() {
		tag(SendTransaction.UNSIGNED);
		return (int)unsigned();
	}

	public int readSigned() {
		tag(SendTransaction.SIGNED);
		final int v = (int)unsigned();
		return (v >>> 1) ^ -(v & 1);
	}

	/**
	 * @return a 32-bit int
	 */
	public int readLong() {
		tag(SendTransaction.LONG);
		return (int)fixed(4);
	}

	public long readLong64() {
		tag(SendTransaction.LONG64);
		return fixed(8);
	}

	/**
	 * @return the string, may be null
	 */
	public String readString() {
		final int tag = tag(0);
		switch(tag) {
			case SendTransaction.NULL:
				return null;
			case SendTransaction.STRING:
				return utf8();
			case SendTransaction.STRING_DEF: {
				final int id = (int)unsigned();
				final String s = utf8();
				synchronized(source.stringCache) {
					source.stringCache.put(id, s);
				}
				return s;
			}
			case SendTransaction.STRING_REF: {
				final int id = (int)unsigned();
				final String s;
				synchronized(source.stringCache) {
					s = source.stringCache.get(id);
				}
				if(s == null)
					throw new IllegalStateException("Unknown cached string ID " + id); //$NON-NLS-1$
				return s;
			}
			default:
				pos--;
				throw new IllegalStateException("String expected, found element type " + tag); //$NON-NLS-1$
		}
	}

	private String utf8() {
		final int length = (int)unsigned();
		final String s = new String(source.data, pos, length, StandardCharsets.UTF_8);
		pos += length;
		return s;
	}

	/**
	 * Reads bytes that {@link SendTransaction#append(byte[])} wrote.
	 *
	 * @param size the number of bytes written
	 */
	public byte[] readBytes(int size) {
		tag(SendTransaction.BYTES);
		final int length = (int)unsigned();
		if(length != size)
			throw new IllegalStateException(size + " bytes expected, found " + length); //$NON-NLS-1$
		final byte[] b = new byte[length];
		System.arraycopy(source.data, pos, b, 0, length);
		pos += length;
		return b;
	}

	/**
	 * @return the number of bytes of this transaction not read yet
	 */
	public int getRemainingReadSize() {
		return end - pos;
	}

	/**
	 * @return the number of bytes of the whole data
	 */
	public int getTotalReadSize() {
		return source.data.length;
	}

	/**
	 * Skips the elements in the next bytes of this transaction, defining the strings they define.
	 *
	 * @param size the number of bytes to skip, at most the remaining ones
	 */
	public void smartSkip(int size) {
		final int stop = Math.min(end, pos + size);
		while(pos < stop) {
			final int tag = source.data[pos];
			switch(tag) {
				case SendTransaction.BYTE, SendTransaction.BOOLEAN -> pos += 2;
				case SendTransaction.USHORT -> pos += 3;
				case SendTransaction.LONG -> pos += 5;
				case SendTransaction.LONG64 -> pos += 9;
				case SendTransaction.UNSIGNED, SendTransaction.SIGNED, SendTransaction.STRING_REF -> {
					pos++;
					unsigned();
				}
				case SendTransaction.STRING, SendTransaction.STRING_DEF, SendTransaction.NULL -> readString();
				case SendTransaction.BYTES -> {
					pos++;
					final int length = (int)unsigned();
					pos += length;
				}
				default -> pos = stop; // not an element: the rest is dropped
			}
			smartSkipElements++;
		}
	}

	/**
	 * @return the number of elements {@link #smartSkip} skipped
	 */
	public int getSmartSkipElements() {
		return smartSkipElements;
	}
}
