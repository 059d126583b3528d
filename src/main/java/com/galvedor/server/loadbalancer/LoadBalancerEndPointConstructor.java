package com.galvedor.server.loadbalancer;

import com.galvedor.nio.IWebSocketComm;
import com.galvedor.server.IEndPoint;
import com.galvedor.server.IEndPointConstructor;
import com.galvedor.server.ServerShell;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Creates a {@link LoadBalancerEndPoint} for each connection on the load
 * balancer path.
 */
class LoadBalancerEndPointConstructor
    implements IEndPointConstructor<Object> {

  /**
   * The loadbalancer path is exactly "/iizi/lb.ws".
   */
  private static final String[] contextPaths = { "/iizi/lb.ws" };

  /**
   * The handler the created end points register their members with.
   */
  private final LoadBalancerHandler handler;

  /**
   * @param handler the
   *          <code>{@link com.galvedor.server.loadbalancer.LoadBalancerHandler}</code>
   *          passed to the created end points.
   */
  LoadBalancerEndPointConstructor(final LoadBalancerHandler handler) {
    // This one handler is shared by every end point created, so all members register in the same
    // table.
    this.handler = handler;
  }

  /**
   * {@inheritDoc}
   *
   * @see com.galvedor.server.IEndPointConstructor#getHandledContextPaths()
   */
  @Override
  public String[] getHandledContextPaths() {
    // The single handled path matches the exact check in isHandled.
    return contextPaths;
  }

  /**
   * Handles the "/iizi/lb.ws" target only.
   *
   * @param server the server shell.
   * @param commWebSocket the WebSocket wrapper.
   * @param target the target of the connection.
   * @param refName the reference name.
   * @param refQueries the query parameters.
   *
   * @return this constructor when the target is "/iizi/lb.ws", otherwise
   *         {@code null}.
   * @throws IOException never in the present implementation.
   */
  @Override
  public Object isHandled(final ServerShell server,
      final IWebSocketComm commWebSocket, final String target,
      final String refName, final Map<String, List<String>> refQueries)
      throws IOException {
    // The match is exact and case-sensitive: "/iizi/lb.ws/" or another case returns null, and a
    // null target throws NullPointerException.
    if (target.equals("/iizi/lb.ws"))
      return this;
    else
      return null;
  }

  /**
   * Creates the end point of the connection.
   *
   * @param server the server shell.
   * @param refSessionID the session identifier.
   * @param commWebSocket the WebSocket wrapper.
   * @param target the target of the connection.
   * @param refName the reference name.
   * @param refQueries the query parameters.
   * @param hint {@inheritDoc}
   *
   * @return the created {@link LoadBalancerEndPoint}.
   * @throws IOException if the end point cannot be created.
   */
  @Override
  public IEndPoint createInstance(final ServerShell server,
      final long refSessionID, final IWebSocketComm commWebSocket,
      final String target, final String refName,
      final Map<String, List<String>> refQueries, final Object hint)
      throws IOException {
    // Every call creates a new end point bound to the shared handler; refName, refQueries and hint
    // are not used.
    return new LoadBalancerEndPoint(handler, refSessionID,
        commWebSocket, server);
  }

}
