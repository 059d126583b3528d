package com.galvedor.push.region;

/**
 * A set of regions a send is narrowed or authorized to.
 */
public interface IRegionScope {

	/** Whether a location in the given region lies in the scope; a null region only lies in the unrestricted scope. */
	boolean contains(IRegionNode location);

	/** Whether the scope covers every location. */
	boolean isUnrestricted();
}
