package com.galvedor.prop;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;

/**
 * A property holding four ints, such as two points. The value is an array of five Integers: a base
 * value first, then the four values, where a null value reads as the base. In XML as "a,b,c,d", as
 * "base" alone, or as "base,a,b,c,d" with empty entries for nulls.
 */
public class Int4Prop extends GProp<Object[]> {

	public Int4Prop() {
	}

	public Int4Prop(Atom atom) {
		super(atom);
	}

	public Int4Prop(Atom atom, int a, int b, int c, int d) {
		super(atom, new Object[] { null, a, b, c, d });
	}

	/**
	 * @param index 0 to 3
	 * @return the value of the index, else the base value; null if neither is set
	 */
	public Integer getPropValue(int index) {
		final Object[] v = getPropValue();
		if(v == null)
			return null;
		return (Integer)(v[index + 1] != null ? v[index + 1] : v[0]);
	}

	@Override
	protected Class<?> getPropValueClass() {
		return Object[].class;
	}

	@Override
	protected Object[] cloneValue(Object[] v) {
		return v != null ? v.clone() : null;
	}

	@Override
	public String toElementString(Object[] v) {
		if(v == null)
			return null;
		if(v[0] == null && v[1] != null && v[2] != null && v[3] != null && v[4] != null)
			return v[1] + "," + v[2] + "," + v[3] + "," + v[4]; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if(v[0] != null && v[1] == null && v[2] == null && v[3] == null && v[4] == null)
			return v[0].toString();
		final StringBuilder sb = new StringBuilder();
		for(int i = 0; i < 5; i++)
			sb.append(i > 0 ? "," : "").append(v[i] != null ? v[i] : ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return sb.toString();
	}

	@Override
	public Object[] fromElementString(String text) throws PropException {
		final String[] parts = text.split(",", -1); //$NON-NLS-1$
		final Object[] v = new Object[5];
		try {
			if(parts.length == 1)
				v[0] = Integer.valueOf(parts[0].trim());
			else if(parts.length == 4 || parts.length == 5) {
				final int offset = 5 - parts.length;
				for(int i = 0; i < parts.length; i++) {
					final String s = parts[i].trim();
					v[i + offset] = s.isEmpty() ? null : Integer.valueOf(s);
				}
			}
			else
				throw new ValueConversionException(this, "Not four ints: \"" + text + '"'); //$NON-NLS-1$
		}
		catch(final NumberFormatException e) {
			throw new ValueConversionException(this, "Not four ints: \"" + text + '"', e); //$NON-NLS-1$
		}
		return v;
	}

	@Override
	protected void appendPropValue(PropMgr mgr, SendTransaction trans, Object v) {
		final Object[] a = (Object[])v;
		trans.appendBoolean(a != null);
		if(a != null) {
			for(final Object i : a) {
				trans.appendBoolean(i != null);
				if(i != null)
					trans.appendSigned((Integer)i);
			}
		}
	}

	@Override
	public boolean initializeValue(PropMgr mgr, ReadTransaction trans) {
		if(!trans.readBoolean())
			return changeValue(null, true);
		final Object[] v = new Object[5];
		for(int i = 0; i < 5; i++)
			v[i] = trans.readBoolean() ? Integer.valueOf(trans.readSigned()) : null;
		return changeValue(v, true);
	}

	@Override
	public Int4Prop clone() throws CloneNotSupportedException {
		return (Int4Prop)super.clone();
	}
}
