package com.galvedor.server.hub;

import com.galvedor.ILog;
import com.galvedor.server.push.engine.PushFileWatcher;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.UnaryOperator;

/**
 * Keeps a hub member's <b>hub definition file</b> in force: loads it once
 * when the server starts, follows its changes and holds its settings for the
 * running server.
 * <p>
 * The system property {@link #PROPERTY} or the environment variable
 * {@link #ENVIRONMENT} holds the file's path, the system property
 * {@link #MEMBER_PROPERTY} or the environment variable
 * {@link #MEMBER_ENVIRONMENT} names this server's member ID. No file, or no
 * member, and the server runs <b>standalone</b>. A configured but missing,
 * unreadable or unusable file is logged: before the first good load the
 * server runs standalone, afterwards the previous definition stays in force.
 * <p>
 * On a reload the settings of {@code [hub]} and {@code [allow]} are applied
 * at once; a changed {@code [members]} section or policy only takes effect at
 * the next election (see {@link #applyElectionChanges}). A change of the hub
 * name is refused until the server restarts.
 */
public final class HubDefinition implements AutoCloseable
{
	/** system property with the definition file's path */
	public static final String PROPERTY = "iizi.hub.definition";

	/** environment variable with the definition file's path */
	public static final String ENVIRONMENT = "IIZI_HUB_DEFINITION";

	/** system property with this server's member ID */
	public static final String MEMBER_PROPERTY = "iizi.hub.member";

	/** environment variable for the same */
	public static final String MEMBER_ENVIRONMENT = "IIZI_HUB_MEMBER";

	/** thread name of the own file watcher, if no shared one is given */
	public static final String THREAD_NAME = "iizi-hub-definition";

	/** the definition file - {@code null}: the server runs standalone */
	private final Path file;

	/** this server's member ID - {@code null}: runs standalone */
	private final String memberId;

	/** the hub's name, {@code null} until a usable definition was loaded */
	private volatile String hubName;

	/** the last usable definition - {@code null}: the server runs standalone */
	private volatile HubDefinitionFile.Parsed current;

	/** the definition whose election configuration (members and policy) the election uses */
	private volatile HubDefinitionFile.Parsed applied;

	/** a reloaded definition whose election configuration will only take effect at the next election */
	private volatile HubDefinitionFile.Parsed pending;

	/** SHA-256 of the last usable file bytes, {@code null}: no file in force */
	private volatile String definitionHash;

	/** number of load attempts */
	private final AtomicInteger loadCount = new AtomicInteger();

	/** runs after each load attempt */
	private volatile Runnable loadHook;

	/** the file watcher which reloads the definition file on changes */
	private PushFileWatcher watcher;

	/** whether {@link #close} is to shut down the watcher - only for one's own */
	private boolean ownWatcher;

	private boolean started;

	public HubDefinition(Path file, String memberId)
	{
		// Normalized once, so watch and unwatch are given the identical path.
		this.file = file != null ? file.toAbsolutePath().normalize() : null;
		// A blank member ID counts as none, and the server runs standalone.
		this.memberId = memberId != null && !memberId.isBlank() ? memberId.strip() : null;
	}

	/**
	 * Makes the definition from the system properties and environment
	 * variables.
	 * 
	 * @return the not yet loaded definition - the first load is done by {@link #start()}
	 */
	public static HubDefinition fromConfiguration()
	{
		// Nothing is read or watched yet. That is done by start.
		return new HubDefinition(configuredPath(System::getProperty, System::getenv),
				configuredMember(System::getProperty, System::getenv));
	}

	/**
	 * The definition file's path: the system property wins, the environment
	 * variable is only asked if the property is missing or blank. Both
	 * lookups are parameters so that this can be exercised without changing
	 * the process environment.
	 * 
	 * @param property lookup of a system property by name
	 * @param environment lookup of an environment variable by name
	 * @return the definition file's normalized absolute path; {@code null} when
	 *          nothing is configured or the path is invalid (logged as SEVERE)
	 */
	public static Path configuredPath(UnaryOperator<String> property,
			UnaryOperator<String> environment)
	{
		String path = property.apply(PROPERTY);
		String source = "system property " + PROPERTY;
		// A property that is set but blank does not hide the environment variable.
		if (path == null || path.isBlank())
		{
			path = environment.apply(ENVIRONMENT);
			source = "environment variable " + ENVIRONMENT;
		}
		if (path == null || path.isBlank())
			return null;
		try
		{
			// Stripped first, so spaces around the configured value are not part of the path.
			return Path.of(path.strip()).toAbsolutePath().normalize();
		}
		catch (InvalidPathException e)
		{
			ILog.SEVERE(HubDefinition.class, "The " + source
					+ " is not a valid path; the server runs standalone, as if no hub definition were configured: "
							+ e.getMessage());
			return null;
		}
	}

	/**
	 * The member ID: the system property wins here too, the environment
	 * variable only if it is missing or blank. Trimmed.
	 * 
	 * @param property lookup of a system property by name
	 * @param environment lookup of an environment variable by name
	 * @return member ID; {@code null}: the server runs standalone
	 */
	public static String configuredMember(UnaryOperator<String> property,
			UnaryOperator<String> environment)
	{
		String member = property.apply(MEMBER_PROPERTY);
		if (member == null || member.isBlank())
			member = environment.apply(MEMBER_ENVIRONMENT);
		return member != null && !member.isBlank() ? member.strip() : null;
	}

	/** @return the definition file, {@code null} if none is configured */
	public Path getFile()
	{
		return file;
	}

	/** @return this server's member ID, {@code null} if none is configured */
	public String getMemberID()
	{
		return memberId;
	}

	/**
	 * Is the server running standalone? So until a usable definition naming
	 * this server has been loaded.
	 * 
	 * @return {@code true} if no definition is in force
	 */
	public boolean isStandalone()
	{
		// This depends only on current, which is set only by a usable definition that names this
		// server.
		return current == null;
	}

	/**
	 * The hub's name, {@code null} <b>before any usable definition</b> was loaded.
	 * 
	 * @return hub name
	 */
	public String getHubName()
	{
		return hubName;
	}

	/** @return the lease duration in seconds ([hub] lease), default without a definition */
	public int getLeaseSeconds()
	{
		HubDefinitionFile.Parsed p = current;
		// These defaults (15, 10, 900, 60 s) are only used before the first usable load. After
		// that the file's values apply.
		return p != null ? p.lease : 15;
	}

	/** @return the margin in seconds ([hub] margin), default without a definition */
	public int getMarginSeconds()
	{
		HubDefinitionFile.Parsed p = current;
		return p != null ? p.margin : 10;
	}

	/**
	 * @return the grace in seconds ([hub] grace), default without a
	 *          definition
	 */
	public int getGraceSeconds()
	{
		HubDefinitionFile.Parsed p = current;
		return p != null ? p.grace : 900;
	}

	/**
	 * @return the hold in seconds ([hub] hold), default without a
	 *          definition
	 */
	public int getHoldSeconds()
	{
		HubDefinitionFile.Parsed p = current;
		return p != null ? p.hold : 60;
	}

	/** @return the key file's path ([hub] key), {@code null}: no key file */
	public String getKeyPath()
	{
		HubDefinitionFile.Parsed p = current;
		return p != null ? p.keyPath : null;
	}

	/** @return the accepted origins ([allow]), empty without a definition */
	public List<String> getOrigins()
	{
		HubDefinitionFile.Parsed p = current;
		return p != null ? p.origins : List.of();
	}

	/** @return the policy of the applied election configuration, default without a definition */
	public HubDefinitionFile.Policy getPolicy()
	{
		// Policy and members come from applied, not current, so a reload never changes them in the
		// middle of an election term.
		HubDefinitionFile.Parsed p = applied;
		return p != null ? p.policy : HubDefinitionFile.DEFAULT_POLICY;
	}

	/** @return all members of the applied election configuration in file order */
	public List<HubDefinitionFile.Member> getMembers()
	{
		HubDefinitionFile.Parsed p = applied;
		return p != null ? p.members : List.of();
	}

	/** @return the [members] line of this server, {@code null} without a definition */
	public HubDefinitionFile.Member getMember()
	{
		HubDefinitionFile.Parsed p = applied;
		return p != null && memberId != null ? p.member(memberId) : null;
	}

	/** @return whether this server is an eligible (principal) member */
	public boolean isEligible()
	{
		HubDefinitionFile.Member m = getMember();
		return m != null && m.principal();
	}

	/**
	 * Is a reloaded definition's [members] or policy configuration waiting to
	 * be applied at the next election (see {@link #applyElectionChanges})?
	 * 
	 * @return {@code true} if an election configuration is pending
	 */
	public boolean hasPendingElectionChange()
	{
		return pending != null;
	}

	/**
	 * At the start of an election, applies a pending [members] / policy
	 * configuration of a reloaded definition. A pending configuration which
	 * no longer names this server is dropped without being applied.
	 * 
	 * @return {@code true} if a new election configuration is now in force
	 */
	public synchronized boolean applyElectionChanges()
	{
		// Pending is read once and cleared in either case, so a dropped configuration is not tried
		// again at the next election.
		HubDefinitionFile.Parsed p = pending;
		if (p == null)
			return false;
		pending = null;
		// A configuration without this server is dropped. The previous applied one stays in force.
		if (p.member(memberId) == null)
			return false;
		applied = p;
		ILog.INFO(getClass(), "Hub definition file " + file + ": the [members] and policy of the reload are now in force: "
				+ p.members.size() + " members (" + p.eligible().size() + " eligible), policy "
				+ p.policy.name().toLowerCase(Locale.ENGLISH));
		return true;
	}

	/**
	 * SHA-256 of the definition file's last usable bytes, updated at every
	 * usable read.
	 * 
	 * @return hex hash; {@code null}: no file in force
	 */
	public String getDefinitionHash()
	{
		return definitionHash;
	}

	/** @return number of load attempts */
	public int getLoadCount()
	{
		return loadCount.get();
	}

	/**
	 * Sets a hook which is called after each load attempt.
	 * 
	 * @param hook the hook, {@code null} to switch it off
	 */
	public void setLoadHook(Runnable hook)
	{
		loadHook = hook;
	}

	/**
	 * @return the watcher set by {@link #start}, {@code null} before or after {@link #close}
	 */
	public synchronized PushFileWatcher getWatcher()
	{
		return watcher;
	}

	/**
	 * Loads the definition synchronously and watches the definition file
	 * with an own watcher.
	 */
	public void start()
	{
		start(null);
	}

	/**
	 * Loads the definition synchronously and follows changes of the file;
	 * only the first call has an effect.
	 * 
	 * @param shared shared file watcher, {@code null}: own watcher
	 */
	public synchronized void start(PushFileWatcher shared)
	{
		// The flag is set before loading, so a second start is a no-op even if the first load
		// failed.
		if (started)
			return;
		started = true;

		// The first load is synchronous, so the settings are in force when start returns.
		loadDefinition(true);

		// Without a file or a member ID there is nothing to follow, and no watcher is made.
		if (file == null || memberId == null)
			return;

		try
		{
			if (shared != null)
			{
				watcher = shared;
				// Ownership is recorded so that close shuts down only a watcher this object
				// started.
				ownWatcher = false;
			}
			else
			{
				PushFileWatcher own = new PushFileWatcher(THREAD_NAME);
				own.start();
				watcher = own;
				ownWatcher = true;
			}
			// Changes go to reload, so a deleted file is logged as deleted rather than as missing.
			watcher.watch(file, this::reload);
		}
		catch (IOException | RuntimeException e)
		{
			// the member keeps working, just without following changes
			ILog.SEVERE(getClass(), "Hub definition file " + file + " cannot be watched; a change to it is not detected until the server restarts", e);
		}
	}

	/** Re-reads the definition synchronously, as at the first load. */
	public void load()
	{
		loadDefinition(true);
	}

	/** the watch callback: another read when the definition file changes */
	public void reload()
	{
		loadDefinition(false);
	}

	/** releases the watcher: closes an own one, unwatches the file on a shared one */
	@Override
	public synchronized void close()
	{
		// The field is cleared first, so a second close does nothing.
		PushFileWatcher w = watcher;
		watcher = null;
		if (w == null)
			return;
		if (ownWatcher)
			w.close();
		else
			w.unwatch(file);
	}

	/**
	 * Loads the definition file and logs the outcome; afterwards counts the
	 * attempt and runs the load hook.
	 * 
	 * @param initial {@code true} at the first load - only then is a missing
	 *             configuration logged
	 */
	private synchronized void loadDefinition(boolean initial)
	{
		// Synchronized, so loads from start, load and the watcher thread never interleave.
		try
		{
			loadDefinitionContents(initial);
		}
		finally
		{
			// The attempt is counted and the hook run even when the load throws, so a caller
			// waiting on the count sees every attempt.
			loadCount.incrementAndGet();
			// The volatile hook is read once, so a concurrent setLoadHook cannot null it between
			// the check and the call.
			Runnable hook = loadHook;
			if (hook != null)
				hook.run();
		}
	}

	/** the actual reading and evaluation of {@link #loadDefinition} */
	private void loadDefinitionContents(boolean initial)
	{
		if (file == null)
		{
			if (initial)
				ILog.INFO(getClass(), "No hub definition file is configured (system property " + PROPERTY + " or environment variable "
						+ ENVIRONMENT + "): the server runs standalone");
			return;
		}
		String name = file.toString();
		if (memberId == null)
		{
			if (initial)
				ILog.SEVERE(getClass(), "Hub definition file " + name + " is configured but this server's member ID is not (system property " + MEMBER_PROPERTY
						+ " or environment variable " + MEMBER_ENVIRONMENT + "); the server runs standalone");
			return;
		}
		// Decides whether a failure keeps the previous definition or leaves the server standalone.
		boolean havePrevious = current != null;
		String previous = havePrevious ? "the previous definition stays in force"
				: "the server runs standalone";

		if (!Files.isRegularFile(file))
		{
			ILog.SEVERE(getClass(), "Hub definition file " + name + (initial ? " does not exist or is not a file; " : " has been deleted or is not a file; ") + previous);
			return;
		}

		byte[] data;
		try
		{
			// The bytes are read once, so the hash and the parse describe the same contents.
			data = Files.readAllBytes(file);
		}
		catch (IOException e)
		{
			ILog.SEVERE(getClass(), "Hub definition file " + name + " cannot be read (" + e.getClass().getSimpleName() + "); " + previous);
			return;
		}

		HubDefinitionFile.Parsed p = HubDefinitionFile.parse(data, name);
		for (HubDefinitionFile.Diagnostic d : p.diagnostics)
		{
			if (d.isSevere())
				ILog.SEVERE(getClass(), d.message());
			else
				ILog.WARNING(getClass(), d.message());
		}
		// An unusable file changes nothing: every field keeps its previous value.
		if (!p.isUsable())
		{
			ILog.SEVERE(getClass(), "Hub definition file " + name + " has no usable [hub] name; " + previous);
			return;
		}

		// a definition which does not name this server is not taken
		HubDefinitionFile.Member own = p.member(memberId);
		// A definition without this server's line is refused whole, even if it is otherwise
		// usable.
		if (own == null)
		{
			ILog.SEVERE(getClass(), "Hub definition file " + name + " does not name this server '" + memberId + "' in [members]; " + previous);
			return;
		}

		// refused lines do not stop a usable definition
		String refused = p.hasSevere() ? "; lines were refused, see above" : "";

		// The first usable definition sets name, settings and election configuration together and
		// clears any pending one.
		if (!havePrevious)
		{
			// the first usable definition is taken whole
			hubName = p.name;
			current = p;
			applied = p;
			pending = null;
			definitionHash = sha256Hex(data);
			ILog.INFO(getClass(), "Hub definition file " + name + " loaded: hub '" + p.name
					+ "', " + p.members.size() + " members (" + p.eligible().size() + " eligible), this server '" + memberId
					+ "' is " + (own.principal() ? "eligible" : "not eligible")
					+ ", policy " + p.policy.name().toLowerCase(Locale.ENGLISH)
					+ ", lease " + p.lease + " s, margin " + p.margin + " s, grace " + p.grace + " s, hold " + p.hold + " s, " + p.origins.size()
					+ " origins" + (p.keyPath != null ? ", a key file" : "") + refused);
			return;
		}

		// Only logged. hubName keeps the first name, while the other settings of this file are
		// still taken below.
		if (!p.name.equals(hubName))
			ILog.SEVERE(getClass(), "Hub definition file " + name + ": the [hub] name has changed; a change of name is refused until the server restarts, the hub name '"
					+ hubName + "' stays in force");

		// the other settings apply at once; [members] and policy wait
		// for the next election (see applyElectionChanges)
		current = p;
		definitionHash = sha256Hex(data);
		String electionNote;
		// The comparison is with applied, not the previous file. Take applied A, reloaded to B (B
		// pending), then back to A: pending is cleared again.
		if (p.sameElection(applied))
		{
			pending = null;
			electionNote = "[members] and policy unchanged";
		}
		else
		{
			pending = p;
			electionNote = "[members] or policy changed: takes effect at the next election";
		}
		ILog.INFO(getClass(), "Hub definition file " + name + " reloaded: lease " + p.lease + " s, margin " + p.margin + " s, grace " + p.grace + " s, hold " + p.hold + " s, " + p.origins.size()
				+ " origins" + (p.keyPath != null ? ", a key file" : "") + " applied at once; " + electionNote + refused);
	}

	/** lowercase hex-encoded SHA-256 of {@code data} */
	private static String sha256Hex(byte[] data)
	{
		try
		{
			// 64 lowercase hex digits.
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
