package com.galvedor.run.common;

import com.galvedor.IPrintAdapter;
import com.galvedor.IPropProgressMonitor;

/**
 * Makes the jobs that run the external programs of a build.
 */
@FunctionalInterface
public interface ICommonJobCreator {

	/**
	 * @param monitor counts the work of the job and cancels it
	 * @param printAdapter receives the output of the programs
	 * @param forceMobileBuild the flag of the build step the job belongs to
	 */
	ICommonJobs createNewJob(IPropProgressMonitor monitor, IPrintAdapter printAdapter, boolean forceMobileBuild);
}
