package com.galvedor.server.loadbalancer;

import com.galvedor.ILog;
import com.galvedor.Utilities;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ByteArrayProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.server.hub.HubServerProp;
import com.galvedor.timeout.ITimeoutTask;
import com.galvedor.timeout.ITimerEngine;
import com.galvedor.timeout.engine.TimerEngine;

/**
 * The hub side of a member's connection, bound to the member's hub channel.
 *
 * <p>
 * It plays four parts:
 * <ol>
 * <li>Mints the per-connection {@code 32}-byte challenge and binds the
 * channel.</li>
 * <li>Dispatches the REGISTER event to {@link LoadBalancerHandler} and admits
 * the member or refuses it and closes the connection.</li>
 * <li>Closes a connection that sends no REGISTER in time.</li>
 * <li>Passes the admitted member's REPORT events to
 * {@link LoadBalancerHandler#onReport(LoadBalancerHandler.IMemberConnection, PropCnr)}.</li>
 * </ol>
 *
 * <h3>Threading</h3>
 * <p>
 * The state is kept in {@code volatile} fields, as the timeouts run on the
 * timer engine's thread.
 */
public final class HubPrincipalConnection
    implements HubServerProp.IHubEventHandler,
    LoadBalancerHandler.IMemberConnection {

  /** Delay before the connection of a refused member is closed. */
  public static final long REFUSED_CLOSE_MILLIS = 2_000L;

  /** The transport this connection runs on. */
  private final IPeer peer;

  private final LoadBalancerHandler handler;

  private final ITimerEngine timerEngine;

  /**
   * The bound channel, {@code null} until {@link #bind} is called.
   */
  private volatile HubServerProp channel;

  /**
   * This holds the single pending timeout: the REGISTER deadline, or later the delayed close of a
   * refused member. It is always replaced through cancelTimeout, so at most one is armed.
   */
  private volatile ITimeoutTask timeoutTask;

  /**
   * Creates the connection.
   *
   * @param handler the handler registering the member.
   * @param peer the transport of the connection.
   * @param timerEngine the timer engine, or {@code null} for the system
   *          instance.
   */
  public HubPrincipalConnection(final LoadBalancerHandler handler,
      final IPeer peer, final ITimerEngine timerEngine) {
    this.handler = handler;
    this.peer = peer;
    // The same engine is also handed to the channel at bind, so both sides run their timeouts on
    // one engine.
    this.timerEngine = timerEngine != null ? timerEngine
                                           : TimerEngine.getSystemInstance();
  }

  /** The admitted member id, or {@code null}. */
  private volatile String memberID;

  /** The challenge minted at bind, or {@code null} before it. */
  private volatile byte[] challenge;

  /** Set once the peer has been closed by this connection. */
  private volatile boolean closed;

  /** Set once a REGISTER on this connection has been refused. */
  private volatile boolean refused;

  /** Set once this connection is disposed of. */
  private volatile boolean disposed;

  /**
   * Whether a member registered on this connection and it is not closed.
   */
  public boolean isAdmitted() {
    // closed is never reset, so a member whose peer was closed stays unadmitted even though
    // memberID is kept.
    return memberID != null && !closed;
  }

  /** The admitted member id, or {@code null} before admission. */
  public String getMemberID() {
    return memberID;
  }

  /**
   * A copy of the challenge minted at bind, or {@code null} before the bind.
   */
  public byte[] getChallenge() {
    final byte[] challenge = this.challenge;
    // The copy keeps callers from altering the bytes handed to handler.register.
    return challenge != null ? challenge.clone() : null;
  }

  /**
   * The channel bound at bind, or {@code null} before it.
   */
  public HubServerProp getChannel() {
    return channel;
  }

  /** For the diagnostics around the connection. */
  @Override
  public String getRemoteDescription() {
    return peer.getRemoteDescription();
  }

  /**
   * Arms the REGISTER deadline: a peer that has not registered within 10 s is
   * closed.
   */
  public void onOpened() {
    if (disposed) return;
    // Re-arming cancels the earlier deadline instead of stacking a second task.
    cancelTimeout();
    timeoutTask = timerEngine
        .registerTimeout(10_000L,
            "Hub REGISTER deadline", () -> {
              // This runs on the timer thread, so state is read again: admission or dispose may
              // have happened after the task was armed.
              if (disposed || memberID != null)
                return;
              ILog.WARNING(HubPrincipalConnection.class,
                  "Hub connection from " + peer.getRemoteDescription()
                                         + " closed: no REGISTER within 10 s");
              closePeer();
            });
  }

  /**
   * Mint the per-connection challenge, bind the channel so its events reach
   * this connection, and send the challenge to the member.
   * @param channel the channel to bind.
   */
  public void bind(final HubServerProp channel) {
    if (disposed) return;
    // mint the challenge the member registers against
    final byte[] challenge = new byte[32];
    // A fresh value is minted per bind; it is the value passed to handler.register with the
    // member's REGISTER.
    Utilities.getSecureRandom().nextBytes(challenge);
    // It is stored before setRole routes events here, so a REGISTER handled after the bind finds
    // it set.
    this.challenge = challenge;
    // bind the channel
    this.channel = channel;
    channel.setRole(HubServerProp.Role.PRINCIPAL, this);
    channel.setTimerEngine(timerEngine);
    // event carrying the challenge to the member
    final PropCnr authentData = new PropCnr(Atom.SYSTEM);
    authentData.addProp2(new ByteArrayProp(Atom.get("pn"), challenge));
    // Event 0 carries the challenge under the "pn" atom.
    channel.send(0, authentData);
  }

  /**
   * Called by the end point on each WebSocket heart-beat: forwarded to the
   * handler once the member is admitted.
   *
   * @param beatMillis the heart-beat value reported by the end point.
   */
  public void onHeartBeat(final long beatMillis) {
    // Heart-beats before admission are dropped.
    if (memberID != null)
      handler.onHeartBeat(this, beatMillis);
  }

  /**
   * Cancels the pending timeout and notifies the handler. Idempotent.
   */
  public void dispose() {
    if (disposed) return;
    // The flag is set before the handler is notified, so a dispose call reached again from there
    // returns at the check.
    disposed = true;
    cancelTimeout();
    handler.onDisposed(this);
  }

  /**
   * Logs the reason and closes the peer, unless already closed or disposed.
   * {@inheritDoc}
   */
  @Override
  public void closeConnection(final String reason) {
    // The peer is closed at most once through this path.
    if (disposed || closed) return;
    ILog
        .INFO(HubPrincipalConnection.class,
            "Hub connection of member '" + memberID + "' from "
                                       + peer.getRemoteDescription()
                                       + " closed: " + reason);
    closePeer();
  }

  /**
   * Sends the members list to the admitted member, skipped when the channel
   * is not bound or the connection is closed. {@inheritDoc}
   * @param members payload to send.
   */
  @Override
  public void sendMembers(final PropCnr members) {
    final HubServerProp channel = this.channel;
    // The members list goes only to an admitted, open member on a bound channel, as event 21, the
    // same event sent at admission.
    if (channel == null || memberID == null || closed) return;
    channel
        .send(21,
            members);
  }

  /**
   * Marks the connection closed, cancels the timeout and disposes of the peer.
   */
  private void closePeer() {
    // The flag is set before the peer is disposed, so events arriving during the disposal are
    // dropped by onEvent.
    closed = true;
    cancelTimeout();
    peer.disposePeer();
  }

  private void cancelTimeout() {
    final ITimeoutTask timeoutTask = this.timeoutTask;
    // The field is cleared before cancelling, so a second call finds nothing to cancel.
    this.timeoutTask = null;
    if (timeoutTask != null)
      timeoutTask.cancel();
  }

  /**
   * Handles the events of the channel.
   *
   * <p>
   * Before admission only REGISTER (event 1) is accepted; any other event
   * closes the connection. A refused member is answered and its connection
   * closed after {@link #REFUSED_CLOSE_MILLIS}.
   *
   * <p>
   * After admission:
   * <ul>
   * <li>REGISTER again is answered with an "internal" refusal.</li>
   * <li>REPORT (event 2) is passed to the handler.</li>
   * <li>Any other event is logged, and refused with "internal" when it asks
   * for a reply.</li>
   * </ul>
   *
   * @param e the event identifier.
   * @param cnr the event payload, may be {@code null}.
   */
  @Override
  public void onEvent(final int e, final PropCnr cnr) {
    // Events after close or dispose are ignored.
    if (disposed || closed) return;
    final HubServerProp channel = this.channel;
    if (memberID == null) {
      // No member registered at this point.
      // A refused member awaits its delayed close; its further events are ignored.
      if (refused) return;
      if (e != 1) {
        // Any event other than REGISTER before admission closes the peer at once, with no reply.
        ILog
            .SEVERE(HubPrincipalConnection.class,
                "Hub connection from " + peer.getRemoteDescription()
                                           + " closed: event " + e
                                           + " before REGISTER");
        closePeer();
        return;
      }
      final LoadBalancerHandler.Verdict verdict = handler
          .register(this, challenge,
              cnr);
      if (verdict.ok()) {
        // Admission ends the REGISTER deadline.
        cancelTimeout();
        memberID = verdict.entry().id;
        final PropCnr ack = new PropCnr(Atom.SYSTEM);
        if (!verdict.warnings().isEmpty()) {
          // Warnings are joined with commas; for example, "a" and "b" give "a,b". The key is
          // absent when there are none.
          ack.setString("warnings",
              String.join(",", verdict.warnings()));
        }
        // The positive reply goes out before the members list on the same channel.
        channel
            .reply(1,
                cnr, true,
                null, ack);
        // The admitted member receives the current members list.
        channel
            .send(21,
                handler.buildMembersList());
      } else {
        // The refusal carries verdict.reason() and no payload; memberID stays null.
        channel
            .reply(1,
                cnr, false,
                verdict.reason(), null);
        // close the refused member's connection after a delay
        refused = true;
        cancelTimeout();
        // This replaces the REGISTER deadline: the peer is closed after REFUSED_CLOSE_MILLIS (2 s)
        // unless disposed first.
        timeoutTask = timerEngine
            .registerTimeout(REFUSED_CLOSE_MILLIS,
                "Hub refused member close", () -> {
                  if (!disposed)
                    closePeer();
                });
      }
      return;
    }
    // The member is admitted at this point.
    switch (e) {
      // A member may register exactly once per connection.
      case 1:
        ILog.WARNING(HubPrincipalConnection.class,
            "Hub member '" + memberID
                + "' sent REGISTER again on an admitted connection; ignored");
        // The member stays admitted; only the repeated REGISTER is refused with "internal".
        channel
            .reply(e, cnr, false,
                "internal", null);
        break;
      case 2:
        handler.onReport(this, cnr);
        break;
      // An event this build does not process: refused when a reply is asked.
      default:
        ILog.WARNING(HubPrincipalConnection.class,
            "Hub member '" + memberID + "' sent event " + e
                + ", which this build does not process");
        // A reply is sent only when the payload has "r" of 0 or more; the -1 default means no
        // reply was asked.
        if (cnr != null//
            && cnr
                .getInt("r", -1) >= 0)
          channel
              .reply(e, cnr, false,
                  "internal", null);
        break;
    }
  }

  /**
   * The transport side of a connection.
   */
  public interface IPeer {

    /** For the diagnostics around the connection. */
    String getRemoteDescription();

    /**
     * Disposes of the peer, closing the member's connection with it. */
    void disposePeer();

  }

}
