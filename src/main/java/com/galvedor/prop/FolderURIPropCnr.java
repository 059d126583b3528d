package com.galvedor.prop;

import java.net.URI;

/**
 * A folder of a module: a container of the properties of its files and folders, which knows where
 * the folder is.
 */
public class FolderURIPropCnr extends PropCnr {

	private volatile URI uri;

	public FolderURIPropCnr() {
	}

	public FolderURIPropCnr(Atom atom) {
		super(atom);
	}

	public FolderURIPropCnr(Atom atom, URI uri) {
		super(atom);
		this.uri = uri;
	}

	/**
	 * @return where the folder is, or null
	 */
	public URI getURI() {
		return uri;
	}

	@Override
	public FolderURIPropCnr clone() throws CloneNotSupportedException {
		return (FolderURIPropCnr)super.clone();
	}
}
