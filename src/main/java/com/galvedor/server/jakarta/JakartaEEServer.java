/*
 * Starts a program inside a Jakarta EE server. main checks the Java version and reads the start
 * class name and its argument list from the command line. It then creates the single
 * JakartaEEServer and reflectively calls the start class's static main with those arguments. Any
 * failure prints a message and exits with status 8 or 9. The ServerShell overrides here do almost
 * nothing: there is no proxy, no root directory and no servlet registration, and the compression
 * object ignores file redirections.
 */
package com.galvedor.server.jakarta;

import com.galvedor.IWebServerCompression;
import com.galvedor.SystemConfig;
import com.galvedor.jetty.IWebServerDirectoryMapper;
import com.galvedor.prop.PropException;
import com.galvedor.server.ServerShell;

import jakarta.servlet.http.HttpServlet;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Collections;

/**
 * The server shell when running in a Jakarta EE server: the start class given
 * on the command line is loaded and its {@code main} method is invoked with
 * the Jakarta EE arguments.
 */
public class JakartaEEServer extends ServerShell {

	private static JakartaEEServer instance;

	private IWebServerCompression compression = new IWebServerCompression() {

		@Override
		public void addFileRedirection(String filePath, File contents) {
			// does nothing
		}

		@Override
		public void addFileRedirection(File sourceFile, File contents) {
			// does nothing
		}
	};

	public static void main(final String[] args) {

		String title = "iiziServer Jakarta EE, Version "
				+ SystemConfig.VERSION_BUILD + "\n";
		// underline the title
		for (int n = title.length(); n > 1; n--) {
			title = title + "-";
		}
		System.out.println(
				"\n" + title + "\n\n(C) Copyright "
						+ "Example Corp, 2026.\nAll rights reserved.\n\n");

		if (Runtime.version().feature() < 17) {
			System.err.println("The Server requires Java version 17 or better to run.");
			System.exit(9);
		}

		StringBuilder serverClassName = new StringBuilder();
		String[] params = parseArguments(args, serverClassName);
		Class<?> serverClass = null;
		Throwable failure = null;

		try {
			serverClass = Class.forName(serverClassName.toString());
		} catch (Exception e) {
			System.err.println("Failure loading Jakarta EE Server start class "
					+ serverClassName + ": " + e);
			System.exit(8);
			return;
		}

		try {
			// The instance is created before the start class runs, so getInstance returns it
			// during that class's main.
			instance = new JakartaEEServer();

			// The target is null because main is static; the cast passes the array as one argument
			// instead of spreading it as varargs.
			serverClass
					.getMethod("main", String[].class)
					.invoke(null, (Object) params);
		} catch (IOException | PropException | IllegalAccessException
				| IllegalArgumentException | InvocationTargetException
				| SecurityException | NoSuchMethodException ie) {
			failure = ie;
		}

		if (failure != null) {
			System.err.println("Failure starting JakartaEE server start class "
					+ serverClassName);
			failure.printStackTrace(System.err);
			System.exit(8);
		}
	}

	@Override
	public void loadApplications() throws Throwable {
		// does nothing
	}

	public static JakartaEEServer getInstance() {
		return instance;
	}

	private static String[] parseArguments(final String[] args,
			StringBuilder serverClassName) {

		int a = 0, ae = 0, l = args.length;
		String argTest;

		// The loop stops at a second -jakartaee marker, so ae ends as the exclusive end of the
		// argument slice; -class options after that marker are never seen.
		for (; ae < l; ae++) {
			argTest = args[ae];
			if (argTest.equalsIgnoreCase("-jakartaee")
					|| argTest.equalsIgnoreCase("/jakartaee")) {
				if (a != 0) {
					// cut upon the next one
					break;
				}
				// the Jakarta EE arguments follow...
				a = ae + 1;

			} else if (argTest.equalsIgnoreCase("-class")
					|| argTest.equalsIgnoreCase("/class")) {
				// The option and its value are nulled so the copy below skips them. Only the first
				// -class sets the name; the value after a later -class stays in args and can be
				// copied. A -class given as the last argument sets no name.
				args[ae] = null;
				if (ae + 1 < l && serverClassName.length() == 0) {
					// on start class
					serverClassName.append(args[++ae]);
					args[ae] = null;
				}
			}
		}

		if (serverClassName.length() == 0) {
			System.err.println("No Jakarta EE start class specified in "
					+ "command line parameters");
			System.exit(9);
		}

		int param = 0;
		// a stays 0 when no marker was found, which gives zero arguments and exit 9. Example:
		// -class X -jakartaee p1 p2 gives a = 3, ae = 5 and params p1, p2.
		if (a > 0) {
			for (int e = a; e < ae; e++)
				if (args[e] != null)
					param++;
		}

		if (param == 0) {
			System.err.println("No Jakarta EE arguments are specified as "
					+ "command line parameters");
			System.exit(9);
		}

		// -class paramters are now removed
		String[] params = new String[param];
		int p = 0;
		for (; a < ae; a++)
			if (args[a] != null)
				params[p++] = args[a];

		return params;
	}

	private JakartaEEServer() throws IOException, PropException {
		super(null, Collections.emptyMap());
	}

	@Override
	public Proxy getProxy(URL url) {
		return Proxy.NO_PROXY;
	}

	@Override
	public void configureProxy(HttpURLConnection connection) {
		// does nothing
	}

	@Override
	public File getRootCanonicalDirectory() {
		return null;
	}

	@Override
	public String getRootDirectory() {
		return null;
	}

	@Override
	public IWebServerCompression getWebServerCompression() {
		return compression;
	}

	@Override
	public boolean registerServlet(String contextPath, HttpServlet servlet) {
		return false;
	}

	@Override
	public boolean unregisterServlet(String contextPath, HttpServlet servlet) {
		return false;
	}

	@Override
	public boolean doCompressNormalHTML() {
		// Compression of normal HTML follows the system configuration flag, unlike the other
		// overrides, which return fixed values.
		return SystemConfig.WEB_COMPRESS;
	}

	@Override
	public final IWebServerDirectoryMapper getWebServerDirectoryMapper() {
		return null;
	}
}
