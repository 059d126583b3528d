/*
 * Hands out empty profile image requests and turns a filled-in request into an image.
 * getProfileImage works on a copy of the request, settles which user and session to use, from the
 * request or else from the current thread, checks that a defined user's profile may be shown, and
 * has the user object render the image.
 */
package com.galvedor.server.user;

import com.galvedor.NotFoundException;
import com.galvedor.prop.image.RuntimeImageDefinition;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.gyro.ClientSessionGyro;
import com.galvedor.urn.user.IUserProfileImageRequest;
import com.galvedor.urn.user.IUserProfileImageURNProvider;

import java.io.IOException;

/**
 * A user profile image URN provider.
 */
public class UserProfileImageURNProvider implements IUserProfileImageURNProvider {
  // Static:
  // One instance, shared
  private static UserProfileImageURNProvider instance = new UserProfileImageURNProvider();
  
  /**
   * Gets the image provider instance.
   * 
   * @return the instance
   */
  public static UserProfileImageURNProvider getInstance() {
    return instance;
  }

  @Override
  public UserProfileImageRequest createRequest() {
    return new UserProfileImageRequest();
  }
  @Override
  @SuppressWarnings("static-method")
  public RuntimeImageDefinition getProfileImage(IUserProfileImageRequest gotRequest) throws IOException {
    // Working on a clone keeps the caller's request unchanged; the cast fails for any other
    // request type than UserProfileImageRequest.
    final UserProfileImageRequest request = (UserProfileImageRequest) gotRequest.clone();
    int height, width;
    if ((width = request.getWidth()) <= 0)
      throw new IllegalStateException("Missing width in request");
    if ((height = request.getHeight()) <= 0)
      throw new IllegalStateException("Missing height in request");

    // Without session Gyros in the request, those of the current thread are used
    AuthenticatedUser user = request.getUser();
    AppSessionGyro appSessionGyro = request.getAppSessionGyro();
    ClientSessionGyro clientSessionGyro = request.getClientSessionGyro();
    // Only when neither session was set are both taken from the current thread.
    if (appSessionGyro == null && clientSessionGyro == null) {
      clientSessionGyro = ClientSessionGyro.getSessionInstance();
      appSessionGyro = AppSessionGyro.getSessionInstance();
    }
    if (clientSessionGyro != null) {
      if (appSessionGyro == null)
        appSessionGyro = clientSessionGyro.getAppSessionGyro();
      if (user == null)
        user = clientSessionGyro.getAppSessionGyro().getAuthenticatedUser();
    } else if (appSessionGyro != null) {
      // The client session of the current thread is used only if it belongs to the app session
      if ((clientSessionGyro = ClientSessionGyro.getSessionInstance()) != null
          && clientSessionGyro.getAppSessionGyro() != appSessionGyro)
        clientSessionGyro = null;
      if (user == null)
        user = (clientSessionGyro != null
            ? clientSessionGyro.getAppSessionGyro().getAuthenticatedUser()
            : appSessionGyro.getAuthenticatedUser());
    }
    // Without any user, null is returned unless a default image was asked for, which the undefined
    // user then renders. A defined user must pass the profile access check, or NotFoundException
    // is thrown.
    if (user == null) {
      if (!request.doCreateDefault())
        return null;
      user = AuthenticatedUser.getUndefinedUser();
    } else if (!user.isUndefined()) {
      if (!UserProfileStringURNProvider.isAllowed(UserProfileStringURNProvider.sharedInstance(), user,
          "\"" + user.userName + "\""))
        throw new NotFoundException("User profile is not available: \"" + user.userName + "\"");
    }

    // The image is rendered for the client session if any, else the app session, else the user's
    // own fallback.
    return user.createProfileImage(clientSessionGyro != null ? clientSessionGyro : appSessionGyro != null ? appSessionGyro : user.fallbackGyro,
        width, height, request.getQuality(), request.doCreateDefault(), request.getCorners(),
        request.getDPRs());
  }
}
