package com.galvedor.prop;

/**
 * The module project a property tree belongs to.
 */
public interface IModuleOwner {

	/**
	 * @return the class loader of the module's classes, or null
	 */
	ClassLoader getModuleClassLoader();

	/**
	 * @return the alias by which the module names another project, or null
	 */
	String getAliasName(GProp<?> context, String projectName);
}
