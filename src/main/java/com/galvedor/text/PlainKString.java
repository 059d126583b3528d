package com.galvedor.text;

/**
 * A {@link KString} of type PLAIN.
 */
public class PlainKString extends KString {

	/**
	 * @throws KStringException if a tag is not terminated
	 */
	public PlainKString(String raw) throws KStringException {
		super(Type.PLAIN, raw);
	}

	PlainKString(String raw, Object[] parts) {
		super(Type.PLAIN, raw, parts);
	}

	@Override
	public PlainKString clone() {
		return (PlainKString)super.clone();
	}
}
