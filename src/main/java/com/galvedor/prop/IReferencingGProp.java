package com.galvedor.prop;

/**
 * A property whose value is a reference to another property.
 */
public interface IReferencingGProp extends IPropReference {

	/**
	 * @return the reference, or null
	 */
	String getReference();
}
