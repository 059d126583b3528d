package com.galvedor.server.push.engine;

import com.galvedor.ILog;
import com.galvedor.geo.RegionLocation;
import com.galvedor.geo.RegionLocationService;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.PushProps;
import com.galvedor.prop.push.PNSpoolerRoot;
import com.galvedor.prop.push.PushChannelProps;
import com.galvedor.prop.push.PushNotificationsProps;
import com.galvedor.push.PushKeyFiles;
import com.galvedor.push.PushTransport;
import com.galvedor.server.IServer;
import com.galvedor.server.ServerShell;
import com.galvedor.server.db.DBUtilities;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.push.engine.http.PushCredentials;
import com.galvedor.server.push.engine.store.SubscriptionStore;
import com.galvedor.server.push.engine.store.UserDirectory;
import com.galvedor.server.push.engine.transport.ApnsTransport;
import com.galvedor.server.push.engine.transport.FcmTransport;
import com.galvedor.server.push.engine.transport.VapidTransport;
import com.galvedor.user.IAuthenticatedUser;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.eclipse.jetty.client.HttpClient;

/**
 * Wires the production {@link PushEngine} from the server shell: the
 * {@code PushNotificationsProps} container is resolved from the server settings
 * (defaults when absent); the subscription store, the user directory, the spool,
 * the key files and the transports are created; the IN_SESSION target is served
 * by the live sessions of the shell and the geo locator by the IP lookup.
 */
public final class PushEngineFactory {

    private PushEngineFactory() {
    }

    static final class IpGeoLocator implements PushResolver.IGeoLocator {

        @Override
        public RegionLocation locate(InetAddress host) {
            // Loopback, private, link-local and wildcard addresses carry no public location. They
            // return null without a lookup.
            if (host == null || host.isLoopbackAddress() || host.isSiteLocalAddress()
                    || host.isLinkLocalAddress() || host.isAnyLocalAddress()) {
                return null;
            }
            try {
                // Without a default location service there is nothing to ask.
                if (RegionLocationService.getDefaultName() == null) {
                    return null;
                }
                RegionLocationService service = RegionLocationService.getInstance(null);
                RegionLocation location = service.createRegionLocation(host).getInfo(3000, null); //waits 3 seconds
                // An invalid location is treated the same as no location.
                return location != null && location.isValid() ? location : null;
            } catch (TimeoutException | InterruptedException | RuntimeException e) {
                ILog.FINE(IpGeoLocator.class,
                        "Region lookup of " + host.getHostAddress() + " failed: " + e);
                if (e instanceof InterruptedException) Thread.currentThread().interrupt();
                return null;
            }
        }
    }

    /**
     * The {@link PushResolver.ISessionEnumerator} backed by the server shell's
     * live sessions ({@code getActiveUserSessions}). A session whose
     * {@link PushChannelProps} are missing or disposed is not an addressable push
     * session and is skipped.
     */
    static final class LiveSessionEnumerator implements PushResolver.ISessionEnumerator {

        private final ServerShell shell;

        LiveSessionEnumerator(final ServerShell shell) {
            this.shell = shell;
        }

        @Override
        public List<PushResolver.LiveSession> sessions() {
            List<PushResolver.LiveSession> result = new ArrayList<>();
            if (shell.getActiveUserSessions() == null) {
                // An empty list, never null.
                return result;      // no live sessions to enumerate
            }
            for (com.galvedor.server.user.UserSessions user : shell.getActiveUserSessions().getUserSessions()) {
                for (AppSessionGyro app : user.getAllAppSessionGyros()) {
                    IAuthenticatedUser auth = app.getAuthenticatedUser();
                    // -1 when there is no authenticated user, the user is undefined, or the basic
                    // info is missing. Such sessions are still enumerated.
                    long uid = auth != null && !auth.isUndefined() && auth.getBasicUserInfo() != null
                            ? auth.getBasicUserInfo().id : -1;
                    for (IClientSessionGyro gyro : app.getClientSessionGyros()) {
                        PushResolver.LiveSession live = toLiveSession(uid, app.getAppID(), gyro);
                        if (live != null) {
                            result.add(live);
                        }
                    }
                }
            }
            return result;
        }

        static PushResolver.LiveSession toLiveSession(final long uid, final String appID,
                final IClientSessionGyro gyro) {
            PushChannelProps props = PushChannelProps.of(gyro.getEnvironment());
            // Returning null makes the caller skip the session.
            if (props == null || props.isDisposed()) {
                return null;
            }
            InetAddress host = null;
            // The host stays null without session info or for a non-socket address. The geo
            // locator answers null for a null host.
            if (gyro.getClientSessionInfo() != null
                    && gyro.getClientSessionInfo().getRemoteAddress() instanceof InetSocketAddress remote) {
                host = remote.getAddress();
            }
            return new PushResolver.LiveSession(uid, appID, gyro, host, props.getDeviceUUID());
        }
    }

    /**
     * Builds the engine with every dependency wired from the shell's
     * configuration tree.
     */
    public static PushEngine build(final IServer server) {
        // Any server that is not a ServerShell falls back to the shell singleton.
        ServerShell shell = server instanceof ServerShell ss ? ss : ServerShell.getInstance();

        PushEngine.Config config = new PushEngine.Config();
        config.settings = loadPushSettings(shell);

        // The subscription store and the user directory on pooled connections
        config.store = new SubscriptionStore(DBUtilities::getPooledConnection);
        config.users = new UserDirectory(DBUtilities::getPooledConnection);

        // The spool file, read and saved through the shell
        PushNotificationsProps settings = (PushNotificationsProps) config.settings;         // shorthand
        // The spool file's location derives from the settings and the shell's current directory.
        File spoolFile = PushEngine.spoolFile(settings, shell.getCurrentDirectory());
        PushKeyFiles keyFiles = new PushKeyFiles();
        // The .iiziPush files are read and written through the shell
        PushPropsStorage propsStorage = new PushPropsStorage(shell);
        config.keyFiles = keyFiles;
        config.credentials = PushCredentials.fromConfiguration(keyFiles, propsStorage);
        config.configs = AppPushConfigs.forServer(server,
                new ServerPushKeys(() -> loadPushProps(shell), config.credentials::getServerSection,
                        new File(spoolFile.getAbsoluteFile().getParentFile(), "server-keys.iiziPush"),
                        propsStorage),
                new PushKeyResolver(keyFiles, propsStorage));
        config.spool = new PushSpool(spoolFile, new PushSpoolStorage(shell));

        // The IN_SESSION resolution and delivery, and the IP geo lookup
        config.sessions = new LiveSessionEnumerator(shell);
        config.inSession = new ChannelInSessionDelivery();
        config.geo = new IpGeoLocator();

        // One shared HTTP client for the transports
        config.httpClient = new HttpClient();
        // Redirects are not followed, and connecting gives up after 15000 ms (15 s).
        config.httpClient.setFollowRedirects(false);
        config.httpClient.setConnectTimeout(15000);
        config.transports = new EnumMap<>(PushTransport.class);
        config.transports.put(PushTransport.VAPID, new VapidTransport(config.httpClient, config.configs));
        config.transports.put(PushTransport.FCM, new FcmTransport(config.httpClient, config.configs));
        // APNS is created without the shared client or the per-app configs.
        config.transports.put(PushTransport.APNS, new ApnsTransport());

        return new PushEngine(config);
    }

    /**
     * The server settings' push-notifications container, falling back to the
     * defaults when it is absent.
     */
    static PushNotificationsProps loadPushSettings(final ServerShell shell) {
        com.galvedor.prop.PropCnr serverSettings = shell.getServerSettings();
        PushNotificationsProps settings = serverSettings != null
                ? serverSettings.getProp(PushNotificationsProps.ATOM, PushNotificationsProps.class, false) : null;
        if (settings == null) {
            // Not configured -- the defaults apply
            ILog.INFO(PushEngineFactory.class, "Server settings carry no '"
                    + PushNotificationsProps.ATOM.getAtomName() + "' container; using the push defaults");
            // Falls back to a fresh default container, so the engine always has settings.
            settings = new PushNotificationsProps(PushNotificationsProps.ATOM);
        }
        return settings;
    }

    /**
     * The push container of the server settings' push-notifications container --
     * null when either is absent.
     */
    static PushProps loadPushProps(final ServerShell shell) {
        com.galvedor.prop.PropCnr serverSettings = shell.getServerSettings();
        PushNotificationsProps settings = serverSettings != null
                ? serverSettings.getProp(PushNotificationsProps.ATOM, PushNotificationsProps.class, false) : null;
        // Null when either the push-notifications container or its push container is absent.
        return settings != null ? settings.getProp(com.galvedor.prop.PushProps.ATOM,
                com.galvedor.prop.PushProps.class, false) : null;
    }

    /** The .iiziPush containers, read and saved through the shell. */
    static final class PushPropsStorage implements ServerPushKeys.Storage {

        private final ServerShell shell;

        PushPropsStorage(final ServerShell shell) {
            this.shell = shell;
        }

        @Override
        public com.galvedor.prop.PushProps load(final File file)
                throws java.io.IOException, com.galvedor.prop.PropException {
            com.galvedor.prop.PropCnr loaded = shell.loadFile(file);
            // Any other loaded type fails with a PropException naming the file.
            if (loaded instanceof com.galvedor.prop.PushProps props) {
                return props;
            }
            throw new com.galvedor.prop.PropException(loaded,
                    "File " + file.getAbsolutePath() + " is not a push container");
        }

        @Override
        public void save(final File file, final com.galvedor.prop.PushProps props)
                throws java.io.IOException, com.galvedor.prop.PropException {
            shell.saveFile(file, props);
        }
    }

    /** The push spool, read and saved through the shell. */
    static final class PushSpoolStorage implements PushSpool.Storage {

        private final ServerShell shell;

        PushSpoolStorage(final ServerShell shell) {
            this.shell = shell;
        }

        @Override
        public PNSpoolerRoot load(final File file)
                throws java.io.IOException, com.galvedor.prop.PropException {
            com.galvedor.prop.PropCnr loaded = shell.loadFile(file);
            if (loaded instanceof PNSpoolerRoot root) {
                return root;
            }
            throw new com.galvedor.prop.PropException(loaded,
                    "File " + file.getAbsolutePath() + " is not a push spool");
        }

        @Override
        public void save(final File file, final PNSpoolerRoot root)
                throws java.io.IOException, com.galvedor.prop.PropException {
            shell.saveFile(file, root);
        }
    }
}
