/*
 * Narrows KStringProp to plain text: each value the parent converts or parses from element text
 * goes through toPlainKString before it is returned, and null stays null.
 */
package com.galvedor.prop;

import com.galvedor.text.KString;
import com.galvedor.text.PlainKString;

/**
 * A {@link KStringProp} holding plain texts only: an HTML text is made plain.
 */
public class PlainKStringProp extends KStringProp {

	public PlainKStringProp() {
	}

	public PlainKStringProp(Atom atom) {
		super(atom);
	}

	public PlainKStringProp(Atom atom, PlainKString value) {
		super(atom, value);
	}

	@Override
	public KString convertPropValue(Object v) throws ValueConversionException {
		// The parent's conversion runs first, so any input it accepts is made plain afterwards.
		final KString ks = super.convertPropValue(v);
		return ks != null ? ks.toPlainKString() : null;
	}

	@Override
	public KString fromElementString(String text) throws PropException {
		final KString ks = super.fromElementString(text);
		return ks != null ? ks.toPlainKString() : null;
	}

	@Override
	public PlainKStringProp clone() throws CloneNotSupportedException {
		return (PlainKStringProp)super.clone();
	}
}
