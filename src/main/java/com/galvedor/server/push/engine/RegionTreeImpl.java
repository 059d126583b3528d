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
 * In-memory region tree. The root {@code WORLD} is the unrestricted sentinel and the only node with
 * a server binding; country nodes hang below it (two-letter code), subdivisions below their country
 * ({@code <cc>-<sub>}).
 *
 * <p>{@link #resolveNode(String)} resolves a country/subdivision code to its node; an unknown but
 * <em>well-formed</em> code is inserted on demand. A malformed code yields {@code null}. Reads are
 * lock-free; only inserts synchronize.
 */
final class RegionTreeImpl implements IRegionTree {

	/** Country code: two uppercase letters. */
	private static final Pattern COUNTRY_CODE= Pattern.compile("[A-Z]{2}");

	/** Subdivision code: {@code <cc>-<part>} (1–3 alphanumeric characters). */
	private static final Pattern SUBDIVISION_CODE= Pattern.compile("[A-Z]{2}-[A-Z0-9]{1,3}");

	/**
	 * The root is the only node with a server binding. Nodes created here are never residency
	 * boundaries, so every ceiling is the root.
	 */
	private final RegionNode root= new RegionNode("WORLD", null, false, true);
	/**
	 * Keys are the uppercase codes.
	 */
	private final Map<String, RegionNode> nodesByCode= new ConcurrentHashMap<>();

	RegionTreeImpl() {
		this.nodesByCode.put("WORLD", this.root);
	}

	@Override
	public IRegionNode getRoot() {
		return this.root;
	}

	@Override
	public IRegionNode getNode(String code) {
		// Unlike resolveNode(), this does not trim and never inserts.
		return code == null ? null : this.nodesByCode.get(code.toUpperCase(Locale.ENGLISH));
	}

	/**
	 * Resolves {@code code} (trimmed, case-insensitive) to its node, inserting it when it is
	 * well-formed but not yet known. Returns {@code null} for a malformed code.
	 */
	IRegionNode resolveNode(String code) {
		if (code == null)
			return null;
		String normalized= code.trim().toUpperCase(Locale.ENGLISH);
		// This fast path runs without the lock.
		RegionNode existing= this.nodesByCode.get(normalized);
		if (existing != null)
			return existing;
		if (COUNTRY_CODE.matcher(normalized).matches()) {
			// The lock serializes node construction, which appends to the parent's child list;
			// computeIfAbsent alone keeps one node per code.
			synchronized (this.nodesByCode) {
				return this.nodesByCode.computeIfAbsent(normalized, (c) -> new RegionNode(c, this.root, false, false));
			}
		}
		if (SUBDIVISION_CODE.matcher(normalized).matches()) {
			// attach to its country node, which is created on demand
			RegionNode country= (RegionNode) resolveNode(normalized.substring(0, 2));
			synchronized (this.nodesByCode) {
				return this.nodesByCode.computeIfAbsent(normalized, (c) -> new RegionNode(c, country, false, false));
			}
		}
		return null;
	}

	@Override
	public IRegionNode resolveHomeRegion(String raw_region) {
		return resolveNode(raw_region);
	}

	@Override
	public IRegionNode selectServingNode(IRegionNode home_region_node) {
		// climb from the home region up to its residency ceiling; the first node with a server binding serves
		IRegionNode ceiling= home_region_node.residencyCeiling();
		IRegionNode current= home_region_node;
		while (current != null) {
			if (current.hasServerBinding())
				return current;

			// The binding is checked before the ceiling test, so the ceiling itself may serve.
			if (current == ceiling)
				break;

			current= current.getParent();
		}
		return null;
	}

	@Override
	public IRegionScope scopeOf(List<String> declared_codes) {
		if (declared_codes == null || declared_codes.isEmpty())
			return RegionScope.UNRESTRICTED;

		List<IRegionNode> nodes= new ArrayList<>(declared_codes.size());
		for (String token : declared_codes) {
			// "WORLD" is matched case-insensitively and maps to the root.
			IRegionNode node= "WORLD".equalsIgnoreCase(token) ? this.root : resolveNode(token);
			// Only a malformed code fails. Well-formed tokens before it have already been inserted
			// into the tree.
			if (node == null)
				throw new IllegalArgumentException("Unknown region code '" + token + "'");

			// WORLD anywhere in the list makes the scope unrestricted, even after other tokens.
			if (node == this.root)
				return RegionScope.UNRESTRICTED;		// WORLD absorbs every other token

			nodes.add(node);
		}
		return new RegionScope(nodes);
	}

	@Override
	public void validate() throws RegionTreeException {
		for (RegionNode node : this.nodesByCode.values()) {
			if (node == this.root) {
				if (node.getParent() != null)
					throw new RegionTreeException("Root WORLD has a parent");

				continue;
			}

			if (node.getParent() == null)
				throw new RegionTreeException("Node " + node.getCode() + " has no parent");

			// contains() compares by identity, since RegionNode does not override equals.
			if (!node.getParent().getChildren().contains(node))
				throw new RegionTreeException("Node " + node.getCode() + " is not a child of its parent "
						+ node.getParent().getCode());

			String code= node.getCode();
			if (COUNTRY_CODE.matcher(code).matches()) {
				if (node.getParent() != this.root)
					throw new RegionTreeException("Country " + code + " is not under WORLD");

			}
			else if (SUBDIVISION_CODE.matcher(code).matches()) {
				if (!node.getParent().getCode().equals(code.substring(0, 2)))
					throw new RegionTreeException("Subdivision " + code + " is not under its country");

			}
			else
				throw new RegionTreeException("Node code '" + code + "' is neither a country nor a subdivision code");

		}
	}
}
