package com.galvedor.server.app;

/**
 * Finds the session that holds the copies a reference names, for one protocol of references
 * ("vs", "panel"...).
 */
@FunctionalInterface
public interface IVirtualizedReferenceLookupRetriever {

	/**
	 * @return The lookup of the copies of the current session, or null.
	 */
	IVirtualizedReferenceLookup getIVirtualizedReferenceLookup(String reference);
}
