/*
 * Holds a long property: XML text is trimmed and parsed, smaller integral boxes are widened on
 * conversion, and transactions carry a 64-bit value. A null value is sent as 0, so the receiving
 * side always reads a non-null Long.
 */
package com.galvedor.prop;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;

/**
 * A property holding a long; a null value reads as 0.
 */
public class LongProp extends GProp<Long> {

	public LongProp() {
	}

	public LongProp(Atom atom) {
		super(atom);
	}

	public LongProp(Atom atom, long value) {
		super(atom, Long.valueOf(value));
	}

	/**
	 * @return the value, or the default for a null value
	 */
	public long getLong(long defaultValue) {
		final Long l = getPropValue();
		return l != null ? l.longValue() : defaultValue;
	}

	@Override
	protected Class<?> getPropValueClass() {
		return Long.class;
	}

	@Override
	public Long convertPropValue(Object v) throws ValueConversionException {
		// Only Integer, Short and Byte are widened here because they convert without loss; any
		// other type, Double included, goes to the superclass conversion.
		if(v instanceof Integer || v instanceof Short || v instanceof Byte)
			return Long.valueOf(((Number)v).longValue());
		return super.convertPropValue(v);
	}

	@Override
	public Long fromElementString(String text) throws PropException {
		try {
			return Long.valueOf(text.trim());
		}
		catch(final NumberFormatException e) {
			throw new ValueConversionException(this, "Not a long value: \"" + text + '"', e); //$NON-NLS-1$
		}
	}

	@Override
	protected void appendPropValue(PropMgr mgr, SendTransaction trans, Object v) {
		// Null goes out as 0L because the format has no null flag; initializeValue then stores 0.
		trans.appendLong64(v != null ? ((Long)v).longValue() : 0L);
	}

	@Override
	public boolean initializeValue(PropMgr mgr, ReadTransaction trans) {
		return changeValue(Long.valueOf(trans.readLong64()), true);
	}

	@Override
	public LongProp clone() throws CloneNotSupportedException {
		return (LongProp)super.clone();
	}
}
