/*
 * Keeps a bounded, oldest-first list of one user's device locations and notifies registered
 * listeners on each new entry. It can also search other users' latest locations for ones that are
 * recent and close. The list is guarded by its own monitor. The listener set is created lazily
 * under the object's monitor and read through a volatile field. Each listener is tied to an app or
 * client session, so disposing the session removes it.
 */
package com.galvedor.server.geo;

import com.galvedor.GenericListener;
import com.galvedor.geo.DeviceLocation;
import com.galvedor.gyro.IAppSessionDisposeListener;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionDisposeListener;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.GeoLocation;
import com.galvedor.server.ServerShell;
import com.galvedor.server.user.AuthenticatedUser;
import com.galvedor.server.user.UserAuthentication;
import com.galvedor.user.geo.IUserLocationHistory;
import com.galvedor.user.geo.IUserLocationListener;
import com.galvedor.user.geo.Nearby;
import com.galvedor.user.geo.UserLocation;

import java.util.ArrayList;
import java.util.List;

public class UserLocationHistory implements IUserLocationHistory {

  private final AuthenticatedUser user;
  private final ArrayList<DeviceLocation> locations = new ArrayList<>(); 
  private volatile GenericListener<IUserLocationListener> locationListeners;

  /**
   * A value of 0 means not yet computed; once set, it is shared by every history and never
   * re-read.
   */
  private static int maxHistorySize;

  private static int getMaxHistorySize() {
    if (maxHistorySize == 0) {
      // The configured limit is raised to at least 10; for example, a setting of 5 gives 10.
      maxHistorySize = Math.max(10, ServerShell.getInstance().getServerSettings().getMaximumGeolocationHistorySizePerUser());
    }
    return maxHistorySize;
  }

  public UserLocationHistory(AuthenticatedUser user) {
    this.user = user;
  }

  @Override
  public AuthenticatedUser getUserInformation() {
    return user;
  }

  @Override
  public DeviceLocation[] getLocations() {
    DeviceLocation[] list;
    synchronized (locations) {
      // Returns a snapshot copy, so callers can iterate without holding the lock.
      list = locations.toArray(new DeviceLocation[locations.size()]);
    }
    return list;
  }

  @Override
  public DeviceLocation getLatestLocation() {
    DeviceLocation latest;
    synchronized (locations) {
      int n = locations.size();
      latest = n > 0 ? locations.get(n - 1) : null;
    }
    return latest;
  }

  void recordLocation(DeviceLocation location) {
    if (location == null) {
      throw new NullPointerException("location is null");
    }
    int maxSize = getMaxHistorySize();
    synchronized (locations) {
      // Drops the oldest entry at the limit so the size never exceeds maxSize; with a limit of 10
      // and 10 entries, index 0 is removed, then the new entry is appended.
      if (locations.size() == maxSize) {
        locations.remove(0);
      }
      locations.add(location);
    }
    // Listeners are notified outside the list lock, so a callback that reads the history cannot
    // deadlock on it.
    GenericListener<IUserLocationListener> genericListener = locationListeners;
    if (genericListener != null && genericListener.hasListeners()) {
      UserLocation userLocation = new UserLocation(user, location);
      genericListener.forEach(l -> l.onUserLocationChanged(userLocation));
    }
  }

  @Override
  public List<Nearby> findNearbyUsers(double distanceToSearch, long timeToFind, boolean inKm) {
    long now = System.currentTimeMillis();
    ArrayList<Nearby> nearby = new ArrayList<>();
    DeviceLocation location = getLatestLocation();
    if (location != null) {
      GeoLocation myLocation = location.getLocation();
      for (UserLocation userLoc: UserAuthentication.getInstance().getUserLocations()) {
        GeoLocation loc = userLoc.location.getLocation();
        // Skips an entry whose GeoLocation is the very same object as this user's latest one,
        // using identity rather than equality.
        boolean withinRange = loc != myLocation;
        if (withinRange) {
          // Keeps only locations no older than timeToFind milliseconds, then only those within
          // distanceToSearch in the unit chosen by inKm.
          withinRange = (now - loc.getTimestamp() <= timeToFind);
          if (withinRange) {
            double distance = myLocation.getDistance(loc, inKm);
            withinRange = (distance <= distanceToSearch);
            if (withinRange) {
              nearby.add(new Nearby(userLoc, distance, inKm));
            }
          }
        }
      }
    }
    return nearby;
  }
  

  @Override
  public boolean addLocationListener(IAppSessionGyro appGyro, IUserLocationListener listener) {
    // Registering the dispose hook before adding the listener ensures that a session disposed
    // afterwards still removes it.
    IAppSessionDisposeListener disposeListener = disposedGyro -> removeLocationListener(listener);
    appGyro.addDisposeListener(disposeListener);
    synchronized (this) {
      if (this.locationListeners == null) {
        this.locationListeners = new GenericListener<IUserLocationListener>(IUserLocationListener.class);
      }
    }
    if (this.locationListeners.addListener(listener)) {
      // If the session was disposed meanwhile, the code below undoes both registrations and
      // reports failure.
      if (!appGyro.isDisposed()) {
        return true;
      }
    }
    appGyro.removeDisposeListener(disposeListener);
    removeLocationListener(listener);
    return false;
  }

  @Override
  public boolean addLocationListener(IClientSessionGyro clientGyro, IUserLocationListener listener) {
    IClientSessionDisposeListener disposeListener = disposedGyro -> removeLocationListener(listener);
    clientGyro.addDisposeListener(disposeListener);
    synchronized (this) {
      if (this.locationListeners == null) {
        this.locationListeners = new GenericListener<IUserLocationListener>(IUserLocationListener.class);
      }
    }
    if (this.locationListeners.addListener(listener)) {
      if (!clientGyro.isDisposed()) {
        return true;
      }
    }
    clientGyro.removeDisposeListener(disposeListener);
    removeLocationListener(listener);
    return false;
  }

  @Override
  public boolean removeLocationListener(IUserLocationListener listener) {
    GenericListener<IUserLocationListener> genericListener = locationListeners;
    return genericListener != null ? genericListener.removeListener(listener) : false;
  }

  @Override
  public boolean equals(Object obj) {
    // Identity equality, matching the inherited identity hash code.
    return obj == this;
  }

  @Override
  public int hashCode() {
    return super.hashCode();
  }

  @Override
  public String toString() {
    return new StringBuilder().append(getClass().getName()).append("[historySize=").append(locations.size()).append(']').toString();
  }
}
