package com.galvedor.serveradmin;

import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.gyro.FocusEvent;
import com.galvedor.gyro.FocusVetoException;
import com.galvedor.gyro.IAppSessionFocusProvider;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.IFocusEngine;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.GProp;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSField;
import com.galvedor.selector.DeviceMatch;
import com.galvedor.server.ServerShell;
import com.galvedor.server.app.AppFactory;
import com.galvedor.server.app.prop.ModuleProjectPropCnr;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.user.AdministratorAccess;
import com.galvedor.serveradmin.vs.AdminTexts;
import com.galvedor.serveradmin.vs.PendingChanges;
import com.galvedor.user.IAuthenticatedUser;
import com.galvedor.user.SessionUserIdentifier;
import com.galvedor.user.SigninResult;
import com.galvedor.user.UserException;
import com.galvedor.user.UserInfoBase;

import java.sql.SQLException;

/**
 * Gates the sessions of the administration app and serves the start screen of a session.
 *
 * <p>{@link #onSessionAdmission} refuses a session when the application has no SignIn
 * module, or when the authenticated user does not pass the rules of
 * {@link AdministratorAccess}.</p>
 *
 * <p>{@link #onInitialized} registers a focus veto listener on the entry page of ServerAdmin
 * and vetoes the entry of every page of ServerAdmin unless the focus comes from another
 * non-SignIn page of the same virtual space, or the session user qualifies as administrator.
 * A refused session is signed out and sent back to the sign-in.</p>
 *
 * <p>{@link #getInitialVSFocus} serves the start screen of a session that does not qualify:
 * the SignIn start screen, with the SignIn entry action {@code open} invoked afterwards.</p>
 *
 * <p>A session whose client environment describes a small device gets no page, even for an
 * administrator: the sign-in is opened with a notice that ServerAdmin needs a larger
 * screen.</p>
 */
public class AdminSessionGate implements IAppSessionFocusProvider {

    /** The sign-in module of the server. */
    private static final String SIGNIN_MODULE = "SignIn";

    /** Prefix of the sign-in pages. */
    private static final String SIGNIN = SIGNIN_MODULE + ":/";

    /** The start screen the gate serves a session with. */
    private static final String SIGNIN_START = SIGNIN + "vs/signin/start";

    /** Prefix of the SignIn entry actions the gate invokes. */
    private static final String SIGNIN_ENTRY = SIGNIN + "vs/signin/entry/";

    /** The app entry page of the administration. */
    private static final String PAGE = "ServerAdmin:/vs/dashboard";

    /** Returned as initial focus of a session that is ended for lack of a SignIn start screen. */
    private static final String NOTHING = "ServerAdmin:/vs/header/panel";

    /**
     * Notice text ids shown by the sign-in of a small device.
     */
    static final String LARGER_SCREEN_TITLE = "largerScreenTitleText";
    static final String LARGER_SCREEN_TEXT = "largerScreenText";

    /** Veto message of a page entry refused to a small device. */
    private static final String LARGER_SCREEN_VETO = "ServerAdmin needs a larger screen";

    /** Title and text field of the sign-in notice. */
    private static final String SIGNIN_NOTICE_TITLE = SIGNIN + "vs/signin/entry/noticeTitle";
    private static final String SIGNIN_NOTICE_TEXT = SIGNIN + "vs/signin/entry/noticeText";

    /*====================================================================================
       Session admission
     ====================================================================================*/

    /**
     * Decides whether the session user may establish a session of this application.
     *
     * @param user the authenticated user, may be {@code null} or undefined.
     * @param sessionUser the session user.
     * @param applicationID the ID of the application whose session is requested.
     * @throws UserException if a session of this application is no option for the user.
     */
    @Override
    public void onSessionAdmission(IAuthenticatedUser user, SessionUserIdentifier sessionUser, String applicationID)
            throws UserException {
        // The SignIn module is checked before the user, so that a missing module is refused as
        // SYSTEM_FAILURE even for an administrator.
        if (!hasSignIn(applicationID)) {
            ILog.SEVERE(this.getClass(), "Refused a ServerAdmin session: this ServerAdmin has no SignIn module, so nobody can sign in to it. Build iiziServerAdmin.jar with the module SignIn included (\"modules\" in .iiziApp), or start ServerAdmin with the SignIn project. User = " + sessionUser);
            throw new UserException(sessionUser, SigninResult.SYSTEM_FAILURE);
        }
        // A null or undefined user is admitted here; the page gate in onEntry checks the session
        // again on each guarded page entry.
        if (user != null && !user.isUndefined()) {
            String refusal;
            try {
                refusal = AdministratorAccess.refusal(user);
            } catch (SQLException | NotFoundException e) {
                ILog.WARNING(this.getClass(), "Refused a ServerAdmin session: the groups of the user could not be read: " + e.getMessage(), "User = " + sessionUser);
                throw new UserException(sessionUser, SigninResult.SYSTEM_FAILURE);
            }
            if (refusal != null) {
                ILog.WARNING(this.getClass(), "Refused a ServerAdmin session: " + refusal, "User = " + sessionUser);
                // A user who signs in but does not qualify is refused as INVALID_PASSWORD, while a
                // failed read of the groups is refused as SYSTEM_FAILURE.
                throw new UserException(sessionUser, SigninResult.INVALID_PASSWORD);
            }
        }
    }

    /**
     * Checks whether the application with the given ID has the SignIn module among its
     * modules, so that an administrator can establish a session at all.
     *
     * @param applicationID the application ID.
     * @return {@code true} if the SignIn module is loaded.
     */
    private static boolean hasSignIn(String applicationID) {
        // Only runtime exceptions are caught. The admission then refuses the session as if SignIn
        // were absent.
        try {
            ServerShell server = ServerShell.getInstance();
            if (server != null) {
                AppFactory app = server.getApplication(applicationID);
                if (app != null) {
                    for (ModuleProjectPropCnr module : app.getModuleProjects()) {
                        if (SIGNIN_MODULE.equals(module.getPropName())) {
                            return true;
                        }
                    }
                }
            }
        } catch (RuntimeException e) {
            /*
             * An unreadable configuration counts as SignIn not found.
             */
            ILog.WARNING(AdminSessionGate.class, "The modules of application ID \"" + applicationID + "\" could not be read", e);
        }
        // A missing server, an unknown application or a module list without SignIn all give false.
        return false;
    }

    /**
     * Returns why the user may not sign in to ServerAdmin.
     *
     * @return {@code null} if the user qualifies as administrator, otherwise the reason.
     */
    public String getSignInRefusal(UserInfoBase user, String applicationID) {
        // A null user or a user of another kind falls through to the refusal below.
        if (user instanceof BasicUserInfo basicUser) {
            try {
                return AdministratorAccess.refusal(basicUser);
            } catch (SQLException | NotFoundException e) {
                // A read failure is returned as a refusal reason instead of being thrown.
                return "the groups of the user could not be read: " + e.getMessage();
            }
        }
        return "the user is not a user of the server's database";
    }

    /*====================================================================================
       Page gate
     ====================================================================================*/

    /**
     * Registers the focus veto listener that guards the pages of ServerAdmin.
     *
     * @param appGyro the app session gyro.
     */
    @Override
    public void onInitialized(IAppSessionGyro appGyro) {
        GProp<?> root = appGyro.getRuntimePropFromReference(PAGE, true);
        // A root that is missing or is no component gives no focus engine, and the session is then
        // ended below.
        IFocusEngine focus = root instanceof IVSComponent comp ? appGyro.getFocusEngine(comp) : null;
        if (focus == null) {
            /*
             * Without a focus engine the pages cannot be guarded: the session is ended.
             */
            ILog.SEVERE(this.getClass(), "ServerAdmin cannot guard its pages, the session has no VirtualSpace focus engine: the session is ended");
            appGyro.post(appGyro::dispose);
            return;
        }

        // The listener keeps this app session gyro for every later page entry.
        focus.addFocusVetoListener(event -> this.onEntry(appGyro, event));
    }

    // @see IAppSessionFocusProvider#getInitialVSFocus
    public IVSComponent getInitialVSFocus(IAppSessionGyro appGyro, IClientSessionGyro clientSessionGyro) {
        /*
         * A qualifying session keeps the default start screen; any other gets the SignIn
         * start screen, and the sign-in is opened on it afterwards.
         */
        String refusal = this.refusal(appGyro);
        if (refusal == null) {
            return null;
        }
        GProp<?> signIn = appGyro.getRuntimePropFromReference(SIGNIN_START, true);
        if (signIn instanceof IVSComponent c) {
            // The sign-in is opened in a posted task, after the start screen has been returned as
            // the focus.
            appGyro.post(() -> this.openSignIn(appGyro, clientSessionGyro, "open"));
            return c;
        } else {
            /*
             * Without a SignIn start screen the session is ended.
             */
            ILog.SEVERE(this.getClass(), "ServerAdmin has no SignIn start screen (" + SIGNIN_START + "): the session is ended");
            appGyro.post(appGyro::dispose);
            // A component is still returned while the dispose is pending; null is returned if the
            // fallback prop is no component.
            GProp<?> prop = appGyro.getRuntimePropFromReference(NOTHING, true);
            return prop instanceof IVSComponent nothing ? nothing : null;
        }
    }

    /**
     * Vetoes page entries of the app session that do not qualify and sends the session
     * back to the sign-in.
     */
    private void onEntry(IAppSessionGyro appGyro, FocusEvent event) throws FocusVetoException {
        // Focus events from sources that are not components pass without a check.
        if (!(event.source instanceof IVSComponent target)) {
            return;
        }

        /*
         * SignIn pages may always be entered, as may a move between non-SignIn pages of
         * the same virtual space. Every other entry is checked.
         */
        if (isSignIn(target)) {
            return;
        }
        // Only a move from a non-SignIn page to a page of the same virtual space skips the check,
        // and the spaces are compared by identity. A move out of a SignIn page, such as the first
        // page after sign-in, is always checked.
        if (event.opposite instanceof IVSComponent fromComp && !isSignIn(fromComp)
                && fromComp.getVirtualSpace() == target.getVirtualSpace()) {
            return;
        }

        String refusal = this.refusal(appGyro);
        if (refusal == null) {
            // The device check only applies to a qualifying session; a session that does not
            // qualify is refused the same way on any device.
            if (this.isPhone(appGyro)) {
                ILog.INFO(this.getClass(), "Refused a ServerAdmin page to a phone: ServerAdmin needs a larger screen, the user is told on the sign-in page", "Page = " + reference(target) + ", session = " + appGyro.getSessionUserIdentifier());
                appGyro.post(() -> notice(appGyro));
                // The veto carries no prop when the target is not a GProp.
                throw new FocusVetoException(target instanceof GProp<?> prop ? prop : null, LARGER_SCREEN_VETO);
            }
            // Entries that pass through the same-space rule above never reach this call.
            PendingChanges.of(appGyro).onPageEntry(target);
        } else {
            ILog.WARNING(this.getClass(), "Refused a ServerAdmin page: " + refusal, "Page = " + reference(target) + ", session = " + appGyro.getSessionUserIdentifier());
            // The sign-out is posted before the veto is thrown, so it runs after the veto has
            // already refused the entry.
            appGyro.post(() -> lose(appGyro));
            throw new FocusVetoException(target instanceof GProp<?> prop ? prop : null, "ServerAdmin is for signed-in administrators");
        }
    }

    /**
     * Checks whether the session user is authenticated and qualifies as administrator.
     *
     * @param appGyro the app session gyro.
     * @return {@code null} on a good session, otherwise the refusal reason recorded in the
     *         log.
     */
    private static String refusal(IAppSessionGyro appGyro) {
        try {
            // Any refusal returned here also triggers the sign-out in onEntry or the SignIn start
            // screen in getInitialVSFocus.
            return AdministratorAccess.sessionRefusal(appGyro.getAuthenticatedUser());
        } catch (SQLException | NotFoundException e) {
            /*
             * A session that cannot be checked is refused.
             */
            return "the user or its groups could not be read: " + e.getMessage();
        }
    }

    /*====================================================================================
       SignIn actions
     ====================================================================================*/

    /**
     * Sends a session that does not qualify back to the sign-in: each client session is
     * signed out, and where there is no user to sign out or the sign-out fails, the
     * sign-in is opened.
     */
    private static void lose(IAppSessionGyro appGyro) {
        for (IClientSessionGyro clientSessionGyro : appGyro.getClientSessionGyros()) {
            // A sign-out may end the session, so the loop stops as soon as the session is
            // disposed.
            if (appGyro.isDisposed()) {
                break;
            }
            IAuthenticatedUser current = appGyro.getAuthenticatedUser();
            // The sign-out is only tried when there is a defined user. Otherwise, or when the
            // sign-out returns false, the sign-in is opened for that client session.
            if (current == null || current.isUndefined() || !appGyro.getUserAuthenticationUI().signOut(clientSessionGyro, false)) {
                openSignIn(appGyro, clientSessionGyro, "open");
            }
        }
    }

    /**
     * Invokes an entry action of the SignIn page for a client session.
     *
     * @param name {@code open} or {@code notice}.
     * @return {@code null} on success, otherwise the error.
     */
    private static String openSignIn(IAppSessionGyro appGyro, IClientSessionGyro clientSessionGyro, String name) {
        // Errors are returned and not thrown; callers in this class go on with the next client
        // session.
        if (appGyro.isDisposed()) {
            /*
             * The session is ended, there is no screen to open on it.
             */
            return "the session has ended";
        }
        GProp<?> prop = appGyro.getRuntimePropFromReference(SIGNIN_ENTRY + name, true);
        // The action is resolved to its virtualized instance of this session before it is invoked.
        VSAction action = prop instanceof VSAction c ? appGyro.getVirtualizedVSComponent(c) : null;
        String error = action == null ? "the SignIn module has no entry action " + name : action.invokeExecute(clientSessionGyro);
        if (error != null) {
            ILog.SEVERE(AdminSessionGate.class, "ServerAdmin could not open SignIn (" + name + "): " + error);
        }
        return error;
    }

    /**
     * Decides whether the client environment of the first client session describes a
     * device treated as too small for the administration. A session without a client
     * environment does not count as such.
     */
    private static boolean isPhone(IAppSessionGyro appGyro) {
        IClientSessionGyro[] clients = appGyro.getClientSessionGyros();
        // Only the first client session decides. A missing or null first client session counts as
        // having no environment.
        EnvProps environment = clients.length > 0 && clients[0] != null ? clients[0].getEnvironment() : null;
        if (environment == null) {
            return false;
        }
        try {
            // A match of any one of the three device selectors counts as a small device.
            return DeviceMatch.match(environment, "dev-isSmartphone") || DeviceMatch.match(environment, "dev-isFeaturePhone") || DeviceMatch.match(environment, "dev-isMobile");
        } catch (RuntimeException e) {
            /*
             * A failing device match does not count as a small device.
             */
            return false;
        }
    }

    /**
     * Sets the larger-screen notice texts on the SignIn notice fields and opens the
     * sign-in notice for every client session.
     */
    private static void notice(IAppSessionGyro appGyro) {
        if (appGyro.isDisposed()) {
            return;
        }
        GProp<?> titleProp = appGyro.getRuntimePropFromReference(SIGNIN_NOTICE_TITLE, true);
        // The text field is only looked up when the title is a field; both must be fields before
        // any text is set.
        GProp<?> textProp = titleProp instanceof VSField ? appGyro.getRuntimePropFromReference(SIGNIN_NOTICE_TEXT, true) : null;
        if (titleProp instanceof VSField && textProp instanceof VSField) {
            try {
                IClientSessionGyro[] clients = appGyro.getClientSessionGyros();
                // The texts are resolved for the first client session, or for null when there is
                // none.
                IClientSessionGyro client = clients.length > 0 ? clients[0] : null;
                appGyro.getVirtualizedVSComponent((VSField) titleProp).set_String(AdminTexts.text(appGyro, client, LARGER_SCREEN_TITLE));
                appGyro.getVirtualizedVSComponent((VSField) textProp).set_String(AdminTexts.text(appGyro, client, LARGER_SCREEN_TEXT));
            } catch (ValueConversionException e) {
                // On a conversion failure, the notice is still opened below with whatever the
                // fields already hold.
                ILog.SEVERE(AdminSessionGate.class, "ServerAdmin could not set the text of its notice to a phone", e);
            }
        }
        // The notice is opened for every client session even when the notice fields were not
        // found.
        for (IClientSessionGyro clientSessionGyro : appGyro.getClientSessionGyros()) {
            openSignIn(appGyro, clientSessionGyro, "notice");
        }
    }

    /*====================================================================================
       Helper
     ====================================================================================*/

    /**
     * Checks whether the component belongs to a page of the SignIn module, by the prefix
     * of its reference.
     */
    private static boolean isSignIn(IVSComponent component) {
        String reference = reference(component);
        // Example: "SignIn:/vs/signin/start" counts as SignIn, while "SignInX:/vs/a" does not,
        // because the prefix includes ":/". A component without a reference never counts.
        return reference != null && reference.startsWith(SIGNIN);
    }

    /**
     * Gets the reference of the component, a fully qualified prop name like
     * {@code "ServerAdmin:/vs/dashboard"}, or {@code null} if it is no prop.
     */
    private static String reference(IVSComponent component) {
        return component instanceof GProp<?> prop ? prop.getReferencePropName() : null;
    }
}
