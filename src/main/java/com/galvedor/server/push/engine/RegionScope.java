package com.galvedor.server.push.engine;

import com.galvedor.push.region.IRegionNode;
import com.galvedor.push.region.IRegionScope;

import java.util.List;

/**
 * Covered set of regions. Built by {@link RegionTreeImpl#scopeOf(java.util.List)} from region codes.
 * The empty node list is the unrestricted scope.
 */
final class RegionScope implements IRegionScope {

	/** Unrestricted scope — covers every location. */
	static final RegionScope UNRESTRICTED= new RegionScope(List.of());

	private final List<IRegionNode> nodes;

	RegionScope(List<IRegionNode> nodes) {
		// The list is copied so later changes to the argument have no effect; List.copyOf rejects
		// null elements.
		this.nodes= List.copyOf(nodes);
	}

	@Override
	public boolean contains(IRegionNode location_node) {
		// The unrestricted check comes first, so even a null location is contained.
		if (this.nodes.isEmpty())
			return true;	// unrestricted scope contains everything

		if (location_node == null)
			return false;

		// Example: a scope of [DE] contains DE-BY because DE is its ancestor.
		for (IRegionNode scope_node : this.nodes)
			if (location_node.isWithin(scope_node))
				return true;

		return false;
	}

	@Override
	public boolean isUnrestricted() {
		return this.nodes.isEmpty();
	}

	@Override
	public String toString() {
		return this.nodes.isEmpty() ? "*" : this.nodes.toString();
	}
}
