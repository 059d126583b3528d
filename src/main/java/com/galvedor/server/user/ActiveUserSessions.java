package com.galvedor.server.user;

import com.galvedor.ILog;
import com.galvedor.SessionInfo;
import com.galvedor.SystemConfig;
import com.galvedor.server.ServerShell;
import com.galvedor.server.app.AppFactory;
import com.galvedor.server.client.ClientParams;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.vsviewer.VSViewerParams;
import com.galvedor.user.SessionUserIdentifier;
import com.galvedor.user.SigninResult;
import com.galvedor.user.UserException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;

/**
 * Tracks active sessions per "userID\tappID" key, the count of such keys per app, and per account
 * uid the app sessions counted for the license gate. Those maps and gyroUserIds are used under
 * this object's lock. appSessionCounts has its own lock, so it can be read without taking this
 * one.
 */
public class ActiveUserSessions {

    // Active sessions, key = user identification + '\t' + appID,
    // in the order of adding.

    private final LinkedHashMap<String,UserSessions> userSessionsByKey;

    // Peak values after start

    private volatile int peakAppSessionCount;
    private volatile int peakSessionCount;
    private volatile int peakUserApplicationCount;

    // User session counts, key = app ID

    private final HashMap<String, Integer> appSessionCounts;

    // Returns the current count of sessions.

    public int getCurrentSessionCount() {
        return currentSessionCount;
    }

    // Returns the highest-ever (peak) count of sessions.

    public int getPeakSessionCount() {
        return peakSessionCount;
    }

    // Returns the highest-ever (peak) count of user-application pairs with active user sessions.

    public int getPeakUserApplicationCount() {
        return peakUserApplicationCount;
    }

    // Returns the count of app IDs with active user sessions.

    public int getCurrentAppSessionCount() {
        synchronized(appSessionCounts) {
            return appSessionCounts.size();
        }
    }

    // Returns the highest-ever (peak) count of user sessions of one app ID.

    public int getPeakAppSessionCount() {
        return peakAppSessionCount;
    }

    public UserSessions[] getUserSessions() {
        synchronized(this) {
            // A snapshot taken under the lock, so callers iterate without holding it.
            return userSessionsByKey.values().toArray(new UserSessions[userSessionsByKey.size()]);
        }
    }

    public ArrayList<UserSessions> getUserSessions(String appID, String userID) {
        ArrayList<UserSessions> userSessions = new ArrayList<>();
        synchronized(this) {
            for(UserSessions s : userSessionsByKey.values()) {
                // The userID filter applies only together with appID. A null appID returns every
                // entry.
                if (appID != null) {
                    if (!appID.equals(s.getAppID()))
                        // App ID not match
                        continue;
                    if (userID != null) {
                        if (!userID.equals(s.getUserIdentifier().getUserID()))
                            // User ID not match
                            continue;
                    }
                }
                userSessions.add(s);
            }
        }
        return userSessions;
    }

    public AppSessionGyro getUserAppSession(VSViewerParams vsParams) {
        // The key must be built the same way as in addUser.
        String key = vsParams.user.getUserID()+'\t'+vsParams.appID;
        UserSessions userSessions = null;
        synchronized(this) {
            userSessions = userSessionsByKey.get(key);
        }
        if (userSessions != null) {
            // The gyro lookup inside UserSessions happens outside this lock.
            return userSessions.getAppSessionGyro(vsParams.user.getSessionID());
        }
        return null;
    }

    // Validates the user, admits it at the license gate, creates the app session gyro of the client
    // and registers the user's sessions.

    public AppSessionGyro addUser(ServerShell server, SessionInfo sessionInfo, ClientParams cltParams) throws UserException {
        SessionUserIdentifier sessionUser = cltParams.user;
        String appID = cltParams.appID;
        String userID = sessionUser.getUserID();
        AppFactory appFactory = server.getApplication(appID);
        if (appFactory == null)
            throw new UserException(sessionUser, "App ID "+appID+" not found");
        if (!appFactory.areProjectsLoaded())
            throw new UserException(sessionUser, "App ID "+appID+" not loaded yet");
        if (appFactory.getServerConfigEnvProps() == null)
            throw new UserException(sessionUser, "App environment failed");
        boolean externalLogin = appFactory.usesExternalLogin();
        String key = userID + '\t' + appID;
        AppSessionGyro gyro;
        // Validation, admission, gyro creation and counting share one lock, so two sign-ins cannot
        // both take the last seat.
        synchronized(this) {
            UserAuthenticationInfo userAuthInfo;
            if (externalLogin) {
                if (debugLogging)
                    ILog.FINE(getClass(), "External login for userID=" + userID + ", appID=" + appID);
                userAuthInfo = UserAuthenticationInfo.EXTERNAL_USER;
            } else {
                userAuthInfo = UserAuthentication.getInstance().validateUser(sessionUser, appID, null);
                if (!userAuthInfo.result.isSuccessful())
                    throw new UserException(sessionUser, userAuthInfo.result);
            }
            Long userUID = uidOf(userAuthInfo.getAuthenticatedUser());
            // A null admission means the uid is already counted and is always let in. A new client
            // has no gyro yet, so there is no earlier user whose seat could be offset.
            LicenseCounter.Admission admission = userUID != null ? admit(null, userUID, appID, appFactory.getAppID()) : null;
            if (admission != null && admission.refused()) {
                // The refusal is reported to the license counter before the sign-in fails.
                licenseCounter.refuse(admission);
                throw new UserException(sessionUser, SigninResult.LICENSE_REFUSED);
            }
            boolean newUserSessions = false;
            UserSessions userSessions = userSessionsByKey.get(key);
            if (userSessions == null) {
                userSessions = new UserSessions(this, cltParams.user, appID);
                newUserSessions = true;
            } else {
                if (debugLogging)
                    ILog.FINE(getClass(), "Found userID=" + userID + ", creating new AppSessionGyro for appID=" + appID);
            }
            if (debugLogging)
                ILog.FINE(getClass(), "Creating new userID=" + userID + ", creating new AppSessionGyro for appID=" + appID);
            // The gyro is created before registration, so a failure here leaves no empty
            // UserSessions registered.
            gyro = userSessions.createAppSessionGyro(server, sessionInfo, cltParams, userAuthInfo.getAuthenticatedUser());
            if (newUserSessions) {
                registerUserSessions(key, userSessions);
            }
            if (userUID != null) {
                // The gyro serves as both the identity key and the session.
                countUserSignIn(gyro, gyro, userUID, appID, admission);
            }
        }
        return gyro;
    }

    public AppSessionGyro getAppSessionGyro(ServerShell server, ClientParams cltParams) {
        return getUserAppSession(new VSViewerParams(cltParams));
    }

    /** Re-keys the AppSession after its user changed, re-registers the user sessions and counts
     *  the user at the license gate. Returns false when the license gate refuses the user or
     *  there is no authenticated user. */
    public boolean onAppSessionUserChanged(AppSessionGyro gyro) {
        AuthenticatedUser authUser = gyro.getAuthenticatedUser();
        if (authUser == null || authUser.isUndefined() || authUser.getBasicUserInfo() == null) {
            ILog.SEVERE(this.getClass(), "onAppSessionUserChanged called without an authenticated user", "AppSessionGyro = " + gyro);
            return false;
        }
        String appID = gyro.getAppID();
        String userID = authUser.userName;
        String key = userID + '\t' + appID;
        long userUID = authUser.getBasicUserInfo().id;
        synchronized(this) {
            // Admission, re-keying and counting under the same lock
            LicenseCounter.Admission admission = admit(gyro, userUID, appID, gyro.getAppFactory().getAppID());
            if (admission != null && admission.refused()) {
                licenseCounter.refuse(admission);
                return false;
            }
            UserSessions userSessions = gyro.getUserSessions();
            String origKey = userSessions.userIdentifier.getUserID() + '\t' + appID;
            if (!key.equals(origKey)) {
                if (debugLogging)
                    ILog.INFO(this.getClass(), "External login of userID=" + userID + " re-keys the AppSession from userID=" + userSessions.userIdentifier.getUserID() + " for appID=" + appID);
                UserSessions origUserSessions = userSessions;
                // True when this was the old entry's last session, so the old key is dropped.
                if (origUserSessions.removeAppSession(gyro)) {
                    unregisterUserSessions(origKey, origUserSessions);
                }
                userSessions = userSessionsByKey.get(key);
                if (userSessions == null) {
                    // Created with an empty session ID. The gyro gets its own identifier with the
                    // new app session ID below.
                    userSessions = new UserSessions(this, new SessionUserIdentifier(userID, ""), appID);
                    registerUserSessions(key, userSessions);
                }
                String appSessionID = userSessions.addAppSession(gyro);
                gyro.assignUserSessions(userSessions, new SessionUserIdentifier(userID, appSessionID));
            }
            // Releases the uid this gyro counted before, if that was another account.
            countUserSignIn(gyro, gyro, userUID, appID, admission);
            return true;
        }
    }

    /** Key = "userID\tappID". */

    private void registerUserSessions(String key, UserSessions userSessions) {
        userSessionsByKey.put(key, userSessions);
        peakUserApplicationCount = Math.max(peakUserApplicationCount, userSessionsByKey.size());
        int appSessions;
        synchronized(appSessionCounts) {
            Integer count = appSessionCounts.get(userSessions.appID);
            // Counts registered UserSessions per app, one per user and app, not per gyro.
            appSessions = count == null ? 1 : count + 1;
            appSessionCounts.put(userSessions.appID, appSessions);
        }
        peakAppSessionCount = Math.max(peakAppSessionCount, appSessions);
    }

    /** Key = "userID\tappID". */

    private void unregisterUserSessions(String key, UserSessions userSessions) {
        String userID = userSessions.userIdentifier.getUserID();
        String appID = userSessions.appID;
        if (userSessionsByKey.remove(key) == null)
            throw new InternalError("User session not found in the active sessions: AppID=" + appID + ", userID=" + userID);
        synchronized(appSessionCounts) {
            // Removed, then put back only while positive, so size() is the count of apps with
            // active sessions.
            Integer appCount = appSessionCounts.remove(appID);
            if (appCount == null)
                throw new InternalError("App ID for active app session not found: AppID=" + appID + ", userID=" + userID);
            int newCount = appCount - 1;
            if (newCount < 0)
                throw new InternalError("New decreased appID session count is negative, appID = " + appID);
            else if (newCount > 0)
                appSessionCounts.put(appID, newCount);
        }
    }

    /** The uid of a defined authenticated user, or null. */

    private static Long uidOf(AuthenticatedUser authUser) {
        return authUser != null && !authUser.isUndefined() && authUser.getBasicUserInfo() != null
                ? Long.valueOf(authUser.getBasicUserInfo().id) : null;
    }

    /** Asks the license gate to admit a user not counted yet; null when the user is already counted. */

    private LicenseCounter.Admission admit(Object gyroKey, long userID, String appID, String licenseAppID) {
        // Keyed by uid across all apps: a user counted for any app needs no new seat.
        if (userAppCounts.containsKey(userID))
            return null;
        // The user count if this user were added.
        int userCount = userAppCounts.size() + 1;
        Long registered = gyroKey != null ? gyroUserIds.get(gyroKey) : null;
        if (registered != null) {
            // The user registered for this gyro frees its seat when this is its only app session
            HashMap<String,Integer> appCounts = userAppCounts.get(registered);
            // Switching the gyro frees its old user's seat only when that user has just this one
            // session in this one app. With 10 counted users, 10 is asked for instead of 11.
            if (appCounts != null && appCounts.size() == 1 && Integer.valueOf(1).equals(appCounts.get(appID)))
                userCount--;
        }
        return licenseCounter.admit(userCount, licenseAppID);
    }

    // User sessions

    private int currentSessionCount;

    // Peak value after server start (of distinct users, without the appID)

    private volatile int peakUserCount;

    // Count of app sessions per user uid and application ID, for the license gate.

    private final LinkedHashMap<Long, HashMap<String,Integer>> userAppCounts;

    // User uids of the app session gyros currently counted, keyed by identity.

    private final IdentityHashMap<Object, Long> gyroUserIds = new IdentityHashMap<>();

    private final LicenseCounter licenseCounter;

    public ActiveUserSessions() {
        this(new LicenseCounter());
    }

    ActiveUserSessions(LicenseCounter licenseCounter) {
        userSessionsByKey = new LinkedHashMap<>();
        appSessionCounts = new HashMap<>();
        userAppCounts = new LinkedHashMap<>();
        this.licenseCounter = licenseCounter;
    }

    public LicenseCounter getLicenseCounter() {
        return licenseCounter;
    }

    /** Returns the current count of counted users, not user-application pairs. */

    public int getCurrentUserCount() {
        synchronized(this) {
            return userAppCounts.size();
        }
    }

    /** Returns the peak count of counted users. */

    public int getPeakUserCount() {
        return peakUserCount;
    }

    // Constants

    // Enables the debug logging in development mode.
    static final boolean debugLogging = SystemConfig.isDevelopmentMode;

    private void countUserSignIn(Object gyroKey, AppSessionGyro appSessionGyro, long userID, String appID, LicenseCounter.Admission admission) {
        // The gyro identity maps to at most one uid. put returns the uid counted before.
        Long registered = gyroUserIds.put(gyroKey, userID);
        if (registered != null) {
            if (registered.longValue() == userID) {
                // Already counted for this user
                onUserSignedIn(userID, appID, appSessionGyro);
                return;
            }
            // Another account on the same gyro - release the old one first
            releaseUserApp(registered.longValue(), appID);
        }
        HashMap<String,Integer> appCounts = userAppCounts.get(userID);
        if (appCounts == null) {
            appCounts = new HashMap<>();
            userAppCounts.put(userID, appCounts);
        }
        Integer count = appCounts.get(appID);
        count = count == null ? 1 : count + 1;
        appCounts.put(appID, count);
        // The peak of distinct uids, not of user and app pairs.
        peakUserCount = Math.max(peakUserCount, userAppCounts.size());
        onUserSignedIn(userID, appID, appSessionGyro);
        // Confirm the admission and report the counts
        if (admission != null) {
            // Confirmed only after the user is counted.
            licenseCounter.confirm(admission);
        }
        // The counter gets the new totals after every change to users or sessions.
        licenseCounter.update(userAppCounts.size(), currentSessionCount);
    }

    private void releaseGyro(AppSessionGyro appSessionGyro) {
        Long userID = gyroUserIds.remove(appSessionGyro);
        if (userID != null) {
            releaseUserApp(userID.longValue(), appSessionGyro.getAppID());
        }
    }

    private void releaseUserApp(long userID, String appID) {
        HashMap<String,Integer> appCounts = userAppCounts.get(userID);
        Integer count = appCounts != null ? appCounts.get(appID) : null;
        if (count == null)
            // This may happen only due to a programming flaw
            throw new InternalError("User not counted for the application: uid=" + userID + ", appID=" + appID);
        if (count > 1) {
            appCounts.put(appID, count - 1);
        } else {
            // The release hook fires only when the user's count for the app reaches zero.
            appCounts.remove(appID);
            if (appCounts.isEmpty()) {
                // An uid with no apps left is removed, so the map's size is the counted user
                // count.
                userAppCounts.remove(Long.valueOf(userID));
            }
            onUserReleased(userID, appID);
        }
        licenseCounter.update(userAppCounts.size(), currentSessionCount);
    }

    /** Called when a user is counted for an application. */

    protected void onUserSignedIn(long userID, String appID, AppSessionGyro appSessionGyro) {
    }

    /** Called when the last counted session of the user and application is released. */

    protected void onUserReleased(long userID, String appID) {
    }

    /** Counts a started session. */

    synchronized void sessionStarted() {
        currentSessionCount++;
        peakSessionCount = Math.max(peakSessionCount, currentSessionCount);
        licenseCounter.update(userAppCounts.size(), currentSessionCount);
    }

    /** Releases an ended app session; lastSession is true when it was the last one of the user and application. */

    void sessionEnded(UserSessions userSessions, AppSessionGyro sessionGyro, boolean lastSession) {
        String userID = userSessions.userIdentifier.getUserID();
        String appID = userSessions.appID;
        String key = userID + '\t' + appID;
        ILog.FINE(getClass(), "AppSession ended: userID=" + userID + ", appID=" + appID + ", last one of the user and application = " + lastSession + ", session " + sessionGyro.getAppSessionInfo());
        // The license seat is released before the session entry is unregistered.
        releaseGyro(sessionGyro);
        if (lastSession) {
            unregisterUserSessions(key, userSessions);
        } else {
            // On a non-last session the entry must still be registered under the same key.
            userSessions = userSessionsByKey.get(key);
            if (userSessions == null)
                throw new InternalError("User session not found in the active sessions: AppID=" + appID + ", userID=" + userID);
        }
        synchronized(this) {
            // A count of zero here means more ends than starts.
            if (currentSessionCount == 0) {
                throw new InternalError("User session count is already zero!");
            }
            currentSessionCount--;
            licenseCounter.update(userAppCounts.size(), currentSessionCount);
        }
    }
}
