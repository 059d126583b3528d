package com.galvedor.server.loadbalancer;

import com.galvedor.ILog;
import com.galvedor.ReadTransaction;
import com.galvedor.Utilities;
import com.galvedor.nio.IWebSocketComm;
import com.galvedor.prop.Atom;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.StringMapProp;
import com.galvedor.server.AbstractEndPoint;
import com.galvedor.server.IEndPoint;
import com.galvedor.server.ServerShell;
import com.galvedor.server.hub.HubServerProp;

import java.io.IOException;

/**
 * The end point of a hub member's WebSocket connection. It hands the member's
 * hub channel to a {@link HubPrincipalConnection}, which owns the member's
 * admission and lifetime.
 */
public class LoadBalancerEndPoint extends AbstractEndPoint {

  /**
   * The device container of the client props, disposed with this end point.
   */
  private PropCnr device;

  /**
   * The principal connection enforcing the admission and timeout rules of the
   * member.
   */
  private final HubPrincipalConnection principalConnection;

  /**
   * Creates the end point and its principal connection.
   *
   * @param model the handler the member registers with.
   * @param sessionID the WebSocket session identifier.
   * @param commWebSocket the WebSocket wrapper.
   * @param server the server shell.
   */
  LoadBalancerEndPoint(final LoadBalancerHandler model, final long sessionID,
      final IWebSocketComm commWebSocket, final ServerShell server)
      throws IOException {
    // The end point is registered as an EXTERNAL_MODULE named "LoadBalancer", with no extra
    // arguments.
    super(IEndPoint.Type.EXTERNAL_MODULE, "LoadBalancer", sessionID, //
        commWebSocket, server, null, null);
    // A null timer engine selects the system instance. The peer closes by disposing of this end
    // point, which in turn disposes of the principal connection.
    principalConnection = new HubPrincipalConnection(model,
        new HubPrincipalConnection.IPeer() {

          @Override
          public String getRemoteDescription() {
            return sessionInfo.getConnectionIDString();
          }

          @Override
          public void disposePeer() {
            // This goes through this end point's dispose, so the device and the principal
            // connection are released with it.
            dispose();
          }

        },
        null);
    // The instance DEBUG flag follows LoadBalancer.DEBUG.
    DEBUG = LoadBalancer.DEBUG;
    if (DEBUG)
      System.err.println("> LoadBalancerEndPoint.CONSTRUCTOR @"
                         + Utilities.formatCurrentDate());
  }

  /**
   * Arms the REGISTER deadline of the principal connection.
   */
  @Override
  protected void onSessionConnected() {
    principalConnection.onOpened();
  }

  /**
   * Drops every entry of the client environment that is not a shared system
   * property, through
   * {@link StringMapProp#retainSharedSystemProperties()}, and logs the drop
   * when it removed something.
   *
   * @param environment the client environment received.
   *
   * @return the number of removed entries.
   *
   * @throws PropException on a property error.
   */
  static int dropNonSharedEntries(final EnvProps environment)
      throws PropException {
    final StringMapProp clientEnv = environment.getClientEnv();
    // A missing client environment counts as 0 removed.
    final int removed = clientEnv != null
        ? clientEnv.retainSharedSystemProperties()
        : 0;
    if (removed > 0)
      ILog
          .INFO(LoadBalancerEndPoint.class, "Dropped " + removed
                                            + " entries of the received "
                                            + "client environment that are not "
                                            + "shared system properties (a "
                                            + "client built before the "
                                            + "allow-list sends its whole "
                                            + "environment)");
    return removed;
  }

  /**
   * Cleans the received environment and binds the device's hub channel to the
   * principal connection; disposes of the session when the channel is missing.
   *
   * @param deviceProps the client props.
   */
  @Override
  protected void onClientPropsCreated(final PropCnr deviceProps) {
    try {
      final EnvProps environment = deviceProps
          .getEnvironment();
      // The environment is cleaned before the hub channel is bound: non-shared entries, ZONES, GEO
      // and all server entries are removed.
      dropNonSharedEntries(environment);
      environment.removeProp(Atom.ZONES);
      environment.removeProp(Atom.GEO);
      environment.getServerEnv().clear();
    } catch (final PropException pe) {// shouldn't
      // A PropException is treated as impossible and rethrown unchecked.
      throw new InternalError("Shouldn't be", pe);
    }
    if (DEBUG)
      System.err
          .println("> LoadBalancerEndPoint.onClientPropsCreated --> INITIALIZE @"
                   + Utilities.formatCurrentDate());
    // the device container, disposed with this end point
    this.device = deviceProps.getProp(Atom.DEVICE, PropCnr.class);
    // hand the device channel to the principal connection
    final HubServerProp prop = HubServerProp.of(device);
    // Without a hub channel there is no bind and no challenge. Disposing also disposes of the
    // principal connection, which cancels the armed REGISTER deadline.
    if (prop == null) {
      ILog
          .SEVERE(this.getClass(),
              "Remote hub channel not found: the peer is not a hub "
                                     + "member, disposing of session");
      dispose();
      return;
    }
    principalConnection.bind(prop);
  }

  /**
   * Forwards the heart-beat to the principal connection.
   * {@inheritDoc}
   */
  @Override
  public void onCommHeartBeat(final IWebSocketComm commServer,
      final long estimatedDeliveryTimeMillisecs) {
    // Base handling runs first; the principal connection drops the beat until the member is
    // admitted.
    super.onCommHeartBeat(commServer, estimatedDeliveryTimeMillisecs);
    principalConnection.onHeartBeat(estimatedDeliveryTimeMillisecs);
  }

  /**
   * A communication error disposes of the end point.
   * {@inheritDoc}
   */
  @Override
  public void onCommError(final IWebSocketComm commServer, final Throwable e) {
    super.onCommError(commServer, e);
    // After base handling the end point is disposed of, which disposes of the principal connection
    // and notifies the handler.
    dispose();
  }

  /**
   * No transaction is processed by this end point.
   * {@inheritDoc}
   *
   * @return {@code false}, always.
   */
  @Override
  protected final boolean processQueuedTransaction(final int code,
      final ReadTransaction queueTransaction) {
    if (DEBUG)
      System.err.println("> NormelinLicenseSystemEndPoint" //
                         + ".processQueuedTransaction --> CODE = " //
                         + code + " --> @" + Utilities.formatCurrentDate());
    // No queued transaction is ever consumed here.
    return false;
  }

  /**
   * Disposes of the device container and of this end point; when the end point
   * was disposed of, the principal connection is disposed of too.
   */
  @Override
  public boolean dispose() {
    if (DEBUG)
      System.err.println("> NormelinLicenseSystemEndPoint --> DISPOSE @"
                         + Utilities.formatCurrentDate());
    if (device != null)
      device.dispose();
    // The principal connection is disposed of only when super.dispose reports that this call
    // disposed the end point.
    final boolean disposed = super.dispose();// intrinsic clean up
    if (disposed) {
      principalConnection.dispose();
    }
    return disposed;
  }

}
