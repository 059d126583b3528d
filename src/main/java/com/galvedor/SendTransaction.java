package com.galvedor;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Data sent to the peer of a connection: a sequence of transactions, each a record of typed
 * elements that {@link ReadTransaction} reads back. The elements of this transaction form one
 * record; {@link #append(SendTransaction) appended} transactions follow it as records of their own.
 * Strings may be sent once with an ID and then as the ID only, through a {@link WriteCache}.
 */
public class SendTransaction {

	static final int BYTE = 1;
	static final int BOOLEAN = 2;
	static final int USHORT = 3;
	static final int UNSIGNED = 4;
	static final int SIGNED = 5;
	static final int LONG = 6;
	static final int LONG64 = 7;
	static final int STRING = 8;
	static final int STRING_DEF = 9;
	static final int STRING_REF = 10;
	static final int NULL = 11;
	static final int BYTES = 12;

	private final WriteCache writeCache;
	private final ByteArrayOutputStream own = new ByteArrayOutputStream(64);
	private final ByteArrayOutputStream tail = new ByteArrayOutputStream(0);
	/** Strings given an ID by this transaction, as pairs of string and ID. */
	private final ArrayList<Object> defined = new ArrayList<>();
	private byte[] data;

	public SendTransaction() {
		this(null);
	}

	/**
	 * @param writeCache the strings the connection has sent with an ID, may be null
	 */
	public SendTransaction(WriteCache writeCache) {
		this.writeCache = writeCache;
	}

	private void tag(int tag) {
		data = null;
		own.write(tag);
	}

	private void unsigned(ByteArrayOutputStream out, long v) {
		while((v & ~0x7FL) != 0) {
			out.write((int)((v & 0x7F) | 0x80));
			v >>>= 7;
		}
		out.write((int)v);
	}

	private void fixed(long v, int bytes) {
		for(int i = bytes - 1; i >= 0; i--)
			own.write((int)(v >>> (i * 8)));
	}

	public void appendByte(int b) {
		tag(BYTE);
		own.write(b);
	}

	public void appendBoolean(boolean b) {
		tag(BOOLEAN);
		own.write(b ? 1 : 0);
	}

	/**
	 * Appends a number from 0 to 65535.
	 */
	public void appendUShort(int v) {
		tag(USHORT);
		fixed(v & 0xFFFF, 2);
	}

	/**
	 * Appends a number of 0 or more, in as few bytes as it needs.
	 */
	public void appendUnsigned(int v) {
		tag(UNSIGNED);
		unsigned(own, v & 0xFFFFFFFFL);
	}

	/**
	 * Appends an int, in as few bytes as it needs.
	 */
	public void appendSigned(int v) {
		tag(SIGNED);
		unsigned(own, ((v << 1) ^ (v >> 31)) & 0xFFFFFFFFL);
	}

	/**
	 * Appends a 32-bit int.
	 */
	public void appendLong(int v) {
		tag(LONG);
		fixed(v, 4);
	}

	/**
	 * Appends a 64-bit long.
	 */
	public void appendLong64(long v) {
		tag(LONG64);
		fixed(v, 8);
	}

	/**
	 * Appends a string, which may be null; a string the write cache keeps is sent as its ID.
	 */
	public void appendString(String s) {
		appendString(s, true);
	}

	/**
	 * @param cache false to send the string itself, not through the write cache
	 */
	public void appendString(String s, boolean cache) {
		if(s == null) {
			tag(NULL);
			return;
		}
		if(cache && writeCache != null && writeCache.accepts(s)) {
			synchronized(writeCache) {
				final Integer id = writeCache.get(s);
				if(id != null) {
					tag(STRING_REF);
					unsigned(own, id);
					return;
				}
				final int newID = writeCache.put(s);
				defined.add(s);
				defined.add(newID);
				tag(STRING_DEF);
				unsigned(own, newID);
			}
		}
		else
			tag(STRING);
		final byte[] b = s.getBytes(StandardCharsets.UTF_8);
		unsigned(own, b.length);
		own.writeBytes(b);
	}

	/**
	 * Appends bytes, read back by {@link ReadTransaction#readBytes(int)}.
	 */
	public void append(byte[] bytes) {
		tag(BYTES);
		unsigned(own, bytes.length);
		own.writeBytes(bytes);
	}

	/**
	 * Appends a transaction, which follows this one and those appended before it.
	 */
	public void append(SendTransaction transaction) {
		data = null;
		tail.writeBytes(transaction.getData());
		defined.addAll(transaction.defined);
	}

	/**
	 * @return the bytes to send
	 */
	public byte[] getData() {
		byte[] d = data;
		if(d == null) {
			final ByteArrayOutputStream out = new ByteArrayOutputStream(own.size() + tail.size() + 5);
			if(own.size() > 0) {
				// The record length is a 4-byte big-endian int: its first byte is below 0x80, so
				// plain data never starts with the mark of compressed data (DataPacket).
				final int n = own.size();
				out.write(n >>> 24);
				out.write(n >>> 16);
				out.write(n >>> 8);
				out.write(n);
				out.writeBytes(own.toByteArray());
			}
			out.writeBytes(tail.toByteArray());
			d = data = out.toByteArray();
		}
		return d;
	}

	/**
	 * @return the number of bytes to send
	 */
	public int getTotalSendSize() {
		return getData().length;
	}

	/**
	 * Gives up a transaction that is not sent: the strings it gave an ID are forgotten, so that they
	 * are sent again in full.
	 */
	public void close() {
		if(writeCache != null)
			for(int i = 0; i < defined.size(); i += 2)
				writeCache.remove((String)defined.get(i), (Integer)defined.get(i + 1));
		defined.clear();
	}
}
