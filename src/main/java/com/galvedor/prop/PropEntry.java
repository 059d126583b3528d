package com.galvedor.prop;

/**
 * Wraps (part of) a represented prop entry.
 */
class PropEntry {
	/**
	 * Fixed at construction; the other fields are filled in afterwards.
	 */
	final int kind;
	GProp<?> prop;
	Atom atom;
	Atom secondAtom;
	Atom[] atoms;
	int count;

	PropEntry(int kind) {
		this.kind = kind;
	}

}
