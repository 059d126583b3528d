package com.galvedor.server.user;

import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.Utilities;
import com.galvedor.comm.oauth.AuthenticationProvider;
import com.galvedor.geo.DeviceLocation;
import com.galvedor.gyro.IAppSessionFocusProvider;
import com.galvedor.prop.ModuleApp;
import com.galvedor.server.IServer;
import com.galvedor.server.ServerShell;
import com.galvedor.server.app.AppFactory;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.db.DBUtilities;
import com.galvedor.server.geo.UserLocationHistory;
import com.galvedor.server.prop.ServerAppConfig;
import com.galvedor.server.user.mfa.SignInPolicies;
import com.galvedor.server.user.mfa.UserMFA;
import com.galvedor.user.AuthenticatedUserProvider;
import com.galvedor.user.IAuthenticatedUserProvider;
import com.galvedor.user.SignInPolicy;
import com.galvedor.user.SigninResult;
import com.galvedor.user.UserException;
import com.galvedor.user.UserIdentifier;
import com.galvedor.user.UserLocaleString;
import com.galvedor.user.geo.UserLocation;
import com.galvedor.virtual.VirtualThreads;

import java.lang.ref.WeakReference;
import java.security.spec.InvalidKeySpecException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class UserAuthentication implements IAuthenticatedUserProvider
{
	private static final UserAuthentication instance;

	// Pairs of failed attempt count and the wait in milliseconds before the next attempt
	private static int[] lockoutThresholds = {12, 600000,
	                                           10, 300000,
	                                            6, 60000,
	                                            4, 30000, 3, 10000};

	static
	{
		instance = new UserAuthentication();
		AuthenticatedUserProvider.setInstance(instance);
	}

	public static final String LICENSE_SYSTEM_APP_ID = "*DeveloperRegistration*";

	public static UserAuthentication getInstance()
	{
		return instance;
	}

	/**
	 * Validates a hashPW value prior to it being set as a user's password hash.
	 * If the value is not one supported, an IllegalArgumentException is thrown.
	 *
	 * @param hashPW hashed encrypted password.
	 * @throws IllegalArgumentException if hashPW value unsupported
	 */
	public static void validateHashPW(String hashPW)
	{
		if (hashPW == null)
			throw new NullPointerException("hashPW is null");
		if (hashPW.isEmpty())
			throw new IllegalArgumentException("hashPW is empty");
		if (hashPW.startsWith("EXT:"))
		{
			if (hashPW.length() < 10)
				throw new IllegalArgumentException("hashPW length too short");
			int index = hashPW.indexOf(':', 4);
			if (index < 0 || index + 1 == hashPW.length())
				throw new IllegalArgumentException("hashPW external Sign In Provider ID not specified");
			String provider = hashPW.substring(4, index);
			boolean supported = false;
			for (AuthenticationProvider available : AuthenticationProvider.values())
			{
				if (available.providerName.equalsIgnoreCase(provider))
				{
					supported = true;
					break;
				}
			}
			if (!supported)
				throw new IllegalArgumentException("Provider \"" + provider + "\" is not supported");
		}
		PasswordHasher.validate(hashPW);
	}

	private final PasswordHasher passwordHasher; // Password hashing and checking

	private final SourceThrottle sourceThrottle = new SourceThrottle();

	private final DeviceTokenStore deviceTokenStore = new DeviceTokenStore(DBUtilities::getPooledConnection,
																			System::currentTimeMillis,
																			UserAuthentication::staySignedInMillis);

	// Nano time of the last purge, zero before the first one
	private long lastPurgeNanos;

	// User name to authenticated user
	private final HashMap<String, WeakReference<AuthenticatedUser>> usersByName = new HashMap<>();

	// Lowercase user name to authenticated user
	private final HashMap<String, WeakReference<AuthenticatedUser>> usersByLowerName = new HashMap<>();

	// ID to authenticated user
	private final HashMap<Long, WeakReference<AuthenticatedUser>> usersById = new HashMap<>();

	// Synchronization
	private final Object lock = usersByName;

	// Authenticated users whose session is currently active
	private final Set<AuthenticatedUser> activeUsers = ConcurrentHashMap.newKeySet();

	// Drops the users inactive for over a week from the active users, then purges the old records.
	private final Runnable cleanupTask = () ->
										 {
											 //noinspection InfiniteLoopStatement
											 while (true)
											 {
												 try { Thread.sleep(360000); /* in 6 min */ } catch (InterruptedException ignore) { }

												 while (true)
												 {
													 final long deadline = System.currentTimeMillis() - 7*24*60*60*1000; // Over a week inactive
													 try
													 {
														 Iterator<AuthenticatedUser> itr = activeUsers.iterator();
														 while (itr.hasNext())
														 {
															 AuthenticatedUser user = itr.next();
															 if (deadline > user.getLastAccessedTime())
																 itr.remove();
														 }
													 }
													 catch (ConcurrentModificationException ignored) { continue; }
													 break;
												 }

												 purgeOldRecords();
											 }
										 };
	// The unknown-user hash is created lazily.
	// A volatile reference is enough: the hash is immutable, so a race creating it twice is harmless.
	private volatile String unknownUserHash;

	private UserAuthentication()
	{
		passwordHasher = new PasswordHasher();
		VirtualThreads.getVirtualThreads().startThread(cleanupTask, "CleanupInactiveUsers", 1);
	}

	/**
	 * How long a sign-in holds, from the staySignedInDays server setting.
	 * The default value applies when the server is stopped.
	 */
	private static long staySignedInMillis()
	{
		ServerShell server = (ServerShell._getState() != IServer.State.STOPPED) ? ServerShell.getInstance() : null;
		return (server == null) ? 30L*24*60*60000 // The default, the server is stopped
								: server.getServerSettings().getStaySignedInDays()*24L*60*60000L;
	}

	private void purgeOldRecords()
	{
		long now = System.nanoTime();
		if (lastPurgeNanos != 0 && now - lastPurgeNanos < 24L*60*60*1_000_000_000L)
			return;
		if (DBUtilities.getServerDatabaseReady() != 1) // This purge job is only for DB-readied server
			return;
		lastPurgeNanos = (now != 0) ? now : 1;

		try
		{
			deviceTokenStore.purgeExpired();
		}
		catch (Throwable ex)
		{
			// Erroneous attempts are retried later
			ILog.WARNING(UserAuthentication.class, "Failed deleting the expired device tokens; it is tried again in a day", ex);
		}

		// Truncate the sign-in records down to the configured window.
		final int days = signInRecordDays();
		SignInRecorder.getInstance().purge(days);
		SecurityEventLog.getInstance().purge(days);
		FailedSignInRecorder.getInstance().purge(days);

		FailedSignInRecorder.getInstance().onServerRound();
	}

	/** The retention window in days. Possibly called before the server is started; the default applies then. */
	private static int signInRecordDays()
	{
		ServerShell server = (ServerShell._getState() != IServer.State.STOPPED) ? ServerShell.getInstance() : null;
		return (server == null) ? 90
								: server.getServerSettings().getSignInRecordDays();
	}

	@Override
	public List<UserLocation> getUserLocations()
	{
		ArrayList<UserLocation> list = new ArrayList<>();

		synchronized (lock)
		{
			for (WeakReference<AuthenticatedUser> ref : usersById.values())
			{
				AuthenticatedUser user = ref.get();
				if (user == null)
					continue;
				UserLocationHistory track = user.getLocationHistory();
				if (track == null)
					continue;
				DeviceLocation spot = track.getLatestLocation();
				if (spot != null)
					list.add(new UserLocation(user, spot));
			}
		}

		return list;
	}

	/**
	 * Checks whether a proposed new user login name is unused (available).
	 * Throws an exception If the retrieval in the database failed.
	 *
	 * @param newUserID proposed new login name for a user.
	 * @return true if the Data Repository contains no user with login name <code>newUserID</code>.
	 * @throws UserException for database access problems.
	 */
	public boolean isUserNameFree(String newUserID) throws UserException
	{
		try
		{
			getUser(newUserID);
			return false;
		}
		catch (NotFoundException nfe)
		{
			Throwable cause = nfe.getCause();
			if (cause != null)
			{
				String msg = "Retrieval of user name \"" + newUserID + "\" in database failed";
				ILog.SEVERE(getClass(), msg, cause);

				UserIdentifier userId = new UserIdentifier(newUserID, "-");
				throw new UserException(userId, msg, cause);
			}
		}
		return true;
	}

	/**
	 * Gets a user authenticated in user authentication procedure.
	 * The user identified by the specified name should exist.
	 *
	 * @param userName name of existing user
	 * @return Authenticated user
	 * @throws NotFoundException if the user does not exist
	 */
	@Override
	public AuthenticatedUser getUser(String userName) throws NotFoundException
	{
		String key = userName.trim();
		final String lowerKey = key.toLowerCase(Locale.ENGLISH);

		WeakReference<AuthenticatedUser> ref;
		synchronized (lock)
		{
			if ((ref = usersByLowerName.get(lowerKey)) == null)
				ref = usersByName.get(key);
		}

		AuthenticatedUser user = (ref != null) ? ref.get() : null;

		if (user == null)
		{
			BasicUserInfo basicInfo;
			Connection conn = null;

			try
			{
				conn = DBUtilities.getPooledConnection();
				basicInfo = BasicUserInfo.newBasicUserInfo(conn, key, true);

				// The connection is pooled, so to clear out potential locks all query connections should be committed.
				// The BasicUserInfo uses one.
				try
				{
					conn.commit();
				}
				catch (SQLException suppress) { }
			}
			catch (SQLException sqle)
			{
				if (conn != null)
				{
					try
					{
						conn.rollback();
					}
					catch (SQLException sqle2)
					{
						ILog.SEVERE(getClass(), "Failed rollback", sqle2);
					}
				}

				String msg = "Retrieval of user name \"" + key + "\" in database failed";
				ILog.SEVERE(getClass(), msg, sqle);

				throw new NotFoundException(msg, sqle);
			}
			finally
			{
				if (conn != null)
				{
					try
					{
						conn.close();
					}
					catch (SQLException sqle)
					{
						ILog.SEVERE(getClass(), "Failed closing connection", sqle);
					}
				}
			}

			user = new AuthenticatedUser(basicInfo);

			ref = new WeakReference<>(user);
			synchronized (lock)
			{
				usersByName.put(key, ref);
				usersByLowerName.put(basicInfo.userNameLower, ref);
				usersById.put(basicInfo.id, ref);
			}
		}

		return user;
	}

	/**
	 * Gets the account with the sign-in email address.
	 *
	 * @param email email address
	 * @return the user who may sign in with the address
	 * @throws NotFoundException if there is no such account
	 */
	public AuthenticatedUser getUserFromEmail(String email) throws NotFoundException
	{
		try (Connection conn = DBUtilities.getPooledConnection())
		{
			BasicUserInfo basicInfo = BasicUserInfo.newBasicUserInfoFromEmail(conn, email);

			// The connection is pooled, so to clear out potential locks must all query connections be committed.
			try { conn.commit(); } catch (SQLException suppress) { }

			AuthenticatedUser user = new AuthenticatedUser(basicInfo);
			WeakReference<AuthenticatedUser> ref = new WeakReference<>(user);
			synchronized (lock)
			{
				usersByName.put(basicInfo.userName, ref);
				usersByLowerName.put(basicInfo.userNameLower, ref);
				usersById.put(basicInfo.id, ref);
			}

			return user;
		}
		catch (SQLException sqle)
		{
			String msg = "Retrieval of user from email address \"" + email + "\" in database failed";
			ILog.SEVERE(getClass(), msg, sqle);

			throw new NotFoundException(msg, sqle);
		}
	}

	/**
	 * Gets the accounts with the sign-in email address. The same address may belong to several accounts.
	 *
	 * @param email email address
	 * @return the accounts with the address
	 * @throws NotFoundException in a database error
	 */
	public List<AuthenticatedUser> getUsersFromEmail(String email) throws NotFoundException
	{
		try (Connection conn = DBUtilities.getPooledConnection())
		{
			List<BasicUserInfo> basicInfos = BasicUserInfo.newBasicUserInfosFromEmail(conn, email);

			// The connection is pooled, so to clear out potential locks must all query connections be committed.
			try { conn.commit(); } catch (SQLException suppress) { }

			List<AuthenticatedUser> users = new ArrayList<>(basicInfos.size());
			for (BasicUserInfo basicInfo : basicInfos)
			{
				AuthenticatedUser user = new AuthenticatedUser(basicInfo);
				WeakReference<AuthenticatedUser> ref = new WeakReference<>(user);
				synchronized (lock)
				{
					usersByName.put(basicInfo.userName, ref);
					usersByLowerName.put(basicInfo.userNameLower, ref);
					usersById.put(basicInfo.id, ref);
				}
				users.add(user);
			}
			return users;
		}
		catch (SQLException sqle)
		{
			String msg = "Retrieval of the users holding an email address \"" + email + "\" in database failed";
			ILog.SEVERE(getClass(), msg, sqle);

			throw new NotFoundException(msg, sqle);
		}
	}

	/**
	 * Gets the account with the user name through an existing open connection. The method tries
	 * to commit the connection after querying.
	 *
	 * @param conn an open connection
	 * @param userName name of existing user
	 * @return Authenticated user
	 * @throws NotFoundException if the user does not exist
	 */
	public AuthenticatedUser getUser(Connection conn, String userName) throws NotFoundException, SQLException
	{
		String key = userName.trim();
		BasicUserInfo basicInfo = BasicUserInfo.newBasicUserInfo(conn, key, true);

		// The connection is pooled, so to clear out potential locks must all query connections be committed.
		try { conn.commit(); } catch (SQLException suppress) { }

		AuthenticatedUser user = new AuthenticatedUser(basicInfo);
		WeakReference<AuthenticatedUser> ref = new WeakReference<>(user);
		synchronized (lock)
		{
			usersByName.put(key, ref);
			usersByLowerName.put(basicInfo.userNameLower, ref);
			usersById.put(basicInfo.id, ref);
		}

		return user;
	}

	/**
	 * Gets the account with the user name through an existing open connection if the password
	 * is the user's native password (not an external sign-in provider's one) and valid.
	 *
	 * @param conn an open connection
	 * @param userName name of existing user
	 * @param password password
	 * @return Authenticated user, or null if the password is invalid, the user is disabled or the user is an external provider's one
	 * @throws NotFoundException if the user does not exist
	 */
	public AuthenticatedUser getUser(Connection conn, String userName, String password) throws NotFoundException, SQLException
	{
		Objects.requireNonNull(password);

		AuthenticatedUser user = getUser(conn, userName);
		if (user != null)
		{
			BasicUserInfo basicInfo = user.getBasicUserInfo();
			String hashPW = basicInfo.getPasswordHash();
			if (hashPW.startsWith("EXT:"))
			{
				// The server log keeps the account and the code path that tried it.
				ILog.WARNING(getClass(), "Refused the password check of an external Sign In Provider account: user = \"" + basicInfo.userName + "\", path = " + getExternalCallerPath());
				return null;
			}

			// A native account is only tried with the user's native password.
			if (getInstance().passwordHasher.matches(userName, password, hashPW))
			{
				String refusal = basicInfo.getDisabledReasonText();
				if (refusal != null)
				{
					ILog.WARNING(getClass(), "Rejected disabled user access, reason: " + refusal, "User = " + userName);
					return null;
				}
				return user;
			}
		}

		return null;
	}

	/**
	 * Gets all the user information, uses a delay to limit continuous password authentication attempts
	 * and records the failed sign-in attempts in the database.
	 *
	 * @param password password
	 * @param conn database connection
	 * @param userName name of existing user
	 * @return user authentication information
	 * @throws SQLException on database errors
	 */
	public UserAuthenticationInfo validatePasswordSignIn(Connection conn, String userName, String password) throws SQLException
	{
		Objects.requireNonNull(password);
		userName = userName.trim();

		BasicUserInfo basicInfo = null;
		try
		{
			// Get user information
			basicInfo = BasicUserInfo.newBasicUserInfo(conn, userName, true);
			// The user name might include white space characters in both ends as it is allowed in the table
			userName = basicInfo.userName;

			AuthenticatedUser user = new AuthenticatedUser(basicInfo);
			WeakReference<AuthenticatedUser> ref = new WeakReference<>(user);
			synchronized (lock)
			{
				usersByName.put(userName, ref);
				usersByLowerName.put(basicInfo.userNameLower, ref);
				usersById.put(basicInfo.id, ref);
			}

			// Check the delay after failed attempts
			int failCount = basicInfo.getFailCount();
			long lastFail = basicInfo.getLastFail();
			if (lastFail != 0)
			{
				final long now = System.currentTimeMillis();
				// Check whether the account is on hold.
				if (AccountHold.remaining(failCount, lastFail, now) > 0)
				{
					// Commit before the connection is handed back to the caller.
					conn.commit();
					ILog.WARNING(getClass(), "Rejected user: the account is locked after " + failCount + " failed logins (" + AccountHold.describe(failCount) + "), it ends " + WaitEnd.describe(AccountHold.until(failCount, lastFail), now) + "; the password was not checked and the attempt is not counted", "User = " + userName, "Path = " + getExternalCallerPath());
					return new UserAuthenticationInfo(SigninResult.TOO_MANY_INVALID_LOGINS_RETRY_LATER, user);
				}

				int waitTime = getLockoutDelay(failCount); // With zero it is always possible

				if (waitTime != 0 && (lastFail + waitTime) - now >= 0) // Too often
				{
					// The attempt is refused unchecked, so it is not counted.
					conn.commit();
					ILog.WARNING(getClass(), "Rejected user due to too many failed logins. The wait ends "+ WaitEnd.describe(lastFail + waitTime, now) + "; the password was not checked and the attempt is not counted", "User = " + userName, "Path = " + getExternalCallerPath());
					return new UserAuthenticationInfo(SigninResult.TOO_MANY_INVALID_LOGINS_RETRY_LATER, user);
				}
			}

			// Compare password
			String passwordHash = basicInfo.getPasswordHash();

			boolean external = passwordHash.startsWith("EXT:");
			if (external || !passwordHasher.matches(userName, password, passwordHash))
			{
				// Failure (unsuccessful login)
				basicInfo.updateFailedLogin(conn, null);
				final long holdMillis = AccountHold.millis(basicInfo.getFailCount());
				conn.commit();
				if (external)
					ILog.WARNING(getClass(), "Refused the password sign-in of an external Sign In Provider account: user = \"" + userName + "\", path = " + getExternalCallerPath());
				ILog.WARNING(getClass(), SigninResult.INVALID_PASSWORD.englishMessage, "User = "+userName, "Path = " + getExternalCallerPath(), "Total number of failed attempts = " + basicInfo.getFailCount() + (holdMillis > 0 ? "; the account is locked for " + Utilities.formatEnglishDuration(holdMillis) + " (" + AccountHold.describe(basicInfo.getFailCount()) + "), it ends " + WaitEnd.at(AccountHold.until(basicInfo.getFailCount(), basicInfo.getLastFail())) + ", it is not disabled" : ""));

				return new UserAuthenticationInfo(SigninResult.INVALID_PASSWORD, user, holdMillis);
			}

			// The password is right; the user is tested for the disabled state.
			String refusal = basicInfo.getDisabledReasonText();
			if (refusal != null)
			{
				// The refused attempt is not counted as a failed login.
				conn.commit();
				ILog.WARNING(getClass(), "Rejected disabled user access, reason: " + refusal, "User = " + userName);
				return new UserAuthenticationInfo(SigninResult.USER_DISABLED, user);
			}

			// Success! Reset failed logins if they existed.
			if (failCount != 0 || lastFail != 0)
				basicInfo.clearFailedLogins(conn); // Clear fails, since successful login

			conn.commit();

			return new UserAuthenticationInfo(SigninResult.SUCCESS, user);
		}
		catch (NotFoundException ex)
		{
			// Nullify potential locks
			try { conn.rollback(); } catch (SQLException sqle) { ILog.SEVERE(getClass(), "Failed database rollback", sqle); }

			// Hash against a dummy hash for an unknown user
			if ((basicInfo == null) && !password.isEmpty())
				passwordHasher.matches(userName, password, getUnknownUserHash());

			return new UserAuthenticationInfo(SigninResult.INVALID_USER);
		}
		catch (SQLException | RuntimeException e) // The caller excepts
		{
			// Nullify potential locks, because the caller excepts
			try { conn.rollback(); } catch (SQLException sqle) { ILog.SEVERE(getClass(), "Failed database rollback", sqle); }
			throw e;
		}
	}

	/**
	 * Gets the wait before a retry after the failed attempts.
	 *
	 * @param accountHoldCount failed attempt count
	 * @return delay in milliseconds, or zero when no wait applies
	 */
	private static int getLockoutDelay(int accountHoldCount)
	{
		for (int i=0, n=lockoutThresholds.length; i < n; i+=2)
		{
			if (accountHoldCount >= lockoutThresholds[i])
				return lockoutThresholds[i+1];
		}
		// At the least level no waiting is done before retries
		return 0;
	}

	/**
	 * Gets a user authenticated in user authentication procedure.
	 * The user identified by the specified locally unique ID is presumed to exist, otherwise exception is thrown.
	 *
	 * @param userId ID of existing user
	 * @return Authenticated user
	 * @throws NotFoundException if the user does not exist
	 */
	@Override
	public AuthenticatedUser getUser(long userId) throws NotFoundException
	{
		WeakReference<AuthenticatedUser> ref;
		synchronized (lock)
		{
			ref = usersById.get(userId);
		}

		AuthenticatedUser user = (ref != null) ? ref.get() : null;

		if (user == null)
		{
			// Try to get the connection to query and store the user
			try (Connection conn = DBUtilities.getPooledConnection())
			{
				user = getUser(conn, userId);
			}
			catch (SQLException sqle)
			{
				String msg = "Retrieval of user ID \"" + userId + "\" in database failed";
				ILog.SEVERE(getClass(), msg, sqle);

				throw new NotFoundException(msg, sqle);
			}
		}

		return user;
	}

	/**
	 * Gets the account with the user ID through an existing open connection. The method tries
	 * to commit the connection after querying.
	 *
	 * @param conn an open connection
	 * @param userId ID of existing user
	 * @return Authenticated user
	 * @throws NotFoundException if the user does not exist
	 */
	public AuthenticatedUser getUser(Connection conn, long userId) throws NotFoundException, SQLException
	{
		BasicUserInfo basicInfo = BasicUserInfo.newBasicUserInfo(conn, userId);

		// The connection is pooled, so to clear out potential locks must all query connections be committed.
		try { conn.commit(); } catch (SQLException suppress) { }

		AuthenticatedUser user = new AuthenticatedUser(basicInfo);
		WeakReference<AuthenticatedUser> ref = new WeakReference<>(user);
		synchronized (lock)
		{
			usersByName.put(basicInfo.userName, ref);
			usersByLowerName.put(basicInfo.userNameLower, ref);
			usersById.put(userId, ref);
		}

		return user;
	}

	/**
	 * Validates the user.
	 * If <code>appID</code> is the developer registration system ID ({@link #LICENSE_SYSTEM_APP_ID}),
	 * an external Sign In Provider account is accepted without a password check.
	 *
	 * @param userId user name and password
	 * @param appID ID of the application, or {@link #LICENSE_SYSTEM_APP_ID}
	 * @param hashPW password to check instead of the one of <code>userId</code>, or null
	 * @return user information
	 */
	public final UserAuthenticationInfo validateUser(UserIdentifier userId, String appID, String hashPW)
	{
		AppFactory app = null;

		boolean serverDev = LICENSE_SYSTEM_APP_ID.equals(appID);
		if (appID != null && !serverDev)
		{
			ServerShell server = ServerShell.getInstance();
			if (server == null)
				return new UserAuthenticationInfo(SigninResult.SERVER_NOT_STARTED);

			app = server.getApplication(appID);
			if (app == null)
				return new UserAuthenticationInfo(SigninResult.APP_ID_NOT_FOUND);
		}

		return signInUser(userId, app, hashPW, serverDev);
	}

	/**
	 * Validates the user.
	 *
	 * @param userId user name and password
	 * @param app the application the user is signing in to, or null
	 * @param hashPW password to check instead of the one of <code>userId</code>, or null
	 * @return user information
	 */
	public final UserAuthenticationInfo validateUser(UserIdentifier userId, AppFactory app, String hashPW)
	{
		return signInUser(userId, app, hashPW, false);
	}

	private UserAuthenticationInfo signInUser(UserIdentifier userId, AppFactory app, String hashPW, boolean serverLicenseDevelopment)
	{
		ServerShell server = ServerShell.getInstance();

		if (server == null)
			return new UserAuthenticationInfo(SigninResult.SERVER_NOT_STARTED);

		switch (server.getState())
		{
			case STOPPING -> { return new UserAuthenticationInfo(SigninResult.SERVER_STOPPING); }
			case STOPPED -> { return new UserAuthenticationInfo(SigninResult.SERVER_STOPPED); }
			case STARTING -> { return new UserAuthenticationInfo(SigninResult.SERVER_STARTING); }
			case STARTED -> { // Ok to attempt authentication
			}
			default -> { return new UserAuthenticationInfo(SigninResult.SERVER_NOT_STARTED); }
		}

		if (!server.isUserLoginEnabled() || !server.isUserLoginPermittedNow())
			return new UserAuthenticationInfo(SigninResult.SERVER_LOGIN_DISABLED);

		String userName = userId.getUserID().trim(); // The user name should not have leading or trailing white space characters
		String password = (hashPW != null) ? hashPW : userId.getPassword();
		if (password == null)
		{
			return new UserAuthenticationInfo(SigninResult.SUCCESS_NOT_SIGNED_IN);
		}

		Connection conn = null;
		BasicUserInfo basicInfo = null;

		try
		{
			conn = DBUtilities.getPooledConnection();
			basicInfo = BasicUserInfo.newBasicUserInfo(conn, userName, true);
			// The user name might include white space characters in both ends as it is allowed in the table
			userName = basicInfo.userName;

			AuthenticatedUser user;
			synchronized (lock)
			{
				WeakReference<AuthenticatedUser> ref = usersByLowerName.get(basicInfo.userNameLower);
				if (ref == null)
					ref = usersByName.get(userName);
				user = (ref != null) ? ref.get() : null;

				if (user == null)
				{
					user = new AuthenticatedUser(basicInfo);
					ref = new WeakReference<>(user);
					usersByName.put(userName, ref);
					usersByLowerName.put(basicInfo.userNameLower, ref);
					usersById.put(basicInfo.id, ref);
				}
			}

			user.setBasicUserInfo(basicInfo);
			activeUsers.add(user);

			UserLocaleString stored = basicInfo.getDisabledReason();
			if (stored != null)
			{
				ILog.WARNING(getClass(), "Rejected disabled user access, reason: " + stored.english, "User = " + userId);
				// The attempt is counted as a failed login
				basicInfo.updateFailedLogin(conn, null);
				conn.commit();
				conn.close();
				conn = null;
				return new UserAuthenticationInfo(SigninResult.USER_DISABLED, user);
			}
			int failCount = basicInfo.getFailCount();
			long lastFail = basicInfo.getLastFail();
			if (lastFail != 0 && app != null) // Application development allows repeated invalid attempts
			{
				long now = System.currentTimeMillis();
				// Check whether the account is on hold.
				if (AccountHold.remaining(failCount, lastFail, now) > 0)
				{
					conn.commit();
					conn.close();
					conn = null;
					ILog.WARNING(getClass(), "Rejected user: the account is locked after " + failCount + " failed logins (" + AccountHold.describe(failCount) + "), it ends " + WaitEnd.describe(AccountHold.until(failCount, lastFail), now) + "; the password was not checked and the attempt is not counted", "User = " + userId);
					return new UserAuthenticationInfo(SigninResult.TOO_MANY_INVALID_LOGINS_RETRY_LATER, user);
				}

				int waitTime = 0; // With zero it is always possible
				for (int i=0, n=lockoutThresholds.length; i < n; i += 2)
				{
					if (failCount >= lockoutThresholds[i])
					{
						waitTime = lockoutThresholds[i+1];
						break;
					}
				}

				if (waitTime != 0 && (lastFail + waitTime) - now >= 0) // Too often
				{
					// The attempt is refused unchecked, so it is not counted.
					conn.commit();
					conn.close();
					conn = null;
					ILog.WARNING(getClass(), "Rejected user due to too many failed logins. The wait ends "+ WaitEnd.describe(lastFail + waitTime, now), "User = " + userId);
					return new UserAuthenticationInfo(SigninResult.TOO_MANY_INVALID_LOGINS_RETRY_LATER, user);
				}
			}

			// An empty given password signs in without a password check.
			if ((hashPW != null) && hashPW.isEmpty())
			{
				conn.commit();
				conn.close();
				conn = null;
				UserAuthenticationInfo denied = checkApplicationAccess(basicInfo, app, userId, user);
				if (denied != null)
					return denied;
				return new UserAuthenticationInfo(basicInfo.mustChangePassword() ? SigninResult.SUCCESS_CHANGE_PASSWORD : SigninResult.SUCCESS, user);
			}

			// An empty password is never passed to the hasher.
			if (password.isEmpty())
			{
				conn.commit();
				conn.close();
				conn = null;
				SigninResult result = SigninResult.INVALID_PASSWORD;
				ILog.WARNING(getClass(), result.englishMessage, "User = " + userId);
				return new UserAuthenticationInfo(result, user);
			}

			String passwordHash = basicInfo.getPasswordHash();
			boolean needsNewHash = false;
			String newPasswordHash = null;

			boolean external = passwordHash.startsWith("EXT:");
			boolean passed = external ? serverLicenseDevelopment : passwordHasher.matches(userName, password, passwordHash);
			if (passed)
			{
				if (!external)
				{
					needsNewHash = basicInfo.needsNewHashedPassword();

					if (needsNewHash)
					{
						try
						{
							newPasswordHash = passwordHasher.hash(userName, password);
						}
						catch (InvalidKeySpecException e)
						{
							ILog.SEVERE(getClass(), "Failed new hashed password: user = " + userId, e);
						}
					}
				}

				basicInfo.updateSuccessfulLogin(conn, newPasswordHash);
				conn.commit();
				// Database closed because no other record locks are needed
				conn.close();
				conn = null;

				if (!external && requiresSecondFactor(basicInfo, app))
				{
					ILog.INFO(getClass(), "Accepted the password of user \"" + userName + "\", whose account has a second factor: it is needed to sign in, path = " + getExternalCallerPath());
					return new UserAuthenticationInfo(SigninResult.SECOND_FACTOR_REQUIRED, user);
				}

				UserAuthenticationInfo denied = checkApplicationAccess(basicInfo, app, userId, user);
				if (denied != null)
					return denied;

				if (app != null)
					ILog.INFO(getClass(), "Accepted user credentials for application ID \"" + app.getAppID() + "\": user = " + userId);
				return new UserAuthenticationInfo(basicInfo.mustChangePassword() ? SigninResult.SUCCESS_CHANGE_PASSWORD : SigninResult.SUCCESS, user);
			}

			// Failure (unsuccessful login). Attempts without an application are not counted.
			long liftsAt = 0;
			if (app != null)
			{
				basicInfo.updateFailedLogin(conn, null);
				liftsAt = AccountHold.millis(basicInfo.getFailCount());
			}
			conn.commit();
			conn.close();
			conn = null;

			SigninResult result = SigninResult.INVALID_PASSWORD;
			if (external)
				ILog.WARNING(getClass(), "Refused the password sign-in of an external Sign In Provider account: user = \"" + userName + "\", path = " + getExternalCallerPath());
			else if (app != null)
				ILog.WARNING(getClass(), result.englishMessage, "User = " + userId, "Total number of failed attempts = " + basicInfo.getFailCount() + (liftsAt > 0 ? "; the account is locked for " + Utilities.formatEnglishDuration(liftsAt) + " (" + AccountHold.describe(basicInfo.getFailCount()) + "), it ends " + WaitEnd.at(AccountHold.until(basicInfo.getFailCount(), basicInfo.getLastFail())) + ", it is not disabled" : ""));

			return new UserAuthenticationInfo(result, user, liftsAt);
		}
		catch (NotFoundException ex)
		{
			// Hash against a dummy hash for an unknown user
			if (!password.isEmpty())
				passwordHasher.matches(userName, password, getUnknownUserHash());

			// Needs to remove cached records because the user probably does not exist anymore
			synchronized (lock)
			{
				usersByName.remove(userName);
				usersByLowerName.remove(userName.toLowerCase(Locale.ENGLISH));

				// Try also by the ID in case the user name changed
				if (basicInfo != null)
				{
					usersByLowerName.remove(basicInfo.userNameLower);
					usersById.remove(basicInfo.id);
				}
			}

			return new UserAuthenticationInfo(SigninResult.INVALID_USER);
		}
		catch (SQLException ex)
		{
			String msg = "Retrieval of user name \"" + userName + "\" in database failed";
			ILog.SEVERE(getClass(), msg, ex);

			return new UserAuthenticationInfo(SigninResult.SYSTEM_FAILURE);
		}
		finally
		{
			if (conn != null)
			{
				// Prevents locking records
				try
				{
					conn.rollback();
				}
				catch (SQLException ex)
				{
					ILog.SEVERE(getClass(), "Failed database rollback", ex);
				}

				try
				{
					conn.close();
				}
				catch (SQLException ex2)
				{
					ILog.SEVERE(getClass(), "Failed cloosing connection", ex2);
				}
			}
		}
	}

	/**
	 * Creates the new password hash in a valid format.
	 *
	 * @param userName user name
	 * @param pw new password
	 * @return new password hash
	 */
	public final String createNewPasswordHash(String userName, String pw)
	{
		try
		{
			return passwordHasher.hash(userName, pw);
		}
		catch (InvalidKeySpecException e)
		{
			throw new InternalError("Invalid key to create new user '" + userName + "' password", e);
		}
	}

	/**
	 * Checks whether a cleartext password matches a password hash.
	 *
	 * @param userName user name
	 * @param pw cleartext password
	 * @param hash password hash from the server database
	 * @return true if the cleartext password matches the hash, otherwise false
	 */
	public final boolean isPasswordMatching(String userName, String pw, String hash)
	{
		return passwordHasher.matches(userName, pw, hash);
	}

	/**
	 * Gets the throttle of the sign-in attempts per network source.
	 *
	 * @return the source throttle
	 */
	public final SourceThrottle getSourceThrottle()
	{
		return sourceThrottle;
	}

	/**
	 * Gets the device token store.
	 *
	 * @return the device token store
	 */
	public final DeviceTokenStore getDeviceTokenStore()
	{
		return deviceTokenStore;
	}

	private String getUnknownUserHash()
	{
		String hash = unknownUserHash;
		if (hash == null)
		{
			try
			{
				unknownUserHash = hash = passwordHasher.hash("?", "?");
			}
			catch (InvalidKeySpecException e)
			{
				throw new InternalError("Invalid key to create the hash checked for an unknown user", e);
			}
		}
		return hash;
	}

	/**
	 * Finds out whether the account needs a second factor in the sign-in of an application.
	 * The policy of the application asks for a second factor, or asks for one from administrators
	 * and the account is an administrator's; then the account needs one if it has one.
	 *
	 * @param user account
	 * @param app application
	 * @return true if the second factor is needed
	 * @throws SQLException on a database error
	 */
	private boolean requiresSecondFactor(BasicUserInfo user, AppFactory app) throws SQLException
	{
		SignInPolicy policy = SignInPolicies.of(app);

		if (policy.secondFactor() == SignInPolicy.SecondFactor.OFF
				&& (!policy.secondFactorAdministrators() || !isServerAdministrator(user)))
			return false;

		return UserMFA.getInstance().hasSecondFactor(user.id);
	}

	/**
	 * Returns why an application refuses an account, or null when it accepts. The application configuration
	 * is asked first, then the gate of the application.
	 *
	 * @param user account
	 * @param app application, may be null
	 * @return why the application refused the account, null when it did not refuse
	 * @throws SQLException on a database error
	 */
	public String applicationRefusal(BasicUserInfo user, AppFactory app) throws SQLException
	{
		if (app == null)
			return null;

		ServerAppConfig config = ServerAppConfig.of(app);
		String refusal = (config != null) ? config.refusal(user) : null;
		if (refusal != null)
			return refusal;

		return findApplicationRefusal(user, app);
	}

	/**
	 * Asks the application itself whether it refuses an account. The gate of the application is found in
	 * its first project module.
	 *
	 * @param user account
	 * @param app application
	 * @return why the application refused the account, null when it did not refuse
	 */
	static String findApplicationRefusal(BasicUserInfo user, AppFactory app)
	{
		try
		{
			ModuleApp moduleApp = app.getAppRoot().getModuleProjects()[0].getSettings().getModuleApp();
			IAppSessionFocusProvider gate = moduleApp.getAppSessionFocusProvider();
			if (gate != null)
				return gate.getSignInRefusal(user, app.getAppID());
			Object unloadedGate = moduleApp.getUnloadedAppSessionFocusProvider();
			if (unloadedGate instanceof String className)
			{
				// The gate is declared but its class is not loaded: the sign-in is refused.
				ILog.SEVERE(UserAuthentication.class, "The gate of application ID \"" + app.getAppID() + "\" is declared but not loaded: class \"" + className + "\", the sign-in is refused");
				return "the gate of the application is declared but not loaded: " + className;
			}
			// No gate is declared. It is not allowed for ServerAdmin's own application.
			if (AdministratorAccess.isServerAdmin(app.getAppID()))
			{
				ILog.SEVERE(UserAuthentication.class, "The gate of application ID \"" + app.getAppID() + "\" is not declared: the ID is ServerAdmin's, whose first module must declare one, the sign-in is refused");
				return "the gate of ServerAdmin's application is not declared";
			}
			return null; // No access gate
		}
		catch (Throwable ex)
		{
			// A failing gate refuses the user.
			ILog.SEVERE(UserAuthentication.class, "The gate of application ID \"" + app.getAppID() + "\" failed deciding the sign-in of user \"" + user.userName + "\": the user is refused", ex);
			return "the gate of the application failed: " + ex;
		}
	}

	/**
	 * Checks the application access permission decision of the user.
	 *
	 * @param user user account
	 * @param app application
	 * @param userId credentials provided for logging
	 * @param authenticated user authenticated
	 * @return approval result if denied, otherwise null
	 */
	private UserAuthenticationInfo checkApplicationAccess(BasicUserInfo user, AppFactory app, UserIdentifier userId, AuthenticatedUser authenticated)
			throws SQLException
	{
		String refusal = applicationRefusal(user, app);

		if (refusal != null)
		{
			ILog.WARNING(getClass(), "Refused user access to application ID \"" + app.getAppID() + "\": " + refusal, "User = " + userId);
			return new UserAuthenticationInfo(SigninResult.APP_ACCESS_DENIED, authenticated);
		}

		return null;
	}

	/**
	 * Finds out whether the account is an administrator's account.
	 *
	 * @param user user account
	 * @return true if the user is an administrator's account
	 */
	private boolean isServerAdministrator(BasicUserInfo user)
	{
		try
		{
			// No refusal means an administrator's account
			return AdministratorAccess.refusal(user) == null;
		}
		catch (Exception ex) // A failure is taken as a non-administrator
		{
			ILog.WARNING(getClass(), "Failed reading the groups of user \"" + user.userName + "\" to decide whether the account is an administrator's: it is treated as none", ex);
			return false;
		}
	}

	/**
	 * Checks whether a cleartext password matches the old password of a user account.
	 * The caller must be BasicUserInfo or AuthenticatedUser.
	 *
	 * @param user user account
	 * @param cleartext plain text password
	 * @return true if the password matches to the account
	 */
	public final boolean isOldPasswordMatching(BasicUserInfo user, String cleartext)
	{
		StackWalker walker = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);
		Class<?> caller = walker.getCallerClass();
		if (caller.equals(BasicUserInfo.class) || caller.equals(AuthenticatedUser.class))
			; //nothing
		else
			throw new RuntimeException("iiziServer is not the caller");

		String passwordHash = user.getPasswordHash();
		if (passwordHash.startsWith("EXT:"))
		{
			ILog.WARNING(getClass(), "Refused the password check of an external Sign In Provider account: user = \"" + user.userName + "\", path = " + getExternalCallerPath());
			return false;
		}
		return passwordHasher.matches(user.userName, cleartext, passwordHash);
	}

	/**
	 * Gets the first caller method outside this class.
	 *
	 * @return the first caller method outside this class, or "?" when there is none
	 */
	private static String getExternalCallerPath()
	{
		final String thisClassName = UserAuthentication.class.getName();

		StackWalker walker = StackWalker.getInstance();
		return walker.walk(frames ->
		{
			StackWalker.StackFrame frame = frames.filter(candidate ->
					!candidate.getClassName().equals(thisClassName))
							.findFirst()
							.orElse(null);
			return (frame != null) ? (frame.getClassName() + '.' + frame.getMethodName())
					: "?";
		});
	}

	void removeUserCache(Connection conn, BasicUserInfo user) throws SQLException
	{
		synchronized (lock)
		{
			usersByName.remove(user.userName);
			usersByLowerName.remove(user.userNameLower);
			usersById.remove(user.id);
		}
	}
}
