package com.galvedor.server.monitor;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

/**
 * The live end points of the server shown to the remote monitor, one {@link EndPointPropCnr} each.
 */
public class EndPointsPropCnr extends PropCnr {

	public EndPointsPropCnr() {
	}

	public EndPointsPropCnr(Atom atom) {
		super(atom);
	}
}
