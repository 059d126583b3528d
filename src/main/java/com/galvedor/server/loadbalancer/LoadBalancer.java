package com.galvedor.server.loadbalancer;

import com.galvedor.ILog;
import com.galvedor.RunMode;
import com.galvedor.SystemConfig;
import com.galvedor.license.ILicenseCallback;
import com.galvedor.license.IServerLicenseSystem;
import com.galvedor.license.ServerLicenseSystem;
import com.galvedor.server.IEndPointConstructor;
import com.galvedor.server.IServer;
import com.galvedor.server.ServerShell;
import com.galvedor.server.hub.HubClusterId;
import com.galvedor.server.hub.HubClusterKey;
import com.galvedor.server.hub.HubDefinition;
import com.galvedor.server.loadbalancer.db.DBLoadBalancer;
import com.galvedor.server.modules.IServerModule;
import com.galvedor.server.security.ServerSecurityManager;

import java.sql.SQLException;

public class LoadBalancer implements IServerModule<Object> {

  static {
    // This runs once at class load, before any instance exists, so the run mode is already set
    // when initialize runs.
    RunMode.setLoadBalancingServerMode(); // Run in load-balancer mode.
  }

  /**
   * The value is fixed at class load; each LoadBalancerEndPoint copies it.
   */
  public static final boolean DEBUG = SystemConfig.isDevelopmentMode;

  @Override
  public String getModuleName() {
    return "LoadBalancer";
  }

  @Override
  public String getModuleDescripion() {
    return "Load Balancer";
  }

  /**
   * The hub definition of the server, set at initialization.
   */
  private volatile HubDefinition hubDefinition;

  /**
   * The hub member table, created at initialization: every WebSocket
   * connection is attached to it.
   */
  private volatile LoadBalancerHandler memberTable;

  /**
   * The server-side license management system instance. If not <code>null</code>
   * indicates that license system is configured.
   */
  private volatile IServerLicenseSystem licenseSystem;

  /**
   * @return the {@link HubDefinition}; {@code null} before initialization.
   */
  public HubDefinition getHubDefinition() {
    return hubDefinition;
  }

  /**
   * @return the hub member table; {@code null} before initialization.
   */
  public LoadBalancerHandler getMemberTable() {
    return memberTable;
  }

  /**
   * Creates the hub tables if needed, reads the hub definition and the hub's
   * shared-DB identity, and creates the member table the returned end point
   * constructor attaches its connections to.
   */
  @Override
  public IEndPointConstructor<Object> initialize(final IServer server)
      throws Exception {
    licenseSystem = ServerLicenseSystem.start(getModuleName(), licenseCallback);
    // createTables answers true when it created the tables, and only then is this logged.
    if (DBLoadBalancer.createTables())
      ILog.INFO(this.getClass(), "Hub tables with database schema HUB created");
    final HubDefinition hubDefinition = server.getHubDefinition();
    this.hubDefinition = hubDefinition;
    final HubClusterKey adminKeyHash = server.getHubClusterKey();
    // A standalone hub still gets a member table; only the warning differs.
    if (hubDefinition.isStandalone())
      ILog.WARNING(this.getClass(),
          "The hub module runs without a hub definition: no member can register");
    // hub shared cluster ID from the hub name
    String clusterId = null;
    // A standalone hub has no shared cluster id, so clusterId stays null.
    if (!hubDefinition.isStandalone())
      try {
        // On SQLException clusterId stays null and initialization goes on.
        clusterId = HubClusterId.ensure(hubDefinition.getHubName());
      } catch (final SQLException e) {
        // "null": every member registers as a local-DB member
        ILog.SEVERE(this.getClass(), "The shared-DB identity of hub '"
                                     + hubDefinition.getHubName()
                                     + "' could not be read or created in "
                                     + "HUB.CLUSTER: every member registers as a local-DB member",
            e);
      }
    // This is an effectively final copy that the Facts lambda can capture.
    final String sharedClusterId = clusterId;
    // The licence allows every login with no server limit. Each supplier call reads the key
    // fingerprint and run mode afresh; only the build and the cluster id are fixed here.
    memberTable = new LoadBalancerHandler(hubDefinition, adminKeyHash,
        new AllowAllHubLicence(),
        () -> {
          return new LoadBalancerHandler.Facts(SystemConfig.VERSION_BUILD, sharedClusterId,
              ServerSecurityManager.getInstance().getActiveKeyFingerprint(),
              RunMode.isServerRunDevelopmentMode() || SystemConfig.isDevelopmentMode
          );
        },
        DBLoadBalancer::recordMember);

    return new LoadBalancerEndPointConstructor(memberTable);
  }

  /**
   * Nothing to do when the server is ready.
   */
  @Override
  public void onServerReady(final IServer server) {
    // Do nothing
  }

  /**
   * Disposes of the license system, if any.
   */
  @Override
  public void dispose() {
    // dispose of the license system to ensure proper disposing of license
    final IServerLicenseSystem licenseSystem = this.licenseSystem;
    // null means no licence system is configured, and there is nothing to dispose.
    if (licenseSystem != null)
      licenseSystem.dispose();
  }

  private final ILicenseCallback licenseCallback = new ILicenseCallback() {

    @Override
    public void onLicenseShutdown(final String reason) {
      ILog
          .log(1, "<License System>",
              "The license system must shut down the iiziServer product, "
                                                 + "reason: " + reason);
      try {
        final ServerShell shell = ServerShell.getInstance();
        if (shell != null)
          shell.dispose();
        else
          System.exit(9);
      } catch (final Throwable t) {
        ILog
            .log(1, "<License System>",
                "Failed shutting down iiziServer");
      }
    }

  };

}
