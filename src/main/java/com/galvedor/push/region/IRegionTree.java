package com.galvedor.push.region;

import java.util.List;

/**
 * The tree of regions push targets are located in, with the world at its root.
 */
public interface IRegionTree {

	/** The root: the world. */
	IRegionNode getRoot();

	/** The node of a code, or null when the tree holds none. */
	IRegionNode getNode(String code);

	/** The node of a target's home region code, or null for a malformed code. */
	IRegionNode resolveHomeRegion(String regionCode);

	/** The node whose server serves a home region, or null when none may. */
	IRegionNode selectServingNode(IRegionNode homeRegion);

	/**
	 * The scope of region codes; none, or {@code WORLD} among them, is the unrestricted scope.
	 *
	 * @throws IllegalArgumentException for a malformed code
	 */
	IRegionScope scopeOf(List<String> codes);

	/** Checks the structure of the tree. */
	void validate() throws RegionTreeException;
}
