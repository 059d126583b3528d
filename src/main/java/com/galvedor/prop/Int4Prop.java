package com.galvedor.prop;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;

/**
 * A property holding four ints, such as two points; in XML as "a,b,c,d".
 */
public class Int4Prop extends GProp<int[]> {

	public Int4Prop() {
	}

	public Int4Prop(Atom atom) {
		super(atom);
	}

	public Int4Prop(Atom atom, int a, int b, int c, int d) {
		super(atom, new int[] { a, b, c, d });
	}

	/**
	 * @param index from 0 to 3
	 * @return the int, or null without a value
	 */
	public Integer getPropValue(int index) {
		final int[] v = getPropValue();
		return v != null ? Integer.valueOf(v[index]) : null;
	}

	@Override
	protected Class<?> getPropValueClass() {
		return int[].class;
	}

	@Override
	protected int[] cloneValue(int[] v) {
		return v != null ? v.clone() : null;
	}

	@Override
	public String toElementString(int[] v) {
		return v != null ? v[0] + "," + v[1] + "," + v[2] + "," + v[3] : null; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Override
	public int[] fromElementString(String text) throws PropException {
		final String[] parts = text.split(","); //$NON-NLS-1$
		if(parts.length != 4)
			throw new ValueConversionException(this, "Not four ints: \"" + text + '"'); //$NON-NLS-1$
		final int[] v = new int[4];
		try {
			for(int i = 0; i < 4; i++)
				v[i] = Integer.parseInt(parts[i].trim());
		}
		catch(final NumberFormatException e) {
			throw new ValueConversionException(this, "Not four ints: \"" + text + '"', e); //$NON-NLS-1$
		}
		return v;
	}

	@Override
	protected void appendPropValue(PropMgr mgr, SendTransaction trans, Object v) {
		final int[] a = (int[])v;
		trans.appendBoolean(a != null);
		if(a != null)
			for(final int i : a)
				trans.appendSigned(i);
	}

	@Override
	public boolean initializeValue(PropMgr mgr, ReadTransaction trans) {
		if(!trans.readBoolean())
			return changeValue(null, true);
		return changeValue(new int[] { trans.readSigned(), trans.readSigned(), trans.readSigned(), trans.readSigned() }, true);
	}

	@Override
	public Int4Prop clone() throws CloneNotSupportedException {
		return (Int4Prop)super.clone();
	}
}
