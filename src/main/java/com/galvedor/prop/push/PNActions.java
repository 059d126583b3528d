package com.galvedor.prop.push;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;

/**
 * Actions tied to/contained by the notification. These are actions specific to the notification that allow navigation
 * or the execution of a feature.
 */
public class PNActions extends PropCnr
{
  /**
   * (Base) property name for an individual action (actual name will be appended an integer).
   */
  public static final String ACTION_BASE_NAME = "action";


  /**
   * Creates a new UNINITIALIZED {@code PNActions} object.
   */
  public PNActions()
  {
    super();
  }


  /**
   * Creates a new UNINITIALIZED {@code PNActions} object with the specified {@code Atom}.
   *
   * @param name The name given to the prop.
   */
  public PNActions(Atom name)
  {
    super(name);
  }


  @Override
  public PNActions clone()
  {
    try
    {
      return (PNActions) super.clone();
    }
    catch (CloneNotSupportedException e)
    {
      throw new InternalError("Shouldn't be", e); // Shouldn't be.
    }
  }


  @Override
  public final boolean usesPropIndex()
  {
    return true;
  }


  /**
   * Returns an array containing references to all {@link PNAction actions} present on the notification object.
   *
   * @return Array of references to all actions defined on the notification object.
   */
  public PNAction[] getActions()
  {
    return getProps(PNAction.class);
  }


  /**
   * Returns the number of {@link PNAction actions} that are defined on the notification object.
   *
   * @return Number of actions defined on the notification object.
   */
  public int getActionCount()
  {
    // Builds the full action array on every call, so counting costs as much as getActions().
    return getActions().length;
  }


  /**
   * Adds an action to the notification.
   *
   * @param action Action key.<br>
   *               Can be {@code null} to leave it unset.
   * @param title  Action title (label).<br>
   *               Can be {@code null} to leave it unset.
   * @param icon   Action icon reference.<br>
   *               Can be {@code null} to leave it unset.
   * @param param  Navigation target of the action.<br>
   *               Can be {@code null} to leave it unset.
   * @return The newly created {@code PNAction} prop.
   * @throws PropException Unable to add the prop.
   */
  public PNAction addAction(String action, String title, String icon, String param)
    throws PropException
  {
    // Each action gets its own name, built from "action" plus an appended integer, so repeated
    // calls do not collide on the same prop name.
    PNAction p = new PNAction(createUniqueAtom(ACTION_BASE_NAME));

    // Null arguments are skipped, so that child prop stays unset rather than being set to null.
    if (action != null)
    {
      p.setAction(action);
    }

    if (title != null)
    {
      p.setTitle(title);
    }

    if (icon != null)
    {
      p.setIcon(icon);
    }

    if (param != null)
    {
      p.setNavigate(param);
    }

    // The prop is filled in before it is attached; if addProp throws, no action is added and
    // nothing is returned.
    addProp(p);

    return p;
  }


  @Override
  protected boolean shouldSerializeToXML(int flags)
  {
    // An empty action container is left out of the XML output, even when the base class would
    // write it.
    return (getPropCount() > 0) && super.shouldSerializeToXML(flags);
  }
}
