package com.galvedor.server.push.engine.http;

import com.galvedor.ILog;
import com.galvedor.push.IPushUserRegistry;
import com.galvedor.push.PushKeyFiles;
import com.galvedor.server.push.engine.PushServerSection;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;

/**
 * The push credentials file: the users of the push API besides the server's own, the push
 * privileges of the server's groups, and the server's own push settings.
 * <p>
 * The system property {@value #PROPERTY} or the environment variable {@value #ENVIRONMENT} names
 * the file; without one there are no push users. Its owner alone may access it, since it holds
 * passwords. It is an INI text: each {@code [user <name>]} section gives a {@code password}, the
 * {@code privileges} (send, query, subscribe, admin), the {@code groups} whose privileges the user
 * has too, and optionally the {@code uid} of a server user the user acts as; the {@code [groups]}
 * section maps group names to privileges; the {@code [server]} section holds the server's VAPID
 * pair or key file, subject and Firebase settings (see {@link PushServerSection}). The file is
 * read again when it changes.
 */
public final class PushCredentials implements IPushUserRegistry, AutoCloseable {

	/** The system property with the file's path. */
	public static final String PROPERTY = "push.credentials";

	/** The environment variable with the file's path. */
	public static final String ENVIRONMENT = "PUSH_CREDENTIALS";

	/** A user of the file. */
	private record User(String name, String password, long uid, Set<PushPrivilege> privileges, List<String> groups) {
	}

	/** The content of the file. */
	private record Content(Map<String, User> users, Map<String, Set<PushPrivilege>> groups, Map<String, String> server) {
	}

	private static final Content NONE = new Content(Map.of(), Map.of(), Map.of());

	private final Path file;
	private final PushKeyFiles keyFiles;
	private final PushKeyFiles.VapidStorage vapidStorage;
	private volatile Content content = NONE;
	private volatile boolean closed;

	PushCredentials(Path file, PushKeyFiles keyFiles, PushKeyFiles.VapidStorage vapidStorage) {
		this.file = file;
		this.keyFiles = keyFiles;
		this.vapidStorage = vapidStorage;
		if (file != null)
			load();
	}

	/**
	 * The credentials of the file the configuration names.
	 *
	 * @param vapidStorage reads a VAPID key file the {@code [server]} section names; null when
	 *            none can be read
	 */
	public static PushCredentials fromConfiguration(PushKeyFiles keyFiles, PushKeyFiles.VapidStorage vapidStorage) {
		return new PushCredentials(configuredPath(System::getProperty, System::getenv), keyFiles, vapidStorage);
	}

	/**
	 * The file's path: the system property wins over the environment variable.
	 *
	 * @return the path, or null when none or an invalid one is configured
	 */
	static Path configuredPath(UnaryOperator<String> property, UnaryOperator<String> environment) {
		String path = property.apply(PROPERTY);
		if (path == null || path.isBlank())
			path = environment.apply(ENVIRONMENT);
		if (path == null || path.isBlank())
			return null;
		try {
			return Path.of(path.strip()).toAbsolutePath().normalize();
		} catch (InvalidPathException e) {
			ILog.SEVERE(PushCredentials.class, "The push credentials file path is not valid; there are no push users: " + e.getMessage());
			return null;
		}
	}

	/** The key files the server section's references are read through. */
	public PushKeyFiles getKeyFiles() {
		return keyFiles;
	}

	/** The file, or null when none is configured. */
	public Path getFile() {
		return file;
	}

	/**
	 * Follows the changes of the file.
	 */
	public void start(PushKeyFiles.Watch watch) {
		if (file == null || watch == null)
			return;
		try {
			watch.watch(file, () -> {
				if (!closed)
					load();
			});
		} catch (IOException e) {
			ILog.WARNING(getClass(), "The push credentials file " + file + " cannot be watched; a change is seen only after a restart: "
					+ e.getMessage());
		}
	}

	/** Stops following the changes of the file. */
	@Override
	public void close() {
		closed = true;
	}

	/**
	 * Reads the file; a file that cannot be used leaves no push users and no server section.
	 */
	void load() {
		final String Refusal = !Files.isRegularFile(file) ? "does not exist or is not a file" : PushKeyFiles.posixRefusal(file);
		if (Refusal != null) {
			ILog.SEVERE(getClass(), "The push credentials file " + file + " " + Refusal + "; there are no push users");
			content = NONE;
			return;
		}
		final List<String> Lines;
		try {
			Lines = Files.readAllLines(file, StandardCharsets.UTF_8);
		} catch (IOException e) {
			ILog.SEVERE(getClass(), "The push credentials file " + file + " cannot be read (" + e.getClass().getSimpleName()
					+ "); there are no push users");
			content = NONE;
			return;
		}
		content = parse(Lines);
		ILog.INFO(getClass(), "Push credentials read from " + file + ": " + content.users().size() + " user(s), "
				+ content.groups().size() + " group mapping(s)" + (content.server().isEmpty() ? "" : ", a [server] section"));
	}

	/** Parses the INI text; unknown sections and keys are ignored with a warning. */
	static Content parse(List<String> lines) {
		final Map<String, Map<String, String>> Sections = new LinkedHashMap<>();
		Map<String, String> section = null;
		for (String line : lines) {
			line = line.strip();
			if (line.isEmpty() || line.startsWith("#") || line.startsWith(";"))
				continue;
			if (line.startsWith("[") && line.endsWith("]")) {
				section = Sections.computeIfAbsent(line.substring(1, line.length() - 1).strip(), k -> new LinkedHashMap<>());
				continue;
			}
			final int Equals = line.indexOf('=');
			if (section == null || Equals <= 0) {
				ILog.WARNING(PushCredentials.class, "Push credentials: line ignored, it is no key = value in a section");
				continue;
			}
			section.put(line.substring(0, Equals).strip(), line.substring(Equals + 1).strip());
		}
		final Map<String, User> Users = new HashMap<>();
		final Map<String, Set<PushPrivilege>> Groups = new HashMap<>();
		Map<String, String> server = Map.of();
		for (Map.Entry<String, Map<String, String>> entry : Sections.entrySet()) {
			final String Name = entry.getKey();
			final Map<String, String> Values = entry.getValue();
			if (Name.equalsIgnoreCase("server"))
				server = Values;
			else if (Name.equalsIgnoreCase("groups"))
				Values.forEach((group, privileges) -> Groups.put(group.toLowerCase(Locale.ENGLISH), privileges(privileges)));
			else if (Name.regionMatches(true, 0, "user ", 0, 5)) {
				final String UserName = Name.substring(5).strip();
				long uid = -1;
				try {
					uid = Long.parseLong(Values.getOrDefault("uid", "-1"));
				} catch (NumberFormatException e) {
					ILog.WARNING(PushCredentials.class, "Push credentials: the uid of user '" + UserName + "' is no number");
				}
				final List<String> UserGroups = Values.containsKey("groups")
						? List.of(Values.get("groups").toLowerCase(Locale.ENGLISH).split("\\s*,\\s*")) : List.of();
				Users.put(UserName.toLowerCase(Locale.ENGLISH), new User(UserName, Values.get("password"), uid,
						privileges(Values.getOrDefault("privileges", "")), UserGroups));
			} else
				ILog.WARNING(PushCredentials.class, "Push credentials: section [" + Name + "] ignored");
		}
		return new Content(Users, Groups, server);
	}

	private static Set<PushPrivilege> privileges(String list) {
		final Set<PushPrivilege> Privileges = EnumSet.noneOf(PushPrivilege.class);
		for (String name : list.split(",")) {
			if (name.isBlank())
				continue;
			final PushPrivilege Privilege = PushPrivilege.parse(name);
			if (Privilege != null)
				Privileges.add(Privilege);
			else
				ILog.WARNING(PushCredentials.class, "Push credentials: unknown privilege '" + name.strip() + "' ignored");
		}
		return Privileges;
	}

	/**
	 * Authenticates a user of the file.
	 *
	 * @return the user, or null when the file has no user of the name
	 * @throws PushError when the password is wrong
	 */
	public PushHttpHandler.AuthUser authenticate(String userName, String password, boolean developmentMode) throws PushError {
		final User User = content.users().get(userName.toLowerCase(Locale.ENGLISH));
		if (User == null)
			return null;
		// compared in constant time; a user without password never signs in
		if (User.password() == null || User.password().isEmpty() || !MessageDigest
				.isEqual(User.password().getBytes(StandardCharsets.UTF_8), password.getBytes(StandardCharsets.UTF_8)))
			throw PushError.unauthenticated("user name or password is wrong");
		final Set<PushPrivilege> Privileges = EnumSet.noneOf(PushPrivilege.class);
		Privileges.addAll(User.privileges());
		Privileges.addAll(privilegesOfGroups(User.groups(), developmentMode));
		return new PushHttpHandler.AuthUser(User.uid(), User.name(), Privileges);
	}

	/**
	 * The privileges of groups: those the built-in groups stand for and those the file maps the
	 * groups to.
	 *
	 * @param groups the group names, lower case
	 * @param developmentMode whether every user may send
	 */
	public Set<PushPrivilege> privilegesOfGroups(Collection<String> groups, boolean developmentMode) {
		final Set<PushPrivilege> Privileges = PushPrivilege.builtIn(groups, developmentMode);
		for (String group : groups) {
			final Set<PushPrivilege> Mapped = group != null ? content.groups().get(group) : null;
			if (Mapped != null)
				Privileges.addAll(Mapped);
		}
		return Privileges;
	}

	/**
	 * The {@code [server]} section, with the key files it names read; {@link PushServerSection#EMPTY}
	 * without one.
	 */
	public PushServerSection getServerSection() {
		final Map<String, String> Server = content.server();
		if (Server.isEmpty())
			return PushServerSection.EMPTY;
		String publicKey = value(Server, "VPubKey");
		String privateKey = value(Server, "VPrivKey");
		final String VapidFile = value(Server, "VPrivKeyFile");
		if (VapidFile != null) {
			publicKey = privateKey = null;
			final Path Path = keyFiles.resolve(VapidFile);
			try {
				if (Path == null)
					throw new PushKeyFiles.Refusal("is not a valid path");
				if (vapidStorage == null)
					throw new PushKeyFiles.Refusal("cannot be read by this server");
				final PushKeyFiles.VapidKeyFile Pair = keyFiles.vapid(Path, vapidStorage);
				publicKey = Pair.publicKey();
				privateKey = Pair.privateKey();
			} catch (PushKeyFiles.Refusal refusal) {
				ILog.SEVERE(getClass(), "The server's VAPID key file (VPrivKeyFile = " + VapidFile + ") " + refusal.getMessage()
						+ "; VAPID for '*' is off until it is fixed");
			}
		}
		final String AccountFile = value(Server, "fcmServiceAccountFile");
		String account = null;
		if (AccountFile != null) {
			final Path Path = keyFiles.resolve(AccountFile);
			try {
				if (Path == null)
					throw new PushKeyFiles.Refusal("is not a valid path");
				account = keyFiles.serviceAccount(Path).json();
			} catch (PushKeyFiles.Refusal refusal) {
				ILog.SEVERE(getClass(), "The server's Firebase service account file (fcmServiceAccountFile = " + AccountFile + ") "
						+ refusal.getMessage() + "; FCM for '*' is off until it is fixed");
			}
		}
		return new PushServerSection(publicKey, privateKey, VapidFile, value(Server, "VSubject"), value(Server, "fcmProject"),
				AccountFile, account);
	}

	private static String value(Map<String, String> section, String key) {
		final String Value = section.get(key);
		return Value != null && !Value.isBlank() ? Value : null;
	}
}
