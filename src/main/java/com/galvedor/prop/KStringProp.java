/*
 * Holds a KString whose XML text and transaction text share one form, where a prefix records
 * whether the value is HTML. An HTML value gets "html:"; a plain value gets "plain:" only when its
 * raw text already starts with either prefix. Reading strips exactly one prefix, so every value
 * reads back with its type and raw text.
 */
package com.galvedor.prop;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.text.KString;
import com.galvedor.text.KStringException;

/**
 * A property holding a {@link KString}. In XML the text of an HTML KString starts with "html:", that
 * of a plain one with "plain:" when it could be read as HTML.
 */
public class KStringProp extends GProp<KString> {

	private static final String HTML = "html:"; //$NON-NLS-1$
	private static final String PLAIN = "plain:"; //$NON-NLS-1$

	public KStringProp() {
	}

	public KStringProp(Atom atom) {
		super(atom);
	}

	public KStringProp(Atom atom, KString value) {
		super(atom, value);
	}

	/**
	 * @return the value, may be null
	 */
	public KString getKString() {
		return getPropValue();
	}

	@Override
	protected Class<?> getPropValueClass() {
		return KString.class;
	}

	@Override
	public KString convertPropValue(Object v) throws ValueConversionException {
		// A bare String always becomes a plain KString, even if it starts with "html:".
		if(v instanceof String s)
			return KString.newPlainKString(s);
		return super.convertPropValue(v);
	}

	@Override
	public String toElementString(KString v) {
		if(v == null)
			return null;
		if(v.isHTML())
			return HTML + v.getRawString();
		// For example, plain "html:x" is written as "plain:html:x" and reads back as plain
		// "html:x", while plain "hello" is written unchanged.
		return v.getRawString().startsWith(HTML) || v.getRawString().startsWith(PLAIN) ? PLAIN + v.getRawString() : v.getRawString();
	}

	@Override
	public KString fromElementString(String text) throws PropException {
		try {
			// "html:" is tested first, so "plain:" is stripped only from text that does not start
			// with "html:".
			if(text.startsWith(HTML))
				return new KString(KString.Type.HTML, text.substring(HTML.length()));
			return new KString(KString.Type.PLAIN, text.startsWith(PLAIN) ? text.substring(PLAIN.length()) : text);
		}
		catch(final KStringException e) {
			throw new ValueConversionException(this, e.getMessage(), e);
		}
	}

	@Override
	protected void appendPropValue(PropMgr mgr, SendTransaction trans, Object v) {
		// Transactions reuse the XML form, so the prefix carries the type; a null value is sent as
		// a null string.
		trans.appendString(toElementString((KString)v));
	}

	@Override
	public boolean initializeValue(PropMgr mgr, ReadTransaction trans) {
		final String s = trans.readString();
		try {
			return changeValue(s != null ? fromElementString(s) : null, true);
		}
		catch(final PropException e) {
			// When the text is not a valid KString, the whole text, prefix included, is kept as a
			// plain KString rather than failing the read.
			return changeValue(s != null ? KString.newPlainKString(s) : null, true);
		}
	}

	@Override
	public KStringProp clone() throws CloneNotSupportedException {
		return (KStringProp)super.clone();
	}
}
