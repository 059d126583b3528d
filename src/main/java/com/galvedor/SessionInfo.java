package com.galvedor;

import com.galvedor.text.IKStringInfoProvider;
import com.galvedor.text.ILocaleString;
import com.galvedor.text.KString;
import com.galvedor.user.SessionUserIdentifier;

import java.net.SocketAddress;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The information of a session: its IDs, its remote address, its worker and the
 * private data that the parts of the session store in it. A thread that works for a
 * session has it assigned, so that {@link #getSessionInfo()} finds it. Its localized
 * texts are those of the session stored in it that has texts (the application session).
 */
public final class SessionInfo implements ILocaleString {

	private static final AtomicLong NEXT_ID = new AtomicLong();
	private static final ThreadLocal<SessionInfo> CURRENT = new ThreadLocal<>();

	/** The creation time in milliseconds since the epoch. */
	public final long creationTime = System.currentTimeMillis();

	/** The user of the session, null until the session is opened for one. */
	public volatile SessionUserIdentifier user;

	private final String uuid = UUID.randomUUID().toString();
	private final Map<String, Object> privateData = new ConcurrentHashMap<>();
	private volatile long serverSessionID;
	private volatile SocketAddress remoteAddress;
	private volatile String hostName;
	private volatile String domain;
	private volatile int port;
	private volatile boolean secure;
	private volatile String authenticatedUser;
	private volatile Worker worker;

	/**
	 * A session of the server with the ID and the remote address.
	 */
	public SessionInfo(long serverSessionID, SocketAddress remoteAddress, String hostName) {
		this.serverSessionID = serverSessionID;
		this.remoteAddress = remoteAddress;
		this.hostName = hostName;
	}

	/**
	 * A session with the remote address, may be null; its ID is a new one.
	 */
	public SessionInfo(SocketAddress remoteAddress) {
		this(getNextID(), remoteAddress, null);
	}

	/**
	 * @return the session assigned to the current thread, null if none
	 */
	public static SessionInfo getSessionInfo() {
		return CURRENT.get();
	}

	/**
	 * Assigns this session to the current thread.
	 * @return false if it was already assigned
	 */
	public boolean assignThread() {
		if (CURRENT.get() == this) return false;
		CURRENT.set(this);
		return true;
	}

	/**
	 * Removes the session from the current thread.
	 */
	public static void unassignThread() {
		CURRENT.remove();
	}

	/**
	 * @return a new session ID, unique in the process
	 */
	public static long getNextID() {
		return NEXT_ID.incrementAndGet();
	}

	public void assignServerSessionID(long serverSessionID) {
		this.serverSessionID = serverSessionID;
	}

	/**
	 * Sets the address of the remote end, the host name, the domain of the server it
	 * reached, the port and whether the link is secure.
	 */
	public void assignRemoteAddress(SocketAddress remoteAddress, String hostName, String domain, int port, boolean secure) {
		this.remoteAddress = remoteAddress;
		this.hostName = hostName;
		this.domain = domain;
		this.port = port;
		this.secure = secure;
	}

	public void assignAuthenticatedUser(String userName) {
		this.authenticatedUser = userName;
	}

	public long getConnectionID() {
		return serverSessionID;
	}

	/**
	 * @return the ID of the session as text, e.g. "#12"
	 */
	public String getConnectionIDString() {
		return "#" + serverSessionID;
	}

	/**
	 * @return the ID of the session as text, "-" if none
	 */
	public static String getConnectionIDString(SessionInfo sessionInfo) {
		return sessionInfo != null ? sessionInfo.getConnectionIDString() : "-";
	}

	/**
	 * @return the ID of the session, or the name if there is none, and the thread name
	 */
	public static String getConnectionIDString(SessionInfo sessionInfo, String name, String threadName) {
		return (sessionInfo != null ? sessionInfo.getConnectionIDString() : name) + "  " + threadName;
	}

	public String getUUIDString() {
		return uuid;
	}

	public SocketAddress getRemoteAddress() {
		return remoteAddress;
	}

	public String getHostName() {
		return hostName;
	}

	public String getDomain() {
		return domain;
	}

	/**
	 * @return the URL of the server as the remote end reached it, e.g.
	 *         "https://example.com:8443", without slash at the end; null if the domain is unknown
	 */
	public String getExternalBaseURL() {
		final String d = domain;
		if (d == null || d.isEmpty()) return null;
		final boolean defaultPort = port <= 0 || port == (secure ? 443 : 80);
		return (secure ? "https://" : "http://") + d + (defaultPort ? "" : ":" + port);
	}

	public boolean isSecure() {
		return secure;
	}

	public Worker getWorker() {
		return worker;
	}

	public void setWorker(Worker worker) {
		this.worker = worker;
	}

	/**
	 * Stores data under the name; null removes it.
	 */
	public void setPrivateData(String name, Object data) {
		if (data == null) privateData.remove(name);
		else privateData.put(name, data);
	}

	/**
	 * @return the data stored under the name if it is of the type, else null
	 */
	public <T> T getPrivateData(String name, Class<T> type) {
		final Object data = privateData.get(name);
		return type.isInstance(data) ? type.cast(data) : null;
	}

	/**
	 * @return the stored data that supplies localized texts, null if none
	 */
	private ILocaleString getLocaleSource() {
		for (final Object data: privateData.values()) {
			if (data instanceof ILocaleString locale && data != this) return locale;
		}
		return null;
	}

	@Override
	public KString getLocaleKString(String textID, boolean optional) {
		final ILocaleString locale = getLocaleSource();
		return locale != null ? locale.getLocaleKString(textID, optional) : null;
	}

	@Override
	public IKStringInfoProvider getKStringInfoProvider() {
		final ILocaleString locale = getLocaleSource();
		return locale != null ? locale.getKStringInfoProvider() : null;
	}

	@Override
	public String toString() {
		return "SessionInfo[" + getConnectionIDString() + (hostName != null ? ",host=" + hostName : "")
			+ (authenticatedUser != null ? ",user=" + authenticatedUser : "") + "]";
	}
}
