package com.galvedor.prop.vs;

import com.galvedor.prop.Atom;

/**
 * A group of components of a virtual space, such as a page or a dialog.
 */
public class VSGroup extends VSComponent {

	public VSGroup() {
	}

	public VSGroup(Atom atom) {
		super(atom);
	}
}
