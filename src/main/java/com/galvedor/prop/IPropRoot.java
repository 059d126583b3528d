package com.galvedor.prop;

/**
 * The root of a property tree: references of the form "root:/path" name it by its root name.
 */
public interface IPropRoot {

	boolean isPropRoot();

	/**
	 * @return the name that references to this tree start with, e.g. "Main:", or "" for the server tree
	 */
	String getRootName(GProp<?> context);

	/**
	 * @return the root that a reference of the tree names, or null
	 */
	PropCnr getRootFromName(GProp<?> context, String rootName);

	PropMgr getPropRootPropMgr();

	boolean isPropReferenceTreeValid();

	EnvProps getEnvironment();
}
