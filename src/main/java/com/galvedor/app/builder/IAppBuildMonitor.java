package com.galvedor.app.builder;

/**
 * Follows a long step of an application build: told of the work done, asked whether to cancel.
 */
public interface IAppBuildMonitor {

	/**
	 * @return Whether the build is to be canceled.
	 */
	boolean isCanceled();

	/**
	 * @param work The units of work done since the last call.
	 */
	void worked(int work);
}
