package com.galvedor.prop;

/**
 * A reference to a property, by the reference name of the property.
 */
public interface IPropReference {

	/** The kind of property a reference names. */
	interface IRefType {
		String name();
	}

	/** The kinds of property the built-in references name. */
	enum RefType implements IRefType {
		Prop, TextTable, Image, Class, Method
	}

	/**
	 * @return the kind of property the reference names
	 */
	IRefType getReferenceType();
}
