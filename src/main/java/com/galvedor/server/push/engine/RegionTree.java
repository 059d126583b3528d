/*
 * Keeps a region hierarchy that grows on demand, keyed by upper-cased code, with a WORLD root
 * registered at construction. resolveNode creates countries under the root and subdivisions under
 * their country on first use, while getNode only looks up existing nodes. selectServingNode climbs
 * parents from a home region but stops at its residency ceiling. scopeOf turns a list of codes
 * into a RegionScope, and validate checks parent links and code shapes across all registered
 * nodes.
 */
package com.galvedor.server.push.engine;

import com.galvedor.push.region.IRegionNode;
import com.galvedor.push.region.IRegionScope;
import com.galvedor.push.region.IRegionTree;
import com.galvedor.push.region.RegionTreeException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Default {@link IRegionTree}, built on the fly: {@link #resolveNode(String)} accepts every
 * well-formed two-letter country code (under {@code WORLD}) and subdivision code
 * (under its country); {@code selectServingNode} targets the first node with a Server binding,
 * going up no further than the residency ceiling; the root carries one.
 */
final class RegionTree implements IRegionTree {
	
	private static final Pattern countryPattern = Pattern.compile("[A-Z]{2}");
	/**
	 * A subdivision code is a country code, a hyphen, then one to three letters or digits, e.g.
	 * "US-CA" or "FR-75".
	 */
	private static final Pattern subdivisionPattern = Pattern.compile("[A-Z]{2}-[A-Z0-9]{1,3}");
	
	private final RegionNode rootNode = new RegionNode("WORLD", null, false, true);
	private final Map<String, RegionNode> nodesByCode = new ConcurrentHashMap<>();
	
	RegionTree() {
		nodesByCode.put("WORLD", rootNode);
	}
	
	@Override
	public IRegionNode getRoot() {
		return rootNode;
	}
	
	@Override
	public IRegionNode getNode(String code) {
		// Read-only and untrimmed, unlike resolveNode, so " us" returns null and no node is ever
		// created here.
		return code == null ? null : nodesByCode.get(code.toUpperCase(Locale.ENGLISH));
	}
	
	/** Resolves a code, creating country and subdivision nodes on first use. */
	IRegionNode resolveNode(String code) {
		if (code == null)
			return null;
		// Normalising first lets " us-ca " and "US-CA" share one node.
		code = code.trim().toUpperCase(Locale.ENGLISH);
		RegionNode node = nodesByCode.get(code);
		if (node != null)
			return node;
		if (countryPattern.matcher(code).matches()) {
			synchronized (nodesByCode) {
				return nodesByCode.computeIfAbsent(code, c -> new RegionNode(c, rootNode, false, false));
			}
		}
		if (subdivisionPattern.matcher(code).matches()) {
			// The country is resolved first, so "US-CA" also creates "US" under WORLD if absent;
			// its first two characters always match countryPattern here, so country is never null.
			RegionNode country = (RegionNode)resolveNode(code.substring(0, 2));
			synchronized (nodesByCode) {
				return nodesByCode.computeIfAbsent(code, c -> new RegionNode(c, country, false, false));
			}
		}
		return null;
	}
	
	@Override
	public IRegionNode resolveHomeRegion(String code) {
		return resolveNode(code);
	}
	
	@Override
	public IRegionNode selectServingNode(IRegionNode homeRegion) {
		IRegionNode ceiling = homeRegion.residencyCeiling();
		IRegionNode node = homeRegion;
		// Example: home "US-CA" without a binding and ceiling "US" without one returns null at
		// "US" without trying WORLD.
		while (node != null) {
			if (node.hasServerBinding())
				return node;
			if (node == ceiling)
				return null;
			node = node.getParent();
		}
		return null;
	}
	
	@Override
	public IRegionScope scopeOf(List<String> codes) {
		if (codes == null || codes.isEmpty())
			return RegionScope.UNRESTRICTED;
		List<IRegionNode> nodes = new ArrayList<>(codes.size());
		for (String code : codes) {
			// A WORLD entry returns UNRESTRICTED at once, so codes after it are never checked.
			IRegionNode node = "WORLD".equalsIgnoreCase(code) ? rootNode : resolveNode(code);
			if (node == null)
				throw new IllegalArgumentException("Unknown region code '" + code + "'");
			if (node == rootNode)
				return RegionScope.UNRESTRICTED; // the root contains everything
			nodes.add(node);
		}
		return new RegionScope(nodes);
	}
	
	@Override
	public void validate() throws RegionTreeException {
		// Iteration over the concurrent map is weakly consistent, so nodes created during
		// validation may be skipped.
		for (RegionNode node : nodesByCode.values()) {
			if (node == rootNode) {
				if (node.getParent() != null)
					throw new RegionTreeException("Root WORLD has a parent");
				continue;
			}
			if (node.getParent() == null)
				throw new RegionTreeException("Node " + node.getCode() + " has no parent");
			// The parent link must be two-way: a node missing from its parent's children fails.
			if (!node.getParent().getChildren().contains(node))
				throw new RegionTreeException("Node " + node.getCode()
					+ " is not a child of its parent " + node.getParent().getCode());
			String code = node.getCode();
			if (countryPattern.matcher(code).matches()) {
				if (node.getParent() != rootNode)
					throw new RegionTreeException("Country " + code + " is not under WORLD");
			} else if (subdivisionPattern.matcher(code).matches()) {
				// For example, "US-CA" must sit directly under the node coded "US".
				if (!node.getParent().getCode().equals(code.substring(0, 2)))
					throw new RegionTreeException("Subdivision " + code
						+ " is not under its country");
			} else {
				throw new RegionTreeException("Node code '" + code
					+ "' is neither a country nor a subdivision code");
			}
		}
	}
	
}
