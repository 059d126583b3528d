/*
 * Builds a Cordova project from the build settings and then builds its Android and iOS outputs,
 * running each external tool (cordova, npm, node, adb, gradle) as a job from the
 * ICommonJobCreator. createApp runs a fixed sequence: clean the built and app directories, cordova
 * create, fill www from zip resources and templates, copy assets, then for each platform
 * regenerate config.xml, add the platform, build the variants and copy each artifact into
 * built/<platform>. For iOS it also patches cordova-ios and plugin sources as text, each patch
 * guarded by a marker. All jobs share processEnvironment, and newJob needs currentMonitor, which
 * createApp sets first.
 */
package com.galvedor.run.common;

import com.galvedor.ILog;
import com.galvedor.IPrintAdapter;
import com.galvedor.IPropProgressMonitor;
import com.galvedor.PropProgressMonitor;
import com.galvedor.Utilities;
import com.galvedor.image.IcoUtilities;
import com.galvedor.prop.GColor;
import com.galvedor.prop.GGradient;
import com.galvedor.run.AndroidSigningConfig;
import com.galvedor.run.RuntimeBuilderSettings;
import com.galvedor.text.HTMLUtilities;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Shared iiziRun build logic.
 */
public class CommonBuilder {
	
	public static boolean DEBUG = false;
	/**
	 * When true, createApp and cleanPlatformDirectories log each minor step at INFO level, and the
	 * flag is also handed to createSource_Build_JSON when build.json is written.
	 */
	public static boolean VERBOSE = false;
	
	/**
	 * Default permission usage texts keyed by variable name; the static block fills a HashMap once
	 * and wraps it unmodifiable, so any put on textVariablesMap throws
	 * UnsupportedOperationException.
	 */
	public static final Map<String,String> textVariablesMap;
	static {
		HashMap<String,String> map = new HashMap<String,String>();
		map.put("CAMERA_USAGE", "App would like to access the camera.");
		map.put("GEOLOCATION_IN_USE_USAGE", "App would like to access your location when the screen is on and the app is displayed.");
		map.put("GEOLOCATION_ALWAYS_USAGE", "App would like to access your location, even when the screen is off.");
		map.put("CONTACTS_USAGE", "App would like to access your contacts.");
		map.put("MICROPHONE_USAGE", "App would like to access the microphone.");
		map.put("PHOTOLIBRARY_USAGE", "App would like to access the photo library.");
		textVariablesMap = Collections.unmodifiableMap(map);
	}
	
	/**
	 * Assets copied into the Cordova project for a build that is not internal: the icons directory
	 * and the two optional Firebase configuration files, which createApp skips with an INFO line
	 * when they are missing.
	 */
	private final static String[] defaultAssetNames = new String[] { "icons", "google-services.json", "GoogleService-Info.plist" };
	/**
	 * Asset list for internal builds; the images entry is a relative path built with
	 * File.separatorChar so that new File(assetsDir, name) resolves below www on every host OS.
	 */
	private final static String[] internalAssetNames = { "icons", 
			"www" + File.separatorChar + "images", 
			"google-services.json", 
			"GoogleService-Info.plist", 
			"build-extras.gradle",
			"scripts",
			"Normelin.keystore",
			"build.json" };
	
	public static final String APP_DIR_NAME = "app";
	
	/**
	 * Picks the asset list by build kind. Example: an internal build with build_android set gets
	 * all 8 internal names; an internal iOS-only build gets a new array of 7 without the .keystore
	 * entry; any other build gets the 3 default names, whatever the platform flags.
	 */
	static String[] getAssetNames(RuntimeBuilderSettings settings) {
		if (!settings.isInternalBuild())
			return defaultAssetNames;
		else {
			if (settings.build_android)
				return internalAssetNames;
			else {
				ArrayList<String> list = new ArrayList<>();
				for (String name : internalAssetNames) {
					if (!name.equals("Normelin.keystore"))
						list.add(name);
				}
				return list.toArray(new String[list.size()]);
			}
		}
	}

    /**
     * Command-line entry: builds with console output, progress accounting and job creation wired
     * up, then opens a terminal in copyTerminalToDirectory. Any Throwable, including the
     * IOException the constructor can throw, is printed and swallowed, so the caller gets no
     * failure signal.
     */
    public static void performCordovaBuild(RuntimeBuilderSettings settings, File copyTerminalToDirectory, List<File> build_outputs_to_copy, boolean installOnAndroidDevice) {
    	// Print adapter that forwards every call straight to System.out; it is passed to the
    	// builder and through it to each job.
    	IPrintAdapter printAdapter = new IPrintAdapter() {
			@Override
			public void println(String s) {
				System.out.println(s);
			}
			@Override
			public void print(String s) {
				System.out.print(s);
			}
			@Override
			public void println() {
				System.out.println();
			}
		};
    	// Each selected platform adds 200 units of progress; iOS counts only on a Mac host.
    	// Example: Android plus iOS on a Mac gives progressTotal 400 and a task total of 400 + 200
    	// + 200 = 800; on Windows with the same settings iOS is ignored, giving 200 and 600.
    	int progressForBuild = 200;
    	int progressTotal = 0;
    	if (settings != null) {
	    	if (settings.build_android)
		    	progressTotal += progressForBuild;
	    	if (BuildEnvironment.isMac) {
	        	if (settings.build_ios)
	    	    	progressTotal += progressForBuild;
	    	}
    	}
    	// Job factory handed to the builder and to BuildEnvironment; each newJob call in the
    	// builder goes through it to create one CommonJobs for one process run.
    	ICommonJobCreator jobCreator = (monitor, printAdapter2, am_build_step2) -> new CommonJobs(monitor, printAdapter2, am_build_step2);
    	PropProgressMonitor progressMonitor = new PropProgressMonitor();
    	progressMonitor.beginTask("Build customized iiziRun", progressTotal + 200 + 200);
        try {
            @SuppressWarnings("resource")
			CommonBuilder commonBuilder = new CommonBuilder(settings, new PropProgressMonitor(), jobCreator, printAdapter, installOnAndroidDevice);
        	final CodeModifier resourceAccess = new CodeModifier();
        	// progressForBuild (200) becomes createApp's completion_part, the unit budget the
        	// build splits among its jobs.
        	BuildReply rc = commonBuilder.createApp(progressMonitor.newSubMonitor(progressTotal), progressForBuild, resourceAccess, build_outputs_to_copy, installOnAndroidDevice);
        	if (installOnAndroidDevice)
        		System.out.println("\n--> Build Return Code = " + rc);
       		// Runs whether or not installOnAndroidDevice is set; only the return code print above
       		// depends on that flag.
       		commonBuilder.openTerminalWindow(copyTerminalToDirectory);
        } 
        catch (Throwable t) {
        	// Errors end here: createApp already turns build failures into a BuildReply, so this
        	// catches constructor, terminal and unexpected runtime failures.
        	t.printStackTrace();
        }
        finally {
        	progressMonitor.done();
        }
    }

	/**
	 * Fills the index.html template: the app name placeholder gets the HTML-escaped localized app
	 * name, the reference background color is swapped for the configured color and gradient, and
	 * the white text color for the configured text color. Without a configured background color or
	 * gradient, the template's background rules stay untouched.
	 */
	public static String customizeIndexHTML(String custom_index_content, RuntimeBuilderSettings settings) {
		custom_index_content = custom_index_content.replace("_#_Your_App_#_", HTMLUtilities.escapeString(settings.getLocalizedString(settings.app_locName, null), false));
		
		// Reference background color written in the template; the replace calls below find the
		// background rules by this exact literal, so the template and this value must match.
		String ref_B = "#17a76a";
		GColor class_B_color = settings.getLiteralColor("backgroundColor");
		GGradient class_B_gradient = settings.props.getPropValue("backgroundGradient", GGradient.class);
		if (class_B_color != null || class_B_gradient != null) {
			// custom_B is the full CSS for the body background. Example: color #112233 plus a
			// gradient G gives
			// background-color:#112233;background-image:-webkit-G;background-image:G; so browsers
			// that only know the prefixed gradient still render it.
			String custom_B = class_B_color != null ? "background-color:" + class_B_color.getCSSValue() + ";" : "";
			if (class_B_gradient != null) {
				String gradient = class_B_gradient.getCSSValue();
				custom_B = custom_B + "background-image:-webkit-" + gradient + ";background-image:" + gradient + ";";
			}
			// The !important rule is replaced first and gets only the color, or is removed when
			// only a gradient is set; then the plain rule gets all of custom_B.
			custom_index_content = custom_index_content.replace("background-color:" + ref_B + "!important;", class_B_color != null ? "background-color:" + class_B_color.getCSSValue() + "!important;" : "")
					.replace("background-color:" + ref_B + ";", custom_B);
			// Adds custom_B as an inline style attribute just before the closing bracket of the
			// body tag. Example: <body class="x"> becomes <body class="x" style="...">. When
			// "<body " is absent, body_idx is -1 and the check skips the insert even if a ">" is
			// found.
			int body_idx = custom_index_content.indexOf("<body ");
			int body_end_idx = custom_index_content.indexOf(">", body_idx + 1);
			if (body_idx > 0 && body_end_idx > 0) {
				custom_index_content = custom_index_content.substring(0, body_end_idx) + " style=\"" + custom_B + "\"" + custom_index_content.substring(body_end_idx);
			}
		}
		// Only the exact text color:#fff; is replaced, in every occurrence; other spellings of
		// white are left as they are.
		GColor class_C_color = settings.getLiteralColor("textColor");
		if (class_C_color != null) {
			custom_index_content = custom_index_content.replace("color:#fff;", "color:" + class_C_color.getCSSValue() + ";");
		}
		return custom_index_content;
    }
	
	/**
	 * Opens a terminal window in the given directory with the build process environment.
	 * @param directory
	 * @throws IOException
	 */
	public void openTerminalWindow(File directory) throws IOException, InterruptedException {
		// On Windows a temporary batch file runs start with /I, so the new cmd.exe window gets the
		// environment of the process started here, which has processEnvironment added.
		if (BuildEnvironment.isWindows) {
			File batFile = File.createTempFile("start", ".bat");
			try (PrintWriter pw = new PrintWriter(batFile)) {
				pw.println("@echo off");
				pw.println("start /I \"IIZI Builder Command Shell (cmd.exe)\" cmd.exe");
				pw.println("exit");
			}
			ProcessBuilder pb = new ProcessBuilder("cmd.exe", "/c", batFile.getAbsolutePath());
			pb.environment().putAll(processEnvironment);
			pb.directory(directory).inheritIO().start();
			// The batch file is deleted only after a one-second wait, leaving the started cmd.exe
			// time to read it first.
			Thread.sleep(1000);
			batFile.delete();
		}
		else if (BuildEnvironment.isMac) {
			final String PATH_PREFIX = "PATH=";
			// On a Mac the Terminal app is driven through osascript with a shell command text, so
			// spaces in PATH and in the directory are backslash-escaped to keep each a single word
			// in that command. A missing PATH entry makes get return null and the replace throw.
			String processPath = processEnvironment.get("PATH").replace(" ", "\\ ");
			String directoryS = directory.getPath().replace(" ", "\\ ");
			new ProcessBuilder(
					"/usr/bin/osascript", "-e", 
					"tell app \"Terminal\" to do script \"export " + PATH_PREFIX + processPath + ";cd " + directoryS + "\"").start();
		}
		else { // Linux
			// On Linux a bash shell starts in the directory with processEnvironment added; any
			// failure, such as a missing terminal emulator, is logged as SEVERE instead of thrown.
			try {
				ProcessBuilder builder = new ProcessBuilder().directory(directory);
				builder.inheritIO().command("/usr/bin/x-terminal-emulator", "--disable-factory", "bash").environment().putAll(processEnvironment);
				builder.start();
			} catch (Throwable e) {
				ILog.SEVERE(getClass(), "Failed opening Terminal window", e);
			}
		}
	}
	
	/**
	 * Local-build constructor: gets a BuildEnvironment instance, uses the settings' output
	 * directory as the build base and -1 as remote build id, so getRemoteBuildCleanupDir returns
	 * null for it.
	 */
	public CommonBuilder(RuntimeBuilderSettings settings, IPropProgressMonitor progressMonitor, 
			ICommonJobCreator jobCreator, IPrintAdapter printAdapter, 
			boolean am_build_step) 
				throws IOException 
	{
		// The two booleans request Android tooling only when the host is not a Mac and iOS tooling
		// only on a Mac.
		this(BuildEnvironment.getInstance(null, jobCreator, progressMonitor, printAdapter, !BuildEnvironment.isMac, BuildEnvironment.isMac, am_build_step), 
				settings, settings.getOutputDirectory(), -1, progressMonitor, jobCreator, printAdapter);
        // Fills processEnvironment after the delegated constructor has stored the environment;
        // every job later starts with this map, so it must be complete before createApp runs.
        this.environment.getExternalProcessEnvironment(processEnvironment, true);
    }

	/**
	 * Stores the collaborators only; processEnvironment stays empty unless the caller fills it,
	 * unlike the local-build constructor.
	 */
	public CommonBuilder(BuildEnvironment buildEnv, RuntimeBuilderSettings settings, File buildBaseDirectory, 
			int remoteBuildId, 
			IPropProgressMonitor progressMonitor, ICommonJobCreator jobCreator, IPrintAdapter printAdapter) 
	{
		this.environment = buildEnv;
		this.settings = settings;
		this.buildBaseDirectory = buildBaseDirectory;
		this.remoteBuildId = remoteBuildId;
		this.progressMonitor = progressMonitor;
		this.jobCreator = jobCreator;
		this.printAdapter = printAdapter;
	}
	final RuntimeBuilderSettings settings;
	final IPrintAdapter printAdapter;
	private final ICommonJobCreator jobCreator;
	private final IPropProgressMonitor progressMonitor;
	/**
	 * Monitor of the running createApp call; newJob takes sub-monitors from it, so it must be set
	 * before any newJob call.
	 */
	private IPropProgressMonitor currentMonitor;
	/**
	 * Most recently created job, kept so dispose can destroy its process while a build runs.
	 */
	private ICommonJobs currentJobs;
	private final BuildEnvironment environment;
	/**
	 * Environment for every external process the builder starts; createApp changes PLATFORM and
	 * UGLIFY in it between steps, and later jobs see those values.
	 */
	final HashMap<String, String> processEnvironment = new HashMap<>();
    private final File buildBaseDirectory;
    private final int remoteBuildId;
    /**
     * Created lazily by getUploadsDirectory; volatile so that the read after the synchronized
     * block sees the value written inside it.
     */
    private volatile File uploadsDirectory;
    /**
     * Set by createApp to the build's app directory, the parent of the Cordova project directory.
     */
    public File _appDir;

	/**
	 * Creates buildBaseDirectory/uploads on first call, with any missing parents, and returns the
	 * same File afterwards. The lock keeps two first callers from both creating it; a failed
	 * creation throws IOException and leaves the field null for the next call.
	 */
	public File getUploadsDirectory() throws IOException {
		synchronized (this) {
			if (uploadsDirectory == null) {
				File directory = new File(buildBaseDirectory, "uploads");
				if (!directory.isDirectory())
					Files.createDirectories(directory.toPath());
				uploadsDirectory = directory;
			}
		}
		return uploadsDirectory;
	}
	
	/**
	 * Starts a job whose progress is a sub-monitor of noproc_workload units of currentMonitor and
	 * records it as currentJobs. The second argument is forwarded to the job creator unchanged.
	 */
	protected ICommonJobs newJob(int noproc_workload, boolean ensure_latest_npm) {
		currentJobs = jobCreator.createNewJob(currentMonitor.newSubMonitor(noproc_workload), printAdapter, ensure_latest_npm);
		return currentJobs;
	}

    /**
     * Remote builds, those with an id of 0 or more, return the whole base directory for cleanup;
     * local builds return null.
     */
    public File getRemoteBuildCleanupDir() {
    	return remoteBuildId < 0 ? null : buildBaseDirectory;
    }
    
    /**
     * Cancels both monitors, then destroys the process of the last started job; the field is read
     * once into a local so a concurrent newJob cannot swap it between the null check and the call.
     */
    public void dispose() {
    	if (currentMonitor != null)
    		currentMonitor.cancel();
    	progressMonitor.cancel();
    	ICommonJobs jobs = currentJobs;
    	if (jobs != null)
    		jobs.destroyProcess();
    }
    
    /** System property that keeps the Android ADB server and the Gradle daemon running after a build when "true". */
    public static final String KEEP_PROCESSES_PROPERTY = "iizi.builder.keepProcesses";
    /** Environment variable with the same meaning as {@link #KEEP_PROCESSES_PROPERTY}. */
    public static final String KEEP_PROCESSES_ENV = "IIZI_BUILDER_KEEP_PROCESSES";
    /**
     * The system property takes precedence: once it is set, even to "false", the environment
     * variable is not read. Only "true" in any letter case, ignoring surrounding spaces, keeps the
     * processes.
     */
    static boolean shouldKeepProcesses() {
	    String value = System.getProperty(KEEP_PROCESSES_PROPERTY);
	    if (value == null)
		    value = System.getenv(KEEP_PROCESSES_ENV);
		return value != null && value.trim().equalsIgnoreCase("true");
    }
	/**
	 * Stop Android ADB server and Gradle daemon processes.
	 * @return error message or null when OK
	 */
    public String cleanupProcesses(boolean am_build_step) {
    	// Passes the environment's platform tools and Gradle directories; a null directory skips
    	// that stop step.
    	return stopBuildProcesses(am_build_step, environment.platformToolsDirectory, environment.gradleDirectory);
    }
    /**
     * Stops the ADB server and the Gradle daemon, each independently, so a failure of the first
     * still tries the second. Failures are collected one per line; null means both steps passed,
     * were skipped, or the keep-processes switch is on. Its jobs come from newJob, so
     * currentMonitor must already be set.
     */
    String stopBuildProcesses(boolean am_build_step, File buildShellPath, File gradleShellPath) {
    	if (shouldKeepProcesses()) {
    		ILog.INFO(CommonBuilder.class, "Keeping the Android ADB server and the Gradle daemon running: "
				+ KEEP_PROCESSES_PROPERTY + " or " + KEEP_PROCESSES_ENV + " is true (a rig beside this build)");
    		return null;
    	}
    	StringBuilder err = new StringBuilder();
    	if (buildShellPath != null) { // Android
    		ILog.INFO(CommonBuilder.class, "Stopping Android ADB server");
    		try {
    	    	// BuildEnvironment.EXE_EXT supplies the host's executable suffix for adb.
    	    	String cmd = "adb" + BuildEnvironment.EXE_EXT;
				newJob(1, am_build_step).exec(false, buildShellPath, processEnvironment, null, cmd, "kill-server");
			} catch (Exception e) {
				if (err.length() > 0)
					err.append('\n');
				err.append("Failed stopping Android ADB server: ");
				err.append(e.getMessage());
			}
    	}
    	if (gradleShellPath != null) { // Android
    		ILog.INFO(CommonBuilder.class, "Stopping Gradle daemon");
    		try {
    			int rc;
    	    	// On Windows Gradle runs through cmd.exe and gradle.bat; elsewhere bin/gradle is
    	    	// run relative to the Gradle directory. A non-zero return code is turned into an
    	    	// exception so it lands in the collected message like a launch failure.
    	    	if (BuildEnvironment.isWindows)
    	    		rc = newJob(1, am_build_step).exec(false, gradleShellPath, processEnvironment, null, "cmd.exe", "/c", "gradle.bat", "--stop");
    	    	else
    	    		rc = newJob(1, am_build_step).exec(false, gradleShellPath, processEnvironment, null, "bin/gradle", "--stop");
    	    	if (rc != 0)
    	    		throw new Exception("return code = " + rc);
			} catch (Exception e) {
				if (err.length() > 0)
					err.append('\n');
				err.append("Failed stopping Gradle daemon: ");
				err.append(e.getMessage());
			}
    	}
    	// Example: both steps failing gives two lines, "Failed stopping Android ADB server: ..."
    	// and "Failed stopping Gradle daemon: ...".
    	return err.length() > 0 	? err.toString() : null;
    }
    /**
     * Copies one build artifact into buildBaseDirectory/built/<platform>, creating each level in
     * order since Files.createDirectory makes one level only. It then records the destination in
     * build_outputs_to_copy when that list is given.
     */
    private void copyBuildOutput(File buildPath, String platform, boolean dev, List<File> build_outputs_to_copy) throws IOException {
    	File buildPathRelative = new File(buildBaseDirectory, "built");
    	if (!buildPathRelative.isDirectory())
    		Files.createDirectory(buildPathRelative.toPath());
    	buildPathRelative = new File(buildPathRelative, platform);
    	if (!buildPathRelative.isDirectory())
    		Files.createDirectory(buildPathRelative.toPath());
		File outputTo;
    	// A single file goes straight under the platform. Example: app-debug.apk lands at
    	// built/android/app-debug.apk and replaces any earlier copy.
    	if (buildPath.isFile()) {
    		outputTo = new File(buildPathRelative, buildPath.getName());
    		Files.copy(buildPath.toPath(), outputTo.toPath(), StandardCopyOption.REPLACE_EXISTING);
    	}
    	else {
        	// A directory, such as an iOS .app bundle, goes under a debug or release subdirectory.
        	// Example: Demo.app from a debug build lands at built/ios/debug/Demo.app.
        	String buildPathRelativeS = dev ? "debug" : "release";							
    		buildPathRelative = new File(buildPathRelative, buildPathRelativeS);
    		if (!buildPathRelative.exists())
    			Files.createDirectory(buildPathRelative.toPath());
        	outputTo = new File(buildPathRelative, buildPath.getName());
    		Utilities.copyDirectoryRecursively(buildPath, outputTo, true);						
    	}
    	if (build_outputs_to_copy != null)
    		build_outputs_to_copy.add(outputTo);
    }
	
	// Directories recreated empty before another platform is built in the same app directory.
	private static final String[] platformDirectoryNames = { "plugins", "platforms", "hooks" };

	/**
	 * Deletes and recreates plugins, platforms and hooks empty, so the next platform added in the
	 * same project starts without the previous platform's files. The first failure stops the loop.
	 */
	private void cleanPlatformDirectories(File directory) throws IOException {
		for (String directoryName : platformDirectoryNames) {
			Path path = new File(directory, directoryName).toPath();
			// op tracks the step in progress so the rethrown message says whether deleting or
			// recreating failed.
			String op = "Failed deleting directory ";
			try {
				if (VERBOSE) {
					ILog.INFO(CommonBuilder.class, "Cleaning up directory after platform build: " + path);
				}
				Utilities.deleteDirectoryRecursive(path, null);
				op = "Failed creating directory ";
				Files.createDirectory(path);
			}
			catch (IOException e) {
				throw new IOException(op + path + ": " + e.getMessage());
			}
		}
	}

	/**
	 * Installs each npm build module in order with one progress unit each; a non-zero return code
	 * throws and ends the loop. Cancellation returns quietly, and finally still marks the monitor
	 * done.
	 */
	private void installNpmModules(IPropProgressMonitor progressMonitorParent, File appRoot, boolean am_build_step) throws Exception {
		String[] moduleNames = BuildEnvironment.npmBuildModules;
		IPropProgressMonitor monitor = progressMonitorParent;
		monitor.beginTask("Install NPM build modules", moduleNames.length);
		try {
			for (String moduleName : moduleNames) {
				if (monitor.isCanceled())
					return;
				ILog.INFO(getClass(), "Installing build NPM module " + moduleName);
				int rc = newJob(1, am_build_step).execNPM(true, appRoot, processEnvironment, null, BuildEnvironment.npmCommand, "install", moduleName);
				if (rc != 0)
					throw new Exception("Failure installing NPM module " + moduleName + ", return code = " + rc);
				monitor.worked(1);
			}
		} finally {
			monitor.done();
		}
	}

	/**
	 * Installs cordova-ios locally into the app directory and patches it so that a
	 * CocoaPods file declaring no pod is neither written nor installed.
	 * @param appRoot 
	 * @throws Exception 
	 */
	void preinstallCordovaIos(File appRoot, boolean am_build_step) throws Exception {
		// The module is pinned with its version in the npm spec, so a patch script written for
		// that release finds the code it expects.
		String cordovaIosModuleName = "cordova-ios@8.2.0";
		ILog.INFO(CommonBuilder.class, "Pre-installing " + cordovaIosModuleName + " for the no-empty-CocoaPods-file patch");
		StringBuilder sb = new StringBuilder();
		int rc = newJob(2, am_build_step).execNPM(true, appRoot, processEnvironment, sb, BuildEnvironment.npmCommand, "install", cordovaIosModuleName);
		if (rc != 0)
			throw new Exception("Pre-installing " + cordovaIosModuleName + " failed, return code = " + rc + ":\n\n" + sb);
		
		ILog.INFO(CommonBuilder.class, "Patching the installed cordova-ios: a CocoaPods file that declares no pod is neither written nor installed");
		sb.setLength(0);
		// The patch script lives in the project's scripts directory, which createApp fills from
		// scripts.zip before this runs. Its output is collected in sb, cleared after the install,
		// so a failure message shows only this step's output.
		rc = newJob(1, am_build_step).exec(true, appRoot, processEnvironment, sb, BuildEnvironment.nodeCommand, "scripts/patch-cordova-ios-no-empty-podfile.js");
		if (rc != 0)
			throw new Exception("Patching the installed cordova-ios failed (scripts/patch-cordova-ios-no-empty-podfile.js), return code = " + rc + ":\n\n" + sb);
	}
	
	// Replaces Fingerprint.swift of cordova-plugin-fingerprint-aio with the fixed copy from the resources.
	private void overwriteFingerprintSwift(File iosRoot) throws IOException {
		// Only when the fingerprint plugin is enabled and its Swift file exists in the iOS
		// platform; the bundled copy from /hot-code-fix replaces it whole.
		if (settings.plugin_fingerprint) {
			File updatedSwift = new File(iosRoot, "App/Plugins/cordova-plugin-fingerprint-aio/Fingerprint.swift").getCanonicalFile();
			if (updatedSwift.isFile()) {
		    	try (InputStream swiftInput = getClass().getResourceAsStream("/hot-code-fix/Fingerprint.swift")) {
					ILog.WARNING(getClass(), "Overwriting buggy Fingerprint.swift from cordova-plugin-fingerprint-aio: " + updatedSwift);
					Files.copy(swiftInput, updatedSwift.toPath(), StandardCopyOption.REPLACE_EXISTING);
		    	}
			}
		}
	}

	/**
	 * Finds the .app bundle in buildDirectory: the one named after expectedByAppName first,
	 * else the only *.app directory there, else null.
	 */
	static File findAppBundle(File buildDirectory, String expectedByAppName) {
		// Example: findAppBundle(dir, "Demo") returns dir/Demo.app when that directory exists;
		// otherwise, when dir holds exactly one *.app directory such as Other.app, that one. With
		// zero or several, or when dir is missing, it returns null.
		File expected = Utilities.getCanonicalFile(new File(buildDirectory, expectedByAppName + ".app"));
		if (expected.isDirectory())
			return expected;
		// Plain files named *.app are skipped by the filter, and listFiles returns null for an
		// unreadable directory, which falls into the null return below.
		File[] apps = buildDirectory.isDirectory() ? buildDirectory.listFiles((dir, name) -> name.endsWith(".app") && new File(dir, name).isDirectory()) : null;
		if (apps == null || apps.length != 1)
			return null;
		return Utilities.getCanonicalFile(apps[0]);
	}

	/**
	 * Off Windows, a name with a space is wrapped in double quotes; on Windows and for names
	 * without spaces it is returned as is. Example: "My App" becomes "\"My App\"" on a Mac.
	 */
	private static String quotePathIfNeeded(String s) {
		return BuildEnvironment.isWindows || s.indexOf(' ') < 0 ? s : '\"' + s + '\"';
	}
	
	/**
	 * Runs the full build and always answers with a BuildReply: OK, CANCEL, or an error code and
	 * message; exceptions never leave it. Cancellation is checked between steps, and finally stops
	 * the ADB and Gradle processes and removes the signing data in every case, including a cancel
	 * return.
	 */
	public BuildReply createApp(IPropProgressMonitor monitor, int completion_part, CodeModifier resourceAccess, List<File> build_outputs_to_copy, boolean am_build_step) {
		currentMonitor = monitor;
		String errorMsg = null;
		// The original budget is kept because the iOS share starts again from the full budget
		// instead of from what Android left over.
		int completion_all = completion_part;
		/*
		 * CLEANUP OLD "built" if needed
		 * -------------------------------------------
		 */
    	File buildSub = new File(buildBaseDirectory, "built");
		// The whole built directory is deleted first so that build_outputs and built/ only hold
		// this run's artifacts.
		if (buildSub.isDirectory()) {			
	        try {
	        	ILog.INFO(getClass(), "Cleaning up 'built' directory \"" + buildSub.getPath() + "\" from previous build");
	            Utilities.deleteDirectoryRecursive(buildSub.toPath(), null);
	        } catch (IOException e) {
	        	return new BuildReply(BuildRC.App_PrepareError, "Failed deleting directory \"" + buildSub.getPath() + "\": " + e.getMessage());
	        }
		}
		/*
		 * Create or clean up the app build directory
		 * -----------------------------------------------------
		 */
    	File appRoot = _appDir = new File(buildBaseDirectory, APP_DIR_NAME);
    	if (appRoot.exists()) {
    		File[] children = appRoot.listFiles();
    		if (children != null && children.length > 0) {
	            ILog.INFO(getClass(), "Cleaning up 'app' build directory \"" + appRoot.getPath() + "\" from previous build");
		        try {
		            // Files that cannot be deleted are collected instead of failing the build;
		            // they are logged as one warning, one per line with directory or file, path
		            // and the error message flattened to one line.
		            LinkedHashMap<File,IOException> noDeleteFiles = new LinkedHashMap<>();
		            Utilities.deleteDirectoryRecursive(appRoot.toPath(), noDeleteFiles);
	            	monitor.worked(10);
		            if (!noDeleteFiles.isEmpty()) {
		            	StringBuilder errlog = new StringBuilder();
		            	for (Map.Entry<File, IOException> entry : noDeleteFiles.entrySet()) {
		            		File problemFile = entry.getKey();
		            		errlog.append("\n  - ");
		            		errlog.append(problemFile.isDirectory() ? "[dir]  " : "[file] ");
		            		errlog.append(problemFile.getPath());
		            		errlog.append(" --> error = ");
		            		errlog.append(entry.getValue().getMessage().replace('\n', ' ').replace("\r", ""));
		            	}
		            	ILog.WARNING(getClass(), "Failed cleaning up the following resources in the directory \"" + appRoot.getPath() + "\", proceeding with build anyway" + errlog);
		            }
		        } catch (IOException e) {
		        	return new BuildReply(BuildRC.App_PrepareError, "Failed deleting directory \"" + appRoot.getPath() + "\": " + e.getMessage());
		        }
    		}
    	}
    	// Checked before the app directory is created, so a cancel during cleanup leaves no new
    	// directory.
    	if (monitor.isCanceled())
    		return BuildReply.CANCEL;
    	if (!appRoot.isDirectory()) {
    		ILog.INFO(getClass(), "Creating app build directory \"" + appRoot.getPath() + "\"");
            boolean res = appRoot.mkdir();
            if (!res) {
            	return new BuildReply(BuildRC.App_PrepareError, "Failed creating directory \"" + appRoot.getPath() + "\"");
            }
    	}
    	StringBuilder stdOutput = new StringBuilder();
        // Cordova create makes this project directory below the app root, named after
        // settings.app_name.
        File appDir = new File(appRoot, settings.app_name);
        // Set only when completeSigningConfig is about to run, so finally removes signing data
        // only from builds that wrote it.
        boolean signingConfigCompleted = false;
        try {
        	/*
			 * CREATE APP
			 * -------------------------------------------
			 */
	        ILog.INFO(CommonBuilder.class, "Creating Cordova project \"" + settings.app_name + "\"");
	        stdOutput.setLength(0);
	        String SN = settings.app_name;
	        // On a Mac or Linux a name with a space is quoted for cordova create, since the
	        // argument goes on to a shell; the block below then moves the result to the plain
	        // name.
	        String SNcreate = quotePathIfNeeded(SN);
	        int rc = newJob(5, am_build_step).exec(true, appRoot, processEnvironment, stdOutput,
	        		BuildEnvironment.cordovaCommand("create", SNcreate, settings.app_id));
	        if (rc != 0) {
	        	errorMsg = "Creating Cordova project \"" + SN + "\"";
	        	throw new Exception("return code = " + rc);
	        }
	        // When the quoted name was used and a directory literally named with the quotes
	        // appeared, any plain-named directory is deleted and the quoted one is renamed to the
	        // plain name, so appDir points at the new project.
	        if (!SN.equals(SNcreate)) {
		        File sourceDir = new File(appRoot, SN);
		        File destDir = new File(appRoot, SNcreate);
		        if (destDir.isDirectory()) {
			        if (sourceDir.isDirectory()) 
			        	try { Utilities.deleteDirectoryRecursive(sourceDir.toPath(), null); } 
			        	catch (Throwable t) { throw new IOException("Failed to delete the directory " + sourceDir); }
			        destDir.renameTo(sourceDir);
		        }
	        }
	        if (monitor.isCanceled())
	        	return BuildReply.CANCEL;
			monitor.worked(5);
			// completion_part is the budget left after each step; what remains when the Android
			// platform is built is split among the Android variants.
			completion_part -= 5;
			final String CONFIG_XML = "config.xml";
			File configXmlFile = new File(appDir, CONFIG_XML);
			File configOrgFile = new File(appDir, "config.org.xml");
			try {
				// config.org.xml is the untouched config.xml from cordova create; the iOS step
				// copies it back before generating its own config.xml, so Android changes do not
				// leak into iOS. Files.copy fails if the backup already exists.
				Files.copy(configXmlFile.toPath(), configOrgFile.toPath());
			} catch (IOException e) {
				throw new Exception("Failed creating backup of " + configXmlFile.getPath() + " to " + configOrgFile.getPath(), e);
			}
	        if (monitor.isCanceled())
	        	return BuildReply.CANCEL;
			/*
			 * WRITE LOCALIZATION FILE
			 * -------------------------------------------------------
			 */
			if (VERBOSE)
				ILog.INFO(getClass(), "Writing localization file for Cordova build hooks");
			List xmlCreatedForPlatform_android;
			{
				// The returned list is passed on to writeMessagesJs below.
				xmlCreatedForPlatform_android = resourceAccess.writeTextFile(appDir, settings);
				if (monitor.isCanceled())
					return BuildReply.CANCEL;
			}
			monitor.worked(1);
			completion_part -= 1;
			if (VERBOSE)
				ILog.INFO(getClass(), "Adding Cordova build scritps");
			File scriptDir = new File(appDir, "scripts");
			if (!scriptDir.isDirectory())
				Files.createDirectory(scriptDir.toPath());
			// scripts.zip is extracted into the project directory, so its entries land in the
			// scripts directory made above, such as the cordova-ios patch script.
			newJob(1, am_build_step).extractArchive(environment.archiveTool, 
				resourceAccess.getFile("scripts.zip"), appDir, false);
			if (monitor.isCanceled())
				return BuildReply.CANCEL;
			/*
			 * CREATE BUILD FOLDER www
			 * ----------------------------------------------------
			 */
			if (VERBOSE)
				ILog.INFO(getClass(), "Adding Web app files"); 
			File wwwDir = new File(appDir, "www");
			if (!wwwDir.isDirectory())
				throw new FileNotFoundException("Application 'www' directory \"" + wwwDir.getAbsolutePath() + "\" does not exist");
			else {
				Utilities.deleteDirectoryRecursive(wwwDir.toPath(), null);
			}
			newJob(5, am_build_step).extractArchive(environment.archiveTool, 
				resourceAccess.getFile("www.zip"), appDir, false);
			if (monitor.isCanceled())
				return BuildReply.CANCEL;
			/* 
			 * WRITE index.html
			 * ------------------------------------------------
			 */
			if (VERBOSE)
				ILog.INFO(getClass(), "Creating index.html file");
			// Internal builds and other builds use different template files for index.html and
			// main.js.
			String customized_index_file_name = settings.isInternalBuild() ? "custom-index.html" : "customized-index.html";
			String custom_index_content = customizeIndexHTML(Files.readString(
					resourceAccess.getFile(customized_index_file_name).toPath(), 
					StandardCharsets.UTF_8), settings);
			if (monitor.isCanceled())
				return BuildReply.CANCEL;
			// cordova-ios 8.x: WEBVIEW_SERVER_URL compatibility shim, inserted after the cordova.js script element.
			String CORDOVA_IOS_8_WEBVIEW_SERVER_URL_SHIM =
					"\n  <!-- cordova-ios 8.x: WEBVIEW_SERVER_URL compatibility shim -->\n"
					+ "  <script>\n"
					+ "  if (typeof window.WEBVIEW_SERVER_URL === 'undefined' && typeof window.CDV_ASSETS_URL !== 'undefined') {\n"
					+ "    window.WEBVIEW_SERVER_URL = window.CDV_ASSETS_URL;\n"
					+ "  }\n"
					+ "  </script>\n";
			int idx = custom_index_content.indexOf("cordova.js\"></script>");
			if (idx > 0) {
				// idx is the start of cordova.js"></script>; the search for ">" from idx + 19 hits
				// the end of </script> at idx + 20, so the shim goes in at idx + 21, right after
				// the closing tag. A template whose text starts with that string (idx 0) or lacks
				// it gets no shim.
				idx = custom_index_content.indexOf(">", idx + 19) + 1;
				custom_index_content = custom_index_content.substring(0, idx) +
						CORDOVA_IOS_8_WEBVIEW_SERVER_URL_SHIM +
						custom_index_content.substring(idx);
			}
			Files.writeString(new File(wwwDir, "index.html").toPath(), custom_index_content, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
			/*
			 * WRITE "www/js/main.js" FILE
			 * -----------------------------------------------
			 */
			if (VERBOSE)
				ILog.INFO(getClass(), "Adding the www/js/main.js file");
			Files.copy(resourceAccess.getFile(settings.isInternalBuild() ? "custom-main.js" : "customized-main.js").toPath(), new File(wwwDir, "js/main.js").toPath());
			if (!settings.isInternalBuild()) {
				if (VERBOSE)
					ILog.INFO(getClass(), "Deleting iiziRun Custom unused JavaScript code");
				Utilities.deleteDirectoryRecursive(new File(wwwDir, "jsr").toPath(), null);
			}
			/*
			 * ADD EMPTY cordova.js FILE
			 * -----------------------------------------------
			 */
			Files.createFile(new File(wwwDir, "cordova.js").toPath());
			/*
			 * ADD ASSETS
			 * -------------------------------------------------------------------
			 */
			File assetsDir = settings.getAssetsSubdirectory();
			// Asset paths are made canonical, and with them the images entry of internal builds
			// resolves to www/images in the project.
			for (String assetName : getAssetNames(settings)) {
				File assetSrc = Utilities.getCanonicalFile(new File(assetsDir, assetName));
				File assetDest = Utilities.getCanonicalFile(new File(appDir, assetName));
				// Existing resources are kept, except the images and scripts directories.
				boolean overwrite = assetSrc.getName().equals("images") || assetSrc.getName().equals("scripts");
				if (!assetDest.exists() || overwrite) {
					if (assetSrc.isDirectory()) {
						if (VERBOSE)
							ILog.INFO(getClass(), "Copying assets directory " + assetSrc.getPath());
						Utilities.copyDirectoryRecursively(assetSrc, assetDest, true, overwrite);
						monitor.worked(1);
						completion_part -= 1;
					}
					else {		
						// Missing Firebase files are skipped; any other missing file reaches
						// Files.copy, which throws and fails the build.
						if (!assetSrc.exists()) {
							final String assetname = assetSrc.getName();
							if (assetname.equals("google-services.json")) {
								ILog.INFO(getClass(), "Ignoring missing Firebase for Android configuration assets file " + assetSrc.getPath());
								continue;
							}
							if (assetname.equals("GoogleService-Info.plist")) {
								ILog.INFO(getClass(), "Ignoring missing Firebase for iOS configuration assets file " + assetSrc.getPath());
								continue;
							}
						}
						if (VERBOSE)
							ILog.INFO(getClass(), "Copying assets file " + assetSrc.getPath());
						Files.copy(assetSrc.toPath(), assetDest.toPath());
					}
				}
			}
			if (settings.isInternalBuild()) {
				// Set before the call so that a throw inside completeSigningConfig still reaches
				// removeFromAppDir in finally.
				signingConfigCompleted = true;
				errorMsg = "Completing the signing configuration";
				settings.completeSigningConfig(appDir);
				errorMsg = null;
			}
			// Must run before the platforms are added, since the Cordova project can refer to
			// local plugins in plugins-local.
			copyPluginsLocal(appDir, resourceAccess);
			/*
			 * www icon and favicon
			 * -------------------------------------
			 */
			File iconsDir = new File(appDir, "icons");
			{
				// icons/1024.png is moved, not copied, to the www root, and only when www has none
				// yet.
				File assetSrc = new File(iconsDir, "1024.png");
				File assetDest = new File(wwwDir, "1024.png");
				if (assetSrc.isFile() && !assetDest.exists()) {		
					if (VERBOSE)
						ILog.INFO(getClass(), "Moving icons/1024.png to root directory");
					Files.move(assetSrc.toPath(), assetDest.toPath());
				}
			}
			File favicon = new File(wwwDir, "favicon.ico");
			// Builds favicon.ico from the 16, 24, 32, 48 and 64 pixel icons when www has none; the
			// project's icons directory comes from the assets copied above.
			if (!favicon.exists()) {
				if (VERBOSE)
					ILog.INFO(getClass(), "Creating 'favicon.ico' file from 16/24/32/48/64 PNG's");
				final String PNG_EXT = ".png";
				File ico16 = new File(iconsDir, "16" + PNG_EXT);
				File ico24 = new File(iconsDir, "24" + PNG_EXT);
				File ico32 = new File(iconsDir, "32" + PNG_EXT);
				File ico48 = new File(iconsDir, "48" + PNG_EXT);
				File ico64 = new File(iconsDir, "64" + PNG_EXT);
				IcoUtilities.createIco(favicon, ico16, ico24, ico32, ico48, ico64);			
				monitor.worked(2);
				completion_part -= 2;
			}
			if (monitor.isCanceled())
				return BuildReply.CANCEL;			
			/*
			 * Populate www with the Dojo files
			 * ------------------------------------------------
			 */
			newJob(15, am_build_step).extractArchive(environment.archiveTool, 
				resourceAccess.getFile("dojo.zip"), 
				wwwDir, false);
			{
				// The Dojo archive counted 15 units, so the same 15 come off the remaining budget.
				completion_part -= 15;
				// writeMessagesJs fills bundle_ids_text, and writeSetupJs reads it, so
				// this order must stay.
				StringBuilder bundle_ids_text = new StringBuilder();
				// first build script js:
				String scripts_text = resourceAccess.writeMessagesJs(wwwDir, xmlCreatedForPlatform_android, bundle_ids_text, resourceAccess.getLanguageStringsMap(settings));
				// then js/setup.js:
				resourceAccess.writeSetupJs(wwwDir, appDir, settings, bundle_ids_text.toString(), scripts_text);
			}			
			if (monitor.isCanceled())
				return BuildReply.CANCEL;
			if (!settings.isInternalBuild()) {
				/*
				 * build.json	
				 * -----------
				 */
				ILog.INFO(getClass(), "Creating build settings for signing resources for the build outputs");
	        	// A non-null return is an error message and ends the build before any platform is
	        	// added; internal builds got their signing data from completeSigningConfig
	        	// instead.
	        	String out = resourceAccess.createSource_Build_JSON(settings, appDir, VERBOSE);
	        	if (out != null)
	        		return new BuildReply(BuildRC.App_PrepareError, out);
			}
			// Becomes true only when Android is built; the iOS step then clears the plugin,
			// platform and hook directories left by Android.
			boolean patchedValuesXML = false;
			if (settings.build_android) {
				processEnvironment.put("PLATFORM", "android");
				processEnvironment.put("UGLIFY", Boolean.FALSE.toString());
				patchedValuesXML = true;
				// Writes config.xml for Android; the iOS step later restores the backup and
				// regenerates it with the other flag pair.
				resourceAccess.generateConfigXml(appDir, settings, true, false);
		        ILog.INFO(CommonBuilder.class, "Adding Android platform version 15.1.0");
				stdOutput.setLength(0);
				// The 40 units for platform add come off the budget before the job runs, matching
				// the 40 given to newJob.
				completion_part -= 40;
				rc = newJob(40, am_build_step).exec(true, appDir, processEnvironment, stdOutput,
						BuildEnvironment.cordovaCommand("platform", "add", "android@15.1.0"));
				if (rc != 0) {
					errorMsg = "Adding Android platform version 15.1.0";
					throw new Exception("return code = " + rc);
				}
		        if (monitor.isCanceled())
		        	return BuildReply.CANCEL;
				String path = "build-extras.gradle";
				errorMsg = "Generating Android platform \"" + path + "\" file";
				ILog.INFO(CommonBuilder.class, "Generating Android platform \"" + path + "\" file");
				// Writes build-extras.gradle into the project directory; on Windows the line ends
				// are converted to CRLF before writing.
				try (FileWriter fw = new FileWriter(new File(appDir, path))) {
					String script = 
							"\n" +
							"ext.postBuildExtras = {\n" +
							"  println ''\n" +
							"  println '*** Applying additional IIZI and Dojo requirements to build process (platforms/android/build-extras.gradle) ***'\n" +							
							"  println ''\n" +
							"  android { lintOptions { disable 'MissingTranslation', 'ExtraTranslation' } }\n" +
							"}";
					if (BuildEnvironment.isWindows)
						script = script.replace("\n", "\r\n");
					fw.write(script);
				}
				completion_part -= 5;
				// npm build modules are installed after the platform add and count 5 units.
				installNpmModules(currentMonitor.newSubMonitor(5), appDir, am_build_step);
				if (monitor.isCanceled())
					return BuildReply.CANCEL;
				/*
				 * Firebase R8/ProGuard class-shrinking patches.
				 * -------------------------------------------------------
				 */
				if (settings.fb_analyticsCollection || settings.fb_performanceCollection || 
				    settings.fb_crashlyticsCollection || settings.fb_messaging) {
					// The Firebase class-shrinking patches run only when at least one Firebase
					// feature is enabled; their log lines go to INFO and WARNING.
					AndroidFirebaseProguardPatches.apply(
						appDir,
						msg -> ILog.INFO(CommonBuilder.class, msg),
						msg -> ILog.WARNING(CommonBuilder.class, msg)
					);
				}
				// The Android platform directory is checked even after a zero return code from
				// platform add, so a missing platform fails here with a clear message.
				File androidAppDir = Utilities.getCanonicalFile(new File(appDir, "platforms/android"));
				File buildPathRelative = new File(androidAppDir, "app/build/outputs");
				if (!androidAppDir.isDirectory()) {
					String notFoundMsg = "Android platform directory not found: " + androidAppDir;
					ILog.SEVERE(getClass(), notFoundMsg);
					throw new Exception(notFoundMsg);
				}

				int workAll = completion_part;
				int completion_debug = 0;
				int completion_release = 0;
				// build_target_types: 0 debug, 1 release, 2 both; build_android_release: 0 APK, 1
				// AAB, 2 both. Example with workAll 100: type 1 with release 2 gives 50 to each
				// release build; type 2 with release 0 gives release 30 and debug 70; type 2 with
				// release 2 gives release 20 twice and debug 60.
				switch (settings.build_target_types) {
				case 0: // debug only
					completion_debug = workAll;
					break;
				case 1: // release only
					completion_release = (settings.build_android_release == 2 ? workAll / 2 : workAll);
					break;
				case 2: // debug and release
					completion_release = settings.build_android_release == 2 ? workAll * 20 / 100 : workAll * 30 / 100;
					completion_debug = workAll - completion_release;
					if (settings.build_android_release == 2)
						completion_debug -= completion_release;
					break;
				default:
					break;
				}
				// debug only or debug and release
				if (settings.build_target_types == 0 || settings.build_target_types == 2)
				{
					// Debug builds run with UGLIFY false; this processEnvironment entry is passed
					// to each build job.
					processEnvironment.put("UGLIFY", Boolean.FALSE.toString());
					printAdapter.println("\n\n     ********************************************"
							+ "\n     *                                          *"
							+ "\n     *   Building Android Debug (APK) version   *"
							+ "\n     *                                          *"
							+ "\n     ********************************************"
							+ "\n\n\n");
					ILog.INFO(CommonBuilder.class, "Building Android Debug (APK) version");
					stdOutput.setLength(0);
					// stdOutput collects the process output so the error message can include it
					// when the return code is not zero.
					rc = newJob(completion_debug, am_build_step).exec(true, appDir, processEnvironment, stdOutput, BuildEnvironment.cordovaCommand(
							"build", "android", "--debug", "--", "--packageType=apk"));
					if (rc != 0) {
						errorMsg = "Building Android Debug (APK) version failed:\n\n" + stdOutput;
						ILog.SEVERE(getClass(), errorMsg);
						throw new Exception("return code = " + rc);
					}
					if (monitor.isCanceled())
						return BuildReply.CANCEL;
					// The APK is looked for under app/build/outputs of the Android platform; a
					// zero return code without the file still fails.
					File buildPath = Utilities.getCanonicalFile(new File(buildPathRelative, "apk/debug/app-debug.apk"));
					if (!buildPath.isFile()) {
						stdOutput.setLength(0);
						errorMsg = "Failed locating the Android Debug (APK) build file: " + buildPath.getPath();
						ILog.SEVERE(getClass(), errorMsg);
						throw new Exception(errorMsg);
					}
					copyBuildOutput(buildPath, "android", true, build_outputs_to_copy);
				}
				// release only or debug and release
				if (settings.build_target_types == 1 || settings.build_target_types == 2)
				{
					// Release builds set UGLIFY to true before the APK and AAB jobs.
					processEnvironment.put("UGLIFY", Boolean.TRUE.toString());
					// Release APK for build_android_release 0 or 2; the AAB block below covers 1
					// or 2, so 2 runs both with completion_release each.
					if (settings.build_android_release == 0 || settings.build_android_release == 2) {
						printAdapter.println("\n\n     **********************************************"
								+ "\n     *                                            *"
								+ "\n     *   Building Android Release (APK) version   *"
								+ "\n     *                                            *"
								+ "\n     **********************************************"
								+ "\n\n\n");
						ILog.INFO(CommonBuilder.class, "Building Android Release (APK) version");
						stdOutput.setLength(0);
						rc = newJob(completion_release, am_build_step).exec(true, appDir, processEnvironment, stdOutput, BuildEnvironment.cordovaCommand(
								"build", "android", "--release", "--", "--packageType=apk"));
						if (rc != 0) {
							errorMsg = "Building Android Release (APK) version failed:\n\n" + stdOutput;
							ILog.SEVERE(getClass(), errorMsg);
							throw new Exception("return code = " + rc);
						}
						if (monitor.isCanceled())
							return BuildReply.CANCEL;
						File buildPath = Utilities.getCanonicalFile(new File(buildPathRelative, "apk/release/app-release.apk"));
						if (!buildPath.isFile()) {
							stdOutput.setLength(0);
							errorMsg = "Failed locating the Android Release (APK) build file: " + buildPath.getPath();
							ILog.SEVERE(getClass(), errorMsg);
							throw new Exception(errorMsg);
						}
						copyBuildOutput(buildPath, "android", false, build_outputs_to_copy);
					}
					if (monitor.isCanceled())
						return BuildReply.CANCEL;
					if (settings.build_android_release == 1 || settings.build_android_release == 2) {
						printAdapter.println("\n\n     *****************************************************"
								+ "\n     *                                                   *"
								+ "\n     *   Building Android Release Bundle (AAB) version   *"
								+ "\n     *                                                   *"
								+ "\n     *****************************************************"
								+ "\n\n\n");
						ILog.INFO(CommonBuilder.class, "Building Android Release Bundle (AAB) version");
						stdOutput.setLength(0);
						rc = newJob(completion_release, am_build_step).exec(true, appDir, processEnvironment, stdOutput, BuildEnvironment.cordovaCommand(
								"build", "android", "--release", "--", "--packageType=bundle"));
						if (rc != 0) {
							errorMsg = "Building Android Release Bundle (AAB) version failed:\n\n" + stdOutput;
							ILog.SEVERE(getClass(), errorMsg);
							throw new Exception("return code = " + rc);
						}
						if (monitor.isCanceled())
							return BuildReply.CANCEL;
						// The bundle build leaves its AAB under bundle/release; it is copied to
						// built/android next to the APKs.
						File buildPath = Utilities.getCanonicalFile(new File(buildPathRelative, "bundle/release/app-release.aab"));
						if (!buildPath.isFile()) {
							stdOutput.setLength(0);
							errorMsg = "Failed locating the Android Release Bundle (AAB) build file: " + buildPath.getPath();
							ILog.SEVERE(getClass(), errorMsg);
							throw new Exception(errorMsg);
						}
						copyBuildOutput(buildPath, "android", false, build_outputs_to_copy);
					}
				}
			}
	        if (monitor.isCanceled())
	        	return BuildReply.CANCEL;
			// iOS is built only on a Mac host, after Android when both are selected, in the same
			// project directory.
			if (BuildEnvironment.isMac && settings.build_ios) {
				processEnvironment.put("PLATFORM", "ios");
				processEnvironment.put("UGLIFY", Boolean.FALSE.toString());

				// This errorMsg stays set through the cleanup and restore steps, so a failure
				// there shows in the catch message.
				errorMsg = "Failed restoring environment before new platform build";
				if (patchedValuesXML)			
					cleanPlatformDirectories(appDir);
		        if (monitor.isCanceled())
		        	return BuildReply.CANCEL;
				try {
					// Restoring the create-time config.xml before generateConfigXml means the iOS
					// config starts from the same base as Android did.
					Files.copy(configOrgFile.toPath(), configXmlFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				} catch (IOException e) {
					throw new Exception("Failed restoring original " + configXmlFile.getPath() + " from " + configOrgFile.getPath(), e);
				}
		        if (monitor.isCanceled())
		        	return BuildReply.CANCEL;
				resourceAccess.generateConfigXml(appDir, settings, false, true);
				completion_part -= 5;
				installNpmModules(currentMonitor.newSubMonitor(5), appDir, am_build_step);
		        if (monitor.isCanceled())
		        	return BuildReply.CANCEL;
		        // Example: with completion_all 200, the iOS share is 200 - 3 - 40 - 6 = 151. Type
		        // 2 then gives release 151 * 30 / 100 = 45 and debug 106; type 0 or 1 gives all
		        // 151 to the single build.
		        int completion_ios = completion_all;
		        completion_ios -= 3;
				// cordova-ios is installed and patched locally before platform add, so the add
				// uses that version.
				preinstallCordovaIos(appDir, am_build_step);
		        if (monitor.isCanceled())
		        	return BuildReply.CANCEL;
		        ILog.INFO(CommonBuilder.class, "Adding iOS platform version 8.2.0");
				stdOutput.setLength(0);
				completion_ios -= 40;
				rc = newJob(40, am_build_step).exec(true, appDir, processEnvironment, stdOutput,
						BuildEnvironment.cordovaCommand("platform", "add", "ios@8.2.0"));
				if (rc != 0) {
					errorMsg = "Adding iOS platform version 8.2.0";
					throw new Exception("return code = " + rc);
				}
		        if (monitor.isCanceled())
		        	return BuildReply.CANCEL;
				// As for Android, a missing platform directory after a zero return code fails the
				// build.
				File iosAppDir = Utilities.getCanonicalFile(new File(appDir, "platforms/ios"));
				if (!iosAppDir.isDirectory()) {
					String notFoundMsg = "iOS platform directory not found: " + iosAppDir;
					ILog.SEVERE(getClass(), notFoundMsg);
					throw new Exception(notFoundMsg);
				}
				// Replaced once after platform add and again after prepare, so the bundled file is
				// in place when the build runs.
				overwriteFingerprintSwift(iosAppDir);
				processEnvironment.put("UGLIFY", Boolean.FALSE.toString());
		        ILog.INFO(CommonBuilder.class, "Preparing iOS Release version");
				stdOutput.setLength(0);
				// cordova prepare must run before patchUrlSchemeHandler and
				// applyPostPreparePatches, which edit the files prepare leaves in platforms/ios
				// and plugins.
				rc = newJob(2, am_build_step).exec(true, appDir, processEnvironment, stdOutput,
						BuildEnvironment.cordovaCommand("prepare", "ios", "--release"));
				if (rc != 0) {
					errorMsg = "Prepease iOS Release version failed:\n\n" + stdOutput;
					ILog.SEVERE(getClass(), errorMsg);
					throw new Exception("return code = " + rc);
				}
				completion_ios -= 6;
				overwriteFingerprintSwift(iosAppDir);
				patchUrlSchemeHandler(appDir, iosAppDir);
				applyPostPreparePatches(appDir, iosAppDir, settings);
				int completion_release = settings.build_target_types == 2 ? completion_ios * 30 / 100 : settings.build_target_types == 1 ? completion_ios : 0;
				int completion_debug = settings.build_target_types == 0 ? completion_ios : completion_ios - completion_release;
				// debug only or debug and release
				if (settings.build_target_types == 0 || settings.build_target_types == 2)
				{
					printAdapter.println("\n\n     **********************************"
							+ "\n     *                                *"
							+ "\n     *   Building iOS Debug version   *"
							+ "\n     *                                *"
							+ "\n     **********************************"
							+ "\n\n\n");
					processEnvironment.put("UGLIFY", Boolean.FALSE.toString());
					if (monitor.isCanceled())
						return BuildReply.CANCEL;
					ILog.INFO(CommonBuilder.class, "Building iOS Debug version");
					stdOutput.setLength(0);
					// The debug build targets the simulator; its .app bundle is then found by
					// findAppBundle in build/Debug-iphonesimulator.
					rc = newJob(completion_debug, am_build_step).exec(true, appDir, processEnvironment, stdOutput,
							BuildEnvironment.cordovaCommand("build", "ios", "--debug", "--emulator", "--target=iPhone-18-Pro-Max")); 
					if (rc != 0) {
						errorMsg = "Building iOS Debug version failed:\n\n" + stdOutput;
						ILog.SEVERE(getClass(), errorMsg);
						throw new Exception("return code = " + rc);
					}
					if (monitor.isCanceled())
						return BuildReply.CANCEL;
					File buildDirectory = new File(iosAppDir, "build/Debug-iphonesimulator");
					File appBundle = findAppBundle(buildDirectory, settings.app_name);
					if (appBundle == null) {
						stdOutput.setLength(0);
						errorMsg = "Failed locating the iOS Debug build APP file in " + buildDirectory.getPath() + " (expected " + settings.app_name + ".app)";
						ILog.SEVERE(getClass(), errorMsg);
						throw new Exception(errorMsg);
					}
					if (monitor.isCanceled())
						return BuildReply.CANCEL;
					copyBuildOutput(appBundle, "ios", true, build_outputs_to_copy);
				}
				if (monitor.isCanceled())
					return BuildReply.CANCEL;
				// release only or debug and release
				if (settings.build_target_types == 1 || settings.build_target_types == 2)
				{
					printAdapter.println("\n\n     ************************************"
							+ "\n     *                                  *"
							+ "\n     *   Building iOS Release version   *"
							+ "\n     *                                  *"
							+ "\n     ************************************"
							+ "\n\n\n");
					processEnvironment.put("UGLIFY", Boolean.TRUE.toString());
					ILog.INFO(CommonBuilder.class, "Building iOS Release version");
					stdOutput.setLength(0);
					rc = newJob(completion_release, am_build_step).exec(true, appDir, processEnvironment, stdOutput,
							BuildEnvironment.cordovaCommand("build", "ios", "--release", "--device")); 
					if (rc != 0) {
						errorMsg = "Building iOS Release version failed:\n\n" + stdOutput;
						ILog.SEVERE(getClass(), errorMsg);
						throw new Exception("return code = " + rc);
					}
					if (monitor.isCanceled())
						return BuildReply.CANCEL;
					File buildDirectory = new File(iosAppDir, "build/Release-iphoneos");
					// The IPA named after the app is preferred; otherwise the first *.ipa that
					// listFiles returns is taken, whichever order the file system gives.
					File appBundle = Utilities.getCanonicalFile(new File(buildDirectory, settings.app_name + ".ipa"));
					if (!appBundle.isFile()) {
						File[] ipas = buildDirectory.isDirectory() ? buildDirectory.listFiles((dir, name) -> name.endsWith(".ipa")) : null;
						if (ipas != null && ipas.length > 0)
							appBundle = Utilities.getCanonicalFile(ipas[0]);
					}
					if (!appBundle.isFile()) {
						stdOutput.setLength(0);
						errorMsg = "Failed locating the iOS Release built IPA file in " + buildDirectory.getPath() + " (expected " + settings.app_name + ".ipa)";
						ILog.SEVERE(getClass(), errorMsg);
						throw new Exception(errorMsg);
					}
					copyBuildOutput(appBundle, "ios", false, build_outputs_to_copy);
				}
			}
	        if (monitor.isCanceled())
	        	return BuildReply.CANCEL;
			// Reached only when no step threw or was cancelled; the OK reply follows after
			// finally.
			ILog.INFO(getClass(), "Completed building of the \"" + settings.app_name + "\" app successfully");
		} catch (Exception e) {
			// Example: errorMsg "Adding iOS platform version 8.2.0" and exception "return code =
			// 1" give "Failed creating project "Demo", Adding iOS platform version 8.2.0: return
			// code = 1".
			String errMsg = "Failed creating project \"" + settings.app_name + "\""; 
			if (errorMsg != null)
				errMsg += ", " + errorMsg;
			errMsg += ": " + e.getMessage();
			ILog.SEVERE(getClass(), errMsg, e);
			return new BuildReply(BuildRC.App_BuildError, errMsg);
		} finally {
			// Runs on success, error and cancel alike; its error message is ignored here.
			cleanupProcesses(am_build_step);
			if (signingConfigCompleted)
				AndroidSigningConfig.removeFromAppDir(appDir);
		}
		return BuildReply.OK;
	}

	// Copies the plugins-local directory of the resources into the app directory unless it is already there.
	private void copyPluginsLocal(File appDir, CodeModifier resourceAccess) throws IOException {
		// Missing source only logs a warning and returns, leaving the build to fail later if the
		// project refers to local plugins.
		File pluginsLocalSrc = resourceAccess.getFile("plugins-local");
		if (!pluginsLocalSrc.isDirectory()) {
			ILog.WARNING(getClass(), "[COPY] plugins-local source directory not found at "
				+ pluginsLocalSrc + " -- skipping. Cordova builds that reference local plugins"
				+ " (e.g. cordova-plugin-appfile-handler) will fail.");
			return;
		}
		File pluginsLocalDest = new File(appDir, "plugins-local");
		// A non-empty plugins-local in the project is kept as is; an empty or missing one is
		// filled from the resources.
		if (pluginsLocalDest.isDirectory()) {
			File[] existing = pluginsLocalDest.listFiles();
			if (existing != null && existing.length > 0) {
				ILog.INFO(getClass(), "[COPY] plugins-local already present in app dir, skipping copy: "
					+ pluginsLocalDest);
				return;
			}
		}
		Utilities.copyDirectoryRecursively(pluginsLocalSrc, pluginsLocalDest, true, true);
		ILog.INFO(getClass(), "[COPY] plugins-local: " + pluginsLocalSrc + " -> " + pluginsLocalDest);
	}

	/**
	 * Hot Code Fix: overwrite the CDVURLSchemeHandler.m of the iOS platform with the
	 * fixed copy from the resources (fix marker IIZI_APP_FILE_FIX), after checking that
	 * the installed cordova-ios version is the base version of the fixed copy.
	 */
	private void patchUrlSchemeHandler(File appRoot, File iosAppDir) throws IOException {
		// Skips quietly when the file or the resource is missing or the file already holds the fix
		// marker. Otherwise it compares the base version in the resource with the installed
		// cordova-ios version and throws IOException on a mismatch, which createApp reports as a
		// build error.
		File target = new File(iosAppDir,
				"packages/cordova-ios/CordovaLib/Classes/Private/"
				+ "Plugins/CDVWebViewEngine/CDVURLSchemeHandler.m");
		if (!target.isFile()) {
			ILog.WARNING(getClass(), "[HOT-FIX] CDVURLSchemeHandler.m not found at: "
					+ target + " — skipping");
			return;
		}

		String currentContent = Files.readString(target.toPath(), StandardCharsets.UTF_8);
		// The fix marker makes the patch idempotent: a second run over the same platform leaves
		// the file alone.
		if (currentContent.contains("IIZI_APP_FILE_FIX")) {
			ILog.INFO(getClass(), "[HOT-FIX] CDVURLSchemeHandler.m — already patched, skipping");
			return;
		}

		byte[] fixedContent;
		// The resource is read whole into memory; the same bytes are decoded for the version check
		// and then written unchanged.
		try (InputStream is = getClass().getResourceAsStream("/hot-code-fix/CDVURLSchemeHandler.m")) {
			if (is == null) {
				ILog.WARNING(getClass(), "[HOT-FIX] WARNING: /hot-code-fix/CDVURLSchemeHandler.m resource not found!");
				return;
			}
			fixedContent = is.readAllBytes();
		}
		String fixedText = new String(fixedContent, StandardCharsets.UTF_8);

		// The hot-fix is copied whole over the upstream file: refuse it for another
		// installed cordova-ios version than its base version.
		String baseApiVersion = findFirstGroup(fixedText, "IIZI-CORDOVA-IOS-BASE:\\s*([0-9][0-9.]*)");
		// The installed version comes from the version field of
		// node_modules/cordova-ios/package.json in the project.
		String installedApiVersion = null;
		File cordovaIosManifest = new File(appRoot, "node_modules/cordova-ios/package.json");
		if (cordovaIosManifest.isFile()) {
			installedApiVersion = findFirstGroup(
					Files.readString(cordovaIosManifest.toPath(), StandardCharsets.UTF_8),
					"\"version\"\\s*:\\s*\"([^\"]*)\"");
		}
		// Example: a resource base "1.2" against an installed "1.3" throws; equal strings pass,
		// and the comparison is exact text, not numeric.
		if (baseApiVersion != null && installedApiVersion != null
				&& !baseApiVersion.equals(installedApiVersion)) {
			throw new IOException(
					"cordova-ios version mismatch for the CDVURLSchemeHandler hot-fix: hot-code-fix base (IIZI-CORDOVA-IOS-BASE)="
					+ baseApiVersion + ", installed cordova-ios=" + installedApiVersion
					+ ". This hot-fix is copied WHOLE over upstream, so applying it across a version"
					+ " change would silently clobber upstream's newer code. Re-merge"
					+ " hot-code-fix/CDVURLSchemeHandler.m onto " + installedApiVersion
					+ " (re-apply the IIZI deltas), bump its IIZI-CORDOVA-IOS-BASE + Original markers,"
					+ " then rebuild.");
		}
		// When either version cannot be found, the file is still written after a warning.
		if (baseApiVersion == null || installedApiVersion == null) {
			ILog.WARNING(getClass(), "[HOT-FIX] WARNING: could not verify cordova-ios version (hot-fix base="
					+ baseApiVersion + ", installed=" + installedApiVersion + ") — applying anyway");
		}

		Files.copy(new ByteArrayInputStream(fixedContent), target.toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		ILog.WARNING(getClass(), "[HOT-FIX] Applied CDVURLSchemeHandler.m _app_file_ fix (base cordova-ios "
				+ baseApiVersion + "): " + target);
	}

	/** First capture group of {@code regex} in {@code text}, or {@code null} when absent. */
	private static String findFirstGroup(String text, String regex) {
		// The pattern is compiled on each call; group 1 of the first match is returned, so the
		// regex must have a capture group.
		Matcher matcher = Pattern.compile(regex).matcher(text);
		return matcher.find() ? matcher.group(1) : null;
	}

	/**
	 * Post-prepare patches for iOS, applied after "cordova prepare": Xcode project and
	 * xcconfig settings, and cordova-ios and plugin sources. Each patch is skipped when
	 * its marker is already present.
	 */
	private void applyPostPreparePatches(File appRoot, File iosAppDir, RuntimeBuilderSettings settings) throws IOException {
		// Edits Xcode settings and Objective-C sources as text after cordova prepare. Each patch
		// finds a fixed anchor string and checks a marker or setting first, so a rerun does not
		// insert twice; a missing anchor skips that patch, some with a warning. applied counts
		// changes for the final log line.
		ILog.INFO(getClass(), "\n----------------------------------------\n"
				+ "--- Post-prepare patches (iOS)        ---\n"
				+ "----------------------------------------\n");
		// applied counts each change: one patch can add several, such as up to five per
		// CDVStatusBar.m copy.
		int applied = 0;

		/* 1. build.xcconfig: App Category from the build settings.
		 * -------------------------------------------------------------------------------- */
		File xcconfig = new File(iosAppDir, "cordova/build.xcconfig");
		if (xcconfig.isFile()) {
			String content = Files.readString(xcconfig.toPath(), StandardCharsets.UTF_8);
			if (!content.contains("INFOPLIST_KEY_LSApplicationCategoryType")) {
				// app_category is 1-based: 1 picks APP_CATEGORIES[0]; 0, negative or past the end
				// adds nothing. The key is appended only when build.xcconfig does not already set
				// it.
				int catIdx = settings.app_category - 1;
				if (catIdx >= 0 && catIdx < CodeModifier.APP_CATEGORIES.length) {
					String xcStr = "\n// --- IIZI post-prepare: App Category (from build settings) ---\n"
							+ "INFOPLIST_KEY_LSApplicationCategoryType = "
							+ CodeModifier.APP_CATEGORIES[catIdx] + "\n";
					content += xcStr;
					Files.writeString(xcconfig.toPath(), content, StandardCharsets.UTF_8);
					ILog.INFO(getClass(), "[PATCH] build.xcconfig — injected App Category: "
							+ CodeModifier.APP_CATEGORIES[catIdx]);
					applied++;
				}
			}
		}

		/* 2. pbxproj: remove the EMBEDDED_CONTENT_CONTAINS_SWIFT and
		 * ALWAYS_EMBED_SWIFT_STANDARD_LIBRARIES lines.
		 * ------------------------------------------------------------------------ */
		File pbxproj = new File(iosAppDir, "App.xcodeproj/project.pbxproj");
		if (pbxproj.isFile()) {
			List<String> lines = Files.readAllLines(pbxproj.toPath(), StandardCharsets.UTF_8);
			// Whole lines holding either setting are dropped; the file is rewritten only when a
			// line went, and the count logged is the number of removed lines.
			List<String> filtered = lines.stream()
					.filter(l -> !l.contains("EMBEDDED_CONTENT_CONTAINS_SWIFT"))
					.filter(l -> !l.contains("ALWAYS_EMBED_SWIFT_STANDARD_LIBRARIES"))
					.collect(Collectors.toList());
			if (filtered.size() < lines.size()) {
				Files.write(pbxproj.toPath(), filtered, StandardCharsets.UTF_8);
				int rem = lines.size() - filtered.size();
				ILog.INFO(getClass(), "[PATCH] project.pbxproj — removed " + rem
						+ " deprecated Swift embedding lines");
				applied++;
			}
		}

		/* 3. build-release.xcconfig: Release optimization flags.
		 * ------------------------------------------------------------------- */
		File releaseXcconfig = new File(iosAppDir, "cordova/build-release.xcconfig");
		if (releaseXcconfig.isFile()) {
			String content = Files.readString(releaseXcconfig.toPath(), StandardCharsets.UTF_8);
			// The three release flags are appended together, only when GCC_OPTIMIZATION_LEVEL is
			// not yet in build-release.xcconfig.
			if (!content.contains("GCC_OPTIMIZATION_LEVEL")) {
				String xcStr = "\n// --- IIZI post-prepare: Release optimization ---\n"
						+ "GCC_OPTIMIZATION_LEVEL = s\n"
						+ "SWIFT_OPTIMIZATION_LEVEL = -O\n"
						+ "SWIFT_COMPILATION_MODE = wholemodule\n";
				content += xcStr;
				Files.writeString(releaseXcconfig.toPath(), content, StandardCharsets.UTF_8);
				ILog.INFO(getClass(), "[PATCH] build-release.xcconfig — added optimization flags");
				applied++;
			}
		}

		/* 4. CDVViewController.m: StatusBarOverlaysWebView Auto Layout fix.
		 * ------------------------------------------------------------------ */
		File viewControllerM = new File(iosAppDir,
				"packages/cordova-ios/CordovaLib/Classes/Public/CDVViewController.m");
		if (viewControllerM.isFile()) {
			String content = Files.readString(viewControllerM.toPath(), StandardCharsets.UTF_8);
			if (!content.contains("IIZI_STATUSBAR_FIX")) {
				// Replace the plain autoresizingMask line; the fix below sets it where needed.
				String plainLine = "view.autoresizingMask = (UIViewAutoresizingFlexibleWidth | UIViewAutoresizingFlexibleHeight);";
				String replacement = "// autoresizingMask removed by IIZI — replaced with Auto Layout below.";
				// String.replace changes every occurrence of the plain line, but the result is
				// written only when the anchor below is found, so without it the file stays
				// unchanged.
				content = content.replace(plainLine, replacement);

				// Insert the Auto Layout fix after the anchor line.
				String anchor = "[self.view sendSubviewToBack:view];";
				int anchorIdx = content.indexOf(anchor);
				// The Auto Layout code is inserted right after the anchor; its else branch sets
				// the autoresizing mask again when the status bar overlays the web view or the app
				// runs on a Mac.
				if (anchorIdx > 0) {
					int insertAt = anchorIdx + anchor.length();
					String insertCode = "\n\n"
							+ "    // IIZI_STATUSBAR_FIX: Implement StatusBarOverlaysWebView preference.\n"
							+ "    // cordova-ios 8.x does not handle this — webview always fills self.view.bounds.\n"
							+ "    // When false, use Auto Layout to pin webview top below the status bar,\n"
							+ "    // and paint self.view with a sensible color so the safe-area strip above\n"
							+ "    // the webview (Dynamic Island clearance) is not off-white.\n"
							+ "    //\n"
							+ "    // On Mac Catalyst / iOS-on-Mac ('Scaled to Match iPad' AND 'Optimize for\n"
							+ "    // Mac'): no iOS status bar exists, so skip the pinning entirely. The Mac\n"
							+ "    // window chrome (title bar, traffic lights) sits OUTSIDE self.view, so\n"
							+ "    // letting the webview fill self.view.bounds starts it right below the\n"
							+ "    // title bar with no visible gap. Works for both fixed 'Scaled to Match\n"
							+ "    // iPad' and resizable 'Optimize for Mac' windows because we never consult\n"
							+ "    // safeAreaInsets on Mac — the webview just fills bounds.\n"
							+ "    BOOL statusBarOverlays = [self.settings cordovaBoolSettingForKey:@\"StatusBarOverlaysWebView\" defaultValue:YES];\n"
							+ "    BOOL iiziRunningOnMac = NSProcessInfo.processInfo.isMacCatalystApp || NSProcessInfo.processInfo.isiOSAppOnMac;\n"
							+ "    if (!statusBarOverlays && !iiziRunningOnMac) {\n"
							+ "        // Resolve gap color: StatusBarBackgroundColor → BackgroundColor → black.\n"
							+ "        UIColor *gapColor = nil;\n"
							+ "        NSString *sbBgHex = [self.settings cordovaSettingForKey:@\"StatusBarBackgroundColor\"];\n"
							+ "        NSString *appBgHex = [self.settings cordovaSettingForKey:@\"BackgroundColor\"];\n"
							+ "        NSString *hex = sbBgHex ?: appBgHex;\n"
							+ "        if (hex) {\n"
							+ "            NSString *digits = hex;\n"
							+ "            if ([digits hasPrefix:@\"#\"]) {\n"
							+ "                digits = [digits substringFromIndex:1];\n"
							+ "            } else if ([digits hasPrefix:@\"0x\"] || [digits hasPrefix:@\"0X\"]) {\n"
							+ "                digits = [digits substringFromIndex:2];\n"
							+ "            }\n"
							+ "            unsigned int rgb = 0;\n"
							+ "            if ([[NSScanner scannerWithString:digits] scanHexInt:&rgb]) {\n"
							+ "                CGFloat r, g, b, a;\n"
							+ "                if (digits.length >= 8) {\n"
							+ "                    // 0xAARRGGBB (Cordova/Android format with alpha)\n"
							+ "                    a = ((rgb >> 24) & 0xFF) / 255.0;\n"
							+ "                    r = ((rgb >> 16) & 0xFF) / 255.0;\n"
							+ "                    g = ((rgb >>  8) & 0xFF) / 255.0;\n"
							+ "                    b = ( rgb        & 0xFF) / 255.0;\n"
							+ "                } else {\n"
							+ "                    // #RRGGBB (web format, no alpha)\n"
							+ "                    a = 1.0;\n"
							+ "                    r = ((rgb >> 16) & 0xFF) / 255.0;\n"
							+ "                    g = ((rgb >>  8) & 0xFF) / 255.0;\n"
							+ "                    b = ( rgb        & 0xFF) / 255.0;\n"
							+ "                }\n"
							+ "                gapColor = [UIColor colorWithRed:r green:g blue:b alpha:a];\n"
							+ "            }\n"
							+ "        }\n"
							+ "        if (!gapColor) {\n"
							+ "            gapColor = [UIColor blackColor];\n"
							+ "        }\n"
							+ "        self.view.backgroundColor = gapColor;\n"
							+ "\n"
							+ "        view.translatesAutoresizingMaskIntoConstraints = NO;\n"
							+ "        [view.topAnchor constraintEqualToAnchor:self.view.safeAreaLayoutGuide.topAnchor].active = YES;\n"
							+ "        [view.leadingAnchor constraintEqualToAnchor:self.view.leadingAnchor].active = YES;\n"
							+ "        [view.trailingAnchor constraintEqualToAnchor:self.view.trailingAnchor].active = YES;\n"
							+ "        [view.bottomAnchor constraintEqualToAnchor:self.view.bottomAnchor].active = YES;\n"
							+ "    } else {\n"
							+ "        view.autoresizingMask = (UIViewAutoresizingFlexibleWidth | UIViewAutoresizingFlexibleHeight);\n"
							+ "    }\n";
					content = content.substring(0, insertAt) + insertCode + content.substring(insertAt);
					Files.writeString(viewControllerM.toPath(), content, StandardCharsets.UTF_8);
					ILog.INFO(getClass(), "[PATCH] CDVViewController.m — StatusBarOverlaysWebView Auto Layout fix");
					applied++;
				}
			}
		}

		/* 5. CDVStatusBar.m of cordova-plugin-statusbar, in the plugin and in the platform copy:
		 *    8h status bar height helper and background view pinning functions,
		 *    8p pinning call after addSubview, 8a/8b/8c fallbacks for an empty statusBarFrame,
		 *    8m prefersStatusBarHidden YES on a Mac. The file is written once when changed. */
		for (String rel : new String[] {
				"plugins/cordova-plugin-statusbar/src/ios/CDVStatusBar.m",
				"platforms/ios/App/Plugins/cordova-plugin-statusbar/CDVStatusBar.m",
		}) {
			File sbM = new File(appRoot, rel);
			// The plugin source and its platform copy get the same patches; each missing copy is
			// skipped.
			if (!sbM.isFile()) continue;
			String content = Files.readString(sbM.toPath(), StandardCharsets.UTF_8);
			String orig = content;

			final String PRIV = "@implementation CDVStatusBar\n";
			final String PRIV_NEW =
					"// IIZI_STATUSBAR_HEIGHT (CC-FIX-IOS-STATUSBAR): the height of the status bar band of a scene-based app,\n"
					+ "// where [UIApplication statusBarFrame] is CGRectZero (deprecated; a no-op on iOS 27 and later). The\n"
					+ "// window's top safe-area inset is what IIZI_STATUSBAR_FIX pins the WebView to, so the band ends where\n"
					+ "// the WebView starts; the scene's status bar manager and the root view are the fallbacks. Never the\n"
					+ "// WebView's own inset: that is 0 once the WebView sits below the status bar, and the band the page\n"
					+ "// colours then had height 0 (dark icons on the black gap). 0 on Mac Catalyst / iOS-on-Mac.\n"
					+ "static CGFloat iiziStatusBarHeight(UIViewController *vc)\n"
					+ "{\n"
					+ "    if (NSProcessInfo.processInfo.isMacCatalystApp || NSProcessInfo.processInfo.isiOSAppOnMac) {\n"
					+ "        return 0;\n"
					+ "    }\n"
					+ "    UIWindow *window = vc.view.window;\n"
					+ "    if (window == nil) {\n"
					+ "        for (UIScene *scene in UIApplication.sharedApplication.connectedScenes) {\n"
					+ "            if ([scene isKindOfClass:[UIWindowScene class]]) {\n"
					+ "                for (UIWindow *w in ((UIWindowScene *)scene).windows) {\n"
					+ "                    if (window == nil || w.isKeyWindow) {\n"
					+ "                        window = w;\n"
					+ "                    }\n"
					+ "                }\n"
					+ "            }\n"
					+ "        }\n"
					+ "    }\n"
					+ "    CGFloat height = window ? window.safeAreaInsets.top : 0;\n"
					+ "    if (height <= 0) {\n"
					+ "        UIStatusBarManager *manager = window.windowScene.statusBarManager;\n"
					+ "        height = manager ? manager.statusBarFrame.size.height : 0;\n"
					+ "    }\n"
					+ "    if (height <= 0) {\n"
					+ "        height = vc.view.safeAreaInsets.top;\n"
					+ "    }\n"
					+ "    return height;\n"
					+ "}\n"
					+ "\n"
					+ "// IIZI_STATUSBAR_PIN (CC-FIX-IOS-STATUSBAR): once the background view is in its superview (the view controller's\n"
					+ "// root view), Auto Layout keeps it between the top and the safe-area top of that view - where IIZI_STATUSBAR_FIX\n"
					+ "// pins the WebView - so a rotation (no status bar in landscape on an iPhone), a fold or a split resizes it\n"
					+ "// without UIApplicationDidChangeStatusBarFrameNotification, which iOS 27 no longer posts (measured: with the\n"
					+ "// frame alone the band kept its portrait height in landscape and covered the page). Not on a Mac: there the\n"
					+ "// frame stays empty (above). Called after every addSubview of the view: a removed view loses its constraints.\n"
					+ "static NSArray<NSLayoutConstraint *> *iiziStatusBarPinConstraints = nil;\n"
					+ "static void iiziPinStatusBarBackgroundView(UIView *view)\n"
					+ "{\n"
					+ "    UIView *superview = view.superview;\n"
					+ "    if (superview == nil || NSProcessInfo.processInfo.isMacCatalystApp || NSProcessInfo.processInfo.isiOSAppOnMac) {\n"
					+ "        return;\n"
					+ "    }\n"
					+ "    if (iiziStatusBarPinConstraints != nil) {\n"
					+ "        [NSLayoutConstraint deactivateConstraints:iiziStatusBarPinConstraints];\n"
					+ "    }\n"
					+ "    view.translatesAutoresizingMaskIntoConstraints = NO;\n"
					+ "    iiziStatusBarPinConstraints = @[\n"
					+ "        [view.topAnchor constraintEqualToAnchor:superview.topAnchor],\n"
					+ "        [view.leadingAnchor constraintEqualToAnchor:superview.leadingAnchor],\n"
					+ "        [view.trailingAnchor constraintEqualToAnchor:superview.trailingAnchor],\n"
					+ "        [view.bottomAnchor constraintEqualToAnchor:superview.safeAreaLayoutGuide.topAnchor]\n"
					+ "    ];\n"
					+ "    [NSLayoutConstraint activateConstraints:iiziStatusBarPinConstraints];\n"
					+ "}\n"
					+ "\n"
					+ PRIV;
			// PRIV includes a line feed, so the helper functions are inserted only into files with
			// LF line ends; they go just before @implementation so later patched methods can call
			// them.
			if (content.contains(PRIV) && !content.contains("IIZI_STATUSBAR_HEIGHT")) {
				content = content.replace(PRIV, PRIV_NEW);
				ILog.INFO(getClass(), "[PATCH] " + rel + " — 8h iiziStatusBarHeight (window safe-area top, not the WebView's) and iiziPinStatusBarBackgroundView");
				applied++;
			}

			// The pin call is appended to the same line as the addSubview anchor; the inserted
			// helper returns early on a Mac or without a superview.
			final String PIN_ANCHOR = "[self.webView.superview addSubview:_statusBarBackgroundView];";
			final String PIN_NEW = PIN_ANCHOR + " iiziPinStatusBarBackgroundView(_statusBarBackgroundView); // IIZI_STATUSBAR_PIN_CALL";
			if (content.contains(PIN_ANCHOR) && !content.contains("IIZI_STATUSBAR_PIN_CALL")) {
				content = content.replace(PIN_ANCHOR, PIN_NEW);
				ILog.INFO(getClass(), "[PATCH] " + rel + " — 8p the background view pinned to the safe area after addSubview");
				applied++;
			}

			// The fallback goes right after the height assignment, so later code in that method
			// sees the corrected height.
			final String SCENE_ANCHOR = "CGFloat height = statusBarFrame.size.height;";
			final String SCENE_NEW =
					SCENE_ANCHOR + "\n"
					+ "    // IIZI_STATUSBAR_SCENE_FIX_8A: statusBarFrame is CGRectZero on scene-based apps, so fall\n"
					+ "    // back to the window's status bar height (IIZI_STATUSBAR_HEIGHT). On Mac Catalyst / iOS-on-Mac there is no iOS status bar; the\n"
					+ "    // Designed-for-iPad-on-Mac runtime emulates an iPad and reports a NON-zero statusBarFrame\n"
					+ "    // that would push the webview down and expose a bar -- so force 0 on Mac (matches Catalyst).\n"
					+ "    if (NSProcessInfo.processInfo.isMacCatalystApp || NSProcessInfo.processInfo.isiOSAppOnMac) { height = 0; }\n"
					+ "    else if (height == 0) { height = iiziStatusBarHeight(self.viewController); }";
			if (content.contains(SCENE_ANCHOR) && !content.contains("IIZI_STATUSBAR_SCENE_FIX_8A")) {
				content = content.replace(SCENE_ANCHOR, SCENE_NEW);
				ILog.INFO(getClass(), "[PATCH] " + rel + " — 8a resizeWebView safeAreaInsets fallback");
				applied++;
			}

			// The fallback code is placed before the anchor, so the background view is created
			// with the corrected frame.
			final String BG_ANCHOR = "_statusBarBackgroundView = [[UIView alloc] initWithFrame:statusBarFrame];";
			final String BG_NEW =
					"    // IIZI_STATUSBAR_SCENE_FIX_8B: statusBarFrame is zero on scene-based apps; fall back to the\n"
					+ "    // window's status bar height (IIZI_STATUSBAR_HEIGHT). On Mac Catalyst / iOS-on-Mac force an empty frame: there is no iOS status\n"
					+ "    // bar, and the Designed-for-iPad-on-Mac runtime reports a NON-zero emulated frame that would\n"
					+ "    // otherwise draw the status-bar background view below the Mac window chrome.\n"
					+ "    if (NSProcessInfo.processInfo.isMacCatalystApp || NSProcessInfo.processInfo.isiOSAppOnMac) {\n"
					+ "        statusBarFrame = CGRectZero;\n"
					+ "    } else if (CGRectIsEmpty(statusBarFrame)) {\n"
					+ "        CGFloat saTop = iiziStatusBarHeight(self.viewController);\n"
					+ "        statusBarFrame = CGRectMake(0, 0, self.viewController.view.bounds.size.width, saTop);\n"
					+ "    }\n    "
					+ BG_ANCHOR;
			if (content.contains(BG_ANCHOR) && !content.contains("IIZI_STATUSBAR_SCENE_FIX_8B")) {
				content = content.replace(BG_ANCHOR, BG_NEW);
				ILog.INFO(getClass(), "[PATCH] " + rel + " — 8b initializeStatusBarBackgroundView CGRectIsEmpty fallback");
				applied++;
			}

			final String SIZE_ANCHOR = "sbBgFrame.size = statusBarFrame.size;";
			final String SIZE_NEW =
					"    // IIZI_STATUSBAR_SCENE_FIX_8C: statusBarFrame is zero on scene-based apps; fall back to the\n"
					+ "    // window's status bar height (IIZI_STATUSBAR_HEIGHT). On Mac Catalyst / iOS-on-Mac force zero: there is no iOS status bar, and the\n"
					+ "    // Designed-for-iPad-on-Mac runtime reports a NON-zero emulated frame that would otherwise\n"
					+ "    // resize the status-bar background view into a visible bar.\n"
					+ "    if (NSProcessInfo.processInfo.isMacCatalystApp || NSProcessInfo.processInfo.isiOSAppOnMac) {\n"
					+ "        statusBarFrame.size = CGSizeZero;\n"
					+ "    } else if (CGSizeEqualToSize(statusBarFrame.size, CGSizeZero)) {\n"
					+ "        statusBarFrame.size = CGSizeMake(self.viewController.view.bounds.size.width, iiziStatusBarHeight(self.viewController));\n"
					+ "    }\n    "
					+ SIZE_ANCHOR;
			if (content.contains(SIZE_ANCHOR) && !content.contains("IIZI_STATUSBAR_SCENE_FIX_8C")) {
				content = content.replace(SIZE_ANCHOR, SIZE_NEW);
				ILog.INFO(getClass(), "[PATCH] " + rel + " — 8c resizeStatusBarBackgroundView CGSizeZero fallback");
				applied++;
			}

			// The Mac check goes at the top of prefersStatusBarHidden; on other platforms the
			// plugin's own body still runs.
			final String HIDDEN_ANCHOR = "- (BOOL) prefersStatusBarHidden {\n";
			final String HIDDEN_NEW = HIDDEN_ANCHOR
					+ "    // IIZI_STATUSBAR_MAC_HIDDEN (CC-FIX-MAC-HOVER-STRIP): no status bar on a Mac. The Designed-for-iPad runtime\n"
					+ "    // keeps an emulated 20-pt iPad status bar at the top of the content unless the app hides it (Info.plist\n"
					+ "    // UIStatusBarHidden=false, as the Builder writes it for iOS); the WebView fills the view from y 0 on a Mac\n"
					+ "    // (IIZI_STATUSBAR_FIX), so macOS highlighted that strip on hover over the page and swallowed the page's\n"
					+ "    // pointer events there. iOS and iPadOS keep the plugin's answer.\n"
					+ "    if (NSProcessInfo.processInfo.isMacCatalystApp || NSProcessInfo.processInfo.isiOSAppOnMac) {\n"
					+ "        return YES;\n"
					+ "    }\n";
			if (content.contains(HIDDEN_ANCHOR) && !content.contains("IIZI_STATUSBAR_MAC_HIDDEN")) {
				content = content.replace(HIDDEN_ANCHOR, HIDDEN_NEW);
				ILog.INFO(getClass(), "[PATCH] " + rel + " — 8m prefersStatusBarHidden YES on a Mac (no emulated status bar over the WebView)");
				applied++;
			}

			// Comparing with the original text means a copy is written once, and only when at
			// least one of the five patches changed it.
			if (!content.equals(orig)) {
				Files.writeString(sbM.toPath(), content, StandardCharsets.UTF_8);
			}
		}

		/* 6. cordova-plugin-inappbrowser: opaque InAppBrowser container background
		 *    (InAppBrowserBackgroundColor preference, default black); fix marker IIZI_IAB_OPAQUE_BG. */
		String[] inAppBrowserFiles = {
				"plugins/cordova-plugin-inappbrowser/src/ios/CDVWKInAppBrowser.m",
				"platforms/ios/App/Plugins/cordova-plugin-inappbrowser/CDVWKInAppBrowser.m",
		};
		// Each copy of the InAppBrowser source is checked on its own for the marker, so a copy
		// already patched is skipped.
		for (String rel : inAppBrowserFiles) {
			File iabM = new File(appRoot, rel);
			if (!iabM.isFile()) continue;
			String content = Files.readString(iabM.toPath(), StandardCharsets.UTF_8);
			if (content.contains("IIZI_IAB_OPAQUE_BG")) continue;
			String anchor = "self.webView.backgroundColor = [UIColor whiteColor];";
			int anchorIdx = content.indexOf(anchor);
			// Without the white background anchor this copy is skipped without a warning.
			if (anchorIdx < 0) continue;
			int insertAt = anchorIdx + anchor.length();
			String fix = "\n\n"
					+ "    // IIZI_IAB_OPAQUE_BG: Make the InAppBrowser container opaque so underlying app panels\n"
					+ "    // (status-bar strip, tabbar) cannot bleed through the safe-area gaps and translucent\n"
					+ "    // (alpha 0.6) toolbar/address chrome of cordova-plugin-inappbrowser 7.0.0, which pins\n"
					+ "    // the WebView to safeAreaLayoutGuide and never sets self.view.backgroundColor. Color\n"
					+ "    // comes from the InAppBrowserBackgroundColor preference (#RRGGBB, #AARRGGBB or\n"
					+ "    // 0xAARRGGBB), defaulting to opaque black. Parser mirrors the CDVViewController fix.\n"
					+ "    NSString *iabBgHex = [_settings cordovaSettingForKey:@\"InAppBrowserBackgroundColor\"];\n"
					+ "    UIColor *iabBgColor = nil;\n"
					+ "    if (iabBgHex) {\n"
					+ "        NSString *iabDigits = iabBgHex;\n"
					+ "        if ([iabDigits hasPrefix:@\"#\"]) {\n"
					+ "            iabDigits = [iabDigits substringFromIndex:1];\n"
					+ "        } else if ([iabDigits hasPrefix:@\"0x\"] || [iabDigits hasPrefix:@\"0X\"]) {\n"
					+ "            iabDigits = [iabDigits substringFromIndex:2];\n"
					+ "        }\n"
					+ "        unsigned int iabRgb = 0;\n"
					+ "        if ([[NSScanner scannerWithString:iabDigits] scanHexInt:&iabRgb]) {\n"
					+ "            CGFloat r, g, b, a;\n"
					+ "            if (iabDigits.length >= 8) {\n"
					+ "                a = ((iabRgb >> 24) & 0xFF) / 255.0;\n"
					+ "                r = ((iabRgb >> 16) & 0xFF) / 255.0;\n"
					+ "                g = ((iabRgb >>  8) & 0xFF) / 255.0;\n"
					+ "                b = ( iabRgb        & 0xFF) / 255.0;\n"
					+ "            } else {\n"
					+ "                a = 1.0;\n"
					+ "                r = ((iabRgb >> 16) & 0xFF) / 255.0;\n"
					+ "                g = ((iabRgb >>  8) & 0xFF) / 255.0;\n"
					+ "                b = ( iabRgb        & 0xFF) / 255.0;\n"
					+ "            }\n"
					+ "            iabBgColor = [UIColor colorWithRed:r green:g blue:b alpha:a];\n"
					+ "        }\n"
					+ "    }\n"
					+ "    if (!iabBgColor) {\n"
					+ "        iabBgColor = [UIColor blackColor];\n"
					+ "    }\n"
					+ "    self.view.backgroundColor = iabBgColor;\n"
					+ "\n"
					+ "    // Bottom chrome: toolbarBackground is pinned to self.view.bottomAnchor and covers the\n"
					+ "    // whole strip below the WebView down to the screen edge, so paint it with the same\n"
					+ "    // opaque container color to make the entire bottom area match (delete to restore the\n"
					+ "    // upstream white strip). The address pill stays opaque white so the black URL text\n"
					+ "    // remains readable; Close and back/forward keep their blue tint, visible on black.\n"
					+ "    self.addressBackgroundView.backgroundColor = [UIColor colorWithWhite:1.0 alpha:1.0];\n"
					+ "    self.toolbarBackground.backgroundColor = iabBgColor;";
			content = content.substring(0, insertAt) + fix + content.substring(insertAt);
			Files.writeString(iabM.toPath(), content, StandardCharsets.UTF_8);
			ILog.INFO(getClass(), "[PATCH] " + rel + " — opaque IAB container background (IIZI_IAB_OPAQUE_BG)");
			applied++;
		}
		/* 7. cordova-plugin-inappbrowser: SF Symbol chevrons instead of the title arrow glyphs. */
		for (String rel : inAppBrowserFiles) {
			File iabM = new File(appRoot, rel);
			if (!iabM.isFile()) continue;
			String content = Files.readString(iabM.toPath(), StandardCharsets.UTF_8);
			if (content.contains("IIZI_IAB_NAV_ARROWS")) continue;
			// All four anchors must be present, else the copy is skipped with a warning; a partial
			// edit would leave the file half converted.
			int frontIdx = content.indexOf("NSString *frontArrowString");
			int backIdx = content.indexOf("NSString *backArrowString");
			if (frontIdx < 0 || backIdx < 0
					|| !content.contains("initWithTitle:frontArrowString")
					|| !content.contains("initWithTitle:backArrowString")) {
				ILog.WARNING(getClass(), "[PATCH] " + rel + " — IIZI_IAB_NAV_ARROWS anchor not found, patch NOT applied (verify after inappbrowser upgrade)");
				continue;
			}
			/* The frontArrowString line becomes the marker comment, the backArrowString line is removed
			 * and both buttons are created with images. */
			{
				// The front arrow declaration up to its line end is replaced with the marker
				// comment; substring(eol) keeps the line break.
				int f = frontIdx;
				int eol = content.indexOf('\n', f);
				content = content.substring(0, f)
						+ "// IIZI_IAB_NAV_ARROWS: image-based SF Symbol chevrons instead of the upstream\n"
						+ "    // U+25C4/U+25BA title glyphs, which render small and off-center in the iOS 26\n"
						+ "    // circular backplate. Matches the system Close item; auto-mirrors in RTL."
						+ content.substring(eol);
				// The back arrow declaration is found by its four-space indent and removed with
				// its line break.
				int b = content.indexOf("    NSString *backArrowString");
				int ebol = content.indexOf('\n', b);
				content = content.substring(0, b) + content.substring(ebol + 1);
				// Both buttons then use system chevron images, so the two string variables are no
				// longer needed.
				content = content.replace("initWithTitle:frontArrowString", "initWithImage:[UIImage systemImageNamed:@\"chevron.forward\"]");
				content = content.replace("initWithTitle:backArrowString", "initWithImage:[UIImage systemImageNamed:@\"chevron.backward\"]");
			}
			Files.writeString(iabM.toPath(), content, StandardCharsets.UTF_8);
			ILog.INFO(getClass(), "[PATCH] " + rel + " — SF Symbol navigation arrows (IIZI_IAB_NAV_ARROWS)");
			applied++;
		}

		/* 8. project.pbxproj: Mac and Apple Vision destinations run the app as "Designed for iPad":
		 *    Mac Catalyst off, designed-for-iPad flags on, xros removed from SUPPORTED_PLATFORMS
		 *    and device families 6 and 7 removed. */
		if (pbxproj.isFile()) {
			String content = Files.readString(pbxproj.toPath(), StandardCharsets.UTF_8);
			// Reads project.pbxproj again, so it sees the lines removed by patch 2. Example:
			// SUPPORTED_PLATFORMS "iphoneos iphonesimulator xros xrsimulator" becomes "iphoneos
			// iphonesimulator", and device family "1,2,6,7" becomes "1,2"; only these exact
			// strings are replaced.
			String patched = content
					.replace("SUPPORTS_MACCATALYST = YES;", "SUPPORTS_MACCATALYST = NO;")
					.replace("SUPPORTS_MAC_DESIGNED_FOR_IPHONE_IPAD = NO;", "SUPPORTS_MAC_DESIGNED_FOR_IPHONE_IPAD = YES;")
					.replace("SUPPORTS_XR_DESIGNED_FOR_IPHONE_IPAD = NO;", "SUPPORTS_XR_DESIGNED_FOR_IPHONE_IPAD = YES;")
					.replace("SUPPORTED_PLATFORMS = \"iphoneos iphonesimulator xros xrsimulator\";", "SUPPORTED_PLATFORMS = \"iphoneos iphonesimulator\";")
					.replace("SUPPORTED_PLATFORMS = \"iphonesimulator iphoneos xros xrsimulator\";", "SUPPORTED_PLATFORMS = \"iphonesimulator iphoneos\";")
					.replace("TARGETED_DEVICE_FAMILY = \"1,2,6,7\";", "TARGETED_DEVICE_FAMILY = \"1,2\";");
			if (!patched.equals(content)) {
				Files.writeString(pbxproj.toPath(), patched, StandardCharsets.UTF_8);
				ILog.INFO(getClass(), "[PATCH] project.pbxproj — Mac + Apple Vision destinations default to Designed for iPad (Catalyst off, native visionOS removed)");
				applied++;
				// Any other spelling of SUPPORTED_PLATFORMS that still names xros is reported as a
				// warning, not changed.
				if (Pattern.compile("SUPPORTED_PLATFORMS = .*xros").matcher(patched).find())
					ILog.WARNING(getClass(), "[PATCH] project.pbxproj — SUPPORTED_PLATFORMS still names xros, the native visionOS destination is NOT removed (verify after cordova-ios upgrade)");
			}
		}

		/* 9. CDVSceneDelegate.m: minimal windowing-control style, inserted before the last @end. */
		File sceneDelegateM = new File(iosAppDir,
				"packages/cordova-ios/CordovaLib/Classes/Public/CDVSceneDelegate.m");
		if (sceneDelegateM.isFile()) {
			String content = Files.readString(sceneDelegateM.toPath(), StandardCharsets.UTF_8);
			if (!content.contains("IIZI_WINDOW_CONTROLS_MINIMAL")) {
				// lastIndexOf takes the final @end, so the method is added to the last
				// implementation in the file.
				int closeIdx = content.lastIndexOf("@end");
				if (closeIdx < 0) {
					ILog.WARNING(getClass(), "[PATCH] CDVSceneDelegate.m — IIZI_WINDOW_CONTROLS_MINIMAL anchor not found, patch NOT applied");
				} else {
					String method = "// IIZI_WINDOW_CONTROLS_MINIMAL: iPadOS 26+ windowed mode. The default (automatic ->\n"
							+ "// unified) style places the window controls as part of the scene content with a\n"
							+ "// near-zero top safe-area inset, so the WebView -- pinned to safeAreaLayoutGuide.top\n"
							+ "// by IIZI_STATUSBAR_FIX -- rides up to the window top: the HTML title bar is cut off\n"
							+ "// and the controls overlap and eat touches on its leading icons. The automatic UIKit\n"
							+ "// accommodation only works for native bars, and the control region is not exposed to\n"
							+ "// WKWebView CSS. minimalStyle makes the system reserve a strip above the content\n"
							+ "// (increased top safe area), pushing the WebView back down: title bar fully visible\n"
							+ "// and tappable. Fullscreen is unaffected (controls live in the swipe-down menu bar).\n"
							+ "- (UISceneWindowingControlStyle *)preferredWindowingControlStyleForScene:(UIWindowScene *)windowScene API_AVAILABLE(ios(26.0))\n"
							+ "{\n"
							+ "    return UISceneWindowingControlStyle.minimalStyle;\n"
							+ "}\n\n";
					content = content.substring(0, closeIdx) + method + content.substring(closeIdx);
					Files.writeString(sceneDelegateM.toPath(), content, StandardCharsets.UTF_8);
					ILog.INFO(getClass(), "[PATCH] CDVSceneDelegate.m — minimal window-control style (IIZI_WINDOW_CONTROLS_MINIMAL)");
					applied++;
				}
			}
		}

		/* 10. CDVViewController.m: resize event after a size transition completes,
		 *     inserted after the CDVViewWillTransitionToSizeNotification line. */
		if (viewControllerM.isFile()) {
			String content = Files.readString(viewControllerM.toPath(), StandardCharsets.UTF_8);
			// The marker is the inserted if line itself; the inserted code uses
			// IIZI_NUDGE_FULLSCREEN, which only patch 11 below declares, so the file compiles only
			// when both patches are in it.
			if (!content.contains("if (IIZI_NUDGE_FULLSCREEN)")) {
				String anchor = "CDVViewWillTransitionToSizeNotification object:";
				int anchorIdx = content.indexOf(anchor);
				if (anchorIdx < 0) {
					ILog.WARNING(getClass(), "[PATCH] CDVViewController.m — IIZI_FULLSCREEN_RESIZE_NUDGE anchor not found, patch NOT applied (verify after cordova-ios upgrade)");
				} else {
					// The code goes after the end of the line holding the anchor, so it runs right
					// after the size transition notification is posted.
					int insertAt = content.indexOf('\n', anchorIdx) + 1;
					String code = "\n"
							+ "    // IIZI_FULLSCREEN_RESIZE_NUDGE: iPadOS 26+ windowed mode. When a floating window is\n"
							+ "    // zoomed to full screen, the WKWebView receives its final frame at the end of the zoom\n"
							+ "    // animation and the page can be left laid out for the old (smaller) height -- a white\n"
							+ "    // strip (the WebView background) shows below the HTML content until something forces a\n"
							+ "    // re-layout, e.g. rotating the device. Gradual window resizing is unaffected. After the\n"
							+ "    // transition completes, re-dispatch a window resize event on the next runloop tick so\n"
							+ "    // the client layout engine recomputes with the settled viewport size. Also fires after\n"
							+ "    // ordinary rotations, which is harmless -- a resize re-dispatch is idempotent.\n"
							+ "    // v7: switchable via IIZI_NUDGE_FULLSCREEN (defined by the IIZI_LIVE_RESIZE_NUDGE\n"
							+ "    // insertion above; both patches are always applied together to this file).\n"
							+ "    if (IIZI_NUDGE_FULLSCREEN) {\n"
							+ "        __weak __typeof(self) weakSelf = self;\n"
							+ "        [coordinator animateAlongsideTransition:nil completion:^(id<UIViewControllerTransitionCoordinatorContext> context) {\n"
							+ "            dispatch_async(dispatch_get_main_queue(), ^{\n"
							+ "                [weakSelf.webViewEngine evaluateJavaScript:@\"window.dispatchEvent(new Event(\\\"resize\\\"));\" completionHandler:nil];\n"
							+ "            });\n"
							+ "        }];\n"
							+ "    }\n";
					content = content.substring(0, insertAt) + code + content.substring(insertAt);
					Files.writeString(viewControllerM.toPath(), content, StandardCharsets.UTF_8);
					ILog.INFO(getClass(), "[PATCH] CDVViewController.m — fullscreen zoom resize nudge (IIZI_FULLSCREEN_RESIZE_NUDGE)");
					applied++;
				}
			}
		}

		/* 11. CDVViewController.m: live-resize settle nudge. Helper statics and methods are
		 *     inserted above viewDidLayoutSubviews, the arming code after the
		 *     CDVViewDidLayoutSubviewsNotification line. */
		if (viewControllerM.isFile()) {
			String content = Files.readString(viewControllerM.toPath(), StandardCharsets.UTF_8);
			// The marker is the constant declaration, so this runs once per file even though patch
			// 10 already mentions the same name.
			if (!content.contains("static const BOOL IIZI_NUDGE_FULLSCREEN")) {
				String vdlAnchor = "-(void)viewDidLayoutSubviews";
				String fsAnchor = "CDVViewDidLayoutSubviewsNotification object:";
				int vdlIdx = content.indexOf(vdlAnchor);
				int fsIdx = content.indexOf(fsAnchor);
				// Both anchors must be found before anything is inserted, so the helpers and the
				// arming code are added together or not at all.
				if (vdlIdx < 0 || fsIdx < 0) {
					ILog.WARNING(getClass(), "[PATCH] CDVViewController.m — IIZI_LIVE_RESIZE_NUDGE anchor not found, patch NOT applied (verify after cordova-ios upgrade)");
				} else {
					// (a) helper statics and methods, directly above viewDidLayoutSubviews.
					String helpers = "// IIZI_LIVE_RESIZE_NUDGE (v8): live/erratic window resizing on iPadOS 26+ windowed mode\n"
							+ "// and macOS (Designed for iPad) can leave the page laid out for a stale size -- a white\n"
							+ "// band below the content that can even survive further resizing. Reproduced on iPadOS 27\n"
							+ "// beta 3 with ALL nudges inert: a stock platform/WebKit defect, independent of this code\n"
							+ "// and of the iizi client JS (the v4 diagnostics showed window=view=webview=js all agreeing\n"
							+ "// while the band was visible, so native geometry and the page viewport are correct and\n"
							+ "// the missed re-layout is page-side, in the aging Dojo layout code of the bootstrap\n"
							+ "// pages). viewDidLayoutSubviews arms ONE pending 50 ms settle-check per size change and\n"
							+ "// fires an interim JS resize event at most every 100 ms during a long drag. On settle the\n"
							+ "// DOM metrics are read back (documentElement client size, body scroll size,\n"
							+ "// visualViewport) and logged next to the native sizes as [IIZI-NUDGE]; a body smaller\n"
							+ "// than the viewport beyond 2 pt logs DOM-STALE, dispatches a JS resize event and calls\n"
							+ "// the optional page hook window.iiziNudgeRelayout() when the page defines it. Both fixes\n"
							+ "// are compile-time switchable (IIZI_NUDGE_* consts below), default YES on ALL platforms;\n"
							+ "// the IIZI_NUDGE_FULLSCREEN switch also controls IIZI_FULLSCREEN_RESIZE_NUDGE (patch 15).\n"
							+ "// v8: iPadOS 27 beta 3 can fail to propagate new geometry to the web process ENTIRELY\n"
							+ "// (innerWidth/innerHeight AND visualViewport stay stale vs the native webview bounds),\n"
							+ "// so page-side re-layout lays out to the old size and the DOM-STALE dispatch cannot\n"
							+ "// help. The settle-check therefore also detects GEOM-STALE (JS viewport vs webview\n"
							+ "// bounds beyond 2 pt) and repairs with the empirically proven fix: a one-point webview\n"
							+ "// frame height jiggle, restored on the next runloop turn, then a resize +\n"
							+ "// window.iiziNudgeRelayout() re-dispatch; one attempt per settled webview size.\n"
							+ "// Statics are fine here: iiziRun runs a single Cordova scene. Mirrored in\n"
							+ "// CommonBuilder.applyPostPreparePatches().\n"
							+ "static BOOL iiziResizeNudgePending = NO;\n"
							+ "static CGSize iiziResizeNudgeSeenSize = {0.0, 0.0};\n"
							+ "static CGSize iiziResizeNudgeDoneSize = {0.0, 0.0};\n"
							+ "static CFAbsoluteTime iiziResizeNudgeLastFire = 0.0;\n"
							+ "static CGSize iiziResizeNudgeJiggledSize = {0.0, 0.0};\n"
							+ "static int iiziResizeNudgeJiggleTries = 0;\n"
							+ "\n"
							+ "// IIZI v7 compile-time switches -- edit and rebuild to toggle each fix independently:\n"
							+ "//   IIZI_NUDGE_FULLSCREEN  (a) IIZI_FULLSCREEN_RESIZE_NUDGE: resize event after a\n"
							+ "//       transition coordinator completes (fullscreen zoom, rotation) -- patch 15 below.\n"
							+ "//   IIZI_NUDGE_LIVE_RESIZE (b) IIZI_LIVE_RESIZE_NUDGE: settle-check with DOM diagnostics\n"
							+ "//       plus throttled interim resize events during live window resizing -- this patch.\n"
							+ "// The resolved switch states are NSLogged once at the first layout pass (IIZI_PATCH_VERBOSE only).\n"
							+ "static const BOOL IIZI_NUDGE_FULLSCREEN = YES;\n"
							+ "static const BOOL IIZI_NUDGE_LIVE_RESIZE = YES;\n"
							+ "\n"
							+ "// IIZI_PATCH_VERBOSE: verbose runtime NSLog output of the IIZI patches (switch\n"
							+ "// states, per-settle diagnostics, GEOM-STALE/DOM-STALE repair logs). NO = quiet.\n"
							+ "// The GEOM-STALE-UNREPAIRED failure log is ALWAYS emitted so failures are never silent.\n"
							+ "static const BOOL IIZI_PATCH_VERBOSE = NO;\n"
							+ "\n"
							+ "static BOOL iiziResizeNudgeLogged = NO;\n"
							+ "\n"
							+ "static void iiziResizeNudgeLogOnce(void)\n"
							+ "{\n"
							+ "    if (!iiziResizeNudgeLogged) {\n"
							+ "        iiziResizeNudgeLogged = YES;\n"
							+ "        if (!IIZI_PATCH_VERBOSE)\n"
							+ "            return;\n"
							+ "        BOOL onMac = NSProcessInfo.processInfo.isMacCatalystApp || NSProcessInfo.processInfo.isiOSAppOnMac;\n"
							+ "        NSLog(@\"[IIZI-NUDGE] switches: fullscreen(a)=%@ liveResize(b)=%@ host=%@\",\n"
							+ "              IIZI_NUDGE_FULLSCREEN ? @\"ON\" : @\"OFF\",\n"
							+ "              IIZI_NUDGE_LIVE_RESIZE ? @\"ON\" : @\"OFF\",\n"
							+ "              onMac ? @\"macOS (Designed for iPad)\" : @\"iOS/iPadOS/visionOS\");\n"
							+ "    }\n"
							+ "}\n"
							+ "\n"
							+ "- (void)iiziResizeNudgeFire\n"
							+ "{\n"
							+ "    iiziResizeNudgeLastFire = CFAbsoluteTimeGetCurrent();\n"
							+ "    [self.webViewEngine evaluateJavaScript:@\"window.dispatchEvent(new Event(\\\"resize\\\"));\" completionHandler:nil];\n"
							+ "}\n"
							+ "\n"
							+ "- (void)iiziResizeNudgeSettle\n"
							+ "{\n"
							+ "    __weak __typeof(self) weakSelf = self;\n"
							+ "    [self.webViewEngine evaluateJavaScript:@\"window.innerWidth + \\\" \\\" + window.innerHeight + \\\" \\\" + document.documentElement.clientWidth + \\\" \\\" + document.documentElement.clientHeight + \\\" \\\" + document.body.scrollWidth + \\\" \\\" + document.body.scrollHeight + \\\" \\\" + (window.visualViewport ? window.visualViewport.width + \\\" \\\" + window.visualViewport.height : \\\"-1 -1\\\")\"\n"
							+ "                          completionHandler:^(id result, NSError *error) {\n"
							+ "        __typeof(self) strongSelf = weakSelf;\n"
							+ "        if (strongSelf == nil) {\n"
							+ "            return;\n"
							+ "        }\n"
							+ "        CGSize windowSize = strongSelf.view.window.bounds.size;\n"
							+ "        CGSize viewSize = strongSelf.view.bounds.size;\n"
							+ "        CGSize webSize = strongSelf.webView.bounds.size;\n"
							+ "        double m[8] = {-1.0, -1.0, -1.0, -1.0, -1.0, -1.0, -1.0, -1.0};\n"
							+ "        if ([result isKindOfClass:[NSString class]]) {\n"
							+ "            NSArray *parts = [result componentsSeparatedByString:@\" \"];\n"
							+ "            for (NSUInteger i = 0; i < parts.count && i < 8; i++) {\n"
							+ "                m[i] = [parts[i] doubleValue];\n"
							+ "            }\n"
							+ "        }\n"
							+ "        if (IIZI_PATCH_VERBOSE) {\n"
							+ "            NSLog(@\"[IIZI-NUDGE] settle window=%.0fx%.0f view=%.0fx%.0f webview=%.0fx%.0f js=%.0fx%.0f doc=%.0fx%.0f body=%.0fx%.0f vv=%.0fx%.0f\",\n"
							+ "                  windowSize.width, windowSize.height, viewSize.width, viewSize.height,\n"
							+ "                  webSize.width, webSize.height, m[0], m[1], m[2], m[3], m[4], m[5], m[6], m[7]);\n"
							+ "        }\n"
							+ "        // v9 GEOM-STALE: WebKit never delivered the new geometry to the web process\n"
							+ "        // (stock iPadOS 27 b3 defect) -- the page does not know the real size, so a\n"
							+ "        // page-side re-layout cannot help. Repair: one-point frame height jiggle with a\n"
							+ "        // 100 ms dwell (v8 restored on the next runloop turn -- too fast, WebKit coalesced\n"
							+ "        // it away and the band survived), then restore + resize/hook re-dispatch, then a\n"
							+ "        // verification settle 250 ms later. Two attempts per settled webview size, then\n"
							+ "        // GEOM-STALE-UNREPAIRED is logged so failures are never silent.\n"
							+ "        if (m[1] >= 0.0 && (fabs(m[0] - webSize.width) > 2.0 || fabs(m[1] - webSize.height) > 2.0)) {\n"
							+ "            if (!CGSizeEqualToSize(webSize, iiziResizeNudgeJiggledSize)) {\n"
							+ "                iiziResizeNudgeJiggledSize = webSize;\n"
							+ "                iiziResizeNudgeJiggleTries = 0;\n"
							+ "            }\n"
							+ "            if (iiziResizeNudgeJiggleTries >= 2) {\n"
							+ "                NSLog(@\"[IIZI-NUDGE] GEOM-STALE-UNREPAIRED: js=%.0fx%.0f vs webview=%.0fx%.0f after %d jiggles\", m[0], m[1], webSize.width, webSize.height, iiziResizeNudgeJiggleTries);\n"
							+ "                return;\n"
							+ "            }\n"
							+ "            iiziResizeNudgeJiggleTries++;\n"
							+ "            if (IIZI_PATCH_VERBOSE)\n"
							+ "                NSLog(@\"[IIZI-NUDGE] GEOM-STALE: js=%.0fx%.0f vs webview=%.0fx%.0f -- 1 pt frame jiggle (attempt %d)\", m[0], m[1], webSize.width, webSize.height, iiziResizeNudgeJiggleTries);\n"
							+ "            UIView *iiziWv = strongSelf.webView;\n"
							+ "            CGRect iiziF = iiziWv.frame;\n"
							+ "            iiziF.size.height -= 1.0;\n"
							+ "            iiziWv.frame = iiziF;\n"
							+ "            dispatch_after(dispatch_time(DISPATCH_TIME_NOW, (int64_t)(0.1 * NSEC_PER_SEC)), dispatch_get_main_queue(), ^{\n"
							+ "                CGRect iiziF2 = iiziWv.frame;\n"
							+ "                iiziF2.size.height += 1.0;\n"
							+ "                iiziWv.frame = iiziF2;\n"
							+ "                [strongSelf.webViewEngine evaluateJavaScript:@\"window.dispatchEvent(new Event(\\\"resize\\\")); if (typeof window.iiziNudgeRelayout === \\\"function\\\") window.iiziNudgeRelayout();\" completionHandler:nil];\n"
							+ "                dispatch_after(dispatch_time(DISPATCH_TIME_NOW, (int64_t)(0.25 * NSEC_PER_SEC)), dispatch_get_main_queue(), ^{\n"
							+ "                    [strongSelf iiziResizeNudgeSettle];\n"
							+ "                });\n"
							+ "            });\n"
							+ "            return;\n"
							+ "        }\n"
							+ "        if (m[5] >= 0.0 && (m[0] - m[4] > 2.0 || m[1] - m[5] > 2.0)) {\n"
							+ "            if (IIZI_PATCH_VERBOSE)\n"
							+ "                NSLog(@\"[IIZI-NUDGE] DOM-STALE: body=%.0fx%.0f smaller than viewport=%.0fx%.0f\", m[4], m[5], m[0], m[1]);\n"
							+ "            [strongSelf.webViewEngine evaluateJavaScript:@\"window.dispatchEvent(new Event(\\\"resize\\\")); if (typeof window.iiziNudgeRelayout === \\\"function\\\") window.iiziNudgeRelayout();\" completionHandler:nil];\n"
							+ "            return;\n"
							+ "        }\n"
							+ "        [strongSelf iiziResizeNudgeFire];\n"
							+ "    }];\n"
							+ "}\n"
							+ "\n"
							+ "- (void)iiziResizeNudgeCheck\n"
							+ "{\n"
							+ "    __weak __typeof(self) weakSelf = self;\n"
							+ "    dispatch_after(dispatch_time(DISPATCH_TIME_NOW, (int64_t)(0.05 * NSEC_PER_SEC)), dispatch_get_main_queue(), ^{\n"
							+ "        __typeof(self) strongSelf = weakSelf;\n"
							+ "        if (strongSelf == nil) {\n"
							+ "            iiziResizeNudgePending = NO;\n"
							+ "            return;\n"
							+ "        }\n"
							+ "        CGSize now = strongSelf.view.bounds.size;\n"
							+ "        if (CGSizeEqualToSize(now, iiziResizeNudgeSeenSize)) {\n"
							+ "            iiziResizeNudgePending = NO;\n"
							+ "            iiziResizeNudgeDoneSize = now;\n"
							+ "            [strongSelf iiziResizeNudgeSettle];\n"
							+ "        } else {\n"
							+ "            iiziResizeNudgeSeenSize = now;\n"
							+ "            [strongSelf iiziResizeNudgeCheck];\n"
							+ "        }\n"
							+ "    });\n"
							+ "}\n"
							+ "\n";
					// The helpers go before viewDidLayoutSubviews, so the arming code in that
					// method, inserted next, is placed after them.
					content = content.substring(0, vdlIdx) + helpers + content.substring(vdlIdx);
					// (b) arming code after the line of the first fsAnchor in the patched content.
					int fsInsertAt = content.indexOf('\n', content.indexOf(fsAnchor)) + 1;
					// The arming code arms at most one pending settle check per new size and fires
					// interim resize events no more than every 100 ms during a drag. Example: a
					// drag with layout passes 30 ms apart fires on about every fourth pass, then
					// settles 50 ms after the size stops changing.
					String arm = "\n"
							+ "    // IIZI_LIVE_RESIZE_NUDGE: switchable via IIZI_NUDGE_LIVE_RESIZE (see above) -- arm the\n"
							+ "    // single pending settle-check when the bounds differ from the last settled size, and\n"
							+ "    // fire a throttled interim resize event (at most every 100 ms) during a long drag.\n"
							+ "    iiziResizeNudgeLogOnce();\n"
							+ "    if (IIZI_NUDGE_LIVE_RESIZE) {\n"
							+ "        if (!iiziResizeNudgePending && !CGSizeEqualToSize(self.view.bounds.size, iiziResizeNudgeDoneSize)) {\n"
							+ "            iiziResizeNudgePending = YES;\n"
							+ "            iiziResizeNudgeSeenSize = self.view.bounds.size;\n"
							+ "            iiziResizeNudgeLastFire = CFAbsoluteTimeGetCurrent();\n"
							+ "            [self iiziResizeNudgeCheck];\n"
							+ "        } else if (iiziResizeNudgePending && CFAbsoluteTimeGetCurrent() - iiziResizeNudgeLastFire >= 0.1) {\n"
							+ "            [self iiziResizeNudgeFire];\n"
							+ "        }\n"
							+ "    }\n";
					// Written once, with both insertions, so a failure between them cannot leave
					// the file half patched.
					content = content.substring(0, fsInsertAt) + arm + content.substring(fsInsertAt);
					Files.writeString(viewControllerM.toPath(), content, StandardCharsets.UTF_8);
					ILog.INFO(getClass(), "[PATCH] CDVViewController.m — live-resize settle nudge (IIZI_LIVE_RESIZE_NUDGE)");
					applied++;
				}
			}
		}

		// The summary counts patch steps, not files: one file can add several.
		if (applied == 0) {
			ILog.INFO(getClass(), "(no post-prepare patches needed)");
		}
		else {
			ILog.INFO(getClass(), "[PATCH] Applied " + applied + " post-prepare patch(es).");
		}
	}
}
