package com.galvedor.prop;

/**
 * Resolves the module projects of an application for the references of a tree.
 */
public interface IModuleProjectPropProvider {

	/**
	 * @return the project name of an alias, or null
	 */
	String getProjectName(GProp<?> context, String alias);

	/**
	 * @return the module project root of a name, or null
	 */
	PropCnr getRootFromName(GProp<?> context, String name);
}
