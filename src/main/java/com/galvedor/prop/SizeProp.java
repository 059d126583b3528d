/*
 * Holds a GSize as a property: GSize.valueOf parses its XML text, and a parse failure becomes a
 * ValueConversionException that names this property.
 */
package com.galvedor.prop;

/**
 * A property holding a {@link GSize}; in XML as "cx,cy".
 */
public class SizeProp extends GProp<GSize> {

	public SizeProp() {
	}

	public SizeProp(Atom atom) {
		super(atom);
	}

	public SizeProp(Atom atom, GSize value) {
		super(atom, value);
	}

	@Override
	protected Class<?> getPropValueClass() {
		return GSize.class;
	}

	@Override
	public GSize fromElementString(String text) throws PropException {
		try {
			return GSize.valueOf(text);
		}
		catch(final IllegalArgumentException e) {
			// The IllegalArgumentException is kept as the cause, so its message and stack from
			// GSize reach the caller.
			throw new ValueConversionException(this, e.getMessage(), e);
		}
	}

	@Override
	public SizeProp clone() throws CloneNotSupportedException {
		return (SizeProp)super.clone();
	}
}
