package com.galvedor.prop;

/**
 * A property holding a value of type T.
 */
public interface IGProp<T> {

	Atom getPropAtom();

	String getPropName();

	T getPropValue();

	PropCnr getParent();

	String getReferencePropName();

	boolean isDisposed();
}
