package com.galvedor.os;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The version of Windows, read from the registry key
 * HKLM\SOFTWARE\Microsoft\Windows NT\CurrentVersion with reg.exe.
 * Elsewhere than on Windows there is none: {@link #get()} returns null.
 */
public final class WindowsVersion {

	private static final String KEY = "HKLM\\SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion";

	/** Why the registry could not be read, with the values of the Java VM used instead; null if read. */
	public final String problem;
	/** The version number: 6.1 Windows 7, 6.2 Windows 8, 10, 11 (build 22000 and up). */
	public final float version;
	/** The product name, e.g. "Windows 11 Pro". */
	public final String product;
	private final String displayVersion;
	private final String build;

	private WindowsVersion(String problem, float version, String product, String displayVersion, String build) {
		this.problem = problem;
		this.version = version;
		this.product = product;
		this.displayVersion = displayVersion;
		this.build = build;
	}

	/**
	 * @return the Windows version, or null when not running on Windows
	 */
	public static WindowsVersion get() {
		final String osName = System.getProperty("os.name", "");
		if (! osName.contains("Windows")) return null;
		float javaVersion = 0;
		try {
			javaVersion = Float.parseFloat(System.getProperty("os.version", "0"));
		} catch (NumberFormatException e) {}
		try {
			final Map<String, String> values = readRegistry();
			final String major = values.get("CurrentMajorVersionNumber");
			final String build = values.get("CurrentBuildNumber");
			final int buildNumber = build != null && build.matches("\\d+") ? Integer.parseInt(build) : 0;
			float version;
			if (major != null) {
				// Windows 11 still reports major version 10: its builds start at 22000.
				version = buildNumber >= 22000 ? 11 : Integer.decode(major);
			} else {
				version = Float.parseFloat(values.getOrDefault("CurrentVersion", "" + javaVersion));
			}
			String product = values.getOrDefault("ProductName", osName);
			if (version == 11) product = product.replace("Windows 10", "Windows 11");
			return new WindowsVersion(null, version, product, values.get("DisplayVersion"), build);
		} catch (IOException | RuntimeException e) {
			return new WindowsVersion(e.toString(), javaVersion, osName, null, null);
		}
	}

	private static Map<String, String> readRegistry() throws IOException {
		final String regExe = System.getenv().getOrDefault("SystemRoot", "C:\\Windows") + "\\System32\\reg.exe";
		final Process process = new ProcessBuilder(regExe, "query", KEY).redirectErrorStream(true).start();
		final String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
		try {
			if (! process.waitFor(20, TimeUnit.SECONDS)) {
				process.destroyForcibly();
				throw new IOException("reg.exe did not end");
			}
		} catch (InterruptedException e) {
			throw new IOException("Interrupted reading the registry", e);
		}
		if (process.exitValue() != 0) throw new IOException("reg.exe exit code " + process.exitValue() + ": " + out.trim());
		// Lines are "    Name    REG_TYPE    Value".
		final Map<String, String> values = new HashMap<>();
		for (final String line: out.split("\\R")) {
			final String[] parts = line.trim().split("\\s{2,}|\\t", 3);
			if (parts.length == 3 && parts[1].startsWith("REG_")) values.put(parts[0], parts[2].trim());
		}
		return values;
	}

	/**
	 * @return the product name
	 */
	public String getName() {
		return product;
	}

	/**
	 * @return the display version and build, e.g. "23H2 (build 22631)"; empty when unknown
	 */
	public String getVersionText() {
		if (displayVersion == null) return build != null ? "build " + build : "";
		return displayVersion + (build != null ? " (build " + build + ")" : "");
	}
}
