package com.galvedor.run.common;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Runs the external programs of one step of a build: Cordova, npm, Node, the Android tools and the
 * archive tool.
 */
public interface ICommonJobs {

	/**
	 * Runs a program and waits for its end.
	 *
	 * @param print whether its output goes to the print adapter of the job
	 * @param directory the working directory
	 * @param environment the variables added to the environment of this process
	 * @param output receives the output, may be null
	 * @return the exit code; 0 when the job was cancelled, for the caller's check of the monitor
	 */
	int exec(boolean print, File directory, Map<String, String> environment, StringBuilder output, String... command) throws IOException, InterruptedException;

	/**
	 * Runs npm, which is a script on Windows, and waits for its end.
	 *
	 * @see #exec(boolean, File, Map, StringBuilder, String...)
	 */
	int execNPM(boolean print, File directory, Map<String, String> environment, StringBuilder output, String... command) throws IOException, InterruptedException;

	/**
	 * Extracts an archive into a directory.
	 *
	 * @param archiveTool the program that extracts it with the arguments "xf &lt;archive&gt;"
	 * @throws IOException if it cannot be extracted
	 */
	void extractArchive(File archiveTool, File archive, File directory, boolean print) throws IOException, InterruptedException;

	/**
	 * Stops the running program with the programs it started.
	 */
	void destroyProcess();
}
