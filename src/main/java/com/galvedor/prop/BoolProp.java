/*
 * Backs a property tree node with a Boolean: text in XML is read case-insensitively, and the value
 * goes over the wire as a single boolean, so `appendPropValue` and `initializeValue` must stay in
 * step.
 */
package com.galvedor.prop;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;

/**
 * A property holding a boolean; a null value reads as false.
 */
public class BoolProp extends GProp<Boolean> {

	public BoolProp() {
	}

	public BoolProp(Atom atom) {
		super(atom);
	}

	public BoolProp(Atom atom, boolean value) {
		super(atom, Boolean.valueOf(value));
	}

	public boolean getBool() {
		return getBool(false);
	}

	/**
	 * @return the value, or the default for a null value
	 */
	public boolean getBool(boolean defaultValue) {
		final Boolean b = getPropValue();
		return b != null ? b.booleanValue() : defaultValue;
	}

	@Override
	protected Class<?> getPropValueClass() {
		return Boolean.class;
	}

	@Override
	public Boolean fromElementString(String text) throws PropException {
		// Surrounding white space is dropped and case is ignored, so " TRUE " reads as true; other
		// text such as "1" or "yes" throws.
		final String s = text.trim();
		if(s.equalsIgnoreCase("true")) //$NON-NLS-1$
			return Boolean.TRUE;
		if(s.equalsIgnoreCase("false")) //$NON-NLS-1$
			return Boolean.FALSE;
		throw new ValueConversionException(this, "Not a boolean value: \"" + text + '"'); //$NON-NLS-1$
	}

	@Override
	protected void appendPropValue(PropMgr mgr, SendTransaction trans, Object v) {
		// A null value is sent as false, so the receiving side's `initializeValue` turns it into
		// FALSE rather than null.
		trans.appendBoolean(v != null && ((Boolean)v).booleanValue());
	}

	@Override
	public boolean initializeValue(PropMgr mgr, ReadTransaction trans) {
		return changeValue(Boolean.valueOf(trans.readBoolean()), true);
	}

	@Override
	public BoolProp clone() throws CloneNotSupportedException {
		return (BoolProp)super.clone();
	}
}
