/*
 * A chainable request of a profile image: each setter checks and stores one setting (size,
 * quality, corner style, pixel ratios, default creation) and returns the same object. The user and
 * the app and client session objects can be given directly or taken from the current thread, and
 * each of these setters fills in the others only while they are still null, so the order of the
 * calls decides which user and sessions are kept. The provider clones the request and reads it
 * through the getters.
 */
package com.galvedor.server.user;

import com.galvedor.NotFoundException;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.gyro.ClientSessionGyro;
import com.galvedor.urn.user.IUserProfileImageRequest;

import java.util.Objects;

/**
 * Describes the user profile image requested.
 */
public class UserProfileImageRequest implements IUserProfileImageRequest {
  // Static:
  
  /* The empty array that DRPs(double[]) recognizes to use the common pixel
     ratios.
   */
  public static final double[] COMMON_DPRS_EMPTY = new double[0];
  // Instance:
  private AuthenticatedUser user;
  /**
   * A width or height of 0 means unset, which the provider rejects. A corners value of -1 marks a
   * circle, and isCircle tests for any negative value.
   */
  private int width, height, quality, corners;
  private boolean createDefault;
  /* The device pixel ratios; null for the default.
   */
  private double[] dprs;
  // Currents:
  private AppSessionGyro appGyro;
  private ClientSessionGyro clientGyro;
  
  /**
   * The constructor.
   */
  UserProfileImageRequest() {
  }
  @Override
  public UserProfileImageRequest clone() {
    // The copy is shallow: it shares the user, the session objects and the dprs array with this
    // request.
    try {
      return (UserProfileImageRequest) super.clone();
    } catch (CloneNotSupportedException cnse) {
      // Should not happen
      throw new InternalError("Shouldn't be", cnse);
    }
  }
  
  @Override
  public UserProfileImageRequest currentClientSessionGyro() {
    ClientSessionGyro rc;
    // Throws NotFoundException when no client session is bound to the current thread. The app
    // session is taken from the client session only if none was set before, and the user is left
    // as it is.
    if ((rc = ClientSessionGyro.getSessionInstance()) == null)
      throw new NotFoundException("Client Session Gyro not found from current thread");
    this.clientGyro = rc;
    if (this.appGyro == null)
      this.appGyro = rc.getAppSessionGyro();
    return this;
  }
  @Override
  public UserProfileImageRequest currentAppSessionGyro() {
    AppSessionGyro rc;
    if ((rc = AppSessionGyro.getSessionInstance()) == null)
      throw new NotFoundException("App Session Gyro not found from current thread");
    this.appGyro = rc;
    // A user set earlier, by user(...) for instance, is kept. The client session may stay null if
    // the thread has none.
    if (this.user == null)
      this.user = rc.getAuthenticatedUser();
    if (this.clientGyro == null)
      this.clientGyro = ClientSessionGyro.getSessionInstance();
    return this;
  }
  @Override
  public UserProfileImageRequest appSessionGyro(IAppSessionGyro rc) {
    // A null argument throws NullPointerException, and any other implementation than
    // AppSessionGyro throws ClassCastException.
    this.appGyro = (AppSessionGyro) Objects.requireNonNull(rc);
    if (this.user == null)
      this.user = ((AppSessionGyro) rc).getAuthenticatedUser();
    // The thread's client session is taken only when the given app session is the thread's own, so
    // a client session is never paired with a foreign app session.
    if (this.clientGyro == null && rc == AppSessionGyro.getSessionInstance())
      this.clientGyro = ClientSessionGyro.getSessionInstance();
    return this;
  }
  @Override
  public UserProfileImageRequest clientSessionGyro(IClientSessionGyro clientGyro) {
    this.clientGyro = (ClientSessionGyro) Objects.requireNonNull(clientGyro);
    if (this.appGyro == null)
      this.appGyro = this.clientGyro.getAppSessionGyro();
    if (this.user == null)
      this.user = this.clientGyro.getAppSessionGyro().getAuthenticatedUser();
    return this;
  }
  @Override
  public UserProfileImageRequest user(long userID) throws NotFoundException {
    if (userID < 0L)
      throw new IllegalArgumentException("User ID is invalid, must be strictly positive: " + userID);
    AuthenticatedUser rc;
    // A NotFoundException from the lookup and a null result both end in the same NotFoundException
    // naming the ID.
    try {
      rc = UserAuthentication.getInstance().getUser(userID);
    } catch (NotFoundException nfe) {
      rc = null;
    }
    if (rc == null)
      throw new NotFoundException("User profile is not available: " + userID);
    this.user = rc;
    return this;
  }
  @Override
  public UserProfileImageRequest user(String name) {
    AuthenticatedUser rc;
    Objects.requireNonNull(name, "userName");
    try {
      rc = UserAuthentication.getInstance().getUser(name);
    } catch (NotFoundException nfe) {
      rc = null;
    }
    if (rc == null)
      throw new NotFoundException("User profile is not available: \"" + name + "\"");
    this.user = rc;
    return this;
  }
  @Override
  public UserProfileImageRequest size(int size) {
    // The range is inclusive: 16 and 400 pass, while 15 and 401 throw. One size sets a square.
    if (size < 16 || size > 400)
      throw new IllegalArgumentException("Invalid height (16-400): " + size);
    this.width = (this.height = size);
    return this;
  }
  @Override
  public UserProfileImageRequest size(int width, int height) {
    if (width < 16 || width > 400)
      throw new IllegalArgumentException("Invalid width (16-400): " + width);
    if (height < 16 || height > 400)
      throw new IllegalArgumentException("Invalid height (16-400): " + height);
    this.width = width;
    this.height = height;
    return this;
  }
  @Override
  public UserProfileImageRequest quality(int quality) {
    if (quality < 0 || quality > 100)
      throw new IllegalArgumentException("quality must be in range 0-100: " + quality);
    this.quality = quality;
    return this;
  }
  @Override
  public UserProfileImageRequest circle() {
    this.corners = -1;
    return this;
  }
  @Override
  public UserProfileImageRequest circle(int radius) {
    if (radius < 16 || radius > 400)
      throw new IllegalArgumentException("Invalid size (16-400): " + radius);
    // The radius becomes the width and height as given, not doubled: circle(48) gives a 48x48
    // image.
    this.width = (this.height = radius);
    this.corners = -1;
    return this;
  }
  @Override
  public UserProfileImageRequest corners(int corners) {
    // Any negative value is normalized to -1, so corners(-5) gives a circle; 0 and positive values
    // are kept.
    this.corners = (corners < 0 ? -1 : corners);
    return this;
  }
  @Override
  public UserProfileImageRequest DRPs(double[] dprs) {
    final double[] rc;
    if (dprs == null) {
      final ClientSessionGyro csg;
      // With a client session set, the ratios are 1 and the device's own ratio, e.g. {1, 2.0} on a
      // screen of ratio 2. They are computed at call time, so a client session set later does not
      // change them.
      rc = ((csg = this.clientGyro) != null ? new double[] { 1, csg.getEnvironment().getDPR() } : AuthenticatedUser.DEFAULT_DPRS);
    } else if (dprs == COMMON_DPRS_EMPTY) {
      rc = AuthenticatedUser.COMMON_DPRS;
    } else {
      rc = dprs.clone();
    }
    this.dprs = rc;
    return this;
  }
  @Override
  public UserProfileImageRequest createDefault(boolean createDefault) {
    this.createDefault = createDefault;
    return this;
  }
  
  @Override
  public AppSessionGyro getAppSessionGyro() {
    return this.appGyro;
  }
  @Override
  public ClientSessionGyro getClientSessionGyro() {
    return this.clientGyro;
  }
  /**
   * Returns the user.
   * 
   * @return the user; may be {@code null}
   */
  public AuthenticatedUser getUser() {
    return this.user;
  }
  @Override
  public long getUserID() {
    final AuthenticatedUser rc;
    // Gives -1 when no user is set.
    return ((rc = this.user) != null ? rc.getBasicUserInfo().id : -1L);
  }
  @Override
  public String getUserName() {
    final AuthenticatedUser rc;
    return ((rc = this.user) != null ? rc.userName : null);
  }
  @Override
  public int getWidth() {
    return this.width;
  }
  @Override
  public int getHeight() {
    return this.height;
  }
  @Override
  public int getQuality() {
    return this.quality;
  }
  @Override
  public int getCorners() {
    return this.corners;
  }
  @Override
  public boolean isCircle() {
    return (this.corners < 0);
  }
  @Override
  public boolean doCreateDefault() {
    return this.createDefault;
  }
  @Override
  public double[] getDPRs() {
    double[] rc;
    // A clone is returned so that callers cannot change the stored array or the shared default
    // arrays.
    if ((rc = this.dprs) == null)
      rc = AuthenticatedUser.DEFAULT_DPRS;
    return rc.clone();
  }
}
