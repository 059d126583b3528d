/*
 * Receives batches of device geolocations posted over HTTP and stores each one in the matching
 * user's location history. initializeInstance creates the single manager and can only be called
 * once; a second call throws. It also registers a dispose listener that clears the manager, and
 * returns a receiver whose processLocationURL works only while the manager exists. Each request
 * must carry four identifying headers. Its JSON array body is then read item by item, and a
 * location is stored only after the user ID resolves to a known user whose UUID matches.
 */
package com.galvedor.server.geo;

import com.galvedor.ILog;
import com.galvedor.geo.DeviceLocation;
import com.galvedor.prop.GeoLocation;
import com.galvedor.server.IServerDisposeListener;
import com.galvedor.server.ServerShell;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.user.AuthenticatedUser;
import com.galvedor.server.user.UserAuthentication;

import jakarta.servlet.http.HttpServletRequest;

import java.io.BufferedReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LocationsManager {

  public static final String LOCATIONS_URL = "/locations";

  private static volatile LocationsManager instance;

  public static LocationsManager getInstance() {
    return instance;
  }

  private LocationsManager() {
  }

  /**
   * Ignores any query string, so "/locations?x=1" is compared as "/locations" and matches.
   */
  public static boolean isLocationsURL(String url) {
    int qidx = url.indexOf('?');
    if (qidx >= 0) {
      url = url.substring(0, qidx);
    }
    return url.equals(LOCATIONS_URL);
  }

  private void release() {
  }

  public static ILocationReceiver initializeInstance(ServerShell server) {
    // The check and the assignment share one lock, so two concurrent initializations cannot both
    // succeed.
    synchronized (LocationsManager.class) {
      if (instance != null) {
        throw new IllegalStateException("Already initialized");
      }
      instance = new LocationsManager();
    }
    server.addDisposeListener(new IServerDisposeListener() {
      @Override
      public void onDisposed(ServerShell server) {
      }

      @Override
      public void onDispose(ServerShell server) {
        // Clearing the shared field first makes any later processLocationURL call return early
        // instead of using a released manager.
        LocationsManager proc = instance;
        instance = null;
        if (proc != null) {
          proc.release();
        }
      }
    });

    return new ILocationReceiver() {
      @Override
      public void processLocationURL(HttpServletRequest request) {
        // Reads the volatile field once, so a dispose during the request cannot swap the manager
        // mid-call.
        LocationsManager proc = instance;
        if (proc == null) {
          return;
        }
        // Stays null while the request is accepted; whatever message is set last is logged once at
        // the end.
        String ignoreMessage = null;
        // user detection
        String uuid = request.getHeader("X-iizi-Device-UUID");
        String userId = request.getHeader("X-iizi-User-ID");
        String sessionId = request.getHeader("X-iizi-Session-ID");
        String clientId = request.getHeader("X-iizi-Client-ID");
        String info = "device UUID = " + uuid + ", user ID = " + userId
            + ", session ID = " + sessionId + ", client ID = " + clientId; 
        // The headers are checked in a fixed order, and the first missing or empty one decides the
        // message; for example, a missing user ID is reported even when the session ID is missing
        // too.
        if (uuid == null || uuid.isEmpty()) {
          ignoreMessage = "device UUID is not specified";
        } else if (userId == null || userId.isEmpty()) {
          ignoreMessage = "user ID is not specified (device UUID = " + uuid + ")";
        } else if (sessionId == null || sessionId.isEmpty()) {
          ignoreMessage = "session ID is not specified (device UUID = " + uuid
              + ", user ID = " + userId + ")";
        } else if (clientId == null || clientId.isEmpty()) {
          ignoreMessage = "client ID is not specified (device UUID = " + uuid
              + ", user ID = " + userId + ", session ID = " + sessionId + ")";
        } else {
          try (BufferedReader reader = request.getReader()) {
            JSONTokener tokener = new JSONTokener(reader);
            // The body must be a JSON array of objects; any other shape throws and is handled by
            // the outer catch.
            JSONArray locationsList = new JSONArray(tokener);
            for (int i = 0; i < locationsList.length(); ++i) {
              JSONObject item = locationsList.getJSONObject(i);
              // extracting user locations
              long time;
              double latitude, longitude;
              // time, latitude and longitude are required; an item lacking any of them is logged
              // and skipped without stopping the loop.
              try {
                time = item.getLong("time");
                latitude = item.getDouble("latitude");
                longitude = item.getDouble("longitude");
              } catch (JSONException e) {
                ILog.WARNING(getClass(), "Failed parsing basic JSON information for a geolocation entry from remote device "
                    + request.getRemoteAddr() + ": " + e.getMessage());
                continue;
              }
              // NaN marks an optional field that is absent or not numeric, and the same holds for
              // accuracy and speed below.
              double altitude = Double.NaN;
              if (item.has("altitude")) {
                try {
                  altitude = item.getDouble("altitude");
                } catch (JSONException e) {
                }
              }
              double accuracy = Double.NaN;
              if (item.has("accuracy")) {
                try {
                  accuracy = item.getDouble("accuracy");
                } catch (JSONException e) {
                }
              }
              double speed = Double.NaN;
              if (item.has("speed")) {
                try {
                  speed = item.getDouble("speed");
                } catch (JSONException e) {
                }
              }
              GeoLocation location = new GeoLocation(time, latitude, longitude, altitude, accuracy, speed);
              DeviceLocation devLoc = new DeviceLocation(uuid, location);
              System.err.println("GOT NEW LOCATION = " + devLoc + " from remote device "
                  + request.getRemoteAddr() + ": " + info);
              // verifying user
              int dash = userId.indexOf('-');
              if (dash < 0) {
                ignoreMessage = "invalid user ID = " + userId;
              } else {
                long id = 0;
                try {
                  id = Long.parseLong(userId.substring(0, dash));
                } catch (NumberFormatException e) {
                }
                // A prefix that is not a number leaves id at 0, so it falls into the same
                // invalid-ID branch as zero or negative values.
                if (id <= 0) {
                  ignoreMessage = "invalid user ID = " + userId;
                } else {
                  AuthenticatedUser user = UserAuthentication.getInstance().getUser(id);
                  if (user == null) {
                    ignoreMessage = "user not found";
                  } else {
                    BasicUserInfo basicUserInfo = user.getBasicUserInfo();
                    if (basicUserInfo == null) {
                      ignoreMessage = "invalid user ID: undefined user";
                    } else if (!basicUserInfo.getUUID().equals(userId.substring(dash + 1))) {
                      ignoreMessage = "invalid user ID = " + userId + ", not matching user's UUID: userName = " + basicUserInfo.userName + ", email = " + basicUserInfo.email; 
                    } else {
                      UserLocationHistory loch = user.getLocationHistory();
                      if (loch == null) {
                        ignoreMessage = "no location history for user " + basicUserInfo.userName;
                      } else {
                        loch.recordLocation(devLoc);
                      }
                    }
                  }
                }
              }
            }
          } catch (Throwable e) {
            // Catches any failure, including a non-object array element, and abandons the
            // remaining items of this request.
            ILog.WARNING(getClass(), "Failed parsing a geolocation entry from remote device "
                + request.getRemoteAddr(), e);
          }
        }
        if (ignoreMessage != null) {
          ILog.INFO(getClass(), "Ignoring geolocation entry from remote device "
            + request.getRemoteAddr() + " (" + info + "): " + ignoreMessage);
        }
      }
    };
  }

  /**
   * Returns false only for an undefined user; otherwise the location is recorded and true is
   * returned.
   */
  public boolean addLocation(AuthenticatedUser user, DeviceLocation location) {
    if (user.isUndefined()) {
      return false;
    }
    UserLocationHistory history = user.getLocationHistory();
    history.recordLocation(location);
    return true;
  }
}
