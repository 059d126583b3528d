package com.galvedor.run.common;

import com.galvedor.IPrintAdapter;
import com.galvedor.IPropProgressMonitor;
import com.galvedor.SystemConfig;

import java.io.File;
import java.util.Map;

/**
 * The programs a build runs on this host. Node, npm and Cordova are taken from the Node
 * installation named by the system property "node.home", else by the environment variable
 * NODE_HOME (its "bin" directory, the installation directory itself on Windows), else from the
 * PATH. The Android tools are taken from the Android SDK and GRADLE_HOME.
 */
public class BuildEnvironment {

	public static final boolean isMac = SystemConfig.isMac;
	public static final boolean isWindows = SystemConfig.isWindows;
	public static final String EXE_EXT = SystemConfig.EXE_EXT;

	/** The directory of the Node, npm and Cordova commands, null to find them on the PATH. */
	private static final File nodeBinDirectory = findNodeBinDirectory();

	public static final String nodeCommand = command("node" + EXE_EXT);
	public static final String npmCommand = command(isWindows ? "npm.cmd" : "npm");
	private static final String cordova = command(isWindows ? "cordova.cmd" : "cordova");

	/** The npm modules the build scripts of the project need. */
	public static final String[] npmBuildModules = { "uglify-js" };

	/** The platform-tools directory of the Android SDK (adb), null when there is none. */
	public final File platformToolsDirectory;
	/** The Gradle installation, null when there is none. */
	public final File gradleDirectory;
	/** The JDK's jar tool, which extracts the archives of the resources. */
	public final File archiveTool = new File(System.getProperty("java.home"), "bin" + File.separatorChar + "jar" + EXE_EXT);

	private BuildEnvironment(File androidSdkDirectory) {
		this.platformToolsDirectory = androidSdkDirectory != null ? directory(new File(androidSdkDirectory, "platform-tools").getPath()) : null;
		this.gradleDirectory = androidSdkDirectory != null ? directory(System.getenv("GRADLE_HOME")) : null;
	}

	/**
	 * @param androidSdkDirectory the Android SDK, null for the one of ANDROID_HOME or ANDROID_SDK_ROOT
	 * @param jobCreator the job creator of the build; locating the programs runs none
	 * @param monitor the monitor of the build
	 * @param printAdapter the output of the build
	 * @param android whether the Android tools are looked for
	 * @param ios whether iOS is built; Cordova finds Xcode itself
	 * @param forceMobileBuild the flag of the build step
	 */
	public static BuildEnvironment getInstance(File androidSdkDirectory, ICommonJobCreator jobCreator, IPropProgressMonitor monitor, IPrintAdapter printAdapter,
			boolean android, boolean ios, boolean forceMobileBuild) {
		if (!android)
			return new BuildEnvironment(null);
		File sdk = androidSdkDirectory;
		if (sdk == null)
			sdk = directory(System.getenv("ANDROID_HOME"));
		if (sdk == null)
			sdk = directory(System.getenv("ANDROID_SDK_ROOT"));
		return new BuildEnvironment(sdk);
	}

	/**
	 * @return the Cordova command with its arguments, run through cmd.exe on Windows
	 */
	public static String[] cordovaCommand(String... args) {
		int prefix = isWindows ? 3 : 1;
		String[] cmd = new String[args.length + prefix];
		if (isWindows) {
			cmd[0] = "cmd.exe";
			cmd[1] = "/c";
		}
		cmd[prefix - 1] = cordova;
		System.arraycopy(args, 0, cmd, prefix, args.length);
		return cmd;
	}

	/**
	 * Puts the variables the programs of the build need: the Node directory first on the PATH (Cordova
	 * runs Node and npm) and the Android SDK.
	 *
	 * @param inherit true to start from the environment of this process
	 */
	public void getExternalProcessEnvironment(Map<String, String> environment, boolean inherit) {
		if (inherit)
			environment.putAll(System.getenv());
		if (nodeBinDirectory != null) {
			String path = environment.getOrDefault("PATH", System.getenv("PATH"));
			environment.put("PATH", nodeBinDirectory.getPath() + (path != null ? File.pathSeparator + path : ""));
		}
		if (platformToolsDirectory != null)
			environment.put("ANDROID_HOME", platformToolsDirectory.getParent());
	}

	private static File findNodeBinDirectory() {
		File home = directory(System.getProperty("node.home", System.getenv("NODE_HOME")));
		return home == null || isWindows ? home : new File(home, "bin");
	}

	private static String command(String name) {
		return nodeBinDirectory != null ? new File(nodeBinDirectory, name).getPath() : name;
	}

	private static File directory(String path) {
		return path != null && new File(path).isDirectory() ? new File(path) : null;
	}
}
