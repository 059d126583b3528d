/*
 * Writes one INFO log line per session connect, reconnect or disconnect. The line combines the
 * session, app, user and device identifiers, the client IP resolved from the peer address and
 * forwarded headers, an IP-based region lookup, and the device's own last reported location. All
 * three public entry points go through logEvent, which reads the server settings on every call.
 * Private or local addresses, or a missing provider, give a line with provider=none and no lookup.
 * Failures other than interruption or timeout become a warning and never reach the caller.
 */
package com.galvedor.server.geo.ip2location;

import com.galvedor.ILog;
import com.galvedor.SessionInfo;
import com.galvedor.geo.RegionLocation;
import com.galvedor.geo.RegionLocationService;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.GeoLocation;
import com.galvedor.server.ServerShell;
import com.galvedor.server.ServerShellHolder;
import com.galvedor.server.client.ClientEndPoint;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.gyro.ClientSessionGyro;
import com.galvedor.server.prop.ServerSettings;
import com.galvedor.server.user.AuthenticatedUser;
import com.galvedor.server.web.ClientAddressResolver;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

/**
 * Logs the geographic location of a session client on connect, reconnect and disconnect, derived
 * from its IP address through the {@link RegionLocationService}, together with the location the
 * device reported by itself.
 *
 * Enabled by the server settings ({@link ServerSettings#isGeoSessionLogEnabled()}); when disabled
 * no lookup is executed and nothing is logged.
 */
public final class SessionGeoLogger {

    private SessionGeoLogger() {}

    public static void onConnected(ClientSessionGyro sessionGyro) {
        logEvent("connect", sessionGyro);
    }

    public static void onReconnected(ClientSessionGyro sessionGyro) {
        logEvent("reconnect", sessionGyro);
    }

    public static void onDisconnected(ClientSessionGyro sessionGyro) {
        logEvent("disconnect", sessionGyro);
    }

    /**
     * Returns false when no server shell is installed or the shell has no settings, the same guard
     * logEvent applies before touching the session.
     */
    public static boolean isEnabled() {
        ServerShell shell = ServerShellHolder.getInstance();
        if (null == shell) {
            return false;
        }
        ServerSettings settings = shell.getServerSettings();
        return null != settings && settings.isGeoSessionLogEnabled();
    }

    private static void logEvent(String event, ClientSessionGyro sessionGyro) {
        try {
            ServerShell shell = ServerShellHolder.getInstance();
            // A missing shell or missing settings ends here, before any session object is
            // dereferenced, so logging off means no work at all.
            ServerSettings settings = null != shell ? shell.getServerSettings() : null;
            if (null == settings || !settings.isGeoSessionLogEnabled()) {
                return;
            }

            ClientEndPoint clientEndPoint = sessionGyro.getClientEndPoint();
            SessionInfo sessionInfo = clientEndPoint.getSessionInfo();
            AppSessionGyro appSessionGyro = sessionGyro.getAppSessionGyro();
            AuthenticatedUser user = appSessionGyro.getAuthenticatedUser();
            EnvProps environment = sessionGyro.getEnvironment();
            // A null environment leaves the device id null, which the prefix later prints as "-".
            String clientUniqueId = null != environment ? environment.getDeviceUUID() : null;

            // Only an InetSocketAddress yields a peer address; any other kind of remote address
            // passes null to the resolver.
            InetAddress remoteAddress = sessionInfo.getRemoteAddress() instanceof InetSocketAddress
                    ? ((InetSocketAddress) sessionInfo.getRemoteAddress()).getAddress() : null;
            // The resolver weighs the peer address against the forwarded headers, using only the
            // proxies parsed from the geo trusted-proxies setting; resolution.source() records
            // which of them supplied the address.
            ClientAddressResolver.Resolution resolution = ClientAddressResolver.resolve(
                    remoteAddress, clientEndPoint.getTransactionProcessor().getForwardedHeaders(),
                    ClientAddressResolver.TrustedProxies.parse(settings.getGeoTrustedProxies()));

            // An absent or undefined user is logged as "-".
            String userName = null != user && !user.isUndefined() ? user.userName : "-";
            String prefix = "Session geolocation " + event
                    + ": session=" + clientEndPoint.getServerSessionID()
                    + " app=" + appSessionGyro.getAppID()
                    + " user=" + userName
                    + " device=" + (null != clientUniqueId ? clientUniqueId : "-")
                    + " ip=" + ClientAddressResolver.toText(resolution.address())
                    + " (source=" + resolution.source() + ")";
            // The last location reported by the device itself
            final String deviceLocation = deviceLocationText(sessionGyro);

            InetAddress clientAddress = resolution.address();
            // The null check covers the case where no address could be resolved at all; such
            // sessions get the same provider=none line.
            if (null == clientAddress || ClientAddressResolver.isPrivateOrLocal(clientAddress)) {
                // No lookup is attempted for private or local addresses
                ILog.INFO(SessionGeoLogger.class, prefix
                        + " provider=none (private or local address, not looked up)" + deviceLocation);
                return;
            }

            String provider = RegionLocationService.getDefaultName();
            if (null == provider) {
                // No region location provider to look up with
                ILog.INFO(SessionGeoLogger.class, prefix
                        + " provider=none (no region location provider is registered)" + deviceLocation);
                return;
            }

            // The callback logs whatever result getInfo passes to it, and a non-null return value
            // is logged here as well; a lookup that runs out of time surfaces as the
            // TimeoutException caught below.
            RegionLocation location = RegionLocationService
                    .getInstance(null)
                    .createRegionLocation(clientAddress)
                    .getInfo(0, pending -> ILog.INFO(SessionGeoLogger.class,
                            prefix + describeLocation(provider, pending) + deviceLocation));
            if (null != location) {
                ILog.INFO(SessionGeoLogger.class, prefix + describeLocation(provider, location) + deviceLocation);
            }
        } catch (InterruptedException notExpected) {
            // Restores the interrupt flag so the calling thread still sees the interruption.
            Thread.currentThread().interrupt();
        } catch (TimeoutException lookupRanOutOfTime) {
            // no lookup result in time: nothing is logged
        } catch (Throwable th) {
            // Any other failure is only logged, so a broken lookup or session object never
            // interrupts the connect or disconnect handling.
            ILog.WARNING(SessionGeoLogger.class, "Session geolocation " + event + " logging failed", th);
        }
    }

    /**
     * Describes an IP-derived location for the log: the provider, and either the accuracy radius,
     * country, region, city and coordinates, or the lookup error.
     */
    static String describeLocation(String provider, RegionLocation location)
    {
        StringBuilder text = new StringBuilder(160);
        text.append(" provider=").append(provider).append(" provenance=IP");
        // A null location reads as a missing reply, e.g. ` provider=P provenance=IP
        // lookup-error="no reply"`.
        if (null == location || location.hasError()) {
            return text.append(" lookup-error=\"")
                    .append(null != location ? location.getError() : "no reply").append('"').toString();
        }

        double accuracyRadius = location.getAccuracyRadius();
        // A negative radius means unknown; a radius of 2500.4 prints as "2500m", and Locale.ROOT
        // keeps grouping and decimal marks locale-independent.
        text.append(" accuracy=")
                .append(accuracyRadius >= 0 ? String.format(Locale.ROOT, "%.0fm", accuracyRadius) : "unknown");
        // The ISO code is preferred over the country name; a null or empty value prints as "-".
        text.append(" country=").append(orDash(null != location.getCountryISO() ? location.getCountryISO() : location.getCountry()));
        text.append(" region=").append(orDash(location.getRegion()));
        text.append(" city=").append(orDash(location.getCity()));
        // Coordinates are omitted unless both are numbers; 48.13712 prints as 48.1371.
        if (!Double.isNaN(location.getLatitude()) && !Double.isNaN(location.getLongitude())) {
            text.append(String.format(Locale.ROOT, " lat=%.4f lon=%.4f",
                    location.getLatitude(), location.getLongitude()));
        }
        return text.toString();
    }

    /**
     * The last device location the client reported by itself (when available), as a
     * DEVICE-provenance part of the session log line. Empty when nothing usable was reported.
     */
    static String deviceLocationText(ClientSessionGyro sessionGyro)
    {
        try {
            // Any exception from the location service is caught below and yields an empty part, so
            // the geo line is still logged.
            GeoLocation lastLocation =
                    sessionGyro.getLocationService().getCurrentLocation();
            // A location counts only when it is available, has error code 0 and both coordinates
            // are numbers.
            if (null == lastLocation || !lastLocation.isAvailable || lastLocation.errorCode != 0
                    || Double.isNaN(lastLocation.latitude) || Double.isNaN(lastLocation.longitude)) {
                return "";
            }
            // The leading space lets the result be appended directly; a NaN accuracy prints
            // "unknown", e.g. " device-location: provenance=DEVICE accuracy=unknown lat=48.1000
            // lon=11.5000".
            return String.format(Locale.ROOT,
                    " device-location: provenance=DEVICE accuracy=%s lat=%.4f lon=%.4f",
                    Double.isNaN(lastLocation.accuracy)
                            ? "unknown" : String.format(Locale.ROOT, "%.0fm", lastLocation.accuracy),
                    lastLocation.latitude, lastLocation.longitude);
        } catch (Throwable unexpected) {
            return "";
        }
    }

    private static String orDash(String value)
    {
        // Both null and empty strings print as "-", keeping every key=value field non-empty in the
        // log line.
        return null != value && !value.isEmpty() ? value : "-";
    }
}
