package com.galvedor.server.app;

import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.PropCnr;

/**
 * Holds the session copies ("virtualizations") of an application's containers of one kind, such as
 * the virtual spaces of an application session or the panels of a client session.
 *
 * @param <T> the class of the containers
 */
public interface IVirtualsContainer<T extends PropCnr> {

	/**
	 * @return the item of the copy that holds the property, or null if it is in none
	 */
	VirtualizedItem<T> getVirtualContainerFromProp(IGProp<?> prop);

	/**
	 * @return the copies, each with the container it is made of
	 */
	VirtualizedItem<T>[] getVirtualizedItems();

	/**
	 * @return the property of the reference in the copies, or null
	 */
	GProp<?> getVirtualizedPropFromReference(String reference);

	/**
	 * @return whether the copies belong to a client session, not to the application session
	 */
	boolean isClientSessionInstance();

	/**
	 * Disposes of the copies.
	 */
	void dispose();
}
