package com.galvedor.prop;

/**
 * A set of references to asset files, one string property each. A reference without a root
 * ("assets/a.png") is relative to the root of this container ("Main:" + "/assets/a.png"). In an
 * application jar, the files the references resolve to are assigned by the application.
 */
public class AssetReferences extends PropCnr {

	private volatile FileURIPropCnr[] serverAppFiles;
	private volatile String[] serverNames;

	public AssetReferences() {
	}

	public AssetReferences(Atom atom) {
		super(atom);
	}

	/**
	 * @return the references, in order
	 */
	public String[] getResourceReferences() {
		final StringProp[] props = getProps(StringProp.class);
		final String[] references = new String[props.length];
		for(int i = 0; i < props.length; i++)
			references[i] = props[i].getString("");
		return references;
	}

	/**
	 * Assigns the files of an application jar the references resolve to, and the names the server
	 * serves them under.
	 */
	public void assignServerAppFiles(FileURIPropCnr[] files, String[] names) {
		this.serverAppFiles = files;
		this.serverNames = names;
	}
}
