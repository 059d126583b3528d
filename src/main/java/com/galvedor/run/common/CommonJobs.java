/*
 * Runs one build step's external programs one at a time and reports each as one unit of work to
 * the monitor. exec starts the process with stderr merged into stdout and reads its output on a
 * virtual thread. It polls for the end every 100 ms, stopping the process once the monitor is
 * cancelled. The volatile process field is shared with destroyProcess, which may run on another
 * thread. execNPM and extractArchive both go through exec.
 */
package com.galvedor.run.common;

import com.galvedor.ILog;
import com.galvedor.IPrintAdapter;
import com.galvedor.IPropProgressMonitor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The jobs of one build step. Each program counts as one unit of work of the monitor, done when it
 * ends; while it runs, cancelling the monitor stops it.
 */
public class CommonJobs implements ICommonJobs {

	private final IPropProgressMonitor monitor;
	private final IPrintAdapter printAdapter;
	/**
	 * Holds the running process only while exec runs; it is volatile so that destroyProcess on
	 * another thread sees the current process.
	 */
	private volatile Process process;

	/**
	 * @param forceMobileBuild the flag of the build step; the jobs run alike with it
	 */
	public CommonJobs(IPropProgressMonitor monitor, IPrintAdapter printAdapter, boolean forceMobileBuild) {
		this.monitor = monitor;
		this.printAdapter = printAdapter;
	}

	@Override
	public int exec(boolean print, File directory, Map<String, String> environment, StringBuilder output, String... command) throws IOException, InterruptedException {
		monitor.beginTask(String.join(" ", command), 1);
		try {
			ProcessBuilder builder = new ProcessBuilder(command).directory(directory).redirectErrorStream(true);
			// Adds the given variables to the environment this process passes on, rather than
			// replacing that environment.
			builder.environment().putAll(environment);
			Process p = process = builder.start();
			// The output is read on its own thread, so the cancel check below is never held up.
			Thread reader = Thread.ofVirtual().start(() -> readOutput(p, print, output));
			try {
				// After a cancel, destroyProcess is called again at each 100 ms poll until the
				// process has ended.
				while (!p.waitFor(100, TimeUnit.MILLISECONDS)) {
					if (monitor.isCanceled())
						destroyProcess();
				}
				// Waiting for the reader means output holds every line before exec returns.
				reader.join();
			} catch (InterruptedException e) {
				destroyProcess();
				throw e;
			}
			// A cancelled run returns 0, so the caller checks the monitor instead of failing on
			// the exit code of a destroyed process.
			return monitor.isCanceled() ? 0 : p.exitValue();
		} finally {
			// The finally block also runs when start throws, so the monitor's single unit of work
			// is always closed.
			process = null;
			monitor.done();
		}
	}

	private void readOutput(Process p, boolean print, StringBuilder output) {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), Charset.defaultCharset()))) {
			for (String line; (line = in.readLine()) != null;) {
				// The reader thread is the only writer of output until the join above.
				if (output != null)
					output.append(line).append('\n');
				if (print)
					printAdapter.println(line);
			}
		} catch (IOException e) {
			ILog.WARNING(getClass(), "Failed reading the output of the build process: " + e.getMessage());
		}
	}

	@Override
	public int execNPM(boolean print, File directory, Map<String, String> environment, StringBuilder output, String... command) throws IOException, InterruptedException {
		if (!BuildEnvironment.isWindows)
			return exec(print, directory, environment, output, command);
		// For example, {"npm","install"} becomes {"cmd.exe","/c","npm","install"}.
		String[] cmd = new String[command.length + 2];
		cmd[0] = "cmd.exe";
		cmd[1] = "/c";
		System.arraycopy(command, 0, cmd, 2, command.length);
		return exec(print, directory, environment, output, cmd);
	}

	@Override
	public void extractArchive(File archiveTool, File archive, File directory, boolean print) throws IOException, InterruptedException {
		StringBuilder output = new StringBuilder();
		// Map.of() adds no variables, so the tool runs with the environment this process passes
		// on.
		int rc = exec(print, directory, Map.of(), output, archiveTool.getPath(), "xf", archive.getPath());
		if (rc != 0)
			throw new IOException("Failed extracting " + archive.getPath() + " into " + directory.getPath() + ", return code = " + rc + ": " + output);
	}

	@Override
	public void destroyProcess() {
		Process p = process;
		if (p != null) {
			// Destroying the process alone does not end the programs it started, so its
			// descendants are destroyed first.
			p.descendants().forEach(ProcessHandle::destroy);
			p.destroy();
		}
	}
}
