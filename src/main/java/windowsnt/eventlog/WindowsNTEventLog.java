package windowsnt.eventlog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * <h3>Access to the NT Event log</h3>
 * <p>
 *     Only a few functions are available.
 * </p>
 */
public class WindowsNTEventLog {
	/**
	 * This event type represents an error.
	 */
	public static final int EVENTCLASS_ERROR = 1;
	/**
	 * This event type is used instead of {@link #EVENTCLASS_ERROR} if the application is very close
	 * to terminate abnormally.
	 */
	public static final int EVENTCLASS_CRITICAL = 2;
	/**
	 * This event type represents a condition that could be escalated to an error.
	 */
	public static final int EVENTCLASS_WARNING = 3;
	/**
	 * This event type informs about a normal condition.
	 */
	public static final int EVENTCLASS_INFORMATIONAL = 4;

	/**
	 * Default Windows Event Log provider name
	 */
	public static final String DEFAULT_SOURCE = "iiziServer";
	/**
	 * Relative path of the x64 DLL under the installation directory.
	 */
	public static final String DLL_X64 = "bin/ntservice/x64/WindowsNTEventLog64.dll";
	/**
	 * Relative path of the ARM64 DLL under the installation directory.
	 */
	public static final String DLL_ARM64 = "bin/ntservice/ARM64/WindowsNTEventLog64.dll";

	/** Default sink that writes the events through the DLL. */
	private static final Sink defaultSink = WindowsNTEventLog::logEventToDll;

	/** Sink that receives the events; the DLL is not used when this is not the default. */
	private static volatile Sink sink = defaultSink;

	/**
	 * DLL that the default sink loads and writes through; {@code null} when disabled.
	 */
	private static volatile File library;

	/** Event source name; non-null means "enabled". */
	private static volatile String source;

	/** {@code true} once the DLL has been loaded successfully. */
	private static boolean loadFailed;
	/**
	 * String representation, containing the error message, or {@code null} if
	 * the DLL has not been loaded yet or was loaded successfully.
	 */
	private static String loadError;

	private static void logEventToDll(String source, int eventClass, String message) {
		// The library is read once, so a concurrent disable cannot null it between the check and
		// the load.
		final File library = WindowsNTEventLog.library;
		if (library == null) return; // GATE: not enabled

		// The load is tried at most once. Success sets loadFailed and failure leaves loadError
		// non-null, and neither is ever reset, so a later enable with another DLL does not reload.
		synchronized (WindowsNTEventLog.class) {
			if (loadError == null && !loadFailed) { // NOT LOADED YET?
				loadError = WindowsNTEventLog64.loadLibrary(library); // LOAD ONCE.
				loadFailed = loadError == null;
				if (loadError != null)
					System.err.println("The NT Event Log DLL " + library + " cannot be loaded, events are not logged: " + loadError);
			}
		}
		// loadFailed is true only after a successful load. After a failed load, events are dropped
		// silently.
		if (loadFailed) // LOADED?
			WindowsNTEventLog64.logEvent(source, eventClass, message);
	}

	/**
	 * Indicates whether the runtime OS is Windows. The event log only exists on Windows.
	 */
	public static boolean isWindows() {
		// A missing os.name property counts as not Windows.
		return System.getProperty("os.name", "").startsWith("Windows");
	}

	/**
	 * Returns {@code true} for the Windows on ARM64 architecture.
	 */
	public static boolean isARM64(String arch) {
		arch = arch.toLowerCase();
		return arch.equals("arm64") || arch.equals("aarch64");
	}

	/**
	 * Returns the DLL file matching the given architecture under the given installation directory.
	 */
	public static File dllFile(File installDir, String arch) {
		// arch must be non-null. Any value other than arm64 or aarch64, in any case, selects the
		// x64 DLL.
		String rel = (isARM64(arch) ? DLL_ARM64 : DLL_X64).replace('/', File.separatorChar);
		return new File(installDir, rel).getAbsoluteFile();
	}

	/**
	 * Returns {@code true} if the {@code Application} event-log key of the source is registered
	 * with an {@code EventMessageFile} value. The registry is queried with {@code reg.exe}.
	 *
	 * @param source the event-log source to look up
	 * @return {@code true} if the source is registered with an {@code EventMessageFile}
	 */
	public static boolean isSourceRegistered(String source) {
		if (!isWindows() || source == null || source.isBlank())
			return false;

		try {
			// Falls back to C:\Windows when SystemRoot is unset.
			String regExe = System.getenv().getOrDefault("SystemRoot", "C:\\Windows")
				+ "\\System32\\reg.exe";

			Process process = new ProcessBuilder(
				regExe, "query",
				"HKLM\\SYSTEM\\CurrentControlSet\\Services\\EventLog\\Application\\" + source,
				"/v", "EventMessageFile")
				.redirectErrorStream(true)
				.start();

			// Output is read before waiting so a full pipe cannot stall reg.exe; stderr shares
			// this stream. ISO-8859-1 maps every byte, so decoding cannot fail.
			String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);

			boolean finished = process.waitFor(20, TimeUnit.SECONDS);
			if (!finished) {
				process.destroyForcibly();
				return false;
			}
			// A missing key gives a non-zero exit. The output must also name the value.
			return process.exitValue() == 0 && out.contains("EventMessageFile");
		} catch (IOException | InterruptedException x) {
			// Any failure to start or wait counts as not registered.
			return false;
		}
	}

	/**
	 * Enables logging into Windows Event Log.
	 *
	 * @param library      the NT Event Log DLL.
	 * @param source       the Windows Event Log provider name, used as the entry name.
	 */
	public static void enable(File library, String source) {
		if (library == null || !library.isFile())
			throw new IllegalArgumentException("The NT Event Log DLL is not found: " + library);
		if (source == null || source.isBlank())
			throw new IllegalArgumentException("The event source is blank");

		// source is set before library here and cleared before it in disable. The source gate in
		// logEvent therefore opens last and closes first, and in between logEventToDll just
		// returns.
		WindowsNTEventLog.source = source;
		WindowsNTEventLog.library = library;
	}

	/**
	 * Discards the Windows Event Log configuration in this class.
	 */
	public static void disable() {
		source = null;
		library = null;
	}

	/**
	 * Checks if the Windows Event Log has been enabled before.
	 *
	 * @return {@code true} if the Windows Event Log is enabled, {@code false} otherwise.
	 */
	public static boolean isEnabled() {
		return source != null;
	}

	/**
	 * Returns the Windows Event Log provider name used into the NT Event Log,
	 * or {@code null} if Windows Event Log is disabled.
	 * 
	 * @return Windows Event Log provider name or {@code null}
	 */
	public static String getSource() {
		return source;
	}

	/**
	 * Installs a custom sink, or restores the DLL sink when {@code null}.
	 */
	public static void setSink(Sink sink) {
		WindowsNTEventLog.sink = sink != null ? sink : defaultSink;
	}

	/**
	 * Writes an informational message to Windows Event Log.
	 */
	public static void logEvent(String message) {
		logEvent(EVENTCLASS_INFORMATIONAL, message);
	}

	/**
	 * Writes a message into the NT Event Log.
	 *
	 * @param eventClass   one of the EVENTCLASS_xxx constants.
	 * @param message      the message to write.
	 */
	public static void logEvent(int eventClass, String message) {
		String source = WindowsNTEventLog.source;
		if (source == null) return; // GATE: not enabled

		if (message == null) message = "";
		// Longer messages are cut to their first 4000 characters, and null becomes empty.
		if (message.length() > 4000) message = message.substring(0, 4000); // TRIM
		try {
			sink.logEvent(source, eventClass, message);
		} catch (Throwable error) {
			System.err.println("Error from the NT Event Log: " + error);
		}
	}

	/** Logging backend that receives the events. */
	public interface Sink {
		/**
		 * Writes one entry into the NT Event Log.
		 */
		void logEvent(String source, int eventClass, String message);
	}
}
