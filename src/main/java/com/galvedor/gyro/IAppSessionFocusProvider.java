package com.galvedor.gyro;

import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.user.IAuthenticatedUser;
import com.galvedor.user.SessionUserIdentifier;
import com.galvedor.user.UserException;
import com.galvedor.user.UserInfoBase;

/**
 * The focus provider ("gate") of an application, named in the settings of its first module: it is
 * told of each application session and may give the initial focus.
 */
public interface IAppSessionFocusProvider {

	/**
	 * Decides whether a session of the application may be made for the user, before it is made.
	 *
	 * @param user the signed-in user, may be null
	 * @throws UserException if the session is refused
	 */
	default void onSessionAdmission(IAuthenticatedUser user, SessionUserIdentifier sessionUser, String applicationID) throws UserException {
		// admitted
	}

	/**
	 * Called once the application session is created.
	 */
	void onInitialized(IAppSessionGyro appGyro);

	/**
	 * Called when the application session is disposed of.
	 */
	default void onDisposed(IAppSessionGyro appGyro) {
		// nothing to release
	}

	/**
	 * @return the component that gets the focus when the first client session starts, or null for
	 *         the initial focus of the first selected module
	 */
	IVSComponent getInitialVSFocus(IAppSessionGyro appGyro, IClientSessionGyro clientSessionGyro);

	/**
	 * Decides whether a user may sign in to the application.
	 *
	 * @return why the user is refused, null when he is not
	 */
	default String getSignInRefusal(UserInfoBase user, String applicationID) {
		return null;
	}
}
