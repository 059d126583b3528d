package com.galvedor.js.build;

import com.galvedor.ILog;
import com.galvedor.SystemConfig;
import com.galvedor.Utilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * This class is used by the iiziRun Builder build process
 * when it prepares the archive "com.galvedor.run/runtime-builder/resources/www.zip"
 * with JS "compression" and CSS minification.
 * <p>
 * It also compresses the HTML files index.html/customized-index.html and
 * the main.js files, and creates the archives "scripts.zip" and "dojo.zip".
 * The JS compressor is invoked with level "simple" on the JS files.
 * The files "msg.js" and "setup.js" are not minified but copied.
 * CSS files are minified using NodeJS.
 * <p>
 * The main method returns:<ul>
 * <li>    0 for normal completion
 * <li>    1 for unexpected errors
 * <li>    2 for file, directory or IO errors
 * <li>    3 if NodeJS for the CSS minification is not available
 * <li>    9 for wrong or missing command line options
 * </ul>
 * @see Compressor
 */
public class RuntimeBuilderCompressor {

	/**
	 * Flag used for "verbose" output.
	 *
	 */
	static boolean verbose;

	// JS files copied to the JS output directory without minification
	private static final Set<String>
		unminifiedJsNames =
			Set.of (
				"msg.js",
				"setup.js"
			);

	/**
	 * Entry point called by command line
	 */
	public static void main (String[] p_args) {
		// Exit only on failure, so a zero result lets main end normally without System.exit.
		int rc = new RuntimeBuilderCompressor().run(p_args);
	
		if (rc != 0) { System.exit(rc); }
	}

	private String 				jarPath;
	/** The command line root path */
	private File				rootDir;
	/** iiziRun_CustomizedTemplate in iiziRun sources */ 
	private File				templateDir;
	/** iiziRun_Custom in iiziRun sources */ 
	private File				customDir;
	/** iiziRunDevel in iiziRun sources */ 
	private File				develDir;
	/** Temporary work directory */
	private File				tempDir;
	/** Directory for JS files to be packaged without compression */
	private File				jsOutputDir;
	/** counter for compressed files */
	private int					compressedCount;

	/** Compressor object */
	private Compressor			compressor;

	private RuntimeBuilderCompressor () {
			super();
	}

	/**
	 * Any "-x" option is matched case-insensitively, and only "-verbose" is accepted. The first
	 * other argument is the root directory, and a second one prints usage and returns 9.
	 */
	private int run (String[] p_args) {
		for (String arg : p_args) {
			if (arg.startsWith("-")) {
				switch (arg.substring(1).toLowerCase()) {
				case "verbose":
					verbose = true;
					break;
				default:
					return printUsage();
				}
			} else if (rootDir == null) {
				try {
					// A path that is not an existing directory returns 2 here, before the jar
					// executable is looked up.
					rootDir = new File(arg).getCanonicalFile();
					if (!rootDir.isDirectory()) { throw new FileNotFoundException(); }
				} catch (IOException e) {
					System.err.println("Root directory for iiziRunCustom " + rootDir + ": "
								+ e.getMessage()
					);
					return 2;
				}
			} else {
				return printUsage();
			}
		}

		if (rootDir == null) { return printUsage(); }

		// prepare later usage of jar command
		try {
			// The jar tool comes from the running Java installation, with the platform executable
			// suffix appended, and builds all three ZIP files below.
			File jdkJar = new File (System.getProperty("java.home") + "/bin/jar" + SystemConfig.EXE_EXT).getCanonicalFile();

			if (!jdkJar.canExecute()) {
				System.err.println("Cannot find Java 'jar' executable"
						);
				return 2;
			}
			jarPath = jdkJar.getPath();
		} catch (IOException e) {
			System.err.println("Cannot find Java 'jar' executable");
			e.printStackTrace(System.err);
			return 2;
		}


		try {
			rootDir = rootDir.getCanonicalFile();
			// Backslashes are turned into slashes so the suffix checks also match Windows paths.
			String path = rootDir.getAbsolutePath().replace('\\', '/');
			if (
					!path.endsWith("/com.galvedor.js/js/root")		// for normal Eclipse Run and Maven build
				&&	!path.endsWith("/iiziServer/output/root")	// for Server Build
				&&	!path.endsWith("/tmp/js/root")				// for Eclipse debugging
				&&	!path.endsWith("/temp/js/root")				// for Eclipse debugging
			) {
				System.err.println(
						"Expected root directory to end with '/com.galvedor.js/js/root' (normal Eclipse Run or Maven Build), "
					+	"'/tmp/js/root' or '/temp/js/root' (debugging) "
					+	"or '/iiziServer/output/root' (Server build) but is " + path
				);
				return 2;
			}

			// Three levels up from the root, "/ws/com.galvedor.js/js/root" gives "/ws" and
			// "/x/iiziServer/output/root" gives "/x". The project search starts there.
			File parentDir = rootDir.getParentFile().getParentFile().getParentFile();
			templateDir = locateProjectDir(parentDir, 0);
			customDir = locateProjectDir(parentDir, 1);
			develDir = locateProjectDir(parentDir, 2);

			if (templateDir == null){
				System.err.println(
						"Failed to locate the iiziRun_CustomizedTemplate directory for iiziRun Builder sources. "
					+	"Root path is " + rootDir + ", found parent " + parentDir
				);
				return 2;
			}

			if (customDir == null){
				System.err.println(
						"Failed to locate the iiziRun_Custom directory for iiziRun Builder sources. "
					+	"Root path is " + rootDir + ", found parent " + parentDir
				);
				return 2;
			}

			if (develDir == null){
				System.err.println(
						"Failed to locate the iiziRunDevel directory for iiziRun Builder sources. "
					+	"Root path is " + rootDir + ", found parent " + parentDir
				);
				return 2;
			}

			// check archive output path existence, it is the resources in "com.galvedor.run".
			File resourcesDir =
				new File(
						customDir.getParentFile()
					,	"com.galvedor.run"
					+	File.separatorChar + "runtime-builder"
					+	File.separatorChar + "resources"
				).getCanonicalFile();

			// dojo.zip must already exist, which confirms the resources directory. It is deleted
			// and rebuilt further down.
			if (!resourcesDir.isDirectory() || !new File (resourcesDir, "dojo.zip").isFile()) {
				System.err.println(
						"Failed to locate 'dojo.zip' in com.galvedor.run resource directory '" + resourcesDir + "'"
				);
				return 2;
			}

			compressor = Compressor.getInstance(rootDir);

			try {
				// Missing NodeJS gets its own return code 3, before any output directory is
				// touched.
				Compressor.requireNodeForCSS(); // check that NodeJS is available
			} catch (IOException e) {
				System.err.println("RuntimeBuilderCompressor cannot minify the CSS of www.zip: " + e.getMessage());
				return 3;
			}

			if (verbose) {
				System.out.println("\nRuntimeBuilderCompressor:");
				System.out.println("-------------------------\n");
			}

			// prepare JS output directory
			jsOutputDir = new File(resourcesDir, "www-js");

			// ALWAYS DELETE the JS directory.
			if (jsOutputDir.exists()) {
				if (verbose) { System.out.println("Deleting previous JS directory in " + jsOutputDir); }
				// The copies into this directory use no replace option, so leftover files would
				// make them fail. The directory is therefore recreated from scratch on every run.
				Utilities.deleteDirectoryRecursive(jsOutputDir.toPath(), null);
			}
			if (!jsOutputDir.isDirectory()) {
				if (!jsOutputDir.mkdir()) {
					System.err.println("Failed creating '" + jsOutputDir + "' subdirectory");
					return 2;
				}
			}

			// Copy 'msg.js' from the IT-User Customized Directory
			// to file "msg-customized.js" in the JS output directory
			File sourceFile = new File (templateDir, "www/js/msg.js").getCanonicalFile();

			if (verbose) {
				System.out.println("Copying customized '" + sourceFile + "' to 'resources_js/msg-customized.js'");
			}

			Files.copy(
					sourceFile.toPath(), (new File (jsOutputDir, "msg-customized.js")).toPath()
				,	StandardCopyOption.REPLACE_EXISTING
			);

			//
			// compress JS and CSS in parallel

			ArrayList<CompressTask> compressTasks = new ArrayList<>();

			collectCompressTasks(compressTasks);

			if (!compressTasks.isEmpty()) {
				ILog.INFO(this.getClass(), "Compressing " + compressTasks.size() + " files in parallel");

				IOException ioException = null;

				try {
					// Twice as many threads as processors. Closing the pool at the end of the try
					// block also waits for it.
					try (ExecutorService executor = new ForkJoinPool(Runtime.getRuntime().availableProcessors() * 2)) {
						for (Future<Void> future : executor.invokeAll(compressTasks)) {
							future.get();
						}
						executor.shutdown();
						executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);

						// Only the first IOException in task order is rethrown; the tasks have
						// already logged their own failures.
						for (CompressTask task : compressTasks) {
							if ((ioException = task.failure) != null) {
								break;
							}
						}
					}
				} catch (Throwable t) {
					// Errors raised by the pool or by a task are logged here and stop the
					// build below.
					ILog.SEVERE(this.getClass(), "Failed executing the " + compressTasks.size() + " compress tasks", t);
					ioException = new IOException("Failed executing the " + compressTasks.size() + " compress tasks", t);
				}

				if (ioException != null) {
					// Caught by the outer handler, so a compression failure returns 1 rather than
					// 2.
					throw ioException;
				}
			}

			//
			// package not compressed files

			File buildScripts = new File (templateDir, "scripts");

			if (!buildScripts.isDirectory()) {
				throw new IOException("Missing 'scripts' directory for iiziRun Customized: " + buildScripts);
			}

			buildScripts = new File (resourcesDir, "scripts.zip");

			if (buildScripts.exists()) {
				Files.delete(buildScripts.toPath());
			}

			if (verbose) {
				System.out.println(
						" - Creating Build Scripts ZIP file '" + buildScripts 
					+	"' from '" + templateDir
					+	"', subdirectory 'scripts' containing 'compress*' files:"
				);
			}

			int rc;
			// "c" creates, "f" names the archive, "M" omits the manifest and "v" lists entries.
			// Running in templateDir makes every entry start with "scripts/".
			Process proc =
				new ProcessBuilder().directory(templateDir)
					.redirectError(ProcessBuilder.Redirect.INHERIT)
					.redirectOutput(ProcessBuilder.Redirect.INHERIT)
					.command(
							jarPath, verbose ? "cvfM" : "cfM"
						,	buildScripts.getAbsolutePath(), "scripts"
					)
					.start()
			;

			if ((rc = proc.waitFor()) != 0) {
				System.err.println("Jar command returned RC = " + rc);
				return 2;
			}


			// dojo.zip
			buildScripts = new File (resourcesDir, "dojo.zip");

			if (buildScripts.exists()) {
				Files.delete(buildScripts.toPath());
			}

			if (verbose) {
				System.out.println(" - Creating Dojo ZIP file '" + buildScripts + "'");
			}

			proc =
				new ProcessBuilder().directory(new File (develDir, "www").getCanonicalFile())
					.redirectError(ProcessBuilder.Redirect.INHERIT)
					.redirectOutput(ProcessBuilder.Redirect.INHERIT)
					.command(
							jarPath, verbose ? "cvfM" : "cfM"
						,	buildScripts.getAbsolutePath(), "D"
					)
					.start()
			;

			if ((rc = proc.waitFor()) != 0) {
				System.err.println("Jar command returned RC = " + rc);
				return 2;
			}

			//
			// compress files that have a definite output location.
			// We compress even the HTML (index.html, customized-index.html) here

			File inputFile = null;
			File outputFile = null;
		
			// These HTML and main.js outputs go straight into the resources directory.
			// compressDirectory skips main.js in www/js, so it is handled only here.
			inputFile = new File (customDir, "www/index.html").getCanonicalFile();
			outputFile = new File(resourcesDir, "custom-index.html");

			if (verbose) { System.out.println(" - Compressing " + inputFile + " to " + outputFile); }

			Compressor.compressHTML(inputFile, outputFile, Utilities.UTF8);
			++compressedCount;

			// "customized-index.html
			inputFile = new File (templateDir, "www/index.html").getCanonicalFile();
			outputFile = new File(resourcesDir, "customized-index.html");

			if (verbose) { System.out.println(" - Compressing " + inputFile + " to " + outputFile); }

			Compressor.compressHTML(inputFile, outputFile, Utilities.UTF8);
			++compressedCount;


			inputFile = new File (customDir, "www/js/main.js").getCanonicalFile();
			outputFile = new File(resourcesDir, "custom-main.js");

			if (verbose) { System.out.println(" - Compressing " + inputFile); }

			compressor.invokeJSCompressor(inputFile, outputFile, Compressor.Level.SIMPLE);
			++compressedCount;

			// "customized-main.js
			inputFile = new File (templateDir, "www/js/main.js").getCanonicalFile();
			outputFile = new File(resourcesDir, "customized-main.js");

			if (verbose) { System.out.println(" - Compressing " + inputFile); }

			compressor.invokeJSCompressor(inputFile, outputFile, Compressor.Level.SIMPLE);
			++compressedCount;


			if (verbose) { System.out.println("\nCompressed " + compressedCount + " files.\n"); }


			outputFile = new File(resourcesDir, "www.zip");

			if (outputFile.exists()) {
				if (verbose) { System.out.println("Deleting previous ZIP '" + outputFile + "'"); }
				Files.delete(outputFile.toPath());
			}

			if (verbose) {
				System.out.println(
						"Creating Web Resources ZIP file '" + outputFile + "' for all files 'www/*' in directory '" + tempDir + "':"
				);
			}

			// tempDir paths are relative to each project directory and start with "www", so the
			// archive entries start with "www/".
			proc =
				new ProcessBuilder().directory(tempDir)
					.redirectError(ProcessBuilder.Redirect.INHERIT)
					.redirectOutput(ProcessBuilder.Redirect.INHERIT)
					.command(
							jarPath, verbose ? "cvfM" : "cfM"
						,	outputFile.getAbsolutePath(), "www"
					)
					.start()
			;

			if ((rc = proc.waitFor()) != 0) {
				System.err.println("Jar command returned RC = " + rc);
				return 2;
			}


			//
			// delete all directories
			if (verbose) { System.out.println("Deleting temporary directories '" + tempDir + "'"); }
			// Reached only when every step above succeeded.
			Utilities.deleteDirectoryRecursive(tempDir.toPath(), null);


			if (verbose) { System.out.println("\nCompleted successfully!"); }
		} catch (Throwable e) {
			// Any exception not handled above, IOExceptions included, ends the run with return
			// code 1.
			e.printStackTrace(System.err); return 1;
		} finally {
			try {
				if (tempDir != null && tempDir.exists()) {
					Utilities.deleteDirectoryRecursive(tempDir.toPath(), null);
				}
			} catch (Throwable e) {
				e.printStackTrace(System.err);
			}
		}

		return 0;

	}

	/**
	 * Locates and returns the project directory, searching in the given
	 * directory and up to four of its parents.
	 * @param p_root	The directory to start the search at
	 * @param p_what	0: iiziRun_CustomizedTemplate, 1: iiziRun_Custom, otherwise iiziRunDevel
	 * @return	the sources directory, or <code>null</code>
	 */
	private static File locateProjectDir (File p_root, int p_what) {
		// Checks p_root and at most four parents, five directories in all, and stops early at the
		// file-system root. A candidate needs www, www/js and icons; otherwise the search moves to
		// the parent.
		String		theProjName = "iiziRunDevel";
		File		theParent;
		File		aFile;
		File		aResult;

		if (p_what == 0) { theProjName = "iiziRun_CustomizedTemplate"; }
		else if (p_what == 1) { theProjName = "iiziRun_Custom"; }

		aResult = null;
		theParent = p_root;
		for (int bIx = 0; aResult == null && bIx < 5; bIx++) {
			aFile = new File(theParent, theProjName);
			if (aFile.isDirectory()) {
				aResult = aFile;
				// verify content
				File theWWW = new File(aFile, "www");

				if (
						!aFile.isDirectory() || !theWWW.isDirectory() || !new File(theWWW, "js").isDirectory()
					||	!new File(aFile, "icons").isDirectory()
				) {
					// continue searching in the parent
					aResult = null;
				} else if (p_what == 0 || p_what == 1) {
					break;	// no more checks
				} else if (
						!new File(theWWW, "css").isDirectory() || !new File(theWWW, "D").isDirectory()
					||	!new File(theWWW, "images").isDirectory() || !new File(theWWW, "jquery").isDirectory()
					||	!new File(theWWW, "jsc").isDirectory() || !new File(theWWW, "jsr").isDirectory()
				) {
					// For iiziRunDevel, a candidate missing any of css, D, images, jquery, jsc or
					// jsr ends the search with null instead of looking further up.
					aResult = null;
					break;
				}
			} else { aResult = null; }
			theParent = theParent.getParentFile();
			if (theParent == null) { break; }
		} // FOR

		return aResult;
	}

	private static int printUsage () {
		System.err.println("RuntimeBuilderCompressor: syntax: RuntimeBuilderCompressor [-verbose] path-to-a-project");
		return 9;
	}

	/**
	 * This method copies the iiziRunDevel, iiziRun_Custom and the iiziRun_CustomizedTemplate
	 * projects to a temporary directory. It also collects the tasks for
	 * compressing CSS and JS files there.
	 * 
	 * @param p_compressTasks	The list to add the tasks for compressing CSS and JS files to
	 * 
	 * @throws IOException If the common directory does not exist, or the method is not able
	 * 	to create the destination directories or to copy a source file
	 */
	private void collectCompressTasks (ArrayList<CompressTask> p_compressTasks) throws IOException {
		// Map order decides processing order. Putting an existing key keeps its first position but
		// replaces its directory. So when several projects share a relative path such as "www/js",
		// only the last collected project's directory is processed, which is
		// iiziRun_CustomizedTemplate.
		if (verbose) {
			System.out.println("Compressing JS and CSS files from " + develDir + ", " + customDir);
		}

		//
		// create destinations directory map, in insertion order
		LinkedHashMap<String, File> destinationDirs = new LinkedHashMap<>();

		// iiziRunDevel/www
		collectDirectoryMap(
				develDir.getCanonicalPath(),
				new File(develDir, "www"),
				destinationDirs,
				// exclude images
				true);
		// the iiziRun "www/common" directory
		File theCommonDir = new File(develDir.getParentFile(), "com.galvedor.js/js/root/common").getCanonicalFile();
		// The common directory lies in the sibling project com.galvedor.js, found from iiziRunDevel's
		// parent.
		if (!theCommonDir.isDirectory()) {
			throw new FileNotFoundException(
					"Directory \"" + theCommonDir + "\" for the iiziRun \"www/common\" is not found"
			);
		}
		LinkedHashMap<String, File> commons = new LinkedHashMap<>();
		// Keys are relative to com.galvedor.js/js/root, e.g. "common/css", and get "www" prepended
		// below. iiziRunDevel's own www/common is excluded from the map.
		collectDirectoryMap(
				theCommonDir.getParentFile().getCanonicalPath(),
				theCommonDir,
				commons,
				// do not exclude images
				false);

		// the LinkedHashMap entries include the "www" part, which is excluded from the commons keys
		for (Map.Entry<String, File> entry : commons.entrySet()) {
			destinationDirs.put(
					"www" + File.separatorChar +  entry.getKey()
				,	entry.getValue()
			);
		}

		// collect Customer directories before ITUsers !!
		collectDirectoryMap(
				customDir.getCanonicalPath(),
				new File(customDir, "www"),
				destinationDirs,
				// do not exclude images
				false);

		// IT-User customized
		collectDirectoryMap(
				templateDir.getCanonicalPath(),
				new File(templateDir, "www"),
				destinationDirs,
				// do not exclude images
				false);

		// create temporary directory
		tempDir = Files.createTempDirectory("RuntimeBuilder").toFile().getCanonicalFile();

		// compress the files and copy them
		for (Map.Entry<String, File> entry : destinationDirs.entrySet()) {
			// Each key, e.g. "www/css", becomes the same relative path under tempDir.
			compressDirectory(entry.getValue(), new File(tempDir, entry.getKey()), p_compressTasks);
		}
	}

	/**
	 * The recursive directory map method. The map keys are the directory paths
	 * relative to <code>p_rootPath</code>, for example "www/css".
	 * The map values are the directories.
	 * <p>
	 * The following directories are excluded from the map:<ul>
	 * <li>subdirectories of www/D
	 * <li>subdirectories of www/images, only if p_excludeImages is <code>true</code>
	 * <li>www/common and its subdirectories
	 * </ul>
	 * 
	 * @param p_rootPath	The path part to delete
	 * @param p_baseFile	The (sub)directory to start at
	 * @param p_result		The result map
	 * @param p_excludeImages
	 * 			exclude image directories, used when processing iiziRunDevel/www
	 * @throws IOException
	 */
	private static void collectDirectoryMap (
			String p_rootPath, File p_baseFile, LinkedHashMap<String, File> p_result, boolean p_excludeImages
	) throws IOException {

		// p_rootPath must be a canonical path that is a prefix of p_baseFile's canonical path,
		// else IOException.
		String 	thePath = p_baseFile.getCanonicalPath();
		if (!thePath.startsWith(p_rootPath)) {
			throw new IOException("Directory " + p_baseFile.getAbsolutePath() + " does not start with " + p_rootPath);
		}

		// The +1 drops the separator: root "/ws/iiziRunDevel" and directory
		// "/ws/iiziRunDevel/www/css" give "www/css". Keys keep the platform separator; only the
		// checks below use slashes.
		thePath = thePath.substring(p_rootPath.length() + 1);

		String nPath = thePath.replace('\\', '/');

		// don't collect the D directories
		if (nPath.startsWith("www/D/")) { return; }

		if (p_excludeImages) {
			if (nPath.startsWith("www/images/")) { return; }
		}

		// the common files are collected separately
		if (nPath.equals("www/common") || nPath.startsWith("www/common/")) { return; }

		File[] theChildren;

		// A directory is recorded before its children, so parents precede their subdirectories in
		// the map.
		p_result.put(thePath, p_baseFile);

		theChildren = p_baseFile.listFiles();
		if (theChildren != null) {
			for (File thisFile : theChildren) {
				// Plain files and ".svn" entries are not descended into.
				if (!thisFile.isDirectory() || thisFile.getName().startsWith(".svn")) { continue; }
				collectDirectoryMap(p_rootPath, thisFile, p_result, p_excludeImages);
			}
		}
	}

	/**
	 * Copies the files of a directory, not its subdirectories, or adds tasks
	 * for minimizing its CSS or JS files, based on the file name extension.
	 * Files in a directory ending with "/www" are not processed.
	 * Files are copied using {@link Files#copy(Path, Path, java.nio.file.CopyOption...)}
	 * with option {@link StandardCopyOption#COPY_ATTRIBUTES}.
	 * The JS compression level is <code>SIMPLE</code>.
	 * 
	 * @param p_source	The directory to copy/optimize from
	 * @param p_target	The deployment directory
	 * @param p_compressTasks
	 * 				Collecting tasks for parallel CSS/JS compression here
	 * @throws IOException
	 * 	If creating directories or copying files fails
	 */
	private void compressDirectory (
			File p_source, File p_target, ArrayList<CompressTask> p_compressTasks
	) throws IOException {
		final File[]	theFiles = p_source.listFiles();
		// null for a non-directory or a listing error, in which case nothing is created.
		if (theFiles == null) { return; }

		if (verbose) {
			System.out.println(" - Processing directory " + p_source);
		}

		Path			theSourcePath;
		File			theTarget;
		File			theReportedFile;
		String			theName;
		String			theFileName;

		theSourcePath = null;

		for (File aSource : theFiles) {
			if (aSource.isDirectory()) {	// don't copy recursively here
				continue;
			}

			theName = aSource.getName();

			// Already compressed .gz and .br variants are never copied.
			if (theName.startsWith(".svn") || theName.endsWith(".gz") || theName.endsWith(".br")) {
				continue;
			}

			theReportedFile = aSource;	// for exception reporting only

			// The target directory is created only when the source holds at least one file that
			// passes the filter above.
			if (!p_target.isDirectory()) {
				try {
					Files.createDirectories(p_target.toPath());
				} catch (InvalidPathException e) {
					throw new IOException("Cannot create destination directory: Invalid path \"" + p_target + "\"", e);
				}
			}

			// don't place files in the original directories
			if (!p_source.getPath().replace('\\', '/').endsWith("/www")) {
				theTarget = new File(p_target, theName);

				theFileName = theName.toLowerCase();

				// Extension checks ignore case; the msg.js and setup.js lookup below does not.
				if (theFileName.endsWith(".css")) { // minimize CSS into temp directory
					if (verbose) {
						System.out.println(" - Compressing CSS file " + theTarget);
					}

					// add the CSS compression task
					p_compressTasks.add(new CompressTask(aSource, theTarget, true));
					// Counted when the task is queued, not when it finishes.
					++compressedCount;
				} else {
					File thePreTarget = theTarget;
					String viaText = "";
					boolean  doCopyJS = false;

					// ".min.js" files and all non-JS files fall through to a plain copy.
					if (theFileName.endsWith(".js") && !theFileName.endsWith(".min.js")) {
						// check special path, do not compress
						if (p_source.getPath().replace('\\', '/').endsWith("/www/js")) {
							if (unminifiedJsNames.contains(theName)) {
								thePreTarget = new File (jsOutputDir, theName);

								viaText = " to " + thePreTarget;
								doCopyJS = true;
							} else if (theFileName.equals("main.js")) {
								// this file is processed in the caller
								continue;
							}
						}

						if (!doCopyJS) {
							// compress and minimize JS into temp directory
							if (verbose) {
								System.out.println(" - Compressing JS file " + theTarget);
							}

							// add the JS compression task
							p_compressTasks.add(new CompressTask(aSource, theTarget, false));
							++compressedCount;
							continue;
						}
					}

					// copy without compressing 
					if (verbose) {
						System.out.println(" - Copying file " + theTarget + viaText);
					}

					try {
						theReportedFile = aSource;
						theSourcePath = aSource.toPath();

						theReportedFile = thePreTarget;
						// Without REPLACE_EXISTING, an existing target file throws
						// FileAlreadyExistsException.
						Files.copy(theSourcePath, thePreTarget.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
					} catch (InvalidPathException e) {
						throw new IOException("Failed copying files: Invalid path \"" + theReportedFile + "\"", e);
					}
				}
			}
		}
	}

	/**
	 * This class is a file compressor task for parallel execution of compressing
	 * JS and CSS files.
	 */
	private class CompressTask implements Callable<Void> {
		/**
		 * An inner class, so all tasks share the enclosing compressor.
		 */
		final File		source;
		final File		target;
		final boolean	isCss;
		IOException failure;

		private CompressTask (File p_source, File p_target, boolean p_isCss) {
			super();

			source = p_source;
			target = p_target;
			isCss = p_isCss;
		}

		public final Void compress() {
			try {
				if (isCss) {
					compressor.invokeCSSCompressorWithNode(source, target);
				} else {
					compressor.invokeJSCompressor(source, target, Compressor.Level.SIMPLE);
				}
			} catch (IOException e) {
				// Stored rather than thrown so the other tasks keep running. run checks it after
				// the pool finishes.
				failure = e;
				ILog.SEVERE(getClass(), "Failed compression of " + source + " to " + target, e);
			}
			return null;
		}

		@Override
		public Void call() throws Exception {
			return compress();
		}


	} // class CompressTask


}
