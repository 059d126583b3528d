package com.galvedor.server.app;

import com.galvedor.prop.PropCnr;

/**
 * A session's copy of an application's container, with the container it is made of.
 *
 * @param <T> the class of the container
 */
public class VirtualizedItem<T extends PropCnr> {

	/** The application's container. */
	public final T originalProperty;
	/** The session's copy. */
	public final T virtualizedProperty;
	/** The reference the copy answers for: the original's, or one of a property in it. */
	public final String reference;

	public VirtualizedItem(T originalProperty, T virtualizedProperty) {
		this(originalProperty, virtualizedProperty, originalProperty.getReferencePropName());
	}

	public VirtualizedItem(T originalProperty, T virtualizedProperty, String reference) {
		this.originalProperty = originalProperty;
		this.virtualizedProperty = virtualizedProperty;
		this.reference = reference;
	}
}
