package com.galvedor.prop;

/**
 * A container that depends on what its reference properties name; it is told when they resolve.
 */
public interface IReferencingPropCnr {

	/**
	 * @return the kind of property the references name
	 */
	IPropReference.IRefType getReferenceType();

	/**
	 * @return whether the container has several reference properties ({@link #getReferencingProps()})
	 *         rather than one ({@link #getReferencingProp()})
	 */
	boolean usesMultipleReferencing();

	IReferencingGProp getReferencingProp();

	IReferencingGProp[] getReferencingProps();
}
