package com.galvedor.prop;

/**
 * A property holding a password: its value is never listed.
 */
public class PasswordProp extends StringProp {

	public PasswordProp() {
	}

	public PasswordProp(Atom atom) {
		super(atom);
	}

	public PasswordProp(Atom atom, String value) {
		super(atom, value);
	}

	@Override
	public PasswordProp clone() throws CloneNotSupportedException {
		return (PasswordProp)super.clone();
	}

	@Override
	public String toString() {
		return getClass().getName() + '[' + getFullPropName() + ", ***]"; //$NON-NLS-1$
	}
}
