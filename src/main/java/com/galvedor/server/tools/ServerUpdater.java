package com.galvedor.server.tools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.security.PublicKey;
import java.security.cert.TrustAnchor;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * Updater of an iiziServer installation: it installs a new build from a
 * checked package. It relies on the {@link UpdateVerifier},
 * {@link DistributionFlavour} and {@link KeepList} contracts.
 *
 * The protocol of a run:
 * <ol>
 * <li>A single-instance lock is taken in {@code updates/}; a second run
 *     does nothing and exits with {@link #RC_UNCHANGED}.</li>
 * <li>The package is taken from the {@code -package} option or from the
 *     request file {@code updates/update.request}. The request file is
 *     deleted before the verification: one run attempts one request.</li>
 * <li>The package is verified by {@link UpdateVerifier} against the
 *     pinned signers of {@code update-signers.pem}, the trust anchors,
 *     the installed build and the flavour. A failure installs nothing.</li>
 * <li>The package is unpacked into the stage {@code <install>.stage/}: a
 *     package without one of the {@link UpdateVerifier#TOP_LEVEL}
 *     directories is refused, and the entries under {@code META-INF/}
 *     are left out of the stage. A failure cleans the stage.</li>
 * <li>A rollback copy of the live files is taken into
 *     {@code <install>.rollback/}, without {@code db}, {@code logs} and
 *     {@code updates}.</li>
 * <li>The stage is applied over the installation under the rules of the
 *     {@link KeepList}: {@code keep} files are written only if absent;
 *     live files that the package does not carry are deleted only under
 *     the {@code mirror} rule.</li>
 * <li>If an apply fails, the files it added are deleted and the rollback
 *     copy is put back.</li>
 * </ol>
 *
 * The request and result contract: the request file
 * {@code updates/update.request} has the keys {@code package},
 * {@code requestedBy} and {@code allowUnsigned}; every run ends by writing
 * {@code updates/update.result} - the summary line ("OK ...",
 * "FAILED ...", "ROLLED-BACK ..." or "ROLLBACK-FAILED ..."), then the
 * complete trace. The exit code is 0 for an applied update or a recovered
 * interrupted apply, 1 when nothing was applied (or the apply was rolled
 * back) and 2 for ROLLBACK-FAILED - the one dangerous state, the
 * operator's attention and the rollback copy are needed then.
 *
 * Whenever the updater's jar is under the installation, it is copied out
 * of it, and the rest of the run happens in a child process executed from
 * that copy ({@code -noreexec}); the parent process only forwards the
 * exit code.
 */
public final class ServerUpdater
{
	/** Exit code of a run that updated the server (or recovered an interrupted apply). */
	public static final int RC_UPDATED = 0;
	/** Exit code of a run that applied nothing (or rolled back its apply). */
	public static final int RC_UNCHANGED = 1;
	/** Exit code of an update that failed and could not be rolled back. */
	public static final int RC_ROLLBACK_FAILED = 2;
	/** Bad parameters or not a server installation. */
	public static final int RC_PARAMETER = 9;


	/** The resource with the pinned signer keys. */
	public static final String SIGNERS_RESOURCE = "/com/galvedor/server/tools/update-signers.pem";
	/** The directory of the request, the result and the locks. */
	public static final String UPDATES = "updates";
	/** The request file. */
	public static final String REQUEST = "update.request";
	/** The result file written by every run. */
	public static final String RESULT = "update.result";
	/** The permanent trace of every run (appended to). */
	public static final String LOG = "update.log";
	/** The single-instance lock. */
	public static final String LOCK = "update.lock";
	/**
	 * The applying marker: its presence is the proof that an apply
	 * started - a killed run never deleted it, and a {@code -rollback}
	 * run restores the installation from the rollback copy.
	 */
	public static final String APPLYING = "update.applying";
	/** The keep list shipped in the distribution. */
	public static final String KEEP_FILE = "conf/update-keep.lst";

	/** Directories of the installation that the rollback copy does not cover. */
	static final Set<String> protectedDirectories = Set.of("db", "logs", "updates");


	/** The live installation directory. */
	private final File installDir;
	/** The opened log stream. */
	private PrintStream logStream;
	/** The trace of the run, written as well into the result file. */
	private final List<String> logLines = new ArrayList<>();
	/**
	 * The files added by the current apply (absolute targets). A rollback
	 * must delete them too, as the rollback copy holds only what existed
	 * before.
	 */
	private final List<Path> addedFiles = new ArrayList<>();


	/**
	 * The command line entry point.
	 *
	 * @param args The command line; see {@link #run}.
	 */
	public static void main(String[] args)
	{
		System.exit(run(args, System.out));
	}


	/**
	 * Runs an update.
	 *
	 * @param args The command line:
	 *             <ul>
	 *             <li>{@code -install <dir>}: the installation directory
	 *                 (default: the current working directory).</li>
	 *             <li>{@code -package <file>}: the package jar (without
	 *                 it the package is taken from the update.request).</li>
	 *             <li>{@code -keep <file>}: an alternative keep list.</li>
	 *             <li>{@code -truststore <file> [-truststorepass <pw>]}:
	 *                 the CA certificates that a package signature may
	 *                 chain to.</li>
	 *             <li>{@code -allowDowngrade}: accept an older build.</li>
	 *             <li>{@code -allowUnsigned}: accept a package without
	 *                 a signature.</li>
	 *             <li>{@code -noreexec}: run in place even when the jar
	 *                 is under the installation (used by the child
	 *                 process of the relaunch).</li>
	 *             <li>{@code -rollback}: take back an interrupted apply
	 *                 from the rollback copy.</li>
	 *             </ul>
	 * @param out  Where the non-file output goes.
	 *
	 * @return The exit code: see the RC constants.
	 */
	public static int run(String[] args, PrintStream out)
	{
		File install = new File(".").getAbsoluteFile();
		File packageJar = null;
		File keepFile = null;
		File trustStore = null;
		// The truststore password when -truststorepass is not given.
		char[] trustStorePass = "changeit".toCharArray();
		boolean allowDowngrade = false;
		boolean allowUnsigned = false;
		boolean noReexec = false;
		boolean rollbackOnly = false;
		for(int i = 0; i < args.length; i++)
		{
			// Options are matched case-insensitively, so -allowDowngrade and -allowdowngrade are
			// the same.
			String option = args[i].toLowerCase();
			// An option that needs a value but comes last is a usage error rather than an index
			// failure.
			boolean hasValue = i + 1 < args.length;
			switch(option)
			{
				case "-install":
					if(!hasValue) return usageError(out, option);
					install = new File(args[++i]).getAbsoluteFile();
					break;
				case "-package":
					if(!hasValue) return usageError(out, option);
					packageJar = new File(args[++i]).getAbsoluteFile();
					break;
				case "-keep":
					if(!hasValue) return usageError(out, option);
					keepFile = new File(args[++i]).getAbsoluteFile();
					break;
				case "-truststore":
					if(!hasValue) return usageError(out, option);
					trustStore = new File(args[++i]).getAbsoluteFile();
					break;
				case "-truststorepass":
					if(!hasValue) return usageError(out, option);
					trustStorePass = args[++i].toCharArray();
					break;
				case "-allowdowngrade":
					allowDowngrade = true;
					break;
				case "-allowunsigned":
					allowUnsigned = true;
					break;
				case "-noreexec":
					noReexec = true;
					break;
				case "-rollback":
					rollbackOnly = true;
					break;
				default:
					return usageError(out, args[i]);
			}
		}


		try
		{
			// The canonical path is what relaunchFromJarCopy compares the jar location against.
			install = install.getCanonicalFile();
		}
		catch(final IOException ex)
		{
			out.println("The installation directory cannot be resolved: " + install + ": " + ex);
			return RC_PARAMETER;
		}
		// Checked before any relaunch, so a wrong -install never starts a child process.
		if(!new File(install, "lib").isDirectory() || !new File(install, "bin").isDirectory())
		{
			out.println("Not a server installation (no lib and bin directories): " + install);
			return RC_PARAMETER;
		}
		if(!noReexec)
		{
			// A return of -1 means run in place; any other value is the child's exit code.
			int rc = relaunchFromJarCopy(install, args, out);
			if(rc >= 0) return rc;
		}
		ServerUpdater updater = new ServerUpdater(install);
		return rollbackOnly
				? updater.recoverInterruptedApply(out)
				: updater.applyUpdate(packageJar, keepFile, trustStore, trustStorePass,
						allowDowngrade, allowUnsigned, out);
	}


	/**
	 * @param out    The output.
	 * @param option The bad option.
	 * @return RC_PARAMETER.
	 */
	private static int usageError(final PrintStream out, final String option)
	{
		out.println("iiziServer updater: bad option " + option);
		out.println("Usage: ServerUpdater [-install <dir>] [-package < file>] [-keep < file>]"
				+ " [-allowDowngrade] [-allowUnsigned] [-truststore < file> [-truststorepass <pw>]]"
				+ " [-noreexec] [-rollback]");
		return RC_PARAMETER;
	}


	/**
	 * When the updater's jar is under the installation, it is copied out
	 * of it and the run is executed by a child JVM from that copy, whose
	 * exit code is forwarded. A run not from a jar file, or from a jar
	 * outside the installation, runs in place.
	 *
	 * @param install The installation directory.
	 * @param args    The original arguments.
	 * @param out     The output for the error cases.
	 * @return The exit code of the child, or -1 to run in place.
	 */
	private static int relaunchFromJarCopy(final File install, final String[] args, final PrintStream out)
	{
		try
		{
			URL location = ServerUpdater.class.getProtectionDomain().getCodeSource().getLocation();
			if(location == null || !"file".equals(location.getProtocol())) return -1;
			File jar = new File(location.toURI()).getCanonicalFile();
			// The separator is appended so that an installation /opt/iizi does not claim a jar
			// under /opt/iizi2; both paths are canonical, so links do not hide a jar that lies
			// under the installation.
			if(!jar.isFile() || !jar.getPath().startsWith(install.getPath() + File.separator))
				return -1;
			// The apply replaces files under the installation, possibly this jar itself, so the
			// run continues from a temporary copy that is deleted when the parent JVM exits.
			Path copy = Files.createTempFile("iiziServerTools-", ".jar");
			Files.copy(jar.toPath(), copy, StandardCopyOption.REPLACE_EXISTING);
			copy.toFile().deleteOnExit();
			List<String> command = new ArrayList<>();
			command.add(new File(System.getProperty("java.home"),
					"bin" + File.separator + "java" + (File.separatorChar == '\\' ? ".exe" : "")).getPath());
			command.addAll(filterJvmFlags(ManagementFactory.getRuntimeMXBean().getInputArguments()));
			command.add("-cp");
			command.add(copy.toString());
			command.add(ServerUpdater.class.getName());
			// -noreexec comes first, so the child never relaunches again; the original options
			// follow unchanged.
			command.add("-noreexec");
			for(String arg : args) command.add(arg);
			out.println("Running the updater from a copy of its jar: " + copy);
			// The parent blocks until the child ends and forwards its exit code; the child shares
			// its console.
			return new ProcessBuilder(command).inheritIO().start().waitFor();
		}
		catch(final Exception ex)
		{
			out.println("Cannot run the updater from a copy of its jar, running in place: " + ex);
			return -1;
		}
	}


	/**
	 * Filters the JVM options of the running process for a relaunch: only
	 * {@code -Xrs} is carried over to the child's command line.
	 *
	 * @param inputArguments The options of the running JVM.
	 * @return The options to pass on.
	 */
	static List<String> filterJvmFlags(final List<String> inputArguments)
	{
		List<String> kept = new ArrayList<>();
		// Every other flag of the running JVM is dropped from the child's command line.
		if(inputArguments.contains("-Xrs")) kept.add("-Xrs");
		return kept;
	}


	/**
	 * Creates the updater of an installation.
	 *
	 * @param installDir The installation directory.
	 */
	ServerUpdater(final File installDir)
	{
		this.installDir = installDir;
	}


	/**
	 * Runs one update of the installation.
	 *
	 * @param packageJar    The package jar, or none to take the request file.
	 * @param keepFile      The keep list, or none for the one in {@code conf/}.
	 * @param trustStore    A truststore with extra CA certificates, or none.
	 * @param trustStorePass The truststore password.
	 * @param allowDowngrade Allow an older build.
	 * @param allowUnsigned  Allow a package without a signature.
	 * @param out            Where the non-file output goes.
	 *
	 * @return The exit code: see the RC constants.
	 */
	int applyUpdate(final File packageJar, final File keepFile, final File trustStore,
			final char[] trustStorePass, final boolean allowDowngrade, boolean allowUnsigned,
			final PrintStream out)
	{
		File updates = new File(installDir, UPDATES);
		// Permissions are restricted only when this run created the directory.
		if(updates.mkdirs()) restrictPermissions(updates.toPath());
		File lock = new File(updates, LOCK);
		FileChannel channel;
		FileLock fileLock;
		try
		{
			channel = FileChannel.open(lock.toPath(), StandardOpenOption.CREATE,
					StandardOpenOption.WRITE);
			restrictPermissions(lock.toPath());
			// tryLock returns null when another process holds the lock and throws when this JVM
			// already holds it; both cases mean another updater is running.
			try { fileLock = channel.tryLock(); }
			catch(final OverlappingFileLockException ex) { fileLock = null; }
			if(fileLock == null)
			{
				channel.close();
				out.println("Another updater holds " + lock + ": not started");
				// Returns before the log is opened and without finish, so the result file of the
				// running updater is left untouched.
				return RC_UNCHANGED;
			}
		}
		catch(final IOException ex)
		{
			out.println("Cannot create " + lock + ": " + ex);
			return RC_UNCHANGED;
		}
		try
		{
			// openLog never returns null; on failure it returns out itself.
			logStream = openLog(updates, out);
			logLine("iiziServer updater started, installation " + installDir);


			// The package and the request
			String requestedBy = null;
			File requestFile = new File(updates, REQUEST);
			File packageFile = packageJar;
			if(packageFile == null)
			{
				if(!requestFile.isFile())
					return finish(RC_UNCHANGED, "FAILED no package: neither -package nor " + requestFile.getPath());
				Properties request = new Properties();
				try(InputStream in = Files.newInputStream(requestFile.toPath()))
				{ request.load(in); }
				String pkg = request.getProperty("package");
				if(pkg == null || pkg.isBlank())
					return finish(RC_UNCHANGED, "FAILED the request " + requestFile.getPath() + " names no package");
				packageFile = new File(pkg).getAbsoluteFile();
				requestedBy = request.getProperty("requestedBy");
				// A server started with -allowUnsignedUpdate true asks for it in its request.
				allowUnsigned |= Boolean.parseBoolean(request.getProperty("allowUnsigned"));
				logLine("Request from " + requestFile.getPath() + ": package " + packageFile
						+ (requestedBy != null ? ", requested by " + requestedBy : ""));
			}
			// The request is deleted even when -package was given, and before the verification, so
			// a package that fails is not retried by every later run.
			if(requestFile.isFile() && !requestFile.delete())
				logLine("WARNING: the request file could not be deleted: " + requestFile);


			// The verification
			String installedBuild = UpdateVerifier.installedBuild(installDir);
			String flavour = DistributionFlavour.ofInstallation(installDir);
			List<PublicKey> pinned = loadPinnedKeys();
			// With -truststore, only its certificates are anchors; the JDK anchors are not added
			// to them.
			Set<TrustAnchor> anchors = trustStore != null
					? UpdateVerifier.trustAnchors(trustStore, trustStorePass)
					: UpdateVerifier.jdkTrustAnchors();
			logLine("Installed build " + installedBuild + ", flavour " + flavour
					+ ", pinned signers " + pinned.size()
					+ ", trust anchors " + anchors.size()
					+ (allowUnsigned ? ", unsigned packages allowed" : "")
					+ (allowDowngrade ? ", downgrade allowed" : ""));
			UpdateVerifier verifier = new UpdateVerifier(pinned, anchors, installedBuild,
					flavour, allowDowngrade, allowUnsigned);
			UpdateVerifier.Result result = verifier.verify(packageFile, installDir);
			for(String warning : result.warnings()) logLine("WARNING: " + warning);
			if(!result.ok()) return finish(RC_UNCHANGED, "FAILED " + result.reason());
			logLine("Package verified: build " + result.build()
					+ ", flavour " + result.flavour()
					+ ", " + result.entries() + " entries, "
					+ (result.signed()
							? "signed by " + result.signer()
									+ (result.timestamp() != null ? " at " + result.timestamp().toInstant() : " (no timestamp)")
							: "unsigned"));


			// The keep list
			File keep = keepFile != null ? keepFile : new File(installDir, KEEP_FILE);
			KeepList keepList;
			if(keep.isFile())
			{
				keepList = KeepList.read(keep.toPath());
				for(String error : keepList.getErrors())
					logLine("WARNING: keep list " + keep + ": " + error);
				logLine("Keep list " + keep + ": " + keepList);
			}
			else
			{
				keepList = KeepList.defaults();
				logLine("Keep list: the defaults (" + keep + " is absent): " + keepList);
			}


			// Staging next to the installation
			File stage = new File(installDir.getPath() + ".stage");
			File rollback = new File(installDir.getPath() + ".rollback");
			try
			{
				// A stage left by an earlier run is deleted first, so none of its files can be
				// applied.
				deleteTree(stage.toPath());
				int staged = extractJarToStage(packageFile, stage);
				logLine("Staged " + staged + " files into " + stage);
			}
			catch(final IOException ex)
			{
				logLine("Staging failed: " + ex);
				try { deleteTree(stage.toPath()); }
				catch(final IOException cleanupEx) { logLine("WARNING: the stage could not be deleted: " + cleanupEx); }
				return finish(RC_UNCHANGED, "FAILED staging: " + ex.getMessage());
			}


			// The rollback copy
			try
			{
				// Only the state before the latest update is kept; db, logs and updates are not
				// copied.
				deleteTree(rollback.toPath());
				int copied = copyTree(installDir.toPath(), rollback.toPath(), protectedDirectories);
				logLine("Rollback copy of " + copied + " files in " + rollback);
			}
			catch(final IOException ex)
			{
				logLine("The rollback copy failed: " + ex);
				try { deleteTree(stage.toPath()); }
				catch(final IOException cleanupEx) { logLine("WARNING: the stage could not be deleted: " + cleanupEx); }
				return finish(RC_UNCHANGED, "FAILED rollback copy: " + ex.getMessage());
			}


			// The apply, with its marker: a run killed here leaves both
			// the marker and the rollback copy for a -rollback run.
			File applying = new File(updates, APPLYING);
			try
			{
				// The marker is written before the first change to the installation and deleted
				// only after a complete apply or a complete restore.
				Files.writeString(applying.toPath(),
						"package=" + packageFile.getAbsolutePath() + "\nstarted=" + Instant.now() + "\n");
				restrictPermissions(applying.toPath());
				int[] applied = applyStage(stage, keepList);
				logLine("Applied: " + applied[0] + " replaced or added, " + applied[1]
						+ " deleted, " + applied[2] + " kept");
				applying.delete();
			}
			catch(final IOException ex)
			{
				logLine("Applying failed: " + ex + " - restoring from " + rollback);
				try
				{
					restoreFromRollback(rollback);
					logLine("Restored from the rollback copy");
					applying.delete();
				}
				catch(final IOException restoreEx)
				{
					logLine("THE RESTORE FAILED: " + restoreEx);
					return finish(RC_ROLLBACK_FAILED, "ROLLBACK-FAILED " + ex.getMessage()
							+ "; restore: " + restoreEx.getMessage()
							+ " - the installation needs the operator: " + rollback);
				}
				// The stage is deleted only once the restore succeeded; after a ROLLBACK-FAILED it
				// is left in place.
				try { deleteTree(stage.toPath()); }
				catch(final IOException cleanupEx) { logLine("WARNING: the stage could not be deleted: " + cleanupEx); }
				return finish(RC_UNCHANGED, "ROLLED-BACK " + ex.getMessage());
			}
			try { deleteTree(stage.toPath()); }
			catch(final IOException ex) { logLine("WARNING: the stage could not be deleted: " + ex); }

			// The build is read again from the installation, so the summary shows the one now
			// installed.
			return finish(RC_UPDATED, "OK " + installedBuild + " -> "
					+ UpdateVerifier.installedBuild(installDir)
					+ (requestedBy != null ? " (requested by " + requestedBy + ")" : ""));
		}
		catch(final Throwable ex)
		{
			if(logStream != null)
			{
				logLine("Unexpected failure: " + ex);
				ex.printStackTrace(logStream);
			}
			return finish(RC_UNCHANGED, "FAILED " + ex);
		}
		finally
		{
			// Only the doubling stream is closed; when openLog fell back to out, out stays open
			// for the caller.
			if(logStream != null && logStream != out) logStream.close();
			lock.delete();
			try { fileLock.release(); channel.close(); }
			catch(final IOException ignore) { /* best effort */ }
		}
	}


	/**
	 * Takes the installation back to its pre-update state from the
	 * rollback copy, provided an update marked itself as started. The
	 * marker is deleted once the installation is back; a failed restore
	 * is a ROLLBACK-FAILED, like in the interrupted apply.
	 *
	 * @param out Where the non-file output goes.
	 * @return The exit code: RC_UPDATED once recovered or when there was
	 *         nothing to recover, RC_ROLLBACK_FAILED when the restore
	 *         failed.
	 */
	int recoverInterruptedApply(final PrintStream out)
	{
		File updates = new File(installDir, UPDATES);
		File applying = new File(updates, APPLYING);
		// With no marker there is nothing to recover: no log or result file is written and the
		// exit code is 0.
		if(!applying.isFile()) return RC_UPDATED;
		File lock = new File(updates, LOCK);
		logStream = openLog(updates, out);
		try
		{
			logLine("An apply was interrupted (" + applying + "): restoring the installation from the rollback copy");
			File rollback = new File(installDir.getPath() + ".rollback");
			if(!rollback.isDirectory())
				return finish(RC_ROLLBACK_FAILED, "ROLLBACK-FAILED an apply was interrupted and there is no rollback copy "
						+ rollback + " - the installation needs the operator");
			try
			{
				restoreFromRollback(rollback);
				deleteTree(new File(installDir.getPath() + ".stage").toPath());
				applying.delete();
				lock.delete();
				return finish(RC_UPDATED, "ROLLED-BACK the interrupted apply: the previous version is restored");
			}
			catch(final IOException ex)
			{
				logLine("THE RESTORE FAILED: " + ex);
				return finish(RC_ROLLBACK_FAILED, "ROLLBACK-FAILED the restore of the interrupted apply: " + ex.getMessage()
						+ " - the installation needs the operator: " + rollback);
			}
		}
		finally
		{
			if(logStream != null && logStream != out) logStream.close();
		}
	}


	/**
	 * Loads the keys that the updater trusts, from its resource.
	 *
	 * @return The pinned keys.
	 *
	 * @throws IOException When the resource is broken.
	 */
	private List<PublicKey> loadPinnedKeys() throws IOException
	{
		try(InputStream in = ServerUpdater.class.getResourceAsStream(SIGNERS_RESOURCE))
		{
			// A missing resource gives an empty key list rather than an error.
			if(in == null) return List.of();
			// ISO-8859-1 maps every byte to a character, so decoding the resource never fails.
			return UpdateVerifier.pinnedKeys(new String(in.readAllBytes(),
					StandardCharsets.ISO_8859_1));
		}
	}


	/**
	 * Unpacks a package jar into the stage, leaving out the
	 * {@code META-INF} entries. An unsafe entry, an entry resolving
	 * outside the stage, or a stage without one of the top-level
	 * directories is refused.
	 *
	 * @param jarFile  The package.
	 * @param stageDir The stage to fill.
	 *
	 * @return The number of files staged.
	 *
	 * @throws IOException On a refused package or entry, or an I/O problem.
	 */
	static int extractJarToStage(final File jarFile, final File stageDir) throws IOException
	{
		Path stage = stageDir.toPath().toAbsolutePath().normalize();
		Files.createDirectories(stage);
		int files = 0;
		// Opened with verification, so reading a signed entry whose content does not match its
		// digest throws a SecurityException.
		try(JarFile jar = new JarFile(jarFile, true))
		{
			Enumeration<JarEntry> entries = jar.entries();
			while(entries.hasMoreElements())
			{
				JarEntry entry = entries.nextElement();
				String name = entry.getName();
				// Checked before the META-INF skip, so even the entries left out of the stage are
				// vetted.
				String problem = UpdateVerifier.unsafeEntry(name);
				if(problem != null) throw new IOException("refused entry \"" + name + "\": " + problem);
				if(name.startsWith("META-INF/") || name.equals("META-INF")) continue;
				// A second guard after normalising, so that a name like a/../../x, which resolves
				// outside the stage, is refused.
				Path target = stage.resolve(name).normalize();
				if(!target.startsWith(stage))
					throw new IOException("refused entry \"" + name + "\": outside the stage");
				if(entry.isDirectory())
				{
					Files.createDirectories(target);
					continue;
				}
				Files.createDirectories(target.getParent());
				try(InputStream in = jar.getInputStream(entry))
				{ Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING); }
				// getTime is -1 when the entry has no time; only known times are set.
				if(entry.getTime() > 0) target.toFile().setLastModified(entry.getTime());
				files++;
			}
		}
		// Checked after the extraction; the exception makes the caller delete the stage.
		for(String directory : UpdateVerifier.TOP_LEVEL)
			if(!new File(stageDir, directory).isDirectory())
				throw new IOException("the stage has no " + directory + " directory");
		try(Stream<Path> walk = Files.walk(stage))
		{ walk.forEach(ServerUpdater::restrictPermissions); }
		return files;
	}


	/**
	 * Applies the stage over the installation, one managed directory at
	 * a time. Directories that the package does not contain are left
	 * untouched. Inside the touched directories, the live files that the
	 * package does not carry are deleted only under the {@code mirror}
	 * rule; the others are kept.
	 *
	 * @param stageDir The stage to apply.
	 * @param keepList The keep list deciding the rules.
	 *
	 * @return The replaced-or-added, deleted and kept file counts.
	 *
	 * @throws IOException On an I/O problem.
	 */
	int[] applyStage(final File stageDir, final KeepList keepList) throws IOException
	{
		int[] counts = new int[3];
		File[] managed = stageDir.listFiles();
		if(managed == null) throw new IOException("the stage cannot be listed: " + stageDir);
		for(File stageManaged : managed)
		{
			// Only directories at the top of the stage are applied; top-level files are ignored.
			if(!stageManaged.isDirectory()) continue;
			String directory = stageManaged.getName();
			Path source = stageManaged.toPath();
			Path target = new File(installDir, directory).toPath();


			//  Mirror pruning inside the managed directories
			if(Files.isDirectory(target))
			{
				List<Path> installedFiles;
				try(Stream<Path> walk = Files.walk(target))
				{ installedFiles = walk.filter(Files::isRegularFile).sorted(Comparator.reverseOrder()).toList(); }
				for(Path installedFile : installedFiles)
				{
					// The keep list key always uses '/', so a Windows path such as conf\a.xml is
					// matched as conf/a.xml.
					String relative = directory + "/" + target.relativize(installedFile).toString().replace('\\', '/');
					// A live file that the package carries is never pruned here; it is replaced by
					// the copy below.
					if(Files.exists(source.resolve(target.relativize(installedFile)))) continue;
					if(keepList.rule(relative) == KeepList.Rule.MIRROR)
					{
						Files.delete(installedFile);
						counts[1]++;
					}
					else counts[2]++;
				}
			}


			//  Copy of everything but the keep files that are present;
			//  the directories that the copy creates get restricted
			//  permissions
			List<Path> staged;
			try(Stream<Path> walk = Files.walk(source))
			{ staged = walk.filter(Files::isRegularFile).sorted().toList(); }
			for(Path stagedFile : staged)
			{
				Path relativeTarget = source.relativize(stagedFile);
				String relative = directory + "/" + relativeTarget.toString().replace('\\', '/');
				Path targetFile = target.resolve(relativeTarget);
				// A KEEP file is written only when it is absent, and then counts as added; a
				// present one counts as kept.
				if(keepList.rule(relative) == KeepList.Rule.KEEP && Files.exists(targetFile))
				{
					counts[2]++;
					continue;
				}
				// Tested before the copy, so only files that did not exist go into addedFiles;
				// replaced files come back from the rollback copy and added ones must be deleted.
				boolean replacing = Files.exists(targetFile);
				// Computed before createDirectories, which would otherwise make every ancestor
				// exist; only the directories this copy creates get restricted, and existing ones
				// keep their permissions.
				Path createdRoot = firstMissingAncestor(target, targetFile.getParent());
				Files.createDirectories(targetFile.getParent());
				if(createdRoot != null) restrictPermissionsTree(createdRoot);
				// COPY_ATTRIBUTES carries the modification time that the stage took from the jar
				// entry.
				Files.copy(stagedFile, targetFile, StandardCopyOption.REPLACE_EXISTING,
						StandardCopyOption.COPY_ATTRIBUTES);
				if(!replacing) addedFiles.add(targetFile);
				counts[0]++;
			}
			// Removes the directories emptied by the mirror deletions; the managed directory
			// itself stays.
			pruneEmptyDirs(target);
		}
		return counts;
	}


	/**
	 * Puts the installation back to its pre-update state: it deletes
	 * what the update added, then copies the saved entries over the
	 * installation, deleting, per directory, the files that the rollback
	 * copy does not have. The protected directories are not in the
	 * rollback copy and are left as they are.
	 *
	 * @param rollbackDir The rollback copy.
	 *
	 * @throws IOException On an I/O problem.
	 */
	void restoreFromRollback(final File rollbackDir) throws IOException
	{
		File[] managed = rollbackDir.listFiles();
		if(managed == null) throw new IOException("the rollback copy cannot be listed: " + rollbackDir);
		// Added files are deleted first; the pruning runs on their first-level directory, e.g. lib
		// for <install>/lib/x/y.jar.
		for(Path added : addedFiles)
		{
			Files.deleteIfExists(added);
			pruneEmptyDirs(installDir.toPath().resolve(
					installDir.toPath().relativize(added).getName(0)));
		}
		addedFiles.clear();
		// Only the entries present in the rollback copy are visited; top-level files are copied
		// back as they are.
		for(File saved : managed)
		{
			Path source = saved.toPath();
			Path target = new File(installDir, saved.getName()).toPath();
			if(saved.isFile())
			{
				Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING,
						StandardCopyOption.COPY_ATTRIBUTES);
				continue;
			}
			if(Files.isDirectory(target))
			{
				List<Path> installed;
				try(Stream<Path> walk = Files.walk(target))
				{ installed = walk.filter(Files::isRegularFile).toList(); }
				// Live files absent from the saved directory are deleted, so each saved directory
				// ends up matching the copy.
				for(Path file : installed)
					if(!Files.exists(source.resolve(target.relativize(file))))
						Files.delete(file);
			}
			copyTreeIncremental(source, target, Set.of(), true);
			pruneEmptyDirs(target);
		}
	}


	/**
	 * Deep-copies a tree, skipping the named first-level children.
	 *
	 * @param source     The tree root.
	 * @param target     The destination root.
	 * @param skipNames  The first-level children to skip.
	 *
	 * @return The copied files.
	 *
	 * @throws IOException On an I/O problem.
	 */
	static int copyTree(final Path source, final Path target, final Set<String> skipNames) throws IOException
	{
		return copyTreeIncremental(source, target, skipNames, false);
	}


	/**
	 * Deep-copies a tree, skipping the named first-level children; the
	 * directories it creates get restricted permissions. In incremental
	 * mode, the files identical to their target are not copied.
	 *
	 * @param source     The tree root.
	 * @param target     The destination root.
	 * @param skipNames  The first-level children to skip.
	 * @param incremental Skip the files identical to the target.
	 *
	 * @return The copied files.
	 *
	 * @throws IOException On an I/O problem.
	 */
	static int copyTreeIncremental(final Path source, final Path target, final Set<String> skipNames,
			final boolean incremental) throws IOException
	{
		final int[] copied = new int[1];
		Files.walkFileTree(source, new SimpleFileVisitor<Path>()
		{
			@Override
			public FileVisitResult preVisitDirectory(final Path dir, final BasicFileAttributes attrs) throws IOException
			{
				// Only direct children of the source are skipped: a top-level logs is skipped,
				// lib/logs is copied.
				if(dir.getParent() != null && dir.getParent().equals(source)
						&& skipNames.contains(dir.getFileName().toString()))
					return FileVisitResult.SKIP_SUBTREE;
				Path destination = target.resolve(source.relativize(dir));
				// Tested before createDirectories, so only the directories this walk creates get
				// restricted.
				boolean existing = Files.isDirectory(destination);
				Files.createDirectories(destination);
				if(!existing) restrictPermissions(destination);
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) throws IOException
			{
				if(file.getParent().equals(source) && skipNames.contains(file.getFileName().toString()))
					return FileVisitResult.CONTINUE;
				Path destination = target.resolve(source.relativize(file));
				// The size is a cheap first test; mismatch returns -1 only for identical contents,
				// and such a file is not rewritten.
				if(incremental && Files.isRegularFile(destination)
						&& Files.size(destination) == Files.size(file)
						&& Files.mismatch(file, destination) < 0)
					return FileVisitResult.CONTINUE;
				Files.copy(file, destination, StandardCopyOption.REPLACE_EXISTING,
						StandardCopyOption.COPY_ATTRIBUTES);
				copied[0]++;
				return FileVisitResult.CONTINUE;
			}
		});
		return copied[0];
	}


	/**
	 * Removes the group write permission and every permission of the
	 * others from a path. No-op on the platforms and file systems
	 * without POSIX permissions.
	 *
	 * @param path The path.
	 */
	static void restrictPermissions(final Path path)
	{
		try
		{
			Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
			// Copied into a set of its own so that removeAll can change it.
			permissions.addAll(Files.getPosixFilePermissions(path));
			// Permissions are written only when something was removed, e.g. rwxrwxr-x becomes
			// rwxr-x---.
			if(permissions.removeAll(EnumSet.of(PosixFilePermission.GROUP_WRITE, PosixFilePermission.OTHERS_READ,
					PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_EXECUTE)))
				Files.setPosixFilePermissions(path, permissions);
		}
		catch(final UnsupportedOperationException ex)
		{
			// No POSIX attribute view on this file system.
		}
		catch(final IOException ex)
		{
			// Best effort.
		}
	}


	/**
	 * Same restriction over every path of a newly created tree.
	 *
	 * @param root The root of the newly created tree.
	 *
	 * @throws IOException When the tree cannot be walked.
	 */
	private static void restrictPermissionsTree(final Path root) throws IOException
	{
		try(Stream<Path> walk = Files.walk(root))
		{ walk.forEach(ServerUpdater::restrictPermissions); }
	}


	/**
	 * The topmost ancestor of {@code start} (itself included) within
	 * {@code root} that does not exist yet - the root of what a
	 * {@code createDirectories} is about to create.
	 *
	 * @param root  The managed tree.
	 * @param start Where the walk starts.
	 *
	 * @return The topmost missing ancestor, or none when it all exists.
	 */
	private static Path firstMissingAncestor(final Path root, final Path start)
	{
		Path missing = null;
		// Walks up until the root or an existing path: with root /i/lib existing and start
		// /i/lib/a/b where a is missing, the result is /i/lib/a.
		for(Path current = start; current != null && current.startsWith(root)
				&& !current.equals(root) && !Files.exists(current);
				current = current.getParent()) missing = current;
		return missing;
	}


	/**
	 * Deletes a tree.
	 *
	 * @param path The tree root.
	 *
	 * @throws IOException On an I/O problem.
	 */
	static void deleteTree(final Path path) throws IOException
	{
		if(!Files.exists(path)) return;
		List<Path> all;
		// Reverse order puts children before their parents, so each directory is empty when it is
		// deleted.
		try(Stream<Path> walk = Files.walk(path)) { all = walk.sorted(Comparator.reverseOrder()).toList(); }
		for(Path entry : all) Files.delete(entry);
	}


	/**
	 * Deletes the empty directories under a root; the root itself is kept.
	 *
	 * @param root The root.
	 *
	 * @throws IOException On an I/O problem.
	 */
	static void pruneEmptyDirs(final Path root) throws IOException
	{
		if(!Files.isDirectory(root)) return;
		List<Path> all;
		try(Stream<Path> walk = Files.walk(root))
		{ all = walk.filter(Files::isDirectory).sorted(Comparator.reverseOrder()).toList(); }
		for(Path directory : all)
		{
			if(directory.equals(root)) continue;
			try(Stream<Path> children = Files.list(directory))
			{ if(children.findAny().isEmpty()) Files.delete(directory); }
		}
	}


	/**
	 * Opens the permanent log (appended to), doubled into the output.
	 *
	 * @param updates The updates directory.
	 * @param out     The output.
	 *
	 * @return The log stream.
	 */
	private PrintStream openLog(final File updates, final PrintStream out)
	{
		try
		{
			// Auto-flush writes each line to the file at once, so a killed run still leaves its
			// trace.
			final PrintStream file = new PrintStream(Files.newOutputStream(new File(updates, LOG).toPath(),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND), true, StandardCharsets.UTF_8);
			restrictPermissions(new File(updates, LOG).toPath());
			return new PrintStream(new OutputStream()
			{
				@Override public void write(final int b) throws IOException { file.write(b); out.write(b); }
				@Override public void write(final byte[] b, final int off, final int len) throws IOException
				{ file.write(b, off, len); out.write(b, off, len); }
				@Override public void flush() throws IOException { file.flush(); out.flush(); }
				// Closing closes only the file; out stays open.
				@Override public void close() throws IOException { file.close(); }
			}, true, StandardCharsets.UTF_8);
		}
		catch(final IOException ex)
		{
			out.println("Cannot open the update log in " + updates + ": " + ex);
			return out;
		}
	}


	/**
	 * Adds a line (with a timestamp) to the trace.
	 *
	 * @param line The line.
	 */
	private void logLine(final String line)
	{
		String stamped = Instant.now() + "  " + line;
		logLines.add(stamped);
		logStream.println(stamped);
	}


	/**
	 * Writes the result file and returns the exit code.
	 *
	 * @param rc      The exit code.
	 * @param summary The result line.
	 *
	 * @return The exit code.
	 */
	private int finish(final int rc, final String summary)
	{
		// Logged first, so the "Result:" line is also part of the trace under the summary line.
		logLine("Result: " + summary + " (exit code " + rc + ")");
		File result = new File(new File(installDir, UPDATES), RESULT);
		try
		{
			StringBuilder text = new StringBuilder(summary).append('\n');
			for(String line : logLines) text.append(line).append('\n');
			// The result file is overwritten on each run and holds the last run only.
			Files.writeString(result.toPath(), text.toString(), StandardCharsets.UTF_8);
			restrictPermissions(result.toPath());
		}
		catch(final IOException ex)
		{
			// Written to the log and output only; the exit code is unchanged.
			logLine("WARNING: the result file could not be written: " + result + ": " + ex);
		}
		return rc;
	}
}
