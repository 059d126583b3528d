package windowsnt.eventlog;

import java.io.File;

public class WindowsNTEventLog64 {
	/**
	 * Loads the DLL.
	 *
	 * @return {@code null} on success, the error message otherwise
	 */
	static String loadLibrary(File file) {
		// Every Throwable, such as UnsatisfiedLinkError, becomes its text instead of propagating.
		try {
			System.load(file.getAbsolutePath());
			return null;
		} catch (Throwable error) {
			return error.toString();
		}
	}

	/**
	 * Marks the calling thread so it is not interrupted by NTLogoff
	 *
	 * @return {@code true} on success, {@code false} otherwise.
	 */
	protected static native boolean setIgnoreLogoff0();

	/**
	 * Writes a message string into the NT Event Log.
	 *
	 * @param source       the provider name in the NT Event Log.
	 * @param eventClass   one of WindowsNTEventLog.EVENTCLASS_xxx constants.
	 * @param message      the message to write.
	 */
	protected static native void logEvent0(String source, int eventClass, String message);

	/**
	 * Fails with UnsatisfiedLinkError before a successful load.
	 */
	static void logEvent(String source, int eventClass, String message) {
		logEvent0(source, eventClass, message);
	}
}
