package com.galvedor.prop.push;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

/**
 * One action of a notification: its key, its title (label), its icon and the navigation target
 * it leads to.
 */
public class PNAction extends PropCnr
{
  /**
   * Creates a new UNINITIALIZED {@code PNAction} object.
   */
  public PNAction()
  {
    super();
  }


  /**
   * Creates a new {@code PNAction} object with the specified {@code Atom}.
   *
   * @param name The name given to the prop.
   */
  public PNAction(Atom name)
  {
    super(name);
  }


  @Override
  public PNAction clone()
  {
    try
    {
      return (PNAction) super.clone();
    }
    catch (CloneNotSupportedException e)
    {
      throw new InternalError("Shouldn't be", e); // Shouldn't be.
    }
  }


  /** @return The action key, or {@code null}. */
  public String getAction()
  {
    return getString("action");
  }


  public void setAction(String action)
  {
    setString("action", action);
  }


  /** @return The action title, or {@code null}. */
  public String getTitle()
  {
    return getString("title");
  }


  public void setTitle(String title)
  {
    setString("title", title);
  }


  /** @return The action icon reference, or {@code null}. */
  public String getIcon()
  {
    return getString("icon");
  }


  public void setIcon(String icon)
  {
    setString("icon", icon);
  }


  /** @return The navigation target, or {@code null}. */
  public String getNavigate()
  {
    return getString("navigate");
  }


  public void setNavigate(String navigate)
  {
    setString("navigate", navigate);
  }
}
