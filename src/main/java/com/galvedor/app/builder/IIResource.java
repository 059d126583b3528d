package com.galvedor.app.builder;

/**
 * A file or directory an application distribution takes into its jar.
 */
interface IIResource {

	/**
	 * @return The name of the resource in its directory.
	 */
	String getName();

	/**
	 * @return Whether the resource is an {@link IIDirectory}, else an {@link IIFile}.
	 */
	boolean isDirectory();
}
