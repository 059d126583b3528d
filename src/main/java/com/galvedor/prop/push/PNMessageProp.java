package com.galvedor.prop.push;

import com.galvedor.prop.Atom;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.StringMapProp;
import com.galvedor.text.KString;

/**
 * The property form of a notification: its title and body, tag and icon, its data entries, its
 * {@link PNActions actions} and its other options as JSON text.
 */
public class PNMessageProp extends PropCnr
{
  private static final Atom TITLE = Atom.get("title");
  private static final Atom BODY = Atom.get("body");
  private static final Atom DATA = Atom.get("data");
  private static final Atom OPTIONS = Atom.get("options");
  private static final Atom ACTIONS = Atom.get("actions");


  /**
   * Creates a new UNINITIALIZED {@code PNMessageProp} object.
   */
  public PNMessageProp()
  {
    super();
  }


  /**
   * Creates a new {@code PNMessageProp} object with the specified {@code Atom}.
   *
   * @param name The name given to the prop.
   */
  public PNMessageProp(Atom name)
  {
    super(name);
  }


  @Override
  public PNMessageProp clone()
  {
    try
    {
      return (PNMessageProp) super.clone();
    }
    catch (CloneNotSupportedException e)
    {
      throw new InternalError("Shouldn't be", e); // Shouldn't be.
    }
  }


  @Override
  protected void addPredefinedProps()
    throws PropException
  {
    maybeAddProp(new PNActions(ACTIONS));
  }


  /** @return The title, or {@code null}. */
  public KString getTitle()
  {
    return getPropValue(TITLE, KString.class);
  }


  public void setTitlePlain(String title)
  {
    setPropValue(TITLE, KString.newPlainKString(title), KStringProp.class);
  }


  /** @return The body, or {@code null}. */
  public KString getBody()
  {
    return getPropValue(BODY, KString.class);
  }


  public void setBodyPlain(String body)
  {
    setPropValue(BODY, KString.newPlainKString(body), KStringProp.class);
  }


  /** @return The tag, or {@code null}. */
  public String getTag()
  {
    return getString("tag");
  }


  public void setTag(String tag)
  {
    setString("tag", tag);
  }


  /** @return The icon reference, or {@code null}. */
  public String getIcon()
  {
    return getString("icon");
  }


  public void setIcon(String icon)
  {
    setString("icon", icon);
  }


  /** @return The data entries, or {@code null} when there are none. */
  public StringMapProp getDataProp()
  {
    return getProp(DATA, StringMapProp.class);
  }


  /**
   * Sets a data entry.
   *
   * @throws PropException Unable to add or change the prop.
   */
  public void putData(String key, String value)
    throws PropException
  {
    mapProp(DATA).put(key, value);
  }


  /** @return The other options as JSON text, or {@code null} when there are none. */
  public StringMapProp getOptionsProp()
  {
    return getProp(OPTIONS, StringMapProp.class);
  }


  /**
   * Sets an option as JSON text.
   *
   * @throws PropException Unable to add or change the prop.
   */
  public void putOption(String name, String json)
    throws PropException
  {
    mapProp(OPTIONS).put(name, json);
  }


  /**
   * Returns the actions of the notification; a message loaded without them gets an empty set.
   *
   * @return The actions.
   */
  public PNActions getActions()
  {
    PNActions actions = getProp(ACTIONS, PNActions.class);
    if (actions == null)
    {
      actions = new PNActions(ACTIONS);
      addProp2(actions);
    }
    return actions;
  }


  private StringMapProp mapProp(Atom name)
    throws PropException
  {
    StringMapProp map = getProp(name, StringMapProp.class);
    if (map == null)
    {
      map = new StringMapProp(name);
      addProp(map);
    }
    return map;
  }
}
