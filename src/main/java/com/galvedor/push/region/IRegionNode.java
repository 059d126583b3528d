package com.galvedor.push.region;

import java.util.List;

/**
 * A node of the region tree: the world, a country (two-letter code) or a subdivision of a country
 * ({@code <cc>-<sub>}).
 */
public interface IRegionNode {

	/** The region code. */
	String getCode();

	/** The enclosing region, or null for the root. */
	IRegionNode getParent();

	/** The regions directly within this one. */
	List<IRegionNode> getChildren();

	/** Whether data of targets within this region must not leave it. */
	boolean isResidencyBoundary();

	/** Whether a push server is bound to this region. */
	boolean hasServerBinding();

	/** The nearest residency boundary at or above this node, or the root when there is none. */
	IRegionNode residencyCeiling();

	/** Whether this node is the given one or lies within it. */
	boolean isWithin(IRegionNode ancestor);
}
