package com.galvedor.server.vsviewer;

import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.server.JettyRunConfiguration;
import com.galvedor.server.ServerShell;
import com.galvedor.server.app.AppFactory;
import com.galvedor.server.app.prop.ModuleProjectPropCnr;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.user.AdministratorAccess;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Decides what the VS Viewer may show: it runs on the development server only; the sessions of the
 * server administration and the sessions an administrator signed in to, and the virtual spaces of
 * the SignIn module, are hidden unless the server is started with {@link #ALLOW_ADMIN_PROPERTY}
 * set to true.
 */
public final class VSViewerAccess {

	/** The system property that lets the VS Viewer show the administration and SignIn sessions. */
	public static final String ALLOW_ADMIN_PROPERTY = "iizi.allow.vsviewer.admin";

	/** The sessions an administrator signed in to. */
	private static final Map<AppSessionGyro, Boolean> administratorSessions = Collections.synchronizedMap(new WeakHashMap<>());

	private VSViewerAccess() {
	}

	private static boolean isAdminAllowed() {
		return Boolean.getBoolean(ALLOW_ADMIN_PROPERTY);
	}

	/**
	 * @return Whether the VS Viewer may be used on the server: only on the development server.
	 */
	public static boolean isAllowedOn(ServerShell shell) {
		return shell instanceof JettyRunConfiguration;
	}

	/**
	 * @return Why a VS Viewer target is refused on a production server, for the answer and the log.
	 */
	public static String getRefusedOnProductionReason(String target, String remoteAddr) {
		return "The VS Viewer (" + target + ", asked by " + remoteAddr + ") is available on the development server only";
	}

	/**
	 * @return Whether the session is hidden from the VS Viewer.
	 */
	public static boolean isHidden(AppSessionGyro appSessionGyro) {
		return !isAdminAllowed() && (AdministratorAccess.isServerAdmin(appSessionGyro.getAppID()) || administratorSessions.containsKey(appSessionGyro));
	}

	/**
	 * @return Whether the module's virtual spaces are hidden from the VS Viewer: those of the SignIn module.
	 */
	public static boolean isHiddenModule(ModuleProjectPropCnr moduleProject) {
		return !isAdminAllowed() && AppFactory.isSignInModule(moduleProject);
	}

	/**
	 * @param originalReference The reference of the original of a virtualized container, or null.
	 * @param origins The root names of the hidden modules, e.g. "SignIn:".
	 * @return Whether the container comes from one of the hidden modules.
	 */
	public static boolean isHiddenOrigin(String originalReference, String[] origins) {
		if (originalReference != null) {
			for (String origin : origins) {
				if (originalReference.startsWith(origin)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A user signed in to the session: a session an administrator signed in to is hidden from then on.
	 */
	public static void onUserSignedIn(AppSessionGyro appSessionGyro) {
		boolean administrator;
		try {
			administrator = AdministratorAccess.refusal(appSessionGyro.getAuthenticatedUser()) == null;
		} catch (SQLException | NotFoundException e) {
			// A user whose rights cannot be read is hidden, as an administrator would be
			ILog.WARNING(VSViewerAccess.class, "Failed reading whether the user of application session " + appSessionGyro.getAppID() + " is an administrator: the session is hidden from the VS Viewer", e);
			administrator = true;
		}
		if (administrator) {
			administratorSessions.put(appSessionGyro, Boolean.TRUE);
		}
	}
}
