package com.galvedor.server.geo.ip2location;

import co.normelin.ip2location.EventLogManager;
import co.normelin.ip2location.IP2LocationEventLog;
import co.normelin.ip2location.IP2LocationManager;
import co.normelin.ip2location.IP2LocationService;

import com.galvedor.ILog;
import com.galvedor.geo.RegionLocationService;
import com.galvedor.nio.IWebSocketComm;
import com.galvedor.server.IEndPoint;
import com.galvedor.server.IEndPointConstructor;
import com.galvedor.server.IServer;
import com.galvedor.server.ServerShell;
import com.galvedor.server.modules.IServerModule;
import com.galvedor.server.prop.ServerSettings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/**
 * The server module that initializes the IP2Location geolocation service
 * and the region location service providers.
 * <p>
 * The endpoint constructor returned on {@link #initialize} handles no requests:
 * the module only configures the shared {@link IP2LocationManager} singleton.
 * </p>
 * <p>
 * The local IP2Location LITE database service is started only when
 * {@code $ip2location.enabled} is {@code true} and a download token is
 * configured in {@code $ip2location.token}. The region location providers are
 * registered once the server is ready, when the local service is started or the
 * web providers are enabled.
 * </p>
 * <p>
 * When the local service is configured after the other providers have been
 * registered, the {@link IP2LocationRegionService IP2Location} provider is
 * registered after them, and the default provider stays unchanged until the
 * server restarts.
 * </p>
 * <p>
 * The RecoveryConfig to detect and recover IP2Location service failures is
 * created by {@link IP2LocationSettings#createRecoveryConfig}.
 * </p>
 */
public class IP2LocationModule implements IServerModule<Object> {

  // cluster index used to resolve the database directory
  public static final int CLUSTER_INDEX = 0;

  private static volatile IP2LocationModule instance;

  private ServerShell shell;
  private boolean serviceStarted;
  private Path databaseDirectory; 
  private boolean providersRegistered;
  private volatile boolean serverReady;
  // set when the async configuration of the local service has completed, successfully or not
  private volatile boolean serviceConfigured;

  // the shared instance
  public static IP2LocationModule getInstance() {
    return instance;
  }

  /**
   * Handles no HTTP requests: the module only provides the shared instance.
   */
  private static final IEndPointConstructor<Object> endPointConstructor = new IEndPointConstructor<Object>() {
    
    @Override
    public Object isHandled(ServerShell server, IWebSocketComm wsInfo, String path, String query, Map<String, List<String>> headers) {
      return null; // not handled
    }

    @Override
    public String[] getHandledContextPaths() {
      return null;
    }

    @Override
    public IEndPoint createInstance(ServerShell server, long requestTime, IWebSocketComm wsInfo, String path,
        String query, Map<String, List<String>> headers, Object arg) throws IOException {
      InternalError e = new InternalError("Shouldn't be!");
      ILog.SEVERE(getClass(), "This method never have been called", e);
      throw e;
    }
  };

  public IP2LocationModule() {
  }

  @Override
  public String getModuleName() {
    return "IP Geolocation";
  }

  @Override
  public String getModuleDescripion() {
    return "IP geolocation: the local IP2Location LITE database service and the region location providers";
  }

  @Override
  public IEndPointConstructor<Object> initialize(IServer server) {
    shell = server instanceof ServerShell ?
        (ServerShell) server :
        ServerShell.getInstance();
    IP2LocationModule.instance = this;
    startService(shell.getServerSettings(),  shell.getCurrentDirectory());
    return endPointConstructor;
  }

  // starts and configures the local IP2Location service, when the binary database service is enabled:
  // a disabled service is not an error
  void startService(ServerSettings serverSettings, File currentDirectory) {
    if (!serverSettings.isIP2LocationEnabled()) {
      ILog.INFO(getClass(), "IP2Location geolocation service is disabled: no local IP-to-region lookups"
          + " (server setting $ip2location.enabled)");
      return;
    }
    // IP2Location require a TOKEN to download its databases
    // when no token is configured, the service is not started
    String token = serverSettings.getIP2LocationToken();
    if (token.isEmpty()) {
      ILog.SEVERE(getClass(), "IP2Location geolocation service is enabled but no download token is configured"
          + " (server setting $ip2location.token"
          + "): the service is not started");
      return;
    }
    IP2LocationManager manager = IP2LocationManager.getInstance();
    IP2LocationService.Builder builder = prepareBuilder(manager, serverSettings, currentDirectory, "starting");
    serviceStarted = true;
    manager.configureAsync(builder, (service, success, error) -> {
      if (success) {
        ILog.INFO(getClass(), "IP2Location geolocation service initialized: " + manager.getStatusDescription());
      } else {
        ILog.SEVERE(getClass(), "IP2Location geolocation service initialization failed: "
            + manager.getStatusDescription(), error);
      }
      serviceConfigured = true;
      registerIP2LocationRegionService();
    });
  }

  // dynamic reconfiguration: recreates the service with the given settings,
  // as disabled when it is not enabled in serverSettings
  public boolean reconfigure(ServerSettings serverSettings, File currentDirectory) {
    IP2LocationManager manager = IP2LocationManager.getInstance();
    // a shut down manager can't be configured anymore
    if (manager.isShutdown()) {
      ILog.WARNING(getClass(), "IP2Location geolocation service cannot be reconfigured: the manager is shut down");
      return false;
    }
    IP2LocationService.Builder builder = prepareBuilder(manager, serverSettings, currentDirectory,
        serverSettings.isIP2LocationEnabled() ? "reconfiguring" : "reconfiguring as disabled");
    serviceStarted = true;
    manager.reconfigureAsync(builder, (service, success, error) -> {
      if (success) {
        ILog.INFO(getClass(), "IP2Location geolocation service reconfigured: " + manager.getStatusDescription());
      } else {
        ILog.SEVERE(getClass(), "IP2Location geolocation service reconfiguration failed: " + manager.getStatusDescription(), error);
      }
      registerIP2LocationRegionService();
    });
    return true;
  }

  // tracks and sets the logs directory, and sets the recovery settings
  private IP2LocationService.Builder prepareBuilder(IP2LocationManager manager, ServerSettings serverSettings,
      File currentDirectory, String action) {
    ILogEventLogger eventLogger = new ILogEventLogger();
    Path databaseDirectory = IP2LocationSettings.resolveDatabaseDirectory(serverSettings, currentDirectory, CLUSTER_INDEX);
    // the event logs are written in the database directory
    if (!databaseDirectory.equals(this.databaseDirectory)) {
      this.databaseDirectory = databaseDirectory;
      EventLogManager.getInstance().setLogFilePath(databaseDirectory.resolve("ip2location-events.log"));
      IP2LocationEventLog.getInstance().setLogDirectory(databaseDirectory);
    }
    manager.setClusterIndex(CLUSTER_INDEX);
    manager.setLogger(eventLogger);
    manager.setRecoveryConfig(IP2LocationSettings.createRecoveryConfig(serverSettings));
    ILog.INFO(getClass(), "IP2Location geolocation service " + action
        + ": database " + serverSettings.getIP2LocationDatabase().name()
        + (serverSettings.isIP2LocationIPv6Enabled() ? " IPv4+IPv6" : " IPv4 only")
        + (serverSettings.isIP2LocationMemoryMapped() ? ", memory-mapped" : ", standard I/O")
        + ", directory " + databaseDirectory);
    return IP2LocationSettings.createBuilder(serverSettings, databaseDirectory, eventLogger);
  }

  public ServerSettings getServerSettings() {
    return shell.getServerSettings();
  }

  public File getCurrentDirectory() {
    return shell.getCurrentDirectory();
  }

  @Override
  public void onServerReady(IServer server) {
    serverReady = true;
    ServerSettings serverSettings = shell.getServerSettings();
    // the providers are registered when the local service is started or the web providers are enabled;
    // a started local service must have initialized first (and loaded its database)
    if (serviceStarted || serverSettings.isGeoWebProvidersEnabled()) {
      if (!serviceStarted || serviceConfigured || IP2LocationManager.getInstance().isReady()) {
        registerIP2LocationRegionService();
      } else {
        ILog.INFO(getClass(), "Region location providers are registered when the IP2Location geolocation service has initialized");
      }
    }
  }

  // called when the IP2Location service has been (re)configured: registers the region location
  // providers and then the IP2Location provider, once the server is ready
  private synchronized void registerIP2LocationRegionService() {
    if (!serverReady || shell == null) {
      // registered later, when the server is ready
      return;
    }
    ServerSettings serverSettings = shell.getServerSettings();
    registerRegionProviders(serverSettings);
    // registers the IP2Location provider when the local service is enabled and configured
    if (serverSettings.isIP2LocationEnabled() 
        && IP2LocationRegionService.isManagerConfigured()) {
      try {
        if (RegionLocationService.getInstance("IP2Location") != null) {
          // already registered
          return;
        }
      } catch (IllegalArgumentException | IllegalStateException e) {
      }
      try {
        IP2LocationRegionService service = new IP2LocationRegionService();
        service.configure(20_000, false, true);
        RegionLocationService.initialize(service);
        ILog.INFO(getClass(), "Region location provider " + IP2LocationRegionService.NAME
            + " registered after the others: default = "
            + RegionLocationService.getDefaultName() + " until the server restarts");
      } catch (Throwable err) {
        ILog.SEVERE(getClass(), "Region location provider "
            + IP2LocationRegionService.NAME + " could not be registered", err);
      }
    }
  }

  private synchronized void registerRegionProviders(ServerSettings serverSettings) {
    // called not more than once
    if (providersRegistered) {
      return;
    }
    providersRegistered = true;
    try {
      ServerShell.registerRegionLocationServiceProviders(serverSettings, false);
      String[] names = RegionLocationService.getNames();
      ILog.INFO(getClass(), "Region location providers registered: "
          + String.join(", ", names)
          + ", default = " + RegionLocationService.getDefaultName());
    } catch (Throwable err) {
      ILog.SEVERE(getClass(), "Region location providers could not be registered", err);
    }
  }

  @Override
  public void dispose() {
    if (instance == this) {
      instance = null;
    }
    if (serviceStarted) {
      serviceStarted = false;
      IP2LocationManager.getInstance().shutdown();
    }
  }

}
