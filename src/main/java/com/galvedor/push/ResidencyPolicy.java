package com.galvedor.push;

/**
 * Which server may deliver to a target, given the region the target lives in.
 */
public enum ResidencyPolicy {

	/** Any server delivers, wherever the target lives. */
	ANY_REGION,
	/**
	 * Only a server bound to the target's home region, or to a region above it up to its residency
	 * boundary, delivers; a target no such server serves is not delivered to.
	 */
	HOME_REGION
}
