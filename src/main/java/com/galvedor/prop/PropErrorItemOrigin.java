package com.galvedor.prop;

/**
 * An error of a property of a tree, with the reference of the property it was found on.
 */
public class PropErrorItemOrigin {

	/** The reference of the property. */
	public final String reference;
	/** The error. */
	public final PropException errorItem;

	public PropErrorItemOrigin(String reference, PropException errorItem) {
		this.reference = reference;
		this.errorItem = errorItem;
	}

	@Override
	public String toString() {
		return "[" + reference + "] " + errorItem.getMessage(); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
