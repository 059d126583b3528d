package com.galvedor.server.hub;

import com.galvedor.ILog;
import com.galvedor.SystemConfig;
import com.galvedor.comm.TransactionComm;
import com.galvedor.comm.client.IClientInstanceListener;
import com.galvedor.jetty.JettyClientWebSocketInstance;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ByteArrayProp;
import com.galvedor.prop.ClientProps;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropFactory;
import com.galvedor.server.ServerShell;
import com.galvedor.server.app.AppFactory;
import com.galvedor.server.hub.HubDefinitionFile.Member;
import com.galvedor.server.security.ServerSecurityManager;
import com.galvedor.virtual.VirtualThreads;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Outbound client of a hub member: it connects to the other eligible members named by its definition
 * ({@link HubDefinitionFile.Member#principal() principal=true}, minus itself), tried round-robin, registers
 * this node with the principal when the principal sends its challenge, and reports the link quality (RTT)
 * with every heart beat once admitted. After a full round over the list the next round waits
 * {@link #WAIT_BETWEEN_ROUNDS_MILLIS}. A member connected to that is not the principal ends the attempt,
 * and the loop goes on with the next entry.
 *
 * <p>The client keeps the {@link HubDefinition} it was created with and reads its member list again at
 * the start of every round.
 */
public final class HubMemberClient {

	/**
	 * The pause after a full round over the eligible members before the next round starts. A
	 * {@link #close()} ends the wait.
	 */
	public static final long WAIT_BETWEEN_ROUNDS_MILLIS = 10_000;

	public static final String THREAD_NAME = "iizi-hub-member";

	public enum State {

		/** Created, {@link #start started} not yet. */
		NEW,
		/** Trying to reach the principal. */
		CONNECTING,
		/** Connected, the challenge is expected. */
		WAITING_CHALLENGE,
		/** REGISTER sent, the answer is expected. */
		REGISTERING,
		/** Member of the cluster: the principal accepted the registration. */
		ADMITTED,
		/**
		 * The registration was refused. The client keeps reconnecting in the background; the next
		 * connect gets a fresh challenge.
		 */
		REFUSED,
		/** {@link #close() Shut down}. */
		CLOSED
	}

	/**
	 * The local server facts needed for the registration, apart from this client's own identity;
	 * {@link #factsOf} builds them from a running server.
	 */
	public interface IFacts {

		/** The program version / build identity ({@link SystemConfig#VERSION_BUILD}). */
		String getBuild();

		/** The IDs of the apps the server runs. */
		List<String> getApplicationIDs();

		/** The active cluster-key fingerprint, or {@code null}. */
		String getActiveKeyFingerprint();

		/** The staged cluster-key fingerprints. */
		List<String> getStagedKeyFingerprints();

		/**
		 * This node's cluster identity, or {@code null}; sent as an empty string when {@code null}.
		 */
		String getClusterId();
	}

	/**
	 * Observer for the connection state and the heart beats.
	 */
	public interface IListener {

		default void onStateChanged(HubMemberClient client, State state, String reason) {
		}

		default void onHeartBeat(HubMemberClient client, long roundTripTime) {
		}

		/**
		 * The member table the principal handed out. Null-safe default.
		 */
		default void onMembers(HubMemberClient client, PropCnr members) {
		}
	}

	private final HubDefinition definition;
	private final PropFactory propFactory;
	private final HubClusterKey clusterKey;
	private final IFacts facts;
	private final boolean allowPlainText;
	private final IListener listener;
	/** This client's run identity - new for every instance. */
	private final String runId = UUID.randomUUID().toString();

	/**
	 * This lock guards attemptCounter, currentAttempt and signalled. It is separate from this,
	 * which guards connection, serverProp and thread.
	 */
	private final Object lock = new Object();
	private Thread thread;
	/** The live connection (guarded by {@code this}; null between attempts). */
	private JettyClientWebSocketInstance connection;
	private HubServerProp serverProp;
	private volatile Member principal;
	private volatile State state = State.NEW;
	private volatile String reason;
	/** The RTT of the last heart beat (ms), reported as `rtt`; -1 until the first one. */
	private volatile long lastRtt = -1;
	/** The member table the principal handed out; null until the first one. */
	private volatile PropCnr members;
	private volatile boolean closed;

	private int attemptCounter;
	private int currentAttempt;
	/** Set when the current attempt has ended or the client is closed (guarded by {@link #lock}). */
	private boolean signalled;

	public HubMemberClient(HubDefinition definition, PropFactory propFactory, HubClusterKey clusterKey, IFacts facts,
						   boolean allowPlainText, IListener listener) {
		// A member client needs a member ID of its own. That ID is excluded from the eligible list
		// and sent as "member".
		if (definition.isStandalone() || definition.getMemberID() == null)
			throw new IllegalArgumentException("The definition is standalone: no member client");
		this.definition = definition;
		this.propFactory = propFactory;
		this.clusterKey = clusterKey;
		this.facts = facts;
		this.allowPlainText = allowPlainText;
		this.listener = listener;
	}

	public State getState() {
		return state;
	}

	/**
	 * The reason of the last refusal; set when the state becomes {@link State#REFUSED}.
	 */
	public String getReason() {
		return reason;
	}

	/**
	 * This client's run identity ({@code run}), sent with the registration.
	 */
	public String getRun() {
		return runId;
	}

	public String getMemberID() {
		return definition.getMemberID();
	}

	/**
	 * The eligible member the live connection goes to, or {@code null} between connects.
	 */
	public Member getPrincipal() {
		return principal;
	}

	/**
	 * The RTT of the last heart beat in milliseconds, or {@code -1} until the first one.
	 */
	public long getLastRTT() {
		return lastRtt;
	}

	/**
	 * The member table the principal handed out, or {@code null} before the first one.
	 */
	public PropCnr getMembers() {
		return members;
	}

	/**
	 * {@code ADMITTED} - the registration was accepted.
	 */
	public boolean isAdmitted() {
		return state == State.ADMITTED;
	}

	/**
	 * The listener is called on the caller's thread. That can be the loop thread, a connection
	 * callback or close().
	 */
	private void setState(State state, String reason) {
		this.state = state;
		if (state == State.REFUSED)
			this.reason = reason;
		IListener l = listener;
		if (l != null)
			l.onStateChanged(this, state, reason);
	}

	/**
	 * Starts the connect loop on a virtual thread. Refused when the client was already started or is
	 * closed.
	 */
	public synchronized void start() {
		// One start per instance. After close() a new instance is needed, since the loop and runId
		// belong to this one.
		if (thread != null || closed)
			throw new IllegalStateException("started or closed");
		if (clusterKey == null)
			// Not fatal: the loop still runs, but the principal refuses every registration
			ILog.SEVERE(getClass(), "Hub member '" + getMemberID() + "': no cluster key is loaded, every registration will be refused until the file [hub] key names is usable and the server restarts");
		setState(State.CONNECTING, null);
		thread = VirtualThreads.getVirtualThreads().startThread(this::runLoop, THREAD_NAME);
	}

	/**
	 * Repeated calls return at once. Setting closed under this monitor first keeps tryMember from
	 * publishing a new connection afterwards.
	 */
	public void close() {
		Thread t;
		JettyClientWebSocketInstance conn;
		synchronized (this) {
			if (closed)
				return;
			closed = true;
			conn = connection;
			t = thread;
		}
		// Both waits in the loop are woken here, before the interrupt, so each one sees the close.
		synchronized (lock) {
			signalled = true;
			lock.notifyAll();
		}
		if (t != null)
			t.interrupt();
		if (conn != null)
			conn.dispose();
		setState(State.CLOSED, null);
	}

	// ------------------------------------------------------------------------------------
	// Membership - round-robin over the eligible list
	// ------------------------------------------------------------------------------------

	/**
	 * Whether the definition names any eligible member other than this node ({@code principal=true}).
	 */
	public static boolean hasOtherEligibleMember(HubDefinition definition) {
		return !eligibleMembers(definition).isEmpty();
	}

	/**
	 * Members keep their order from the definition. The list is empty when no other member has
	 * principal=true.
	 */
	private static List<Member> eligibleMembers(HubDefinition definition) {
		List<Member> eligible = new ArrayList<>();
		String self = definition.getMemberID();
		for (Member m : definition.getMembers())
			if (m.principal() && !m.id().equals(self))
				eligible.add(m);
		return eligible;
	}

	/**
	 * The connect loop: one pass over the eligible members, connecting to each and waiting out the
	 * connection's end, then {@link #WAIT_BETWEEN_ROUNDS_MILLIS}, around again - until {@link #close()}
	 * sets {@link #closed}. A definition with nobody to connect to is warned about once, and again
	 * after a reload had named someone. An interrupt ends the loop.
	 */
	private void runLoop() {
		boolean nothingToConnectTo = false;
		try {
			while (!closed) {
				List<Member> eligible = eligibleMembers(definition);
				// The warning is logged once per run of empty rounds. The round wait below still
				// applies, so the list is read again every 10 s.
				if (eligible.isEmpty() && !nothingToConnectTo) {
					nothingToConnectTo = true;
					ILog.WARNING(getClass(), "Hub member '" + getMemberID() + "': the definition names no other eligible member to connect to; waiting for a reload that names one");
				} else if (!eligible.isEmpty())
					nothingToConnectTo = false;
				for (Member m : eligible) {
					if (closed)
						break;
					tryMember(m);
				}
				// The deadline is kept in nanoseconds so that a wake-up that is not close() goes
				// back to waiting only for the rest. For example, 10_000 ms is 10_000_000_000 ns.
				long deadline = System.nanoTime() + WAIT_BETWEEN_ROUNDS_MILLIS * 1_000_000;
				synchronized (lock) {
					while (!closed) {
						long rest = (deadline - System.nanoTime()) / 1_000_000;
						// A remainder under one millisecond divides to 0. The loop must break
						// here, since lock.wait(0) would wait with no timeout.
						if (rest <= 0)
							break;
						lock.wait(rest);
					}
				}

			}
		} catch (InterruptedException e) {
			// Interrupted by close(): the loop ends.
		} finally {
			synchronized (this) {
				thread = null;
			}
		}
	}

	/**
	 * One connect attempt to {@code member}; returns when the attempt has ended (drop, refusal,
	 * not the principal, timeout) or the client is closed. Unusable URLs are skipped.
	 */
	private void tryMember(Member member) throws InterruptedException {
		URI uri;
		try {
			uri = new URI(member.url());
		} catch (Exception e) {
			// A null URL also throws here and is skipped the same way.
			ILog.SEVERE(getClass(), "Hub member '" + getMemberID() + "': the URL of member '" + member.id() + "' is not valid, skipped");
			return;
		}
		// Only an https URL connects over TLS; any other scheme is plain text
		String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase(Locale.ENGLISH) : "";
		boolean tls = scheme.equals("https");
		if (!tls && !allowPlainText) {
			ILog.SEVERE(getClass(), "Hub member '" + getMemberID() + "': the URL of member '" + member.id() + "' is not https; a production server connects over TLS only, skipped");
			return;
		}
		String host = uri.getHost();
		// URI.getPort() returns -1 when no port is given. The scheme's default port is used then.
		int port = uri.getPort() > 0 ? uri.getPort() : (tls ? 443 : 80);
		if (host == null || host.isEmpty()) {
			ILog.SEVERE(getClass(), "Hub member '" + getMemberID() + "': the URL of member '" + member.id() + "' names no host, skipped");
			return;
		}

		int attempt;
		synchronized (lock) {
			if (closed)
				return;
			// The flag is reset and the attempt numbered under the lock before the connection
			// exists, so an end signalled by this attempt's callbacks cannot be lost or wiped.
			// Numbers start at 1, because 0 means no current attempt.
			signalled = false;
			attempt = ++attemptCounter;
			currentAttempt = attempt;
		}

		JettyClientWebSocketInstance conn;
		try {
			conn = new JettyClientWebSocketInstance(propFactory, host, port, tls, "/iizi/lb.ws", false, new ConnectionListener(attempt));
		} catch (Exception e) {
			ILog.WARNING(getClass(), "Hub member '" + getMemberID() + "': cannot create the connection to member '" + member.id() + "' at " + host + ":" + port + ": " + e.getMessage());
			return;
		}
		// The connection is published under this monitor, the same one close() reads it under. A
		// connection is thus either seen by close() or disposed here.
		synchronized (this) {
			if (closed) {
				// close() ran before the connection was published: it could not dispose it
				conn.dispose();
				return;
			}
			connection = conn;
			principal = member;
		}
		// This skips a repeated CONNECTING notification when the previous attempt already ended in
		// that state.
		if (state != State.CONNECTING)
			setState(State.CONNECTING, null);
		try {
			conn.connect();
			ILog.INFO(getClass(), "Hub member '" + getMemberID() + "': connecting to member '" + member.id() + "' at " + (tls ? "wss://" : "ws://") + host + ":" + port + "/iizi/lb.ws");
			// Wait until the attempt has ended or the client is closed
			synchronized (lock) {
				// Only endAttempt or close() set the flag. Spurious wake-ups and the notifies
				// meant for the round wait loop back here.
				while (!signalled && !closed)
					lock.wait();
			}

		} catch (IOException e) {
			ILog.WARNING(getClass(), "Hub member '" + getMemberID() + "': failed connecting to member '" + member.id() + "': " + e.getMessage());
		} finally {
			synchronized (this) {
				// Only this attempt's own connection is cleared. The member, the server prop and
				// the connection are all reset, so nothing of this attempt reaches the next one.
				if (connection == conn)
					connection = null;
				serverProp = null;
				principal = null;
			}
			conn.dispose();
		}
	}

	private boolean isCurrentAttempt(int attempt) {
		synchronized (lock) {
			return attempt != 0 && attempt == currentAttempt && !closed;
		}
	}

	/**
	 * Ends the given attempt exactly once and wakes the connect loop; a stale attempt is ignored.
	 * A non-null {@code reason} marks the attempt as refused.
	 */
	private boolean endAttempt(int attempt, String reason) {
		synchronized (lock) {
			if (attempt == 0 || attempt != currentAttempt)
				return false;
			// Clearing the current attempt makes the end happen once. A second callback of the
			// same attempt, such as an error followed by a close, finds no match and does nothing.
			currentAttempt = 0;
		}
		if (reason != null)
			setState(State.REFUSED, reason);
		else if (state != State.CLOSED)
			setState(State.CONNECTING, null);
		synchronized (lock) {
			signalled = true;
			lock.notifyAll();
		}
		return true;
	}

	private void onConnectionLost(int attempt, String reason) {
		// The state is read before endAttempt moves it to CONNECTING, so the warning tells a drop
		// after admission from a failed connect.
		State previous = state;
		// Only the current attempt is ended; a callback of an older connection is ignored
		if (!endAttempt(attempt, null))
			return;
		if (previous == State.ADMITTED)
			ILog.WARNING(getClass(), "Hub member '" + getMemberID() + "': the connection to the principal ended (" + reason + "); reconnecting");
	}

	// ------------------------------------------------------------------------------------
	// Principal dialog - CHALLENGE in, REGISTER out, HEART_BEAT out
	// ------------------------------------------------------------------------------------

	private void onPrincipalEvent(int attempt, int event, PropCnr eventPropP) {
		// Events of an attempt that has ended or been superseded are dropped.
		if (!isCurrentAttempt(attempt))
			return;
		switch (event) {
			// The principal's challenge
			case 0:
				sendRegister(attempt, eventPropP);
				break;
			// The member table
			case 21:
				PropCnr m = eventPropP != null ? eventPropP.getProp(Atom.get("members"), PropCnr.class, false) : null;
				members = m;
				IListener l = listener;
				if (l != null && m != null)
					l.onMembers(this, m);
				break;
			case 23:
				// Not the principal: end the attempt so the loop tries the next member.
				ILog.INFO(getClass(), "Hub member '" + getMemberID() + "': the member connected to is not the principal; trying the next");
				endAttempt(attempt, null);
				break;
			default:
				// An event this member does not handle is logged, not fatal.
				ILog.WARNING(getClass(), "Hub member '" + getMemberID() + "': event " + event + " from the principal is not handled by this build");
				break;
		}
	}

	private void sendRegister(int attempt, PropCnr challengeProp) {
		HubServerProp hs;
		synchronized (this) {
			hs = serverProp;
		}
		// No server prop means the connection has not come up yet or this attempt is over. The
		// challenge is then ignored.
		if (hs == null || hs.isDisposed())
			return;
		ByteArrayProp pn = challengeProp != null ? challengeProp.getProp(Atom.get("pn"), ByteArrayProp.class, false) : null;
		byte[] challenge = pn != null ? pn.getByteArray() : null;
		// The challenge must be exactly 32 bytes. A missing or other-length one ends the attempt
		// without sending REGISTER.
		if (challenge == null || challenge.length != 32) {
			ILog.SEVERE(getClass(), "Hub member '" + getMemberID() + "': the principal's CHALLENGE carries no usable challenge; the connection is closed");
			endAttempt(attempt, null);
			return;
		}

		String memberID = getMemberID();
		PropCnr reg = new PropCnr(Atom.SYSTEM);
		reg.setInt("w", 1);
		reg.setString("member", memberID);

		reg.setString("run", runId);
		reg.setString("build", facts.getBuild());
		String def = definition.getDefinitionHash();
		reg.setString("def", def != null ? def : "");
		String cluster = facts.getClusterId();
		reg.setString("db", cluster != null ? cluster : "");
		HubDefinitionFile.Member self = definition.getMember();
		reg.setString("url", self != null ? self.url() : "");
		// The app IDs are joined with commas, for example ["a", "b"] gives "a,b". An empty list
		// gives "".
		reg.setString("apps", String.join(",", facts.getApplicationIDs()));
		String fp = facts.getActiveKeyFingerprint();
		reg.setString("keys", fp != null ? fp : "");
		reg.setString("staged", String.join(",", facts.getStagedKeyFingerprints()));
		// Without a cluster key an empty credential is sent
		byte[] credential = clusterKey != null ? clusterKey.answer(challenge, memberID, runId) : new byte[0];

		reg.addProp2(new ByteArrayProp(Atom.get("cred"), credential));

		setState(State.REGISTERING, null);
		hs.request(1, "REGISTER", reg, 10_000L, (propR, message) -> {
			onRegisterReply(attempt, propR, message);
		});
	}

	private void onRegisterReply(int attempt, PropCnr propR, String message) {
		if (!isCurrentAttempt(attempt))
			return;
		Member p = principal;
		String name = p != null ? "'" + p.id() + "'" : "the principal";
		// A null message means the principal admitted this member. Any other message is a refusal
		// code.
		if (message == null) {
			String warnings = propR != null ? propR.getString("warnings") : null;
			String warningNote = warnings != null && !warnings.isEmpty() ? " with warnings: " + warnings : "";
			ILog.INFO(getClass(), "Hub member '" + getMemberID() + "' (run " + runId + ") admitted by " + name + warningNote);
			// setState stores a reason only on REFUSED, so the last refusal is cleared here by
			// hand.
			reason = null;
			setState(State.ADMITTED, null);
			HubServerProp hs;
			synchronized (this) {
				hs = serverProp;
			}
			if (hs != null) {
				PropCnr s = new PropCnr(Atom.SYSTEM);
				// The first RTT report goes out right at admission. It holds -1 if no heart beat
				// has been measured yet.
				s.setLong("rtt", lastRtt);
				hs.send(2, s);
			}
		} else {
			String detail = switch (message) {
				case "build" -> "runs another build than the principal: this server runs standalone until both run the same build, retrying";
				case "auth" -> "was not authenticated: the cluster key files differ, or the key is not loaded; retrying";
				case "unknown-member" -> "is not named in the principal's definition; retrying";
				case "wire" -> "speaks another hub wire version than the principal; retrying";
				case "servers" -> "would exceed the license's server count; retrying";
				case "timeout" -> "got no answer to REGISTER within the deadline; retrying";
				default -> "was refused: " + message + "; retrying";
			};
			ILog.SEVERE(getClass(), "Hub member '" + getMemberID() + "' (run " + runId + ") " + detail + " (refused by " + name + ", reason '" + message + "')");
			// A non-null message turns the end into REFUSED. The loop still moves on to the next
			// member and later rounds.
			endAttempt(attempt, message);
		}
	}

	private final class ConnectionListener implements IClientInstanceListener {

		private final int attemptId;

		ConnectionListener(int attemptId) {
			this.attemptId = attemptId;
		}

		@Override
		public boolean shouldLog(int logLevel) {
			return logLevel <= 2;
		}

		@Override
		public void onCommConnected(TransactionComm comm, ClientProps props) {
			// A callback of a superseded attempt gets its socket closed, and no server prop is
			// installed for it.
			if (!isCurrentAttempt(attemptId)) {
				// Connection of an attempt that is no longer current
				comm.close(1000, "Normal close");
				return;
			}
			EnvProps env = props.getEnvironment();
			env.removeProp2(Atom.ZONES);
			env.removeProp2(Atom.GEO);

			// The server prop is published under this so sendRegister and the heart beat read it
			// consistently. It is cleared when the attempt ends.
			HubServerProp port = new HubServerProp(HubServerProp.ATOM);
			port.setRole(HubServerProp.Role.MEMBER, (event, eventP) -> {
				onPrincipalEvent(attemptId, event, eventP);
			});
			PropCnr device = new PropCnr(Atom.DEVICE);
			device.addProp2(port);
			props.addProp2(device);
			synchronized (HubMemberClient.this) {
				serverProp = port;
			}
			setState(State.WAITING_CHALLENGE, null);
		}

		@Override
		public void updateStates(TransactionComm comm) {
		}

		@Override
		public void onBinaryData(int type, String localEndpoint, byte[] binData) {
			// The hub link carries no binary data: logged and ignored.
			ILog.WARNING(getClass(), "Hub member '" + getMemberID() + "': unexpected binary data \"" + localEndpoint + "\" ignored");
		}

		@Override
		public void onCommHeartBeat(TransactionComm comm, long rtt) {
			if (!isCurrentAttempt(attemptId))
				return;
			// First measure at INFO, every further one at FINE
			if (lastRtt < 0)
				ILog.INFO(getClass(), "Hub member '" + getMemberID() + "': link RTT to the principal " + rtt + " ms (the first measure at INFO, the rest at FINE)");
			else
				ILog.FINE(getClass(), "Hub member '" + getMemberID() + "': link RTT to the principal " + rtt + " ms");
			lastRtt = rtt;
			IListener l = listener;
			if (l != null)
				l.onHeartBeat(HubMemberClient.this, rtt);
			HubServerProp hs;
			synchronized (HubMemberClient.this) {
				hs = serverProp;
			}
			// RTT is reported only once admitted. Earlier heart beats update lastRtt and the
			// listener only.
			if (hs != null && state == State.ADMITTED) {
				// Report the link quality to the principal with every heart beat
				PropCnr s = new PropCnr(Atom.SYSTEM);
				s.setLong("rtt", rtt);
				hs.send(2, s);
			}
		}

		@Override
		public void onCommTimeout(TransactionComm comm, boolean evenRequest) {
			onConnectionLost(attemptId, "timeout");
		}

		@Override
		public void onCommError(TransactionComm comm, Throwable error) {
			onConnectionLost(attemptId, "error: " + error.getMessage());
		}

		@Override
		public void onCommClosed(TransactionComm comm, int closeCode, String closeReason) {
			onConnectionLost(attemptId, "closed, code " + closeCode + (closeReason != null && !closeReason.isEmpty() ? ", reason: " + closeReason : ""));
		}
	}

	// ------------------------------------------------------------------------------------
	// Wiring facts - the ServerShell-based IFacts implementation
	// ------------------------------------------------------------------------------------

	/**
	 * Builds the production {@link IFacts} from the running server: the app IDs of
	 * {@link ServerShell#getApplications()}, the active key fingerprint of {@link ServerSecurityManager},
	 * an empty staged list, and the cluster id {@link HubClusterId#read} reads from the given source on
	 * every call.
	 */
	public static IFacts factsOf(ServerShell shell, String clusterIDSource) {
		return new IFacts() {

			@Override
			public String getBuild() {
				return SystemConfig.VERSION_BUILD;
			}

			@Override
			public List<String> getApplicationIDs() {
				// A fresh list is built on every call, so each registration sees the current apps.
				List<String> ids = new ArrayList<>();
				for (AppFactory af : shell.getApplications())
					ids.add(af.getAppID());
				return ids;
			}

			@Override
			public String getActiveKeyFingerprint() {
				return ServerSecurityManager.getInstance().getActiveKeyFingerprint();
			}

			@Override
			public List<String> getStagedKeyFingerprints() {
				return List.of();
			}

			@Override
			public String getClusterId() {
				return HubClusterId.read(clusterIDSource);
			}
		};
	}
}
