/*
 * Holds a String as a property whose XML text is the value itself in both directions, and which a
 * transaction carries as a single string that is read back through changeValue.
 */
package com.galvedor.prop;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;

/**
 * A property holding a string.
 */
public class StringProp extends GProp<String> {

	public StringProp() {
	}

	public StringProp(Atom atom) {
		super(atom);
	}

	public StringProp(Atom atom, String value) {
		super(atom, value);
	}

	/**
	 * @return the value, may be null
	 */
	public String getString() {
		return getPropValue();
	}

	/**
	 * @return the value, or the default for a null value
	 */
	public String getString(String defaultValue) {
		final String s = getPropValue();
		// Only null falls back to the default; an empty string is returned as it is.
		return s != null ? s : defaultValue;
	}

	@Override
	protected Class<?> getPropValueClass() {
		return String.class;
	}

	@Override
	public String toElementString(String v) {
		return v;
	}

	@Override
	public String fromElementString(String text) throws PropException {
		return text;
	}

	@Override
	protected void appendPropValue(PropMgr mgr, SendTransaction trans, Object v) {
		// The cast accepts a String or null; any other value fails with a ClassCastException.
		trans.appendString((String)v);
	}

	@Override
	public boolean initializeValue(PropMgr mgr, ReadTransaction trans) {
		return changeValue(trans.readString(), true);
	}

	@Override
	public StringProp clone() throws CloneNotSupportedException {
		return (StringProp)super.clone();
	}
}
