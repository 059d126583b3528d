package com.galvedor.prop.push;

import com.galvedor.ILog;
import com.galvedor.event.RemoteEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.PropCnr;
import com.galvedor.push.PushTransport;

/**
 * The push channel of a client session, registered in its environment as {@link #NAME}.
 * <p>
 * The server sets the VAPID public keys the client may subscribe with (the application's and the
 * server's), the push server and application IDs, and whether a user is signed in. The client
 * sets its notification {@code permission} and, once its device is subscribed, the
 * {@code subscription} (the PushSubscription JSON, or the FCM device token), its
 * {@code transport} (vapid or fcm) and the {@code vapidKey} it subscribed with. The client
 * reports a notification shown or clicked as the remote events {@link #SHOWN} and
 * {@link #CLICKED} ("message", "server", and "action" for a click); the server sends a
 * notification for the session as the remote event {@link #NOTIFY} ("notification", the
 * notification JSON).
 */
public class PushChannelProps extends PropCnr
{
  /** The name of the channel in the environment of a client session. */
  public static final Atom NAME = Atom.get("$pushChannel");

  /** Client message: a notification was shown. */
  public static final int SHOWN = 1;
  /** Client message: a notification or one of its actions was clicked. */
  public static final int CLICKED = 2;
  /** Server message: a notification for the session. */
  public static final int NOTIFY = 10;

  /**
   * Receives the client's reports of notifications shown or clicked.
   */
  public interface IReceiptListener
  {
    /**
     * @param message the parameters of the report
     * @param clicked whether the notification was clicked, else shown
     */
    void onReceipt(PropCnr message, boolean clicked);
  }

  private volatile IReceiptListener receiptListener;


  /**
   * Creates a new UNINITIALIZED {@code PushChannelProps} object.
   */
  public PushChannelProps()
  {
    super();
  }


  /**
   * Creates a new {@code PushChannelProps} object with the specified {@code Atom}.
   *
   * @param name The name given to the prop.
   */
  public PushChannelProps(Atom name)
  {
    super(name);
  }


  @Override
  public PushChannelProps clone()
  {
    try
    {
      PushChannelProps copy = (PushChannelProps) super.clone();
      copy.receiptListener = null;
      return copy;
    }
    catch (CloneNotSupportedException e)
    {
      throw new InternalError("Shouldn't be", e); // Shouldn't be.
    }
  }


  /**
   * @return the channel registered in the environment of a client session, null if none
   */
  public static PushChannelProps of(EnvProps env)
  {
    return (env != null) ? env.getProp(NAME, PushChannelProps.class, false) : null;
  }


  /** Sets the application's VAPID public key. */
  public void setPublicKey(String key)
  {
    setString("publicKey", key);
  }


  /** Sets the server's VAPID public key. */
  public void setServerPublicKey(String key)
  {
    setString("serverPublicKey", key);
  }


  /** Sets the push server ID and the application ID. */
  public void setServer(String serverID, String appID)
  {
    setString("serverID", serverID);
    setString("appID", appID);
  }


  /** Sets whether a user is signed in. */
  public void setAuthenticated(boolean authenticated)
  {
    setBool("authenticated", authenticated);
  }


  public void setReceiptListener(IReceiptListener listener)
  {
    receiptListener = listener;
  }


  /** @return the device of the client session, or {@code null}. */
  public String getDeviceUUID()
  {
    EnvProps env = getEnvironment();
    return (env != null) ? env.getDeviceUUID() : null;
  }


  /** @return the notification permission the client reports, or {@code null}. */
  public String getPermission()
  {
    return getString("permission");
  }


  /** @return the device's push subscription: the PushSubscription JSON or the FCM token; {@code null} for none. */
  public String getSubscription()
  {
    String subscription = getString("subscription");
    return (subscription != null) && !subscription.isBlank() ? subscription : null;
  }


  /** @return the transport of the device's push subscription, or {@code null}. */
  public PushTransport getTransport()
  {
    String transport = getString("transport");
    return "fcm".equals(transport) ? PushTransport.FCM : "vapid".equals(transport) ? PushTransport.VAPID : null;
  }


  /** @return the VAPID public key the device subscribed with, or {@code null}. */
  public String getSubscriptionKey()
  {
    return getString("vapidKey");
  }


  /**
   * Sends a notification to the client.
   *
   * @param notification the notification JSON
   * @return whether the channel took it: it is not disposed
   */
  public boolean deliver(String notification)
  {
    if (isDisposed())
    {
      return false;
    }
    PropCnr parameters = new PropCnr(Atom.SYSTEM);
    parameters.setString("notification", notification);
    triggerRemoteEvent(NOTIFY, parameters);
    return true;
  }


  /**
   * Passes the client's reports to the receipt listener.
   */
  @Override
  public void onRemoteEvent(RemoteEvent event)
  {
    int id = event.getLocalID();
    if ((id != SHOWN) && (id != CLICKED))
    {
      super.onRemoteEvent(event);
      return;
    }
    IReceiptListener listener = receiptListener;
    PropCnr parameters = event.getParameters();
    if ((listener == null) || (parameters == null))
    {
      ILog.WARNING(getClass(), "Push report " + id + " ignored: " + ((listener == null) ? "no receipt listener" : "no parameters"));
      return;
    }
    listener.onReceipt(parameters, id == CLICKED);
  }
}
