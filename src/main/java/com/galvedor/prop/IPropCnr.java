package com.galvedor.prop;

import com.galvedor.event.EventListener;

/**
 * The operations of a property container that interface-typed code, such as UI components, uses.
 */
public interface IPropCnr {

	String getPropName();

	PropCnr getParent();

	String getReferencePropName();

	boolean isDisposed();

	void addPropListener(EventListener listener);

	void removePropListener(EventListener listener);

	GProp<?> getProp(Atom name);

	String getString(Atom name);

	boolean getBool(Atom name, boolean defaultValue);

	boolean setBool(Atom name, boolean value, boolean markChanged, IGProp<?> cause);

	boolean setInt(Atom name, int value);

	boolean removeProp2(Atom name);

	boolean removeProp2(Atom name, IGProp<?> cause);
}
