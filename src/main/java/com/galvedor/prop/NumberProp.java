/*
 * Keeps a property value as a Double: any Number converts to its double value, element text parses
 * after trimming, and transactions carry the double as the 64 bits of one long, read back the same
 * way.
 */
package com.galvedor.prop;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;

/**
 * A property holding a double, as {@link PropCnr#setNumber} stores it.
 */
public class NumberProp extends GProp<Double> {

	public NumberProp() {
	}

	public NumberProp(Atom atom) {
		super(atom);
	}

	@Override
	protected Class<?> getPropValueClass() {
		return Double.class;
	}

	@Override
	public Double convertPropValue(Object v) throws ValueConversionException {
		if(v instanceof Number n)
			return Double.valueOf(n.doubleValue());
		return super.convertPropValue(v);
	}

	@Override
	public Double fromElementString(String text) throws PropException {
		try {
			// Trimming lets " 12 " parse as 12.0; text such as "abc" throws a
			// ValueConversionException quoting the text.
			return Double.valueOf(text.trim());
		}
		catch(final NumberFormatException e) {
			throw new ValueConversionException(this, "Not a number: \"" + text + '"', e); //$NON-NLS-1$
		}
	}

	@Override
	protected void appendPropValue(PropMgr mgr, SendTransaction trans, Object v) {
		// A null value is written as the bits of 0.0.
		trans.appendLong64(Double.doubleToLongBits(v != null ? ((Double)v).doubleValue() : 0d));
	}

	@Override
	public boolean initializeValue(PropMgr mgr, ReadTransaction trans) {
		return changeValue(Double.valueOf(Double.longBitsToDouble(trans.readLong64())), true);
	}

	@Override
	public NumberProp clone() throws CloneNotSupportedException {
		return (NumberProp)super.clone();
	}
}
