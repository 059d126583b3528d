package com.galvedor.server.push.engine.http;

import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.RunMode;
import com.galvedor.jetty.WSHelper;
import com.galvedor.server.ServerShell;
import com.galvedor.server.ServerShellHolder;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.db.DBUtilities;
import com.galvedor.server.db.GroupInfo;
import com.galvedor.server.prop.ServerSettings;
import com.galvedor.server.user.AuthenticatedUser;
import com.galvedor.server.user.FailedSignInMails;
import com.galvedor.server.user.LockEvents;
import com.galvedor.server.user.SourceThrottle;
import com.galvedor.server.user.UserAuthentication;
import com.galvedor.server.user.UserAuthenticationInfo;
import com.galvedor.server.user.WaitEnd;
import com.galvedor.server.web.ClientAddressResolver;
import com.galvedor.user.SigninResult;

import jakarta.servlet.http.HttpServletRequest;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * The real {@link PushHttpHandler.Authenticator} of the mounted server: basic authentication first against the push
 * credentials, then against the server's own users through {@link UserAuthentication}, and the development mode
 * exception. Without an Authorization header, in development mode over plain http from the loopback interface, the
 * request acts as the user "iiziRun Developer"; all other cases without credentials are unauthenticated. Development
 * mode, TLS, the source throttle and the trusted proxies are injected.
 *
 * @see PushHttpHandler.Authenticator
 */
public final class ServerAuthenticator implements PushHttpHandler.Authenticator {

	/**
	 * The development mode fallback user.
	 */
	public static final String DEVELOPMENT_USER = "iiziRun Developer";

	/**
	 * The push credentials, tried before the server's users and mapping groups onto privileges.
	 */
	private final PushCredentials credentials;

	/**
	 * Whether the server currently runs in development mode.
	 */
	private final BooleanSupplier isDevelopmentMode;

	/**
	 * Whether the request arrived over TLS.
	 */
	private final Predicate<HttpServletRequest> isSecure;

	/**
	 * Whether the development message has been logged already.
	 */
	private final AtomicBoolean developmentNoticeLogged = new AtomicBoolean();

	/**
	 * The progressive delay an address accumulates under repeated failed sign-ins.
	 */
	private final SourceThrottle sourceThrottle;

	/**
	 * The trusted proxies setting.
	 */
	private final Supplier<String> trustedProxiesSetting;

	/**
	 * The count of held refusals since the last logged one, for one summary line per minute.
	 */
	private long refusalCount;

	/**
	 * When the most recent refusal line was logged, or 0 for never.
	 */
	private long lastRefusalLogNanos;

	/**
	 * The starter of the push-api lock, the start-only {@link LockEvents} path.
	 */
	private volatile BiConsumer<UserAuthenticationInfo, InetAddress> lockStarter = (info, address) -> LockEvents
			.startWithoutAttempt(FailedSignInMails.LockPath.PUSH_API, info, address);

	/**
	 * Create the authenticator for the mounted server, with its dynamic development mode and TLS state.
	 *
	 * @param credentials the push credentials
	 */
	public ServerAuthenticator(PushCredentials credentials) {
		// Development mode and TLS are read through method references, so every request sees the
		// state of that moment. Trusted proxies are read from the server shell on each resolve.
		this(credentials, RunMode::isServerRunDevelopmentMode, WSHelper::isSecure,
				UserAuthentication.getInstance().getSourceThrottle(), ServerAuthenticator::trustedProxies);
	}

	/**
	 * Create the authenticator; the booleans are suppliers so that the server decides the values per request.
	 *
	 * @param credentials         the push credentials
	 * @param isDevelopmentMode whether the server currently runs in development mode
	 * @param isSecure            whether the request arrived over TLS
	 * @param sourceThrottle      the progressive delay per address
	 * @param trustedProxies      the trusted proxies setting
	 */
	ServerAuthenticator(PushCredentials credentials, BooleanSupplier isDevelopmentMode, Predicate<
			HttpServletRequest> isSecure, SourceThrottle sourceThrottle, Supplier<String> trustedProxies) {
		this.credentials = credentials;
		this.isDevelopmentMode = isDevelopmentMode;
		this.isSecure = isSecure;
		this.sourceThrottle = sourceThrottle;
		this.trustedProxiesSetting = trustedProxies;
	}

	@Override
	public PushHttpHandler.AuthUser authenticate(HttpServletRequest request) throws PushError {
		final String Header = request.getHeader("Authorization");
		// A blank header counts as absent and leads to the development path below.
		if (Header != null && !Header.isBlank()) {
			final BasicCredentials Basic = BasicCredentials.parse(Header);
			// A malformed header is refused before the throttle is consulted, and it is not
			// counted as a failure.
			if (Basic == null)
				throw PushError.unauthenticated("user name or password is wrong");
			// The progressive delay acts before any credential is examined.
			final String Source = sourceKey(request);
			final long HeldBack = sourceThrottle.heldBack(Source);
			if (HeldBack > 0) {
				logRefusal(Source, HeldBack);
				// The delay is in milliseconds and rounded up to whole seconds: 1 ms gives 1, 1000
				// ms gives 1, and 1001 ms gives 2.
				throw PushError.tooManyAttempts((HeldBack + 999) / 1000);
			}
			// The push credentials are tried first; without a match the server's own users follow.
			final PushHttpHandler.AuthUser AppPassword;
			try {
				AppPassword = credentials.authenticate(Basic.userName(), Basic.password(),
						this.isDevelopmentMode.getAsBoolean());
			} catch (PushError e) {
				// A refused push credential counts against the source before the error is passed
				// on. A null result means no push credential matched; it is not counted and falls
				// through to the server's users.
				recordFailure(Source);
				throw e;
			}
			if (AppPassword != null)
				return AppPassword;
			// The password sign-in of the server's users; every failure answers the same text.
			try (Connection Cnn = DBUtilities.getPooledConnection()) {
				final UserAuthenticationInfo Info = UserAuthentication.getInstance().validatePasswordSignIn(Cnn,
						Basic.userName(), Basic.password());
				final AuthenticatedUser Authenticated = Info.getAuthenticatedUser();
				// SUCCESS alone is not enough: a missing user or user info is also refused. Only
				// this branch counts the failure and may start a lock.
				if (Info.result != SigninResult.SUCCESS || Authenticated == null
						|| Authenticated.getBasicUserInfo() == null) {
					recordFailedSignIn(Source, Info, request);
					throw PushError.unauthenticated("user name or password is wrong");
				}
				return buildAuthUser(Authenticated.getBasicUserInfo());
			} catch (NotFoundException e) {
				// NotFoundException and SQLException are answered like a wrong password, but they
				// are not counted against the source.
				throw PushError.unauthenticated("user name or password is wrong");
			} catch (SQLException e) {
				ILog.SEVERE(getClass(), "User authentication failed in the database", e);
				// The cause goes only to the log; the caller sees the same 401 as for a wrong
				// password.
				throw PushError.unauthenticated("user name or password is wrong");
			}
		}
		// Reached only when the Authorization header is missing or blank.
		return developmentAuthenticate(request);
	}

	/**
	 * A failed authentication against the push API: counted under the source key, logged when the delay was freshly
	 * armed.
	 *
	 * @param source the source key of the request
	 */
	private void recordFailure(String source) {
		// onFailure is true only for the failure that arms the delay, so the warning appears once
		// per arming rather than on every failure.
		if (sourceThrottle.onFailure(source))
			ILog.WARNING(getClass(),
					"Push sign-in: the source " + source + " has failed too often and is held back from now on,"
							+ " for at most 15 minutes");
	}

	/**
	 * Logs a held refusal of a source, summarized to at most one line per minute across every source.
	 *
	 * @param source   the source that was held back
	 * @param heldBack the waiting time of that source, in milliseconds
	 */
	private void logRefusal(String source, long heldBack) {
		final long Summary;
		// The lock guards both counters, and the log call is made after the lock is released.
		synchronized (this) {
			refusalCount++;
			final long Now = System.nanoTime();
			// 0 means never logged, so the first refusal always logs. The difference of two
			// nanoTime values stays correct across wrap-around, which comparing the raw values
			// would not.
			if (lastRefusalLogNanos != 0 && Now - lastRefusalLogNanos < 60_000_000_000L)
				return;
			// A nanoTime of exactly 0 is stored as 1 so that it cannot be read as never.
			lastRefusalLogNanos = Now != 0 ? Now : 1;
			// The count includes this refusal and covers every source, while the line names only
			// the current source. Example: one logged refusal, five held within the minute, then
			// one after it logs 1 and then 6.
			Summary = refusalCount;
			refusalCount = 0;
		}
		ILog.WARNING(getClass(), "Refused a push request from the source " + source
				+ ": too many failed attempts, held back, it ends " + WaitEnd.describeRemaining(heldBack) + " ("
				+ Summary + " such refusal(s) since the last such line)");
	}

	/**
	 * The source key of the request, derived from its client address.
	 *
	 * @param request the request
	 * @return the source key
	 */
	String sourceKey(HttpServletRequest request) {
		return SourceThrottle.keyOf(clientAddress(request));
	}

	/**
	 * The client address of the request, resolved from the peer address and the forwarded headers through the trusted
	 * proxies.
	 *
	 * @param request the request
	 * @return the client address
	 */
	InetAddress clientAddress(HttpServletRequest request) {
		InetAddress Peer = null;
		final String RemoteAddress = request.getRemoteAddr();
		// An empty or unparseable peer address leaves Peer null, and the forwarded headers still
		// go to the resolver.
		if (RemoteAddress != null && !RemoteAddress.isEmpty())
			try {
				Peer = InetAddress.getByName(RemoteAddress);
			} catch (UnknownHostException e) {
				Peer = null; // nothing parseable, nothing to resolve through
			}
		// Every appearance of both header kinds is read in order; getHeader would return only the
		// first.
		final ClientAddressResolver.ForwardedHeaders Headers = new ClientAddressResolver.ForwardedHeaders(
				forwardedHeaders(request, "Forwarded"), forwardedHeaders(request, "X-Forwarded-For"));
		// The setting is parsed on every call, so a change takes effect on the next request. It is
		// null when no shell or settings exist.
		return ClientAddressResolver.resolve(Peer, Headers, ClientAddressResolver.TrustedProxies.parse(trustedProxiesSetting.get()))
				.address();
	}

	/**
	 * Every appearance of a header in transmission order.
	 *
	 * @param request the request
	 * @param name    the header name
	 * @return the appearances
	 */
	private static List<String> forwardedHeaders(HttpServletRequest request, String name) {
		final Enumeration<String> Values = request.getHeaders(name);
		// getHeaders may return null when the container does not allow header access, which is
		// treated as no appearances.
		return Values != null ? Collections.list(Values) : List.of();
	}

	/**
	 * The trusted proxies from the running server shell; without a shell or settings {@code null}.
	 *
	 * @return the trusted proxies, or {@code null}
	 */
	private static String trustedProxies() {
		final ServerShell Shell = ServerShellHolder.getInstance();
		final ServerSettings Settings = Shell != null ? Shell.getServerSettings() : null;
		return Settings != null ? Settings.getGeoTrustedProxies() : null;
	}

	/**
	 * The development mode exception: without an Authorization header the request belongs to the user "iiziRun
	 * Developer", but only with plain http from the loopback peer address and development mode in effect at the same
	 * time. The privileges of the developer are those of their groups; an unknown or disabled developer is
	 * unauthenticated.
	 *
	 * @param request the request without Authorization header
	 * @return the development mode user
	 * @throws PushError if the exception does not apply or the developer cannot be used
	 */
	private PushHttpHandler.AuthUser developmentAuthenticate(HttpServletRequest request) throws PushError {
		// The check uses the raw peer address, not the resolved client address, so forwarded
		// headers cannot make a remote request pass as loopback.
		if (!isDevelopmentLoopback(this.isDevelopmentMode.getAsBoolean(), this.isSecure.test(request),
				request.getRemoteAddr()))
			throw PushError.unauthenticated("credentials required");
		try (Connection Cnn = DBUtilities.getPooledConnection()) {
			final AuthenticatedUser Authenticated = UserAuthentication.getInstance().getUser(Cnn, DEVELOPMENT_USER);
			if (Authenticated == null || Authenticated.getBasicUserInfo() == null)
				throw PushError
						.unauthenticated("credentials required; the development user '" + DEVELOPMENT_USER
								+ "' does not exist");
			final String DisabledReason = Authenticated.getBasicUserInfo().getDisabledReasonText();
			// A disabled developer gets the same answer as missing credentials, and the reason
			// goes only to the log.
			if (DisabledReason != null) {
				ILog.WARNING(getClass(),
						"Rejected disabled user access, reason: " + DisabledReason,
						"User = " + DEVELOPMENT_USER);
				throw PushError.unauthenticated("credentials required");
			}
			final PushHttpHandler.AuthUser User = buildAuthUser(Authenticated.getBasicUserInfo());
			// compareAndSet lets exactly one request log the notice, even under concurrent
			// requests, and only after the developer was built.
			if (developmentNoticeLogged.compareAndSet(false, true))
				ILog.INFO(getClass(),
						"Development mode: unauthenticated push requests from the loopback interface over plain http"
								+ " act as '" + DEVELOPMENT_USER + "' (uid " + User.uid() + ", privileges "
								+ User.privileges() + ")");
			return User;
		} catch (NotFoundException e) {
			throw PushError
					.unauthenticated("credentials required; the development user '" + DEVELOPMENT_USER
							+ "' does not exist");
		} catch (SQLException e) {
			ILog.SEVERE(getClass(), "Development user lookup failed", e);
			throw PushError.unauthenticated("credentials required");
		}
	}

	/**
	 * Build the authenticated user from a verified sign-in: the user id, the user name, and the privileges of the
	 * enabled groups mapped through the push credentials.
	 *
	 * @param basicUserInfo the authenticated sign-in
	 * @return the authenticated user
	 */
	private PushHttpHandler.AuthUser buildAuthUser(BasicUserInfo basicUserInfo) throws PushError {
		try {
			final List<String> Groups = new ArrayList<>();
			// Disabled groups are skipped, and names are lowercased with Locale.ENGLISH so the
			// mapping does not depend on the default locale.
			for (GroupInfo groupInfo : basicUserInfo.getGroups(false))
				if (!groupInfo.isDisabled())
					Groups.add(groupInfo.getName().toLowerCase(Locale.ENGLISH));
			final Set<PushPrivilege> Privileges = credentials.privilegesOfGroups(Groups,
					this.isDevelopmentMode.getAsBoolean());
			return new PushHttpHandler.AuthUser(basicUserInfo.id, basicUserInfo.userName, Privileges);
		} catch (NotFoundException | SQLException e) {
			// Groups that cannot be read refuse the sign-in rather than grant an empty privilege
			// set.
			ILog.SEVERE(getClass(), "The groups of user '" + basicUserInfo.userName + "' could not be read", e);
			throw PushError.unauthenticated("user name or password is wrong");
		}
	}

	/**
	 * Whether the request matches the development mode exception: development mode, plain http and the loopback peer
	 * address at the same time.
	 *
	 * @param isDevelopmentMode whether the server currently runs in development mode
	 * @param secure            whether the request arrived over TLS
	 * @param remoteAddress     the peer address of the request, {@code null} when unknown
	 * @return whether the exception applies
	 */
	static boolean isDevelopmentLoopback(boolean isDevelopmentMode, boolean secure, String remoteAddress) {
		// All three conditions must hold, so TLS alone turns the exception off even on loopback.
		return isDevelopmentMode && !secure && isLoopback(remoteAddress);
	}

	/**
	 * Whether an address text names the loopback interface.
	 *
	 * @param address the address text, {@code null} when unknown
	 * @return whether it is a loopback address
	 */
	static boolean isLoopback(String address) {
		if (address == null)
			return false;
		try {
			return InetAddress.getByName(address).isLoopbackAddress();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Records a failed sign-in against the push API: the failure counts under the source key, and a starting lock is
	 * handed to the lock starter with the client address.
	 *
	 * @param source     the source key of the request
	 * @param attemptInfo the sign-in result of the attempt
	 * @param request    the request
	 */
	private void recordFailedSignIn(String source, UserAuthenticationInfo attemptInfo, HttpServletRequest request) {
		recordFailure(source);
		// A lock is started only when the attempt marks the start of one. The starter gets the
		// resolved client address, the same address the source key was derived from.
		if (LockEvents.isStart(attemptInfo))
			this.lockStarter.accept(attemptInfo, clientAddress(request));
	}
}
