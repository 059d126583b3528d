package com.galvedor.run.common;

/**
 * The outcome of a build.
 */
public enum BuildRC {
	/** The build is done. */
	OK,
	/** The build was cancelled. */
	Canceled,
	/** The project of the build could not be prepared. */
	App_PrepareError,
	/** A step of the build failed. */
	App_BuildError
}
