package com.galvedor.server.secrets;

import com.galvedor.ILog;
import com.galvedor.Loggers;
import com.galvedor.RunMode;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropFactory;
import com.galvedor.prop.PushProps;
import com.galvedor.prop.SecretsStores;

import java.io.BufferedOutputStream;
import java.io.Console;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

/**
 * The secrets tool: {@code set}, {@code get}, {@code remove}, {@code list},
 * {@code export}, {@code import} and {@code check}, all against one store file.
 * <p>
 * {@code set} reads the value from standard input, or, when standard input is
 * a terminal, from the console twice; a PKCS#12 identity is only read from
 * standard input. {@code get} refuses to print on a terminal unless
 * {@code --tty} is given, and never prints a PKCS#12 identity on a terminal.
 * The store file is the {@code --store} file, else the file named by
 * {@code -Diizi.secrets.file}, else on Windows the store of the Windows
 * service {@code %ProgramData%\iizi\secrets\iizi-secrets.xml} when that folder
 * exists, else {@code <user.home>/.iizi-secrets/iizi-secrets.xml}.
 */
public final class SecretsTool {

	/** The help and usage text. */
	private static final String USAGE = """
			Usage: iizi-secrets [--store < file>] <command> ...
			  set <key> [--kind string|password|pkcs12]   store the value read from standard input; with
			      [--dbconf <directory>]                  --dbconf the prompt names the database role and URL of
			                                              the dbconf.properties there (a dbconf.<name>/password key)
			  get <key> [--tty]                           print the value; --tty allows a terminal
			  remove <key>                                remove a key (also: rm)
			  list [<context>...]                         list the keys, never a value
			  export < file> [<context>...]                write the entries to a new store file
			  import < file> [<context>...]                merge the entries of another store file
			  check < file> [--context <context>]          list the missing keys of a configuration file
			The store file is --store, else -Diizi.secrets.file, else on Windows the store of the Windows service,
			%ProgramData%\\iizi\\secrets\\iizi-secrets.xml, when that folder exists (bin\\ntservice\\is.bat INSTALL
			creates it for SYSTEM and Administrators: run the tool in an elevated prompt), else
			<user.home>/.iizi-secrets/iizi-secrets.xml.
			A key is <context>/<atom>[/<atom>...], e.g. server.Test2.config/$mail.x/password.
			""";

	/** Exit code: everything was done. */
	public static final int EXIT_OK = 0;

	/** Exit code: a usage error. */
	public static final int EXIT_USAGE = 1;

	/** Exit code: an operation failed. */
	public static final int EXIT_FAILED = 2;

	/** Exit code: a store, key or entry is missing, or CHECK found problems. */
	public static final int EXIT_MISSING = 3;

	/** Exit code: standard output is a terminal, the value is not shown. */
	public static final int EXIT_REFUSED = 4;

	/** The atom of the property that converts a value to and from its element text. */
	private static final Atom VALUE_ATOM = Atom.get("value");

	/** The folders of the Windows-service store under {@code %ProgramData%}. */
	private static final String[] DEFAULT_DIR_NAMES = { "iizi", "secrets" };

	/** The property factory. */
	private final PropFactory propFactory;

	/** The store file used without {@code --store}. */
	private final Path defaultStorePath;

	/** True when the store was named by the Windows-service default. */
	private final boolean windowsService;

	/** Where {@code set} reads a value from when it is no terminal. */
	private final InputStream stdin;

	/** Where {@code get}, {@code list} and {@code check} print. */
	private final OutputStream stdout;

	/** Messages, prompts, usage and refusals. */
	private final PrintStream messages;

	/** True when standard input is a terminal. */
	private final boolean stdinTerminal;

	/** True when standard output is a terminal. */
	private final boolean stdoutTerminal;

	/**
	 * Creates a secrets tool.
	 *
	 * @param propFactory property factory
	 * @param defaultStorePath store file without {@code --store}
	 * @param stdin value input read when it is no terminal
	 * @param stdout program output
	 * @param messages messages, prompts and usage
	 * @param stdinTerminal true when standard input is a terminal
	 * @param stdoutTerminal true when standard output is a terminal
	 */
	public SecretsTool(PropFactory propFactory, Path defaultStorePath, InputStream stdin, OutputStream stdout,
			PrintStream messages, boolean stdinTerminal, boolean stdoutTerminal) {
		// The public constructor never treats the store as the Windows-service default.
		this(propFactory, defaultStorePath, stdin, stdout, messages, stdinTerminal, stdoutTerminal, false);
	}

	/**
	 * Creates a secrets tool.
	 *
	 * @param propFactory property factory
	 * @param defaultStorePath store file without {@code --store}
	 * @param stdin value input read when it is no terminal
	 * @param stdout program output
	 * @param messages messages, prompts and usage
	 * @param stdinTerminal true when standard input is a terminal
	 * @param stdoutTerminal true when standard output is a terminal
	 * @param windowsService true when the store is the Windows-service default
	 */
	SecretsTool(PropFactory propFactory, Path defaultStorePath, InputStream stdin, OutputStream stdout,
			PrintStream messages, boolean stdinTerminal, boolean stdoutTerminal, boolean windowsService) {
		this.propFactory = propFactory;
		this.defaultStorePath = defaultStorePath;
		this.stdin = stdin;
		this.stdout = stdout;
		this.messages = messages;
		this.stdinTerminal = stdinTerminal;
		this.stdoutTerminal = stdoutTerminal;
		this.windowsService = windowsService;
	}

	/**
	 * On Windows, the store of the Windows service when no store file is
	 * named and its folder exists.
	 *
	 * @param storeArg the named store file, null without it
	 * @param osName {@code os.name}
	 * @param programData {@code %ProgramData%}, null without it
	 * @return the store file of the service, else null
	 */
	static Path windowsServiceStore(String storeArg, String osName, String programData) {
		// A blank -Diizi.secrets.file counts as absent.
		if (storeArg != null && !storeArg.isBlank()) {
			return null;
		}
		if (osName == null || !osName.startsWith("Windows") || programData == null || programData.isBlank()) {
			return null;
		}
		final Path directory;
		try {
			// ProgramData "C:\ProgramData" gives C:\ProgramData\iizi\secrets. An unusable path
			// falls back to the user store.
			directory = Path.of(programData.trim(), DEFAULT_DIR_NAMES).toAbsolutePath().normalize();
		}
		catch (InvalidPathException e) {
			return null;
		}
		// only an existing folder names the service store
		return Files.isDirectory(directory) ? directory.resolve("iizi-secrets.xml") : null;
	}

	/**
	 * Command line entry of the secrets tool.
	 *
	 * @param args arguments: options and one command
	 */
	public static void main(String[] args) {
		// values go to standard output, everything else to standard error
		final OutputStream dataOut = new BufferedOutputStream(new FileOutputStream(FileDescriptor.out));
		final PrintStream messages = new PrintStream(new FileOutputStream(FileDescriptor.err), true);
		// Both tests run on the real descriptors before System.out is redirected to standard
		// error.
		final boolean stdinTerminal = isTerminal(0);
		final boolean stdoutTerminal = isTerminal(1);
		// whatever is printed on System.out goes to standard error
		System.setOut(messages);
		int code;
		// Help is recognised here only as the first argument. An empty command line gives
		// EXIT_USAGE, an asked-for help EXIT_OK.
		if (args.length != 0 && !isHelpArg(args[0])) {
			try {
				ILog.setLogLevel(2);
				// Log entries go to standard error, so they never mix with the values written to
				// standard output.
				Loggers.setRedirector(entry -> messages.println("iizi-secrets: ["
						+ Loggers.getLevelString(entry.level) + "] " + entry.msg));
				// outside a server, run in server mode
				if (RunMode.getCurrent() == null) {
					RunMode.setRunMode(RunMode.SERVER);
				}
				final PropFactory propFactory = new PropFactory(1);
				propFactory.loadPropDefinitions();
				final Path winStore = windowsServiceStore(System.getProperty("iizi.secrets.file"),
						System.getProperty("os.name"), System.getenv("ProgramData"));
				// The Windows-service flag is set only when that default was chosen.
				code = new SecretsTool(propFactory, winStore != null ? winStore : SecretsStore.defaultFile(), System.in,
						dataOut, messages, stdinTerminal, stdoutTerminal, winStore != null).run(args);
			}
			catch (Throwable e) {
				// Only the exception class is printed, not its message.
				messages.println("iizi-secrets: failed (" + e.getClass().getName() + ")");
				code = EXIT_FAILED;
			}
		}
		else {
			messages.print(USAGE);
			code = args.length == 0 ? EXIT_USAGE : EXIT_OK;
		}
		// dataOut is buffered and System.exit does not flush it. A failed flush turns even a
		// successful command into EXIT_FAILED.
		try {
			dataOut.flush();
		}
		catch (IOException e) {
			messages.println("iizi-secrets: standard output failed (" + e.getClass().getName() + ")");
			code = EXIT_FAILED;
		}
		System.exit(code);
	}

	/**
	 * Runs the command.
	 *
	 * @param args arguments: options and one command
	 * @return the command result
	 */
	public int run(String... args) {
		String storeArg = null;
		String kindArg = null;
		String contextArg = null;
		String dbconfArg = null;
		boolean tty = false;
		List<String> commandArgs = new ArrayList<>();
		// Options may come before or after the command, and a repeated option keeps its last
		// value. An option value may itself start with "--", but any other argument starting with
		// "--" is a usage error.
		for (int i = 0; i < args.length; i++) {
			switch (args[i]) {
			case "--store", "--kind", "--context", "--dbconf" -> {
				if (i + 1 >= args.length) {
					return usageError(args[i] + " needs a value");
				}
				i++;
				if (args[i - 1].equals("--store")) {
					storeArg = args[i];
				}
				else if (args[i - 1].equals("--kind")) {
					kindArg = args[i];
				}
				else if (args[i - 1].equals("--dbconf")) {
					dbconfArg = args[i];
				}
				else {
					contextArg = args[i];
				}
			}
			case "--tty" -> tty = true;
			default -> {
				if (args[i].startsWith("--")) {
					return usageError("unknown option " + args[i]);
				}
				commandArgs.add(args[i]);
			}
			}
		}
		if (commandArgs.isEmpty()) {
			return usageError("no command");
		}
		// The command is lower-cased with Locale.ROOT, so "SET" and "Set" work under any default
		// locale. "HELP" and "-H" also reach the help test below.
		final String command = commandArgs.get(0).toLowerCase(Locale.ROOT);
		commandArgs = commandArgs.subList(1, commandArgs.size());
		if (isHelpArg(command)) {
			messages.print(USAGE);
			return EXIT_OK;
		}
		final Path defaultStore;
		try {
			defaultStore = storeArg != null ? Path.of(storeArg).toAbsolutePath().normalize() : defaultStorePath;
		}
		catch (InvalidPathException e) {
			return usageError("--store is not a path");
		}
		// Misplaced options are refused before any store is looked at.
		if (kindArg != null && !command.equals("set")) {
			return usageError("--kind belongs to set");
		}
		if (dbconfArg != null && !command.equals("set")) {
			return usageError("--dbconf belongs to set");
		}
		if (contextArg != null && !command.equals("check")) {
			return usageError("--context belongs to check");
		}
		if (tty && !command.equals("get")) {
			return usageError("--tty belongs to get");
		}
		// The readability test covers only the Windows-service default. It gives the elevation
		// hint instead of a bare failure to open.
		if (storeArg == null && windowsService) {
			final Path parent = defaultStore.getParent();
			if (parent != null && !Files.isReadable(parent)) {
				return failure("the secrets store of the Windows service, " + defaultStore
						+ ", is for SYSTEM and Administrators: run iizi-secrets in an elevated command prompt"
						+ " (Run as administrator), or name another store with --store");
			}
			messages.println("iizi-secrets: using the secrets store of the Windows service, " + defaultStore
					+ " (--store names another)");
		}
		try {
			return switch (command) {
			case "set" -> commandArgs.size() == 1
					? setKey(defaultStore, commandArgs.get(0), kindArg, dbconfArg) : usageError("set takes one key");
			case "get" -> commandArgs.size() == 1
					? getKey(defaultStore, commandArgs.get(0), tty) : usageError("get takes one key");
			case "remove", "rm" -> commandArgs.size() == 1
					? removeKey(defaultStore, commandArgs.get(0)) : usageError("remove takes one key");
			case "list" -> listKeys(defaultStore, commandArgs);
			case "export" -> commandArgs.size() >= 1
					? exportStore(defaultStore, toPath(commandArgs.get(0)), commandArgs.subList(1, commandArgs.size()))
					: usageError("export takes a file");
			case "import" -> commandArgs.size() >= 1
					? importStore(defaultStore, toPath(commandArgs.get(0)), commandArgs.subList(1, commandArgs.size()))
					: usageError("import takes a file");
			case "check" -> commandArgs.size() == 1 ? checkConfig(defaultStore, toPath(commandArgs.get(0)),
					contextArg) : usageError("check takes one file");
			default -> usageError("unknown command " + command);
			};
		}
		catch (InvalidPathException e) {
			return usageError("not a path: " + e.getInput());
		}
		finally {
			// The lifecycle is disposed after every command, including usage errors and commands
			// that never opened a store.
			SecretsLifecycle.dispose();
		}
	}

	/**
	 * SET: stores the value read for the key. A new key needs its kind from
	 * {@code --kind}. The value is re-written as the element text of its kind,
	 * so a malformed value is refused before the store is touched.
	 *
	 * @param store store file
	 * @param key key
	 * @param kindName kind name ({@code --kind}), null for an existing key
	 * @param dbconfDir directory of the {@code dbconf.properties}, null without
	 * @return exit code
	 */
	private int setKey(Path store, String key, String kindName, String dbconfDir) {
		if (!checkKey(key)) {
			return EXIT_USAGE;
		}
		SecretsStore.Kind kind = null;
		if (kindName != null) {
			kind = kindOf(kindName);
			if (kind == null) {
				return usageError("--kind is string, password or pkcs12");
			}
		}
		// The store is opened, and its kind looked up, before the value is read. A read-only store
		// or a new key without --kind is reported before the user types a secret.
		final SecretsStore secrets = openStore(store);
		if (secrets == null) {
			return EXIT_FAILED;
		}
		if (secrets.isReadOnly()) {
			return failure("the secrets store " + store + " is read-only");
		}
		if (kind == null) {
			kind = secrets.getKind(key);
			if (kind == null) {
				return usageError("the key " + key + " is new: name its kind with --kind string, password or pkcs12");
			}
		}
		final byte[] raw = readValue(key, kind, dbconfDir);
		if (raw == null) {
			return EXIT_USAGE;
		}
		final String xml;
		try {
			xml = formatValue(kind, raw);
		}
		finally {
			// The raw bytes are wiped even when formatValue throws; the element text built from
			// them is kept.
			Arrays.fill(raw, (byte) 0);
		}
		if (xml == null) {
			return failure("the value read for " + key + " is not a " + kind + " value");
		}
		try {
			secrets.put(key, xml, kind);
		}
		catch (IllegalArgumentException | IllegalStateException e) {
			return failure(e.getMessage());
		}
		// A false flush means the write failed. Its cause has already been printed on the messages
		// stream.
		if (!secrets.flush()) {
			return failure("the secrets store " + store + " was not written (see above)");
		}
		messages.println("iizi-secrets: stored " + key + " (" + kind + ") in " + store);
		return EXIT_OK;
	}

	/**
	 * GET: prints the key's value. Standard output on a terminal needs
	 * {@code --tty}, a PKCS#12 identity is never printed on a terminal.
	 *
	 * @param store store file
	 * @param key key
	 * @param tty allows a terminal
	 * @return exit code
	 */
	private int getKey(Path store, String key, boolean tty) {
		if (!checkKey(key)) {
			return EXIT_USAGE;
		}
		// The terminal refusal comes before any store lookup. On a terminal without --tty, even a
		// missing store or key gives EXIT_REFUSED.
		if (stdoutTerminal && !tty) {
			return refused("standard output is a terminal: redirect it, or give --tty to print " + key
					+ " on the screen");
		}
		// The existence test lets GET report an absent file as EXIT_MISSING instead of passing it
		// to openStore.
		if (!Files.exists(store)) {
			return missing("no secrets store " + store);
		}
		final SecretsStore secrets = openStore(store);
		if (secrets == null) {
			return EXIT_FAILED;
		}
		final SecretsStore.Kind kind = secrets.getKind(key);
		final String xml = secrets.get(key);
		if (kind == null || xml == null) {
			return missing("no key " + key + " in " + store);
		}
		// --tty does not lift this refusal; a PKCS#12 identity reaches standard output only when
		// it is redirected.
		if (kind == SecretsStore.Kind.PKCS12 && stdoutTerminal) {
			return refused("the value of " + key
					+ " is a PKCS#12 identity: redirect standard output to a file");
		}
		final byte[] value = parseValue(kind, xml);
		if (value == null) {
			return failure("the entry of " + key + " is not a " + kind + " value");
		}
		try {
			stdout.write(value);
			// The line end is added only on a terminal. Redirected output holds exactly the value
			// bytes.
			if (stdoutTerminal) {
				stdout.write(System.lineSeparator().getBytes(StandardCharsets.UTF_8));
			}
			stdout.flush();
		}
		catch (IOException e) {
			return failure("standard output failed (" + e.getClass().getName() + ")");
		}
		finally {
			// parseValue hands out a copy, so wiping it leaves the prop's own array untouched.
			Arrays.fill(value, (byte) 0);
		}
		return EXIT_OK;
	}

	/**
	 * REMOVE: drops the key, an unknown key is reported.
	 *
	 * @param store store file
	 * @param key key
	 * @return exit code
	 */
	private int removeKey(Path store, String key) {
		if (!checkKey(key)) {
			return EXIT_USAGE;
		}
		if (!Files.exists(store)) {
			return missing("no secrets store " + store);
		}
		final SecretsStore secrets = openStore(store);
		if (secrets == null) {
			return EXIT_FAILED;
		}
		// An unknown key gives EXIT_MISSING, and the store is not flushed.
		if (secrets.getKind(key) == null) {
			return missing("no key " + key + " in " + store);
		}
		try {
			secrets.remove(key);
		}
		catch (IllegalArgumentException | IllegalStateException e) {
			return failure(e.getMessage());
		}
		if (!secrets.flush()) {
			return failure("the secrets store " + store + " was not written (see above)");
		}
		messages.println("iizi-secrets: removed " + key + " from " + store);
		return EXIT_OK;
	}

	/**
	 * LIST: the keys on standard output, all of them or those inside one of
	 * the contexts; never a value.
	 *
	 * @param store store file
	 * @param contexts contexts of interest, empty for all of them
	 * @return exit code
	 */
	private int listKeys(Path store, List<String> contexts) {
		// LIST on an absent store reports it but still returns EXIT_OK, unlike GET and REMOVE.
		if (!Files.exists(store)) {
			messages.println("iizi-secrets: no secrets store " + store);
			return EXIT_OK;
		}
		final SecretsStore secrets = openStore(store);
		if (secrets == null) {
			return EXIT_FAILED;
		}
		final StringBuilder out = new StringBuilder();
		for (String key : secrets.keys()) {
			if (matchesContext(key, contexts)) {
				out.append(key).append(System.lineSeparator());
			}
		}
		return writeStdout(out.toString());
	}

	/**
	 * EXPORT: writes the entries inside the contexts to a new store file. The
	 * target must not exist.
	 *
	 * @param store store file
	 * @param exportFile file written, created
	 * @param contexts contexts of interest, empty for all of them
	 * @return exit code
	 */
	private int exportStore(Path store, Path exportFile, List<String> contexts) {
		// An existing export file is refused before the source is opened, so export never merges
		// into or overwrites a file.
		if (Files.exists(exportFile)) {
			return failure("the export file " + exportFile + " exists: name a new file");
		}
		if (!Files.exists(store)) {
			return missing("no secrets store " + store);
		}
		final SecretsStore source = openStore(store);
		if (source == null) {
			return EXIT_FAILED;
		}
		final SecretsStore export;
		try {
			export = SecretsStore.open(exportFile, propFactory, 60000L, false);
		}
		catch (IOException e) {
			return failure("the export file " + exportFile + " cannot be created (" + e.getMessage() + ")");
		}
		try {
			final int count = copyEntries(source, export, contexts);
			// When no entry matched, the result is EXIT_MISSING and flush is not called.
			if (count == 0) {
				return missing("no entry to export from " + store);
			}
			if (!export.flush()) {
				return failure("the export file " + exportFile + " was not written (see above)");
			}
			messages.println("iizi-secrets: exported " + count + " entr" + (count == 1 ? "y" : "ies") + " to "
					+ exportFile);
			return EXIT_OK;
		}
		catch (IllegalArgumentException | IllegalStateException e) {
			return failure(e.getMessage());
		}
		finally {
			export.dispose();
		}
	}

	/**
	 * IMPORT: merges the entries of another store file into the store,
	 * overwriting key by key; {@code contexts} restricts the import.
	 *
	 * @param store store file
	 * @param importFile store file read
	 * @param contexts contexts of interest, empty for all of them
	 * @return exit code
	 */
	private int importStore(Path store, Path importFile, List<String> contexts) {
		if (!Files.isRegularFile(importFile)) {
			return failure("no store file " + importFile + " to import");
		}
		final boolean sameFile;
		try {
			// isSameFile is asked only when the store exists. An absent store cannot be the import
			// file, and the check cannot fail on it.
			sameFile = Files.exists(store) && Files.isSameFile(store, importFile);
		}
		catch (IOException e) {
			return failure("the import file " + importFile + " cannot be compared with the store ("
					+ e.getClass().getName() + ")");
		}
		if (sameFile) {
			return usageError("the import file is the store itself");
		}
		final SecretsStore source;
		try {
			source = SecretsStore.open(importFile, propFactory, 60000L, false);
		}
		catch (IOException e) {
			return failure("the import file " + importFile + " cannot be read (" + e.getMessage() + ")");
		}
		try {
			final SecretsStore target = openStore(store);
			if (target == null) {
				return EXIT_FAILED;
			}
			if (target.isReadOnly()) {
				return failure("the secrets store " + store + " is read-only");
			}
			// put overwrites keys the target already holds. Keys found only in the target stay.
			final int count = copyEntries(source, target, contexts);
			if (count == 0) {
				return missing("no entry to import from " + importFile);
			}
			if (!target.flush()) {
				return failure("the secrets store " + store + " was not written (see above)");
			}
			messages.println("iizi-secrets: imported " + count + " entr" + (count == 1 ? "y" : "ies") + " from "
					+ importFile + " into " + store);
			return EXIT_OK;
		}
		catch (IllegalArgumentException | IllegalStateException e) {
			return failure(e.getMessage());
		}
		finally {
			// Only the import store is disposed here; the target came from openStore and is
			// disposed in run.
			source.dispose();
		}
	}

	/**
	 * CHECK: loads the configuration file, walks its property tree and lists
	 * the keys of its secret-marked members that the store does not hold, one
	 * per line on standard output. A member without key or with a kind that
	 * differs from the stored one is reported as a problem.
	 *
	 * @param store store file
	 * @param configFile configuration file checked
	 * @param context secrets context set on push properties without one, null
	 *            without
	 * @return exit code
	 */
	private int checkConfig(Path store, Path configFile, String context) {
		if (!Files.isRegularFile(configFile)) {
			return failure("no file " + configFile);
		}
		// without a store, every key is reported missing
		SecretsStore secrets = null;
		if (Files.exists(store)) {
			secrets = openStore(store);
			if (secrets == null) {
				return EXIT_FAILED;
			}
		}
		else {
			messages.println("iizi-secrets: no secrets store " + store + ": every key is missing");
		}
		final PropCnr tree;
		try (InputStream in = Files.newInputStream(configFile)) {
			tree = propFactory.loadPropTree(null, configFile.getFileName().toString(), in, false);
		}
		catch (IOException e) {
			return failure("the file " + configFile + " cannot be read (" + e.getClass().getName() + ": "
					+ e.getMessage() + ")");
		}
		catch (PropException | RuntimeException e) {
			return failure("the file " + configFile + " cannot be loaded (" + e.getClass().getName() + ")");
		}
		if (tree == null) {
			return failure("the file " + configFile + " holds no property tree");
		}
		final List<GProp<?>> secrets2 = new ArrayList<>();
		collectSecrets(tree, secrets2, context);
		// Two members with the same key are listed once, in the order first met.
		final Set<String> missing = new LinkedHashSet<>();
		int issues = 0;
		for (GProp<?> prop : secrets2) {
			final String key = SecretsStores.keyOf(prop);
			if (key == null) {
				messages.println("iizi-secrets: the secret-marked member " + keyPath(prop, tree)
						+ " has no secrets context"
						+ (isUnderPushProps(prop) ? " (give the application's with --context app.<App ID>)" : ""));
				issues++;
				continue;
			}
			// Without a store, every key falls into missing and no kind is compared.
			final SecretsStore.Kind stored = secrets != null ? secrets.getKind(key) : null;
			if (stored == null) {
				missing.add(key);
				continue;
			}
			final SecretsStore.Kind declared = SecretsStore.Kind.of(prop);
			// A member with no declared kind is never reported as a mismatch.
			if (declared != null && declared != stored) {
				messages.println("iizi-secrets: the key " + key + " is a " + stored + " entry, its member "
						+ keyPath(prop, tree) + " a " + declared + ": set it again with --kind "
						+ declared.name().toLowerCase(Locale.ROOT));
				issues++;
			}
		}
		final StringBuilder out = new StringBuilder();
		for (String key : missing) {
			out.append(key).append(System.lineSeparator());
		}
		// The missing keys go to standard output and the counts to the messages stream. A write
		// failure returns its own code and skips the summary.
		final int code = writeStdout(out.toString());
		if (code != EXIT_OK) {
			return code;
		}
		messages.println("iizi-secrets: " + configFile + ": " + secrets2.size() + " secret-marked member(s), "
				+ missing.size() + " missing key(s), " + issues + " other problem(s)");
		// Any missing key or other problem gives EXIT_MISSING, so a script can test CHECK by its
		// exit code.
		return missing.isEmpty() && issues == 0 ? EXIT_OK : EXIT_MISSING;
	}

	/**
	 * Opens a store through {@link SecretsLifecycle}, with a message when it
	 * cannot be opened.
	 *
	 * @param storePath store file
	 * @return opened store, null when the file cannot be opened
	 */
	private SecretsStore openStore(Path storePath) {
		final SecretsStore store = SecretsLifecycle.openServerStore(storePath, propFactory, 60000L, false);
		if (store == null) {
			messages.println("iizi-secrets: the secrets store " + storePath + " cannot be opened");
		}
		return store;
	}

	/**
	 * Copies the entries inside the contexts from one store into another.
	 *
	 * @param source store read
	 * @param target store written
	 * @param contexts contexts of interest, empty for all of them
	 * @return number of entries copied
	 */
	private static int copyEntries(SecretsStore source, SecretsStore target, List<String> contexts) {
		int count = 0;
		for (String key : source.keys()) {
			if (!matchesContext(key, contexts)) {
				continue;
			}
			final SecretsStore.Kind kind = source.getKind(key);
			final String xml = source.get(key);
			// Entries without a kind or element text are skipped and not counted, so the count can
			// be lower than the number of keys.
			if (kind == null || xml == null) {
				continue;
			}
			target.put(key, xml, kind);
			count++;
		}
		return count;
	}

	/**
	 * Reads the value of {@code set} for one key: from the console twice when
	 * standard input is a terminal, else all of standard input.
	 *
	 * @param key key of the value
	 * @param kind kind of the value
	 * @param dbconfDir directory of the {@code dbconf.properties}, null without
	 * @return raw value bytes, null without a valid value
	 */
	private byte[] readValue(String key, SecretsStore.Kind kind, String dbconfDir) {
		if (!stdinTerminal) {
			final byte[] raw;
			try {
				raw = stdin.readAllBytes();
			}
			catch (IOException e) {
				usageError("standard input failed (" + e.getClass().getName() + ")");
				return null;
			}
			// one trailing \n or \r\n is dropped from a text value; a PKCS#12
			// identity keeps all its bytes
			int end = raw.length;
			// Only one line end is dropped. "s3cret\r\n" stores the 6 bytes "s3cret", "abc\n\n"
			// stores "abc\n", and a lone trailing "\r" is kept. PKCS#12 bytes are binary, so none
			// of them are dropped.
			if (kind != SecretsStore.Kind.PKCS12 && end > 0 && raw[end - 1] == '\n') {
				end--;
				if (end > 0 && raw[end - 1] == '\r') {
					end--;
				}
			}
			// A value that is empty, or only "\n" or "\r\n", is refused. The buffer is wiped
			// before returning.
			if (end == 0) {
				Arrays.fill(raw, (byte) 0);
				usageError("an empty value for " + key + " (use remove to remove a key)");
				return null;
			}
			// When nothing was trimmed, raw itself is returned and the caller wipes it. Otherwise
			// the copy is returned and the longer original is wiped here.
			if (end == raw.length) {
				return raw;
			}
			final byte[] trimmed = Arrays.copyOf(raw, end);
			Arrays.fill(raw, (byte) 0);
			return trimmed;
		}
		if (kind == SecretsStore.Kind.PKCS12) {
			usageError("a PKCS#12 identity is read from a file: iizi-secrets set " + key
					+ " --kind pkcs12 < identity.p12");
			return null;
		}
		return readConsoleValue(key, dbconfDir);
	}

	/**
	 * What the console prompt names behind the key: a database password (with
	 * the role and URL of the {@code dbconf.properties} that {@code --dbconf}
	 * names), a {@code $mail} password, the VAPID private key, or else the
	 * member behind the key.
	 *
	 * @param key key of the value
	 * @param dbconfDir directory of the {@code dbconf.properties}, null without
	 * @return the description of the key
	 */
	static String describeKey(String key, String dbconfDir) {
		// The context runs up to the first slash. "dbconf.main/password" gives context
		// "dbconf.main" and member "password". A key with no slash, or one starting with "/", has
		// an empty member.
		final int slash = key.indexOf('/');
		final String context = slash > 0 ? key.substring(0, slash) : key;
		final String member = slash > 0 ? key.substring(slash + 1) : "";
		if (context.startsWith("dbconf.") && member.equals("password")) {
			if (dbconfDir == null) {
				return "a database password: give --dbconf <directory> of the dbconf.properties naming it"
						+ " as passwordSecret to see its database role and URL";
			}
			final Path file;
			try {
				file = Path.of(dbconfDir).resolve("dbconf.properties");
			}
			catch (InvalidPathException e) {
				return "a database password; --dbconf " + dbconfDir + " is not a path";
			}
			if (!Files.isRegularFile(file)) {
				return "a database password; " + file + " does not exist";
			}
			final Properties props = new Properties();
			try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
				props.load(in);
			}
			catch (IOException | IllegalArgumentException e) {
				return "a database password; " + file + " cannot be read (" + e.getClass().getName() + ")";
			}
			final String username = props.getProperty("username", "").trim();
			final String url = props.getProperty("url", "").trim();
			final String behind = props.getProperty("passwordSecret", "").trim();
			final String role = "the password of database role " + (username.isEmpty() ? "(no username in the file)"
					: username) + " for " + (url.isEmpty() ? "(no url in the file)" : url);
			// A passwordSecret naming another key still shows the role and URL, followed by the
			// mismatch. The prompt goes on either way.
			if (!behind.equals(key)) {
				return role + " - but " + file + " names "
						+ (behind.isEmpty() ? "no passwordSecret" : "the key " + behind) + ", not " + key;
			}
			return role;
		}
		if (member.startsWith("$mail") && member.endsWith("/password")) {
			// "server.Test2.config/$mail.x/password" is described as "the password of the mail
			// sender $mail.x of server.Test2.config".
			return "the password of the mail sender " + member.substring(0, member.length() - "/password".length())
					+ " of " + context;
		}
		if (member.equals("$push/VPrivKey") && context.startsWith("app.")) {
			return "the VAPID private key of the web push of application " + context.substring("app.".length());
		}
		if (member.isEmpty()) {
			return "a key without a member: not of a configuration";
		}
		return "the member " + member + " of the secrets context " + context;
	}

	/**
	 * Reads the two console replies of one value and compares them; the char
	 * arrays are wiped after use.
	 *
	 * @param key key of the value
	 * @param dbconfDir directory of the {@code dbconf.properties}, null without
	 * @return raw value bytes, null without a valid value
	 */
	private byte[] readConsoleValue(String key, String dbconfDir) {
		final Console console = System.console();
		if (console == null) {
			usageError("no console to read the value of " + key + " from: pipe it into standard input");
			return null;
		}
		final char[] first = console.readPassword("Value of %s (%s): ", key, describeKey(key, dbconfDir));
		// The second prompt is skipped when the first read returned null at end of input. The
		// check below then reports "no value read".
		final char[] second = first != null ? console.readPassword("Again: ") : null;
		try {
			if (first == null || second == null) {
				usageError("no value read");
				return null;
			}
			if (!Arrays.equals(first, second)) {
				usageError("the two values differ");
				return null;
			}
			// Equality is tested before emptiness, so two differing replies are reported as
			// differing even when one of them is empty.
			if (first.length == 0) {
				usageError("an empty value for " + key + " (use remove to remove a key)");
				return null;
			}
			return new String(first).getBytes(StandardCharsets.UTF_8);
		}
		finally {
			if (first != null) {
				Arrays.fill(first, '\0');
			}
			if (second != null) {
				Arrays.fill(second, '\0');
			}
		}
	}

	/**
	 * Re-writes a raw value as the element text of its kind: a malformed
	 * value is refused here, before the store is touched.
	 *
	 * @param kind kind of the value
	 * @param raw raw value bytes, not wiped
	 * @return element text, null without a valid value
	 */
	private static String formatValue(SecretsStore.Kind kind, byte[] raw) {
		try {
			final GProp prop = kind.newProp(VALUE_ATOM);
			// The PKCS#12 bytes are cloned, so the prop holds its own array, apart from the raw
			// buffer that setKey wipes.
			final Object value = kind == SecretsStore.Kind.PKCS12 ? raw.clone()
					: new String(raw, StandardCharsets.UTF_8);
			prop.setPropValue(value);
			return prop.toElementString(value);
		}
		catch (PropException | RuntimeException e) {
			return null;
		}
	}

	/**
	 * Extracts the raw value from an element text, for GET.
	 *
	 * @param kind kind of the value
	 * @param xml element text
	 * @return raw value bytes, null without a valid value
	 */
	private static byte[] parseValue(SecretsStore.Kind kind, String xml) {
		try {
			final Object value = kind.newProp(VALUE_ATOM).fromElementString(xml);
			if (value instanceof byte[] bytes) {
				return bytes.clone();
			}
			if (value instanceof String text) {
				return text.getBytes(StandardCharsets.UTF_8);
			}
			// A value that is neither bytes nor text is treated as unreadable and GET fails.
			return null;
		}
		catch (PropException | RuntimeException e) {
			return null;
		}
	}

	/**
	 * Collects the secret-marked members of a property tree, recursively;
	 * push properties without a secrets context get the given one.
	 *
	 * @param cnr property container walked
	 * @param secrets collected members
	 * @param pushContext secrets context for push properties, null when unknown
	 */
	private static void collectSecrets(PropCnr cnr, List<GProp<?>> secrets, String pushContext) {
		// The context is set before the children are walked, so SecretsStores.keyOf sees it later
		// in checkConfig. The loaded tree is changed, and a PushProps that already has a context
		// keeps it.
		if (pushContext != null && cnr instanceof PushProps push && push.getSecretsContext() == null) {
			push.setSecretsContext(pushContext);
		}
		final GProp<?>[] props = cnr.getProps();
		if (props == null) {
			return;
		}
		for (GProp<?> prop : props) {
			if (prop == null) {
				continue;
			}
			// A secret-marked container is both collected and walked, so its own secret members
			// are collected as well.
			if (prop.isPropSecret()) {
				secrets.add(prop);
			}
			if (prop instanceof PropCnr child) {
				collectSecrets(child, secrets, pushContext);
			}
		}
	}

	/**
	 * True when the prop lies under a PushProps container.
	 *
	 * @param prop GProp tested
	 * @return true when the prop lies under a PushProps container.
	 */
	private static boolean isUnderPushProps(GProp<?> prop) {
		PropCnr parent = prop.getParent();
		while (parent != null) {
			if (parent instanceof PushProps) {
				return true;
			}
			parent = parent.getParent();
		}
		return false;
	}

	/**
	 * Slash-separated atom path of a prop inside the tree, for the messages.
	 *
	 * @param prop GProp of interest
	 * @param tree root of the tree
	 * @return atom path of the prop, its name when it has none.
	 */
	private static String keyPath(GProp<?> prop, PropCnr tree) {
		// A null path happens when the prop is not reachable from tree; its name is used then.
		final Atom[] atomPath = prop.getAtomPath(tree);
		if (atomPath == null) {
			return prop.getPropName();
		}
		final StringBuilder out = new StringBuilder();
		for (Atom atom : atomPath) {
			if (out.length() > 0) {
				out.append("/");
			}
			out.append(atom.getAtomName());
		}
		return out.toString();
	}

	/**
	 * True when the key lies inside one of the contexts, or when no context
	 * was asked.
	 *
	 * @param key key tested
	 * @param contexts contexts of interest
	 * @return true when the key lies inside one of the contexts, or when no context
	 * was asked.
	 */
	private static boolean matchesContext(String key, List<String> contexts) {
		if (contexts.isEmpty()) {
			return true;
		}
		for (String context : contexts) {
			// The "/" is appended, so the context "app.A" matches "app.A/x" but not "app.AB/x". It
			// also does not match the bare key "app.A".
			if (key.startsWith(context + "/")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks a key of the command line, with a message when it is no key.
	 *
	 * @param key key of the command line
	 * @return true when the key is legal
	 */
	private boolean checkKey(String key) {
		try {
			SecretsStore.checkKey(key);
			return true;
		}
		catch (IllegalArgumentException e) {
			usageError(e.getMessage());
			return false;
		}
	}

	/**
	 * Kind name as written on the command line.
	 *
	 * @param name kind name, case insensitive
	 * @return kind, null for an unknown name
	 */
	private static SecretsStore.Kind kindOf(String name) {
		for (SecretsStore.Kind kind : SecretsStore.Kind.values()) {
			// The match is case-insensitive against the enum constant names, so "pkcs12" gives
			// PKCS12.
			if (kind.name().equalsIgnoreCase(name)) {
				return kind;
			}
		}
		return null;
	}

	/**
	 * Command line path, normalized absolute.
	 *
	 * @param arg path as written
	 * @return absolute normalized path
	 */
	private static Path toPath(String arg) {
		// A relative path resolves against the current working directory.
		return Paths.get(arg).toAbsolutePath().normalize();
	}

	/**
	 * True when the argument asks for the usage.
	 *
	 * @param arg command line argument
	 * @return true when the argument asks for the usage.
	 */
	private static boolean isHelpArg(String arg) {
		// The comparison is exact and case-sensitive; run lower-cases the command before it asks.
		return arg.equals("help") || arg.equals("-h") || arg.equals("--help") || arg.equals("-?")
				|| arg.equals("/?");
	}

	/**
	 * Writes a text block on the program output.
	 *
	 * @param text block written as it is
	 * @return {@link #EXIT_OK}, or the failure report
	 */
	private int writeStdout(String text) {
		try {
			stdout.write(text.getBytes(StandardCharsets.UTF_8));
			stdout.flush();
			return EXIT_OK;
		}
		catch (IOException e) {
			return failure("standard output failed (" + e.getClass().getName() + ")");
		}
	}

	/**
	 * Reports a usage error.
	 *
	 * @param message error
	 * @return {@link #EXIT_USAGE}
	 */
	private int usageError(String message) {
		messages.println("iizi-secrets: " + message);
		// Every usage error also prints the full usage text.
		messages.print(USAGE);
		return EXIT_USAGE;
	}

	/**
	 * Reports an operation failure.
	 *
	 * @param message failure
	 * @return {@link #EXIT_FAILED}
	 */
	private int failure(String message) {
		messages.println("iizi-secrets: " + message);
		return EXIT_FAILED;
	}

	/**
	 * Reports a missing store, key or entry.
	 *
	 * @param message report
	 * @return {@link #EXIT_MISSING}
	 */
	private int missing(String message) {
		messages.println("iizi-secrets: " + message);
		return EXIT_MISSING;
	}

	/**
	 * Reports a refusal.
	 *
	 * @param message refusal
	 * @return {@link #EXIT_REFUSED}
	 */
	private int refused(String message) {
		messages.println("iizi-secrets: " + message);
		return EXIT_REFUSED;
	}

	/**
	 * True when the descriptor is a terminal: the console mode on Windows,
	 * libc {@code isatty} elsewhere, {@code System.console} on any failure of
	 * the calls.
	 *
	 * @param fd 0 for standard input, 1 for standard output
	 * @return true when the descriptor is a terminal
	 */
	static boolean isTerminal(int fd) {
		try {
			final Linker linker = Linker.nativeLinker();
			if (System.getProperty("os.name", "").startsWith("Windows")) {
				// The confined arena bounds the kernel32 lookup and the mode buffer to this call;
				// both are released on return.
				try (Arena arena = Arena.ofConfined()) {
					final SymbolLookup kernel = SymbolLookup.libraryLookup("kernel32", arena);
					final MethodHandle getStdHandle = linker.downcallHandle(
							kernel.find("GetStdHandle").orElseThrow(),
							FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.JAVA_INT));
					final MethodHandle getConsoleMode = linker.downcallHandle(
							kernel.find("GetConsoleMode").orElseThrow(),
							FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS));
					// -10 is STD_INPUT_HANDLE, -11 STD_OUTPUT_HANDLE
					final MemorySegment handle = (MemorySegment) getStdHandle
							.invokeExact(fd == 0 ? -10 : -11);
					final MemorySegment mode = arena.allocate(ValueLayout.JAVA_INT);
					// GetConsoleMode returns nonzero only for a console handle, so a handle
					// redirected to a file or pipe counts as no terminal. The mode it writes into
					// the segment is not used.
					return (int) getConsoleMode.invokeExact(handle, mode) != 0;
				}
			}
			final MethodHandle isatty = linker.downcallHandle(
					linker.defaultLookup().find("isatty").orElseThrow(),
					FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.JAVA_INT));
			return (int) isatty.invokeExact(fd) != 0;
		}
		catch (Throwable e) {
			// Any failure of the native calls lands here, including a missing symbol or native
			// access being denied. System.console gives one answer for the process, so in this
			// fallback fd 0 and fd 1 always get the same result.
			final Console console = System.console();
			return console != null && console.isTerminal();
		}
	}
}
