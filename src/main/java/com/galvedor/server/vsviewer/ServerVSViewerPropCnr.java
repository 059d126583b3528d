package com.galvedor.server.vsviewer;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

/**
 * The container of what a VS Viewer shows: the proxies of an application session's virtual spaces
 * and of the virtual spaces of its module projects.
 */
public class ServerVSViewerPropCnr extends PropCnr {

	/** Its name in the client properties of the viewer. */
	public static final Atom ATOM = Atom.get("vsViewer"); //$NON-NLS-1$

	public ServerVSViewerPropCnr() {
		super(ATOM);
	}
}
