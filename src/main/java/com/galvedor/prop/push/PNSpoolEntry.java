package com.galvedor.prop.push;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;

import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;

/**
 * One notification in the push spool, waiting for another delivery attempt: the
 * {@link PNMessageProp message}, the delivery target, when it was spooled, when it is tried
 * next, until when it may be delivered and how often it was tried again.
 */
public class PNSpoolEntry extends PropCnr
{
  /**
   * Property name of the message of an entry.
   */
  public static final Atom MESSAGE_ATOM = Atom.get("message");

  private static final String TARGET = "target";
  private static final String CREATED_AT = "createdAt";
  private static final String NEXT_RETRY_TIME = "nextRetryTime";
  private static final String TTL_DEADLINE = "ttlDeadline";
  private static final String RETRY_COUNT = "retryCount";


  /**
   * Creates a new UNINITIALIZED {@code PNSpoolEntry} object.
   */
  public PNSpoolEntry()
  {
    super();
  }


  /**
   * Creates a new entry.
   *
   * @param name          The name given to the prop.
   * @param message       The message, named {@link #MESSAGE_ATOM}.
   * @param target        The delivery target.
   * @param createdAt     When the message was spooled.
   * @param nextRetryTime When the next attempt is due.
   * @param ttlDeadline   Until when the message may be delivered.
   * @param retryCount    How often the message was tried again.
   * @throws PropException Unable to add the message.
   */
  public PNSpoolEntry(Atom name, PNMessageProp message, String target, ZonedDateTime createdAt,
    ZonedDateTime nextRetryTime, ZonedDateTime ttlDeadline, int retryCount)
    throws PropException
  {
    super(name);
    addProp(message);
    setString(TARGET, target);
    setTime(CREATED_AT, createdAt);
    setTime(NEXT_RETRY_TIME, nextRetryTime);
    setTime(TTL_DEADLINE, ttlDeadline);
    setInt(RETRY_COUNT, retryCount);
  }


  @Override
  public PNSpoolEntry clone()
  {
    try
    {
      return (PNSpoolEntry) super.clone();
    }
    catch (CloneNotSupportedException e)
    {
      throw new InternalError("Shouldn't be", e); // Shouldn't be.
    }
  }


  /** @return The message, or {@code null}. */
  public PNMessageProp getMessage()
  {
    return getProp(MESSAGE_ATOM, PNMessageProp.class);
  }


  /** @return The delivery target, or {@code null}. */
  public String getTarget()
  {
    return getString(TARGET);
  }


  /** @return When the message was spooled, or {@code null}. */
  public ZonedDateTime getCreatedAt()
  {
    return getTime(CREATED_AT);
  }


  /** @return When the next attempt is due, or {@code null}. */
  public ZonedDateTime getNextRetryTime()
  {
    return getTime(NEXT_RETRY_TIME);
  }


  /** @return Until when the message may be delivered, or {@code null}. */
  public ZonedDateTime getTTLDeadline()
  {
    return getTime(TTL_DEADLINE);
  }


  /** @return How often the message was tried again. */
  public int getRetryCount()
  {
    return getInt(RETRY_COUNT, 0);
  }


  private void setTime(String name, ZonedDateTime time)
  {
    setString(name, time != null ? time.toString() : null);
  }


  /** An unreadable time reads as {@code null}. */
  private ZonedDateTime getTime(String name)
  {
    String text = getString(name);
    try
    {
      return text != null ? ZonedDateTime.parse(text) : null;
    }
    catch (DateTimeParseException e)
    {
      return null;
    }
  }
}
