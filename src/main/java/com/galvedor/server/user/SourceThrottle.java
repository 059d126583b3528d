package com.galvedor.server.user;

import com.galvedor.ILog;
import com.galvedor.server.web.ClientAddressResolver;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.LongSupplier;

/**
 * Counts failed sign-ins per client source and holds back a source that
 * reaches {@link #MAX_FAILURES} failures within {@link #WINDOW_MS}. It also
 * keeps time-limited permits per key ({@link #acquire}, {@link #release}).
 */
public final class SourceThrottle {
  // Static:

  /* Failed sign-ins from one source within WINDOW_MS after which the source is
     held back.
   */
  public static final int MAX_FAILURES = 20;
  /* The length of the failure window in milliseconds.
   */
  public static final long WINDOW_MS = 15 * 60 * 1000L;
  /* The maximum number of entries in each map; when full, new sources are not
     counted and new permits are not given.
   */
  public static final int MAX_ENTRIES = 100_000;
  // The key of a source whose address is unknown
  public static final String UNKNOWN_SOURCE = "?";
  /**
   * Returns the key of the address of the socket address.
   * 
   * @param socketAddress the socket address
   * @return the key
   * @see #keyOf(InetAddress)
   */
  public static String sourceOf(SocketAddress socketAddress) {
    // A socket address that is not an InetSocketAddress gives UNKNOWN_SOURCE.
    return keyOf(socketAddress instanceof InetSocketAddress inetSocketAddress
      ? inetSocketAddress.getAddress()
      : null);
  }
  /**
   * Returns the key of the client address resolved through the trusted
   * proxies.
   * 
   * @param socketAddress  the socket address
   * @param forwardedInfo  the forwarding headers in the request
   * @param trustedProxies the trusted proxies
   * @return the key
   * @see ClientAddressResolver#resolve(InetAddress, com.galvedor.server.web.ClientAddressResolver.ForwardedHeaders, com.galvedor.server.web.ClientAddressResolver.TrustedProxies)
   * @see #keyOf(InetAddress)
   */
  public static String sourceOf(
    SocketAddress socketAddress,
    ClientAddressResolver.ForwardedHeaders forwardedInfo,
    ClientAddressResolver.TrustedProxies trustedProxies) {
    // The key is of the address that the resolver finds after the trusted proxies, not of the peer
    // itself.
    return keyOf(ClientAddressResolver.resolve(
      socketAddress instanceof InetSocketAddress inetSocketAddress ? inetSocketAddress.getAddress() : null,
      forwardedInfo, trustedProxies).address());
  }
  /**
   * Returns the key of the address.
   * <p>
   * An IPv4 address is its own key. A link-local IPv6 address is its key
   * without the scope ID. Any other IPv6 address gives its /64 prefix as key,
   * so that one network counts as one source. {@code null} gives
   * {@link #UNKNOWN_SOURCE}.
   * 
   * @param address the address; may be {@code null}
   * @return the key
   */
  public static String keyOf(InetAddress address) {
    if (address == null)
      return UNKNOWN_SOURCE;
    // IPv4
    if (!(address instanceof Inet6Address))
      return ClientAddressResolver.toText(address);
    // Link local: without the scope ID
    if (address.isLinkLocalAddress()) {
      // Example: "fe80::1%eth0" gives "fe80::1", so one host seen through several interfaces
      // counts once.
      String withScopeId = ClientAddressResolver.toText(address);
      int percent = withScopeId.indexOf('%');
      return (percent < 0 ? withScopeId : withScopeId.substring(0, percent));
    }
    // Other IPv6: the /64 prefix as four hex groups
    byte[] prefixHost = address.getAddress();
    // At most 4 groups of 4 hex digits with 4 colons, plus ":/64", which is 24 characters.
    StringBuilder key = new StringBuilder(24);
    for (int i = 0; i < 8; i += 2)
      key.append(Integer.toHexString(((prefixHost[i] & 0xFF) << 8) | (prefixHost[i + 1] & 0xFF))).append(':');
    return key.append(":/64").toString();
  }
  /**
   * Whether the key is of an unknown source.
   */
  private static boolean isUnknownSource(String source) {
    // null and "?" are alike: never counted per source and never held back.
    return (source == null || UNKNOWN_SOURCE.equals(source));
  }
  /**
   * The failures of one source within a window.
   */
  private static final class FailureWindow {
    /* The start of the window, from the clock
     */
    long startMillis;
    // Count of failed sign-in attempts within the window
    int count;
  }
  // Instance:
  // The current time in milliseconds
  private final LongSupplier clock;
  // Failure windows by source
  private final HashMap<String, FailureWindow> failuresBySource = new HashMap<>();
  // Permit expiry times by key
  private final HashMap<String, Long> holdsBySource = new HashMap<>();
  /* The time of the last sweep of expired entries
   */
  private long lastSweepMillis;
  /* Failures of unknown sources in all
   */
  private long unknownFailures;
  // Failures of unknown sources since the last log line
  private long unknownSinceLastLog;
  // The time of the last such log line
  private long lastUnknownLogMillis;
  // Whether such a line has been logged
  private boolean unknownLogged;
  /**
   * The constructor.
   */
  public SourceThrottle() {
    // The default clock is monotonic, so changes to the wall clock do not move the windows.
    this(SourceThrottle::nowMillis);
  }
  /**
   * The constructor with a given clock.
   * 
   * @param clock the current time in milliseconds
   */
  public SourceThrottle(LongSupplier clock) {
    this.clock = clock;
    // The first periodic sweep comes no sooner than a minute after construction.
    this.lastSweepMillis = clock.getAsLong();
  }
  /**
   * Milliseconds from System.nanoTime().
   */
  static long nowMillis() {
    // Only differences of this value mean anything; every comparison here uses subtraction.
    return (System.nanoTime() / 1_000_000L);
  }
  /**
   * Returns how long the source is still held back.
   * 
   * @param source the key
   * @return the milliseconds left of the window if the source has reached
   *         {@link #MAX_FAILURES} in it; 0 otherwise
   */
  public synchronized long heldBack(String source) {
    if (isUnknownSource(source))
      return 0;
    long now = this.clock.getAsLong();
    FailureWindow failures = failuresBySource.get(source);
    if (failures == null) {
      return 0L;
    }
    // Example: a window started at t ends at t + 900_000; at t + 600_000, 300_000 ms are left.
    long holdMillis = failures.startMillis + WINDOW_MS - now;
    if (holdMillis <= 0L) {
      // The window has ended: it is forgotten
      failuresBySource.remove(source);
      return 0L;
    }
    // Below MAX_FAILURES the window is kept but the source is not held back.
    return (failures.count >= MAX_FAILURES ? holdMillis : 0L);
  }
  /**
   * Counts a failed sign-in of the source.
   * <p>
   * Failures of unknown sources are only counted in all and logged at most
   * once a minute.
   * 
   * @param source the key
   * @return whether the source has now reached {@link #MAX_FAILURES} within
   *         the window
   */
  public synchronized boolean onFailure(String source) {
    final long now = this.clock.getAsLong();
    // All unknown sources would share one key, so they are only counted in all and never held back
    // together.
    if (isUnknownSource(source)) {
      ++this.unknownFailures;
      ++this.unknownSinceLastLog;
      // The first such failure is always logged; later ones at most once a minute, with the count
      // since the last line.
      if (!this.unknownLogged || now - this.lastUnknownLogMillis >= 60_000L) {
        ILog.WARNING(getClass(), "Failed attempts of clients whose address is unknown are not counted per source: "
            + this.unknownSinceLastLog + " since the last such line, " + this.unknownFailures + " in all");
        this.unknownLogged = true;
        this.lastUnknownLogMillis = now;
        this.unknownSinceLastLog = 0;
      }
      return false;
    }
    FailureWindow failures = failuresBySource.get(source);
    // The window is fixed from the first failure, not sliding. A 20th failure in minute 14 holds
    // the source back for only about one more minute.
    if (failures != null && now - failures.startMillis >= WINDOW_MS) {
      // The window has expired
      failuresBySource.remove(source);
      failures = null;
    }
    if (failures == null) {
      // When the map stays full after the sweep, the failure of a new source is not counted and
      // false is returned.
      if (failuresBySource.size() >= MAX_ENTRIES) {
        // Full: expired entries are swept first
        sweepExpired(now);
        if (failuresBySource.size() >= MAX_ENTRIES)
          return false;
      }
      failures = new FailureWindow();
      failures.startMillis = now;
      failuresBySource.put(source, failures);
    }
    // The count keeps rising past MAX_FAILURES; it is reset only when the window ends.
    ++failures.count;
    // Expired entries are swept once a minute
    if (now - this.lastSweepMillis >= 60_000L)
      sweepExpired(now);
    // true from the 20th failure in the window on, not only at the 20th.
    return (failures.count >= MAX_FAILURES);
  }
  /**
   * Tries to take a permit for the key, valid for the given time.
   * 
   * @param source    the key
   * @param holdLimit the milliseconds the permit is valid
   * @return whether the permit was taken; {@code false} if a valid permit is
   *         held or the map is full
   */
  public synchronized boolean acquire(String source, long holdLimit) {
    long now = this.clock.getAsLong();
    // An existing key needs no room in the map, even when it is full.
    Long alreadyHeld = holdsBySource.get(source);
    if (alreadyHeld != null) {
      // Still held
      if (alreadyHeld - now > 0L) {
        return false;
      }
      // An expired permit is replaced
    } else if (holdsBySource.size() >= MAX_ENTRIES) {
      // Full: expired entries are swept first
      sweepExpired(now);
      if (holdsBySource.size() >= MAX_ENTRIES)
        return false;
    }
    // A holdLimit of 0 or less gives a permit that has already expired, so the next acquire
    // succeeds too.
    holdsBySource.put(source, now + holdLimit);
    // Expired entries are swept once a minute
    if (now - this.lastSweepMillis >= 60_000L)
      sweepExpired(now);
    return true;
  }
  /**
   * Releases the permit of the key.
   * 
   * @param source the key
   */
  public synchronized void release(String source) {
    // A permit is removed whether or not it has expired; an unknown key changes nothing.
    holdsBySource.remove(source);
  }
  /**
   * Removes the expired failure windows and permits.
   */
  private void sweepExpired(long now) {
    // Both maps are walked in full while the caller holds the lock, at most once a minute and when
    // a map is full.
    for (Iterator<Map.Entry<String, FailureWindow>> it = failuresBySource.entrySet().iterator(); it.hasNext(); )
      if (now - it.next().getValue().startMillis >= WINDOW_MS)
        it.remove();
    for (Iterator<Map.Entry<String, Long>> it = holdsBySource.entrySet().iterator(); it.hasNext(); )
      if (it.next().getValue() - now <= 0)
        it.remove();
    // A sweep forced by a full map also restarts the one-minute wait.
    this.lastSweepMillis = now;
  }
  /**
   * Returns the number of failures of unknown sources in all.
   */
  public synchronized long getUnknownFailures() {
    return this.unknownFailures;
  }
  /**
   * Returns the number of entries in both maps.
   */
  public synchronized int size() {
    // The sum of both maps: up to 2 × MAX_ENTRIES.
    return (this.failuresBySource.size() + this.holdsBySource.size());
  }
}
