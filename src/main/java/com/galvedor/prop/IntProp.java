/*
 * Holds an int property: XML text is trimmed and parsed, whole-number values of other integral
 * types are narrowed only when no bits are lost, and transactions carry a signed int. A null value
 * is sent as 0, so the receiving side always reads a non-null Integer.
 */
package com.galvedor.prop;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;

/**
 * A property holding an int; a null value reads as 0.
 */
public class IntProp extends GProp<Integer> {

	public IntProp() {
	}

	public IntProp(Atom atom) {
		super(atom);
	}

	public IntProp(Atom atom, int value) {
		super(atom, Integer.valueOf(value));
	}

	public int getInt() {
		return getInt(0);
	}

	/**
	 * @return the value, or the default for a null value
	 */
	public int getInt(int defaultValue) {
		final Integer i = getPropValue();
		return i != null ? i.intValue() : defaultValue;
	}

	@Override
	protected Class<?> getPropValueClass() {
		return Integer.class;
	}

	@Override
	public Integer convertPropValue(Object v) throws ValueConversionException {
		// Double and Float go to the superclass conversion so that 1.5 is not cut to 1. The
		// equality test rejects values outside the int range: a Long of 5000000000 gives intValue
		// 705032704, so it also falls through.
		if(v instanceof Number n && !(v instanceof Double || v instanceof Float) && n.longValue() == n.intValue())
			return Integer.valueOf(n.intValue());
		return super.convertPropValue(v);
	}

	@Override
	public Integer fromElementString(String text) throws PropException {
		try {
			return Integer.valueOf(text.trim());
		}
		catch(final NumberFormatException e) {
			throw new ValueConversionException(this, "Not an int value: \"" + text + '"', e); //$NON-NLS-1$
		}
	}

	@Override
	protected void appendPropValue(PropMgr mgr, SendTransaction trans, Object v) {
		// Null goes out as 0 because the format has no null flag; initializeValue then stores 0.
		trans.appendSigned(v != null ? ((Integer)v).intValue() : 0);
	}

	@Override
	public boolean initializeValue(PropMgr mgr, ReadTransaction trans) {
		return changeValue(Integer.valueOf(trans.readSigned()), true);
	}

	@Override
	public IntProp clone() throws CloneNotSupportedException {
		return (IntProp)super.clone();
	}
}
