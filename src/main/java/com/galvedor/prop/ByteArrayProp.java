/*
 * Backs a property with a byte array, written to XML as Base64 and sent over the wire as a
 * presence flag, an unsigned length and the raw bytes. `appendPropValue` and `initializeValue`
 * must read and write these fields in the same order.
 */
package com.galvedor.prop;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;

import java.util.Base64;

/**
 * A property holding bytes; in XML as Base64 text.
 */
public class ByteArrayProp extends GProp<byte[]> {

	public ByteArrayProp() {
	}

	public ByteArrayProp(Atom atom) {
		super(atom);
	}

	public ByteArrayProp(Atom atom, byte[] value) {
		super(atom, value);
	}

	/**
	 * @return the bytes, may be null
	 */
	public byte[] getByteArray() {
		return getPropValue();
	}

	@Override
	protected Class<?> getPropValueClass() {
		return byte[].class;
	}

	@Override
	protected byte[] cloneValue(byte[] v) {
		// Clones get their own array, so a change to one copy's bytes does not show in the other.
		return v != null ? v.clone() : null;
	}

	@Override
	public String toElementString(byte[] v) {
		return v != null ? Base64.getEncoder().encodeToString(v) : null;
	}

	@Override
	public byte[] fromElementString(String text) throws PropException {
		try {
			// The MIME decoder skips line breaks and other characters outside the Base64 alphabet,
			// so wrapped text decodes too.
			return Base64.getMimeDecoder().decode(text.trim());
		}
		catch(final IllegalArgumentException e) {
			throw new ValueConversionException(this, "Not Base64 text: " + e.getMessage(), e); //$NON-NLS-1$
		}
	}

	@Override
	protected void appendPropValue(PropMgr mgr, SendTransaction trans, Object v) {
		// For null only the false flag is written; an empty array writes true and length 0.
		trans.appendBoolean(v != null);
		if(v != null) {
			trans.appendUnsigned(((byte[])v).length);
			trans.append((byte[])v);
		}
	}

	@Override
	public boolean initializeValue(PropMgr mgr, ReadTransaction trans) {
		// Reads the flag first, then the length and bytes only when the flag is true, matching the
		// write order.
		return changeValue(trans.readBoolean() ? trans.readBytes(trans.readUnsigned()) : null, true);
	}

	@Override
	public ByteArrayProp clone() throws CloneNotSupportedException {
		return (ByteArrayProp)super.clone();
	}
}
