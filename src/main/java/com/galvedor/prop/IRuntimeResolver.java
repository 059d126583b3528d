package com.galvedor.prop;

/**
 * Resolves the references of a tree at run time, such as those of a client's tree to the
 * properties of its session.
 */
public interface IRuntimeResolver {

	/**
	 * @return the property a reference of a property of the tree names, or null
	 */
	GProp<?> resolveRuntimeReference(GProp<?> from, String reference);

	/**
	 * @return whether properties were added to the tree since the last call
	 */
	boolean takeChanged();
}
