package com.galvedor.prop;

import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;

/**
 * Resolves the references of a tree from a root, again whenever properties were added to the tree.
 */
public class RuntimeResolver implements IRuntimeResolver, EventListener {

	private final PropCnr tree;
	private final PropCnr referenceRoot;
	private volatile boolean changed = true;

	/**
	 * @param tree the tree whose references are resolved; it is listened to until {@link #dispose()}
	 * @param referenceRoot the container the references resolve from
	 */
	public RuntimeResolver(PropCnr tree, PropCnr referenceRoot) {
		this.tree = tree;
		this.referenceRoot = referenceRoot;
		tree.addPropListener(this);
	}

	@Override
	public synchronized void onEvent(GEvent event) {
		final int id = event.getEventID();
		if(id == GEvent.PROP_ADDED || id == GEvent.PROP_REPLACED || id == GEvent.PROP_VALUE)
			changed = true;
	}

	@Override
	public GProp<?> resolveRuntimeReference(GProp<?> from, String reference) {
		return referenceRoot.getPropFromReference(from, reference);
	}

	@Override
	public synchronized boolean takeChanged() {
		final boolean c = changed;
		changed = false;
		return c;
	}

	/**
	 * Stops listening to the tree.
	 */
	public void dispose() {
		tree.removePropListener(this);
	}
}
