package com.galvedor.prop.ui;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.event.GEvent;
import com.galvedor.prop.AbstractBaseRelativeReference;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IPropCnr;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.ReferenceString;

/**
 * Base class for relative reference types that target a UI component ({@link IUICompRelativeTarget}).<br>
 * The component ID of the target is resolved and cached in the reference string, and that ID is what gets transmitted
 * for this prop.
 */
public abstract class AbstractUICompRelativeReference<TARGET extends IUICompRelativeTarget> extends
  AbstractBaseRelativeReference<TARGET>
{
  /**
   * Creates an UNINITIALIZED {@code AbstractUICompRelativeReference} object.
   */
  public AbstractUICompRelativeReference()
  {
    super();
  }


  /**
   * Creates an UNINITIALIZED {@code AbstractUICompRelativeReference} object with the specified {@link Atom}.
   *
   * @param name The name given to the prop.
   */
  public AbstractUICompRelativeReference(Atom name)
  {
    super(name);
  }


  /**
   * Creates an {@code AbstractUICompRelativeReference} object with the specified {@link Atom} and initial 'string'
   * reference.
   *
   * @param name          The name given to the prop.
   * @param referenceToIt Target reference string.
   */
  public AbstractUICompRelativeReference(Atom name, String referenceToIt)
  {
    super(name, referenceToIt);
  }


  @Override
  @SuppressWarnings("unchecked")
  public AbstractUICompRelativeReference<TARGET> clone()
  {
    resolveComponentID(); // Resolves and caches the component ID before copying

    return (AbstractUICompRelativeReference<TARGET>) super.clone();
  }


  /**
   * Clears the 'cached' target component ID (by still leaving the relative reference in place) that this prop may have
   * found previously, so that it is resolved again on next use.
   */
  @SuppressWarnings("hiding")
  public void resetComponentID()
  {
    clearCachedComponentID();
  }


  @Override
  protected void appendPropValue(PropMgr mgr, SendTransaction trans, Object value)
  {
    // The prop value argument is ignored. The transmitted long is the resolved component ID, or 0
    // when there is no reference string or no target.
    trans.appendLong( resolveComponentID());
  }


  @Override
  public boolean initializeValue(PropMgr mgr, ReadTransaction trans)
  {
    trans.readLong(); // The transmitted component ID is skipped; it is resolved locally.
    // Nothing is read into the prop here, so false is returned and the local value stays as it
    // was.
    return false;
  }


  /**
   * Synchronized so that the lookup and caching of the ID into the reference string happen as one
   * step for concurrent callers.
   */
  private synchronized int resolveComponentID()
  {
    int cid = 0, virtualizedCID;

    ReferenceString referenceToIt = getReferenceString();
    if (referenceToIt != null)
    {
      // For virtualized props, a live lookup through the base reference takes precedence and is
      // never cached. A result of 0 falls through to the cached or target path.
      if (isPropVirtualized())
      {
        virtualizedCID = findVirtualizedComponentID(referenceToIt);
        if (virtualizedCID != 0)
        {
          return virtualizedCID;
        }
      }

      // A cached value, even 0, is returned as is and the target is not looked up again.
      Integer scid = (Integer) referenceToIt.getObject();
      if (scid != null)
      {
        cid = scid.intValue();
      }
      else
      {
        IUICompRelativeTarget comp;

        comp = getTargetReference();
        if (comp != null)
        {
          cid = comp.getComponentID();
        }

        // The ID is cached even when it is 0 because no target was found. It is retried only after
        // the cache is cleared.
        referenceToIt.setObject(Integer.valueOf(cid));
      }
    }

    return cid;
  }


  private int findVirtualizedComponentID(ReferenceString referenceToIt)
  {
    PropCnr baseRef = getPropBaseReference();
    if (baseRef != null)
    {
      if (baseRef.getPropFromPath(referenceToIt.toString()) instanceof UIComp comp)
      {
        // An ID is only returned for a UIComp that is a child of the base reference and passes
        // isReferenceValid; anything else yields 0.
        if (baseRef.isChild(comp) && (isReferenceValid(comp)))
        {
          CIDProp cid = comp.getProp(Atom.CID, CIDProp.class);
          if (cid != null)
          {
            return cid.getComponentID();
          }
        }
      }
    }

    return 0;
  }


  private void clearCachedComponentID()
  {
    // The cache is only cleared while the reference tree is valid, so a clear during parent
    // communication does nothing.
    if (isPropReferenceTreeValid())
    {
      ReferenceString referenceToIt = getReferenceString();
      if (referenceToIt != null)
      {
        referenceToIt.setObject(null);
      }
    }
  }


  /* **********************************************************************************************
   * GEVENTSELF INTERFACE IMPLEMENTATION
   * **********************************************************************************************/
  /**
   * On a clear-cache event, discards the cached component ID and resolves it again.
   */
  @Override
  public void onEventSelf(GEvent event)
  {
    if (event.isClearCacheEvent())
    {
      // Cleared first so that resolveComponentID looks up the target again instead of returning
      // the old cached ID.
      clearCachedComponentID();
      resolveComponentID();
    }

    super.onEventSelf(event);
  }


  /* **********************************************************************************************
   * ABSTRACTBASERELATIVEREFERENCE METHOD IMPLEMENTATIONS
   * **********************************************************************************************/
  @Override
  protected void informResolved()
  {
    // A newly resolved target replaces the cached ID at once, rather than on the next send.
    clearCachedComponentID();
    resolveComponentID();
  }


  @Override
  protected void informError()
  {
    // On error only the cache is dropped, and the next resolve looks the target up again.
    clearCachedComponentID();
  }


  /**
   * {@inheritDoc}<br>
   * The tree is not considered valid while the parent is communicating.
   */
  @Override
  public final boolean isPropReferenceTreeValid()
  {
    PropCnr baseRef = getParent();
    // The tree is invalid when there is no parent or while the parent is communicating.
    if ((baseRef != null) && (!baseRef.isPropCommunicating()))
    {
      return baseRef.isPropReferenceTreeValid();
    }

    return false;
  }


  @Override
  protected final String getReferenceString(IPropCnr base)
  {
    return (base != null) ? base.getReferencePropName() : null;
  }


  @Override
  protected final String getScopeErrorMessage(TARGET target, PropCnr base)
  {
    return "Target reference (" + getReferenceString(target) + ") is not a child of the base UI container ("
      + getReferenceString(base) + ")";
  }
}
