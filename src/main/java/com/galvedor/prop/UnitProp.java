package com.galvedor.prop;

/**
 * A property holding a {@link GUnit}, a length with its unit; in XML as its CSS text.
 */
public class UnitProp extends GProp<GUnit> {

	public UnitProp() {
	}

	public UnitProp(Atom atom) {
		super(atom);
	}

	public UnitProp(Atom atom, GUnit value) {
		super(atom, value);
	}

	@Override
	protected Class<?> getPropValueClass() {
		return GUnit.class;
	}

	@Override
	public GUnit fromElementString(String text) throws PropException {
		try {
			return GUnit.valueOf(text);
		}
		catch(final IllegalArgumentException e) {
			throw new ValueConversionException(this, e.getMessage(), e);
		}
	}

	@Override
	public UnitProp clone() throws CloneNotSupportedException {
		return (UnitProp)super.clone();
	}
}
