package com.galvedor.server.tools;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import windowsnt.eventlog.WindowsNTEventLog;

/**
 * Supervisor of the iiziServer service on Windows.
 * 
 * The service of Windows runs this supervisor with the command line of the application: the supervisor starts the
 * application in a separate process with a -supervisor wrapper option in addition.
 * 
 * The supervisor relaunches the application on an abnormal termination: a crash or a kill. On a normal termination of 0
 * the service stops. A restart request of the application (exit code 100) restarts the application immediately.
 * An update request of the application (exit code 101) runs the updater in a separate process, then restarts the
 * application. If the update is refused or rolled back the application is launched again in its previous version. In the
 * case of a double failure (an update and its rollback) the service stops.
 * 
 * A stop request of the service creates the file service.stop in the application directory: the supervisor detects it and asks
 * the stop of the application by creating the file server.stop. If the application is not stopped within 90 seconds the
 * supervisor kills it.
 * 
 * Completion codes of the ServiceWrapper command:
 * - Same code as the one of the application on its termination,
 * - 1 error,
 * - 9 bad arguments in the command line.
 */
public final class ServiceWrapper {

	// Delay before a relaunch after a crash.
	public static final long CRASH_BACKOFF_MS = 10000L;

	// Maximum number of relaunches within the crash window.
	public static final int CRASH_RELAUNCHES = 5;

	// Period in which the crashes are counted.
	public static final long CRASH_WINDOW_MS = 300000L;

	// Time of stop of the application after the creation of the file service.stop by the service stop.
	public static final long STOP_TIMEOUT_MS = 90 * 1000L;

	// Stop file created by the service stop.
	public static final String SERVICE_STOP = "service.stop";

	// Stop file written by the supervisor to ask the application the stop.
	public static final String SERVER_STOP = "server.stop";

	// Wrapper log file.
	public static final String WRAPPER_LOG = "logs/iiziServerWrapper.log";

	// File of the standard and error outputs of the application.
	public static final String CONSOLE_LOG = "logs/iiziServer-console.log";

	// Size of rotation of the logs of the wrapper.
	public static final long ROTATE_BYTES = 20_000_000L;

	// Levels of the entries written in the NT Event Log.
	public static final int EVENT_ERROR = 1;
	public static final int EVENT_WARNING = 3;
	public static final int EVENT_INFORMATIONAL = 4;

	// Sink of the Windows NT Event Log, set when the NT Event Log is enabled.
	private static volatile BiConsumer<Integer, String> eventLogger;

	public static void setEventLogger(BiConsumer<Integer, String> logger) {
		eventLogger = logger;
	}

	// Installation directory.
	private final File installDir;

	// Command line of the application, with the supervisor option.
	private final List<String> command;

	// Class of the updater.
	private final String updaterClass;

	// Class-path of the updater (its jar).
	private final String updaterClassPath;

	// Delays.
	private final long crashBackoffMs;
	private final long crashWindowMs;

	// Destination of the wrapper log.
	private final PrintStream console;

	// Level of the NT Event Log: 0 off, 1 on (errors and warnings), 2 info (everything).
	private final int eventLogLevel;

	ServiceWrapper(File installDir, List<String> command, String updaterClass, String updaterClassPath, long crashBackoffMs,
			long crashWindowMs, int eventLogLevel, PrintStream console) {
		this.installDir = installDir;
		this.command = command;
		this.updaterClass = updaterClass;
		this.updaterClassPath = (updaterClassPath != null) ? updaterClassPath : locateWrapperJar();
		this.crashBackoffMs = crashBackoffMs;
		this.crashWindowMs = crashWindowMs;
		this.eventLogLevel = eventLogLevel;
		this.console = console;
	}

	public static void main(String[] args) {
		System.exit(run(args, System.out));
	}

	/**
	 * Reads the command line and, without error, starts the supervisor. Returns the exit code of the supervisor, or 9 on an
	 * invalid command line.
	 */
	public static int run(String[] args, PrintStream console) {
		File installDir = new File(".").getAbsoluteFile();
		String eventLog = "off";
		String eventSource = null;
		String updaterClass = com.galvedor.server.tools.ServerUpdater.class.getName();
		String updaterClassPath = null;
		long crashBackoffMs = CRASH_BACKOFF_MS;
		long crashWindowMs = CRASH_WINDOW_MS;

		// Options of the command line, then the Java executable and the command line of the application.
		int i;
		for (i = 0; i < args.length; i++) {
			// Options are matched in any case, and the first argument not starting with "-" ends
			// them: it is taken as the Java executable.
			String option = args[i].toLowerCase();
			if (!option.startsWith("-")) {
				break;
			}
			boolean hasValue = i + 1 < args.length;
			switch (option) {
				case "-install":
					if (!hasValue) return badOption(console, option);
					installDir = new File(args[++i]).getAbsoluteFile();
					break;
				case "-nteventlog":
					if (!hasValue) return badOption(console, option);
					eventLog = args[++i].toLowerCase();
					break;
				case "-nteventsource":
					if (!hasValue) return badOption(console, option);
					eventSource = args[++i];
					break;
				case "-updaterclass":
					if (!hasValue) return badOption(console, option);
					updaterClass = args[++i];
					break;
				case "-updaterclasspath":
					if (!hasValue) return badOption(console, option);
					updaterClassPath = args[++i];
					break;
				case "-crashbackoffms":
					if (!hasValue) return badOption(console, option);
					try {
						crashBackoffMs = Long.parseLong(args[++i]);
					} catch (NumberFormatException ex) {
						return badOption(console, option + " " + args[i]);
					}
					break;
				case "-crashwindowms":
					if (!hasValue) return badOption(console, option);
					try {
						crashWindowMs = Long.parseLong(args[++i]);
					} catch (NumberFormatException ex) {
						return badOption(console, option + " " + args[i]);
					}
					break;
				default:
					return badOption(console, args[i]);
			}
		}
		// Options alone, with no Java executable after them, are a bad command line (9).
		if (i >= args.length) return badOption(console, "(no Java executable)");

		// -ntEventLog: the supervisor also writes its log lines into the Windows NT Event Log, only on Windows when the DLL
		// is present and the event source is registered.
		int eventLogLevel = switch (eventLog) {
			case "off" -> 0;
			case "on" -> 1;
			case "info" -> 2;
			default -> -1;
		};
		if (eventLogLevel < 0) return badOption(console, "-ntEventLog " + eventLog);
		File javaExecutable = new File(args[i]);
		if (!javaExecutable.isFile()) {
			console.println("The Java executable is not found: " + javaExecutable);
			return 9;
		}
		// The directory is accepted when at least one of lib and bin exists.
		if (!new File(installDir, "lib").isDirectory() && !new File(installDir, "bin").isDirectory()) {
			console.println("Not a server installation (no lib and bin directories): " + installDir);
			return 9;
		}
		List<String> command = new ArrayList<>();
		for (; i < args.length; i++)
			command.add(args[i]);
		// The supervisor option goes after the application arguments, that is, after the main
		// class.
		command.add("-supervisor");
		command.add("wrapper");
		// The NT Event Log options are passed on to the application only when the level is not
		// off.
		if (eventLogLevel > 0) {
			command.add("-ntEventLog");
			command.add(eventLog);
			if (eventSource != null) {
				command.add("-ntEventSource");
				command.add(eventSource);
			}
		}
		if (eventLogLevel > 0) {
			String source = (eventSource != null && !eventSource.isBlank()) ? eventSource.trim() : "iiziServer";
			File dll = WindowsNTEventLog.dllFile(installDir, System.getProperty("os.arch", ""));
			// When the NT Event Log cannot be enabled, eventLogger stays null and log() writes
			// only to the console and the file, whatever the level.
			if (!WindowsNTEventLog.isWindows())
				console.println("The option -ntEventLog is for Windows: ignored");
			else if (!dll.isFile())
				console.println("The NT Event Log is not enabled: the DLL is not found at " + dll);
			else if (!WindowsNTEventLog.isSourceRegistered(source))
				console.println("The NT Event Log is not enabled: the event source \"" + source
						+ "\" is not registered (is.bat INSTALL ... NTEVENTLOG registers it)");
			else {
				WindowsNTEventLog.enable(dll, source);
				setEventLogger((level, message) -> WindowsNTEventLog.logEvent(level, message));
			}
		}
		int level = eventLogLevel;
		return new ServiceWrapper(installDir, command, updaterClass, updaterClassPath, crashBackoffMs, crashWindowMs, level,
				console).supervise();
	}

	/**
	 * Writes a bad option of the command line and returns the return code 9.
	 */
	private static int badOption(PrintStream console, String option) {
		console.println("iiziServer service wrapper: bad option " + option);
		console.println(
				"Usage: ServiceWrapper [-install <dir>] [-ntEventLog off|on|info] [-ntEventSource <name>] <javaExe> <java options...> <mainClass> [<args...>]");
		return 9;
	}

	/**
	 * Supervises the iiziServer life cycle. Returns its exit code (or 1 on a supervisor failure).
	 */
	int supervise() {
		File serviceStop = new File(installDir, SERVICE_STOP);
		File serverStop = new File(installDir, SERVER_STOP);
		serviceStop.delete(); // a possible old stop sign must not stop the service at its launch
		serverStop.delete();

		log(EVENT_INFORMATIONAL, "Service wrapper started in " + installDir + ": " + String.join(" ", command));
		warnIfJarMismatch();
		Deque<Long> crashes = new ArrayDeque<>();

		while (true) {
			// An interrupted update is rolled back before any launch.
			File applying = new File(new File(installDir, "updates"), "update.applying");
			if (applying.isFile()) {
				log(EVENT_WARNING, "An update was interrupted: restoring the previous version");
				int restore = runUpdater("-rollback");
				if (restore != 0) {
					log(EVENT_ERROR, "The restore of the interrupted update failed (updater exit code " + restore
							+ "): the installation needs the operator, see updates/update.result");
					return 1;
				}
			}

			int exitCode;
			boolean stopRequested;
			try {
				log(EVENT_INFORMATIONAL, "Starting " + "iiziServer");
				Process process = startProcess();
				stopRequested = waitForStop(process, serviceStop, serverStop);
				exitCode = process.exitValue();
			} catch (IOException | InterruptedException ex) {
				log(EVENT_ERROR, "iiziServer" + " could not be started: " + ex);
				return 1;
			}
			// A requested stop ends the service whatever the exit code, even a crash code.
			if (stopRequested) {
				log(EVENT_INFORMATIONAL,
						"iiziServer" + " stopped by the service stop (exit code " + exitCode + ")");
				serviceStop.delete();
				serverStop.delete();
				return exitCode;
			}

			if (exitCode == 0) {
				log(EVENT_INFORMATIONAL, "iiziServer" + " stopped normally");
				return 0;
			}
			if (exitCode == 8 || exitCode == 9) {
				// Unrecoverable conditions: a relaunch would fail the same way.
				log(EVENT_ERROR,
						"iiziServer" + " ended with a fatal error (exit code " + exitCode + "): not relaunched");
				return exitCode;
			}
			// A restart is not counted as a crash and has no back-off delay.
			if (exitCode == 100) {
				log(EVENT_INFORMATIONAL, "iiziServer" + " asks for a restart");
				continue;
			}
			if (exitCode == 101) {
				log(EVENT_INFORMATIONAL, "iiziServer" + " asks for an update and a restart");
				// Updater codes: 0 updated, 1 refused or rolled back, anything else (including 2
				// when it cannot be run) stops the service with 1.
				int update = runUpdater();
				if (update == 0)
					log(EVENT_INFORMATIONAL, "Updated: starting the new version");
				else if (update == 1)
					log(EVENT_WARNING,
							"The update was refused or rolled back (see updates/update.result): starting the previous version");
				else {
					log(EVENT_ERROR, "The update failed and the rollback failed (updater exit code " + update
							+ "): the installation needs the operator");
					return 1;
				}
				continue;
			}

			// Abnormal termination: crash or kill: relaunch.
			long now = System.currentTimeMillis();
			// Sliding window: crashes older than crashWindowMs are dropped before the new one is
			// counted. With the defaults, crashes at 0, 60, 120, 180 and 240 s followed by one at
			// 290 s give 6 > 5, so there is no relaunch; a sixth at 310 s first drops the one at 0
			// s, which leaves 5, so it is relaunched.
			while (!crashes.isEmpty() && now - crashes.peekFirst() > crashWindowMs)
				crashes.removeFirst();
			crashes.addLast(now);
			// The limit is the constant, while the window and the back-off come from the command
			// line.
			if (crashes.size() > CRASH_RELAUNCHES) {
				log(EVENT_ERROR,
						"iiziServer" + " crashed with exit code " + exitCode + " for the " + crashes.size()
								+ "th time within " + crashWindowMs / 1000 + " s: not relaunched");
				return exitCode;
			}
			log(EVENT_ERROR,
					"iiziServer" + " ended with exit code " + exitCode + " (a crash or a kill): relaunch "
							+ crashes.size() + " of " + CRASH_RELAUNCHES + " in " + crashBackoffMs / 1000 + " s");
			try {
				Thread.sleep(crashBackoffMs);
			} catch (InterruptedException ex) {
				// Interrupted: no relaunch.
				return exitCode;
			}
		}
	}

	/**
	 * Starts a process of the application with the command line, the directory of installation and the console log file.
	 */
	private Process startProcess() throws IOException {
		// The console log is rotated only here, before a launch, so a long-running application can
		// grow it past ROTATE_BYTES.
		File console = prepareLogFile(new File(installDir, CONSOLE_LOG));
		// Output and errors are merged and appended, so the output of earlier runs and of the
		// updater stays in the same file.
		return new ProcessBuilder(command).directory(installDir).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(console)).start();
	}

	/**
	 * Waits for the end of the process. On a requested stop of the service, asks the application the stop and kills it at the
	 * end of the period of stop. Returns true when the stop of the service requested it.
	 */
	private boolean waitForStop(Process process, File serviceStop, File serverStop) throws InterruptedException, IOException {
		boolean requested = false;
		long killAt = 0;
		// Polling every 250 ms: service.stop is seen at most about 250 ms after its creation.
		while (!process.waitFor(250, TimeUnit.MILLISECONDS)) {
			// The stop is asked only once; killAt is fixed from the first detection.
			if (!requested && serviceStop.isFile()) {
				requested = true;
				killAt = System.currentTimeMillis() + STOP_TIMEOUT_MS;
				log(EVENT_INFORMATIONAL, "Service stop: asking " + "iiziServer" + " to stop");
				Files.writeString(serverStop.toPath(), "stop requested by the service at " + Instant.now() + "\n");
			} else if (requested && System.currentTimeMillis() > killAt) {
				log(EVENT_ERROR, "iiziServer" + " did not stop within " + STOP_TIMEOUT_MS / 1000 + " s: destroying it");
				process.destroyForcibly();
				// After the forced kill the wait is bounded to 10 s.
				process.waitFor(10, TimeUnit.SECONDS);
				break;
			}
		}
		// Also true when service.stop appears while the process is ending by itself, so that exit
		// stops the service instead of being treated as a crash.
		return requested || serviceStop.isFile();
	}

	/**
	 * Runs the updater of the application in a separate process and waits for its end. Returns its exit code (2 when it cannot
	 * be run).
	 */
	private int runUpdater(String... extraArgs) {
		List<String> argv = new ArrayList<>();
		// The updater runs with the same Java executable as the application.
		argv.add(command.get(0));
		// -Xrs keeps the JVM of the updater from handling OS signals and console control events
		// itself.
		argv.add("-Xrs");
		argv.add("-Djava.awt.headless=true");
		argv.add("-cp");
		argv.add(updaterClassPath);
		argv.add(updaterClass);
		argv.add("-install");
		argv.add(installDir.getPath());
		for (String arg : extraArgs)
			argv.add(arg);
		try {
			File console = prepareLogFile(new File(installDir, CONSOLE_LOG));
			Process process = new ProcessBuilder(argv).directory(installDir).redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.appendTo(console)).start();
			return process.waitFor();
		} catch (IOException | InterruptedException ex) {
			log(EVENT_ERROR, "The updater could not be run: " + ex);
			return 2;
		}
	}

	/**
	 * Warns when the jar which runs this wrapper differs from bin/iiziServerTools.jar of the installation.
	 */
	private void warnIfJarMismatch() {
		try {
			File wrapperJar = new File(locateWrapperJar());
			File installedJar = new File(new File(installDir, "bin"), "iiziServerTools.jar");
			if (!wrapperJar.isFile() || !wrapperJar.getName().endsWith(".jar") || !installedJar.isFile())
				return; // not run from a jar, or no installed jar
			// The warning needs a different file and different content; Files.mismatch returns -1
			// for identical content.
			if (!wrapperJar.getCanonicalFile().equals(installedJar.getCanonicalFile())
					&& Files.mismatch(wrapperJar.toPath(), installedJar.toPath()) != -1L) {
				log(EVENT_WARNING, "This service wrapper runs from " + wrapperJar + ", which differs from "
						+ installedJar + " (an update replaced it): run is.bat UNINSTALL and INSTALL to refresh the service");
			}
		} catch (IOException ignore) {
			// best effort
		}
	}

	/**
	 * Path of the jar of the running wrapper (the updater class-path by default).
	 */
	private static String locateWrapperJar() {
		try {
			// getCodeSource() may be null, or the location may not be a file URL; both cases fall
			// back to the class-path.
			URL location = ServiceWrapper.class.getProtectionDomain().getCodeSource().getLocation();
			if (location != null && "file".equals(location.getProtocol()))
				return new File(location.toURI()).getPath();
		} catch (Exception ignore) {
			// fallback below
		}
		return System.getProperty("java.class.path");
	}

	private static final DateTimeFormatter timestampFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneId.systemDefault());

	/**
	 * Writes a line of the wrapper log: console, wrapper log file with rotation and, when enabled, the NT Event Log.
	 */
	void log(int level, String message) {
		String tag = (level == EVENT_ERROR) ? "ERROR  " : ((level == EVENT_WARNING) ? "WARNING" : "INFO   ");
		String line = timestampFormat.format(Instant.now()) + "  " + tag + "  " + message;
		console.println(line);
		try {
			File log = prepareLogFile(new File(installDir, WRAPPER_LOG));
			Files.writeString(log.toPath(), line + System.lineSeparator(), StandardCharsets.UTF_8, StandardOpenOption.CREATE,
					StandardOpenOption.APPEND);
		} catch (IOException e) {
			console.println("(the wrapper log cannot be written: " + e + ")");
		}
		BiConsumer<Integer, String> logger = eventLogger;
		// Errors and warnings go to the event log at level 1 and above, informational entries only
		// at level 2.
		if (logger != null && ((level != EVENT_INFORMATIONAL) || (eventLogLevel >= 2))
				&& (eventLogLevel > 0)) {
			try {
				logger.accept(level, message);
			} catch (Throwable t) {
				console.println("(the event logger failed: " + t + ")");
			}
		}
	}

	/**
	 * Creates the parent directories of the file, rotates it when too big and returns it.
	 */
	private static File prepareLogFile(File file) throws IOException {
		Files.createDirectories(file.getParentFile().toPath());
		// Only one older generation (.1) is kept: a file over 20,000,000 bytes replaces the
		// previous .1.
		if (file.isFile() && file.length() > ROTATE_BYTES) {
			File rotated = new File(file.getPath() + ".1");
			// The old .1 is deleted first because renameTo does not replace an existing file on
			// every platform.
			rotated.delete();
			if (!file.renameTo(rotated))
				throw new IOException("cannot rotate " + file);
		}
		return file;
	}
}
