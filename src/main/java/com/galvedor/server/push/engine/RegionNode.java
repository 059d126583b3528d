package com.galvedor.server.push.engine;

import com.galvedor.push.region.IRegionNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Node of the in-memory region tree built by {@link RegionTreeImpl}. A new node registers itself
 * as a child of its parent; the children are exposed as an unmodifiable view.
 */
final class RegionNode implements IRegionNode {

	private final String code;
	private final RegionNode parent;
	private final List<RegionNode> childList;
	private final List<IRegionNode> children;
	private final boolean residencyBoundary;
	private final boolean serverBinding;

	/**
	 * The constructor appends to the parent's child list, so creations under one parent must be
	 * serialized; RegionTreeImpl does this under its lock.
	 */
	RegionNode(String code, RegionNode parent, boolean residency_boundary, boolean server_binding) {
		this.code= Objects.requireNonNull(code, "code");
		this.parent= parent;
		this.childList= new ArrayList<>();
		// The view reflects children added later.
		this.children= Collections.unmodifiableList(this.childList);
		this.residencyBoundary= residency_boundary;
		this.serverBinding= server_binding;
		if (parent != null)
			parent.childList.add(this);

	}

	@Override
	public String getCode() {
		return this.code;
	}

	@Override
	public IRegionNode getParent() {
		return this.parent;
	}

	@Override
	public List<IRegionNode> getChildren() {
		return this.children;
	}

	@Override
	public boolean isResidencyBoundary() {
		return this.residencyBoundary;
	}

	@Override
	public boolean hasServerBinding() {
		return this.serverBinding;
	}

	@Override
	public IRegionNode residencyCeiling() {
		RegionNode node= this;
		// Example: for DE-BY with no boundary on the path, the climb goes DE-BY → DE → WORLD and
		// returns the root.
		while (!node.residencyBoundary && node.parent != null)
			node= node.parent;

		// the nearest residency boundary, or the root when there is none
		return node;
	}

	@Override
	public boolean isWithin(IRegionNode ancestor) {
		RegionNode node= this;
		while (node != null) {
			// The comparison is by identity, and a node counts as within itself.
			if (node == ancestor)
				return true;

			node= node.parent;
		}
		return false;
	}

	@Override
	public String toString() {
		return this.code;
	}
}
