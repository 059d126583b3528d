package com.galvedor.server.app;

import com.galvedor.prop.GProp;

/**
 * Looks up the session's copies of an application's containers.
 */
public interface IVirtualizedReferenceLookup {

	/**
	 * @param reference A reference such as "Main:/vs/person/name".
	 * @return The property in the session's copy, or null.
	 */
	GProp<?> getVirtualizedPropFromReference(String reference);
}
