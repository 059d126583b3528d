package com.galvedor.prop.push;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.push.DeliveryMode;
import com.galvedor.push.IPushSettings;
import com.galvedor.push.ResidencyPolicy;

/**
 * The push notification settings of the server, a container of the server settings named
 * {@link #ATOM}; it may hold the server's own push settings as a {@link com.galvedor.prop.PushProps}.
 * An unset value takes its default.
 */
public class PushNotificationsProps extends PropCnr implements IPushSettings
{
  /**
   * Atom/property name of the container in the server settings.
   */
  public static final Atom ATOM = Atom.get("$pushNotifications");

  /** Default most deliveries in flight at once. */
  public static final int DEFAULT_MAX_PARALLEL_PUSH = 64;

  /** Default time to live: one day. */
  public static final long DEFAULT_TTL = 24L * 3600L * 1000L;


  /**
   * Creates a new UNINITIALIZED {@code PushNotificationsProps} object.
   */
  public PushNotificationsProps()
  {
    super();
  }


  /**
   * Creates a new {@code PushNotificationsProps} object with the specified {@code Atom}.
   *
   * @param name The name given to the prop.
   */
  public PushNotificationsProps(Atom name)
  {
    super(name);
  }


  @Override
  public PushNotificationsProps clone()
  {
    try
    {
      return (PushNotificationsProps) super.clone();
    }
    catch (CloneNotSupportedException e)
    {
      throw new InternalError("Shouldn't be", e); // Shouldn't be.
    }
  }


  @Override
  public int getMaxParallelPush()
  {
    int max = getInt("maxParallelPush", DEFAULT_MAX_PARALLEL_PUSH);
    return (max > 0) ? max : DEFAULT_MAX_PARALLEL_PUSH;
  }


  @Override
  public long getDefaultTTL()
  {
    long ttl = getLong("defaultTTL", DEFAULT_TTL);
    return (ttl > 0L) ? ttl : DEFAULT_TTL;
  }


  @Override
  public ResidencyPolicy getDefaultResidencyPolicy()
  {
    return valueOf(ResidencyPolicy.class, getString("residencyPolicy"), ResidencyPolicy.ANY_REGION);
  }


  @Override
  public DeliveryMode getDefaultDeliveryMode()
  {
    return valueOf(DeliveryMode.class, getString("deliveryMode"), DeliveryMode.PREFER_IN_SESSION);
  }


  @Override
  public String getSpoolDirectory()
  {
    return getString("spoolDirectory");
  }


  /** The constant of a name, the default for none or an unknown one. */
  private static <E extends Enum<E>> E valueOf(Class<E> type, String name, E defaultValue)
  {
    try
    {
      return (name != null) ? Enum.valueOf(type, name.strip()) : defaultValue;
    }
    catch (IllegalArgumentException e)
    {
      return defaultValue;
    }
  }
}
