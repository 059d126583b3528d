package com.galvedor.server.user;

import com.galvedor.ILog;
import com.galvedor.LocaleInfo;
import com.galvedor.geo.DeviceLocation;
import com.galvedor.geo.ILocationListener;
import com.galvedor.geo.RegionLocation;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.GeoLocation;
import com.galvedor.prop.GeoProps;
import com.galvedor.prop.StringMapProp;
import com.galvedor.security.SecurityEventKind;
import com.galvedor.security.SecuritySeverity;
import com.galvedor.server.db.DBUtilities;
import com.galvedor.server.gyro.ClientSessionGyro;
import com.galvedor.server.web.ClientAddressResolver;
import com.galvedor.user.SignInRecordInfo;
import com.galvedor.user.UserInfoBase;
import com.galvedor.virtual.VirtualThreads;

import java.net.InetAddress;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * Records successful sign-ins; {@link #onSignedIn} is called when a sign-in
 * results in a client session. The work is done on the executor:
 * <ol>
 * <li><b>A row is written in any case.</b> When the location of the device
 * cannot be had in time, the location source is "IP" or "NONE".</li>
 * <li><b>Failures are only logged.</b> Recording must not affect the sign-in
 * itself.</li>
 * </ol>
 */
public final class SignInRecorder {
  // Static:

  /* Location data from the client is awaited no more than this long when a
   * sign-in is recorded.
   */
  public static final long LOCATION_WAIT_MS = 6_000;
  
  /* The single instance, created on first use. */
  private static volatile SignInRecorder instance;
  // Instance:
  /* The store of the sign-in records. */
  private final SignInRecordStore store;
  // Runs the recording; a virtual thread per task in real use.
  private final Executor executor;
  // Where the security events go.
  private final SecurityEventLog securityEvents;
  /* System.nanoTime() of the last logged failure, 0 when none: a failure is
   * logged at most once a minute.
   */
  private volatile long lastWarningNanos;

  /**
   * Returns the instance; created when anything asks for it.
   * 
   * @return the instance
   */
  public static SignInRecorder getInstance() {
    // The local copy means the volatile field is read only once when the instance already exists.
    // The second check under the lock keeps two racing first callers from building two instances.
    SignInRecorder rc;
    if ((rc = instance) == null) {
      synchronized (SignInRecorder.class) {
        if ((rc = instance) == null) {
          // Each task handed to the executor gets its own virtual thread, named after this class,
          // so a recording may block without holding up the caller.
          instance = rc = new SignInRecorder(new SignInRecordStore(DBUtilities::getPooledConnection),
            // A virtual thread per task
            (r) -> VirtualThreads.getVirtualThreads().startThread(r, SignInRecorder.class.getSimpleName()),
            SecurityEventLog.getInstance());
        }
      }
    }
    return rc;
  }
  /**
   * The constructor.
   * 
   * @param store    the record store
   * @param executor runs the recording
   * @param events   where the security events go
   */
  public SignInRecorder(SignInRecordStore store, Executor executor, SecurityEventLog events) {
    // Null collaborators are rejected here, so that a recording never fails later on a missing
    // one.
    this.store = Objects.requireNonNull(store, "store");
    this.executor = Objects.requireNonNull(executor, "executor");
    this.securityEvents = Objects.requireNonNull(events, "events");
  }
  /**
   * Returns the record store.
   * 
   * @return the record store
   */
  public SignInRecordStore getStore() {
    return this.store;
  }
  /**
   * The sign-in notice: records the sign-in on the executor.
   * 
   * @param gyro      the client session Gyro; {@code null} is ignored
   * @param userInfo  the signed-in user data; {@code null} is ignored
   * @param signAgain {@code true} if signed in again
   */
  public void onSignedIn(ClientSessionGyro gyro, UserInfoBase userInfo, boolean signAgain) {
    if (gyro == null || userInfo == null)
      return;
    // The executor may refuse the task. The refusal is logged (throttled) and never reaches the
    // sign-in.
    try {
      executor.execute(() -> recordSignIn(gyro, userInfo, signAgain));
    } catch (Throwable failure) {
      logRecordFailure(failure);
    }
  }
  /**
   * The device notice: assigns the device ID to a record already written.
   * 
   * @param gyro     the client session Gyro
   * @param recordId the record to be edited
   * @param deviceId the device ID
   */
  public void onDeviceIdentified(ClientSessionGyro gyro, long recordId, String deviceId) {
    // 0 is the ID a record has before it is written, so there is nothing to edit. Without a device
    // ID the call is also ignored.
    if (recordId == 0 || (deviceId == null || deviceId.isEmpty()))
      return;
    try {
      executor.execute(() -> {
        // This inner try logs failures on the executor thread; the outer one only covers the
        // hand-over.
        try {
          store.assignDevice(recordId, deviceId);
        } catch (Throwable failure) {
          logRecordFailure(failure);
        }
      });
    } catch (Throwable failure) {
      logRecordFailure(failure);
    }
  }
  /**
   * Gathers the sign-in data, writes the record and logs a security event.
   */
  private void recordSignIn(ClientSessionGyro gyro, UserInfoBase userInfo, boolean signAgain) {
    try {
      // The time is taken before the wait of up to LOCATION_WAIT_MS, so the record has the sign-in
      // time, not the time the wait ended.
      long now = System.currentTimeMillis();
      String appID = gyro.getAppSessionGyro().getAppID();
      EnvProps env = gyro.getEnvironment();
      String deviceName = ClientDeviceName.of(gyro);
      // The time zone of the client, when the client has reported one
      final String zoneID;
      final Integer zoneOffsetSeconds;
      StringMapProp clientEnv = (env != null ? env.getClientEnv() : null);
      // The locale zone counts as the client's only when the client has reported an offset.
      // Otherwise both zone fields stay null.
      if (clientEnv != null && clientEnv.getValue("time.zone.offset") != null) {
        LocaleInfo locale;
        if ((locale = env.getLocale()) != null) {
          zoneID = locale.getZoneId().getId();
          zoneOffsetSeconds = locale.getZoneOffset().getTotalSeconds();
        } else {
          zoneID = null;
          zoneOffsetSeconds = null;
        }
      } else {
        zoneID = null;
        zoneOffsetSeconds = null;
      }
      // The client address and the region looked up from it
      InetAddress ip = ClientPlace.resolve(gyro).address();
      String ipText = (ip != null ? ClientAddressResolver.toText(ip) : null);
      // The location is requested before the region lookup, so the client's reply can arrive while
      // the lookup runs.
      CompletableFuture<DeviceLocation> futureLocation = requestLocation(gyro);
      RegionLocation ipRegion = ClientPlace.lookup(ip);
      // Location data from the client, once arrived in time
      GeoLocation location_ = null;
      if (futureLocation != null) {
        try {
          // The future may never be completed if the client does not answer; the timed get bounds
          // the wait to 6 s.
          DeviceLocation deviceLocation = futureLocation.get(LOCATION_WAIT_MS, TimeUnit.MILLISECONDS);
          location_ = (deviceLocation != null ? deviceLocation.getLocation() : null);
        } catch (Throwable failure) {
          // Timeout or failure; the record is written without device location
          location_ = null;
        }
      }
      boolean stored;
      String locationSource;
      // Only a usable fix counts: available, error code 0, and both coordinates numbers. Otherwise
      // latitude, longitude and accuracy are written as NaN.
      if (stored = (location_ != null && location_.isAvailable && location_.errorCode == 0
          && !Double.isNaN(location_.latitude) && !Double.isNaN(location_.longitude))) {
        locationSource = (isIzrDevice(env) ? "CORDOVA" : "BROWSER");
      } else {
        locationSource = (ipRegion != null ? "IP" : "NONE");
      }
      // ID 0 marks a record not yet written; the record returned by write carries the ID that was
      // kept.
      SignInRecordStore.Record rec = new SignInRecordStore.Record(0, userInfo.id, appID, deviceIdOf(gyro, env), deviceName,
        now, zoneID, zoneOffsetSeconds, ipText, (ipRegion != null ? ipRegion.getCountry() : null),
        (ipRegion != null ? ipRegion.getCountryISO() : null), (ipRegion != null ? ipRegion.getRegion() : null),
        (ipRegion != null ? ipRegion.getCity() : null), (stored ? location_.latitude : Double.NaN),
        (stored ? location_.longitude : Double.NaN), (stored ? location_.accuracy : Double.NaN),
        locationSource, signAgain, AttemptDetails.current());
      final SignInRecordStore.Record addedRec;
      // A null from write means the record was not kept. The session is then not told, and no
      // device ID is assigned.
      if ((addedRec = this.store.write(rec)) != null) {
        // The session may know a device ID differing from the one written
        String serverDeviceID = gyro.onSignInRecorded(addedRec.id());
        // This call is on the same task thread, so the second write follows the first in order.
        if (serverDeviceID != null && !serverDeviceID.equals(addedRec.deviceID()))
          store.assignDevice(addedRec.id(), serverDeviceID);
      }
      // The security event is logged whether or not the record was kept
      String placeText = (rec.place() != null ? rec.place() : "unknown place");
      // The event is logged even when the record was not kept, and the text then says so.
      this.securityEvents.log(SecuritySeverity.INFO, SecurityEventKind.SIGN_IN,
        (signAgain ? "Signed in again" : "Signed in") + " from " + placeText
        + " (location source " + locationSource + ")" + (addedRec == null ?  "; the sign-in record could not be kept" : ""),
        gyro);
    } catch (Throwable failure) {
      // Every failure ends here and is logged at most once a minute; nothing is thrown back.
      logRecordFailure(failure);
    }
  }
  /**
   * Requests the device location quietly from the client.
   * 
   * @param gyro the client session Gyro
   * @return the future completed by the client's reply; {@code null} if the
   *         location cannot be requested
   */
  private static CompletableFuture<DeviceLocation> requestLocation(ClientSessionGyro gyro) {
    GeoProps geo;
    try {
      EnvProps env;
      // A disposed session, or one with no environment or no geolocation, gets no request. The
      // null result means the caller does not wait.
      if ((env = gyro.getEnvironment()) == null || (geo = env.getGeolocation()) == null || gyro.isDisposed())
        return null;
      final CompletableFuture<DeviceLocation> rc = new CompletableFuture<>();
      return (geo.requestQuietLocation(new ILocationListener() {
        @Override
        public void onLocationRequestCancelled(IClientSessionGyro gyro) {
          // A cancelled request completes with null, so the waiting task ends at once instead of
          // at the timeout.
          rc.complete(null);
        }
        @Override
        public void onLocationChanged(IClientSessionGyro gyro, DeviceLocation location) {
          rc.complete(location);
        }
      }) ? rc : null);
    } catch (Throwable failure) {
      // Any failure only means the record goes on without a device location.
      return null;
    }
  }
  /**
   * Whether the sign-in was made on an IZR-run device.
   * 
   * @param env the environment; may be {@code null}
   * @return {@code true} if on an IZR-run device
   */
  static boolean isIzrDevice(EnvProps env) {
    StringMapProp clientEnv = (env != null ? env.getClientEnv() : null);
    // Only the exact text "true" counts; a missing or other value means not an IZR-run device.
    return (clientEnv != null && "true".equals(clientEnv.getValue("izr.device")));
  }
  /**
   * Selects the device ID of the record: the sign-in device ID of the session
   * if any, else the device UUID of an IZR-run device (at most 64 characters),
   * else "browser".
   * 
   * @param gyro the client session Gyro
   * @param env  the environment
   * @return the device ID, never empty
   */
  static String deviceIdOf(ClientSessionGyro gyro, EnvProps env) {
    // The session's sign-in device ID comes first, then the device UUID, then "browser".
    String clientGyro = gyro.getSignInDeviceID();
    if (clientGyro != null && !clientGyro.isEmpty())
      return clientGyro;
    if (isIzrDevice(env)) {
      final String itsUuid = env.getDeviceUUID(true);
      // A UUID of 65 characters or more, or a blank one, is not used, and "browser" is returned
      // instead.
      if (itsUuid != null && !itsUuid.isBlank() && itsUuid.length() <= 64)
        return itsUuid;
    }
    return "browser";
  }
  /**
   * Returns the first and last sign-in per device of a user; an empty list on
   * failure.
   * 
   * @param userID the user
   * @return the list; may be empty
   */
  public List<SignInRecordInfo> firstAndLastPerDevice(long userID) {
    try {
      // Read failures give an empty list, so callers cannot tell "no sign-ins" from "failed".
      return this.store.firstAndLastPerDevice(userID);
    } catch (Throwable failure) {
      logRecordFailure(failure);
      return List.of();
    }
  }
  /**
   * Deletes the old sign-in records.
   * 
   * @param retainDays the number of last days kept
   * @return the count given by the store; 0 on failure
   */
  public int purge(int retainDays) {
    try {
      return this.store.purge(retainDays);
    } catch (Throwable failure) {
      // Unlike recording failures, purge failures are logged every time.
      ILog.WARNING(getClass(), "Failed deleting the old sign-in records; it is tried again in a day", failure);
      return 0;
    }
  }
  /**
   * Logs a recording failure, at most once a minute.
   */
  private void logRecordFailure(Throwable failure) {
    // nanoTime is compared only by difference, so a wrap of the counter does not stop the logging.
    // 60_000_000_000 ns is 60 s.
    long now = System.nanoTime();
    if ((this.lastWarningNanos == 0) || (now - this.lastWarningNanos >= 60_000_000_000L)) {
      // 0 means "never logged", so a time of exactly 0 is stored as 1.
      this.lastWarningNanos = (now == 0 ? 1 : now);
      ILog.WARNING(getClass(), "A sign-in could not be recorded in IZS.SIGNIN_RECORDS; the sign-in itself is not affected."
          + " Not repeated for a minute", failure);
    }
  }
}
