package com.galvedor.prop.push;

import com.galvedor.ILog;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The root of the push notification spool. Direct child props are {@link PNSpoolEntry spool entries}, kept sorted from
 * old to new.
 */
public class PNSpoolerRoot extends PropCnr
{
  /**
   * Atom/property name for instances of this object.
   */
  public static final Atom ATOM = Atom.get("$pnSpooler");


  /**
   * Creates a new
   * {@code PNSpoolerRoot} object.
   */
  public PNSpoolerRoot()
  {
    super();
  }


  /**
   * Creates a new {@code PNSpoolerRoot} object with the specified {@code Atom}.
   *
   * @param name The name given to the prop.
   */
  public PNSpoolerRoot(Atom name)
  {
    super(name);
  }


  @Override
  public PNSpoolerRoot clone()
  {
    try
    {
      return (PNSpoolerRoot) super.clone();
    }
    catch (CloneNotSupportedException e)
    {
      throw new InternalError("Shouldn't be", e); // Shouldn't be
    }
  }


  @Override
  public final boolean usesPropIndex()
  {
    return false;
  }


  /**
   * Returns all {@link PNSpoolEntry spool entry} objects directly under this node.
   *
   * @return The entry definitions.
   */
  public PNSpoolEntry[] getEntries()
  {
    return getProps(PNSpoolEntry.class);
  }


  /**
   * Sorts the {@link PNSpoolEntry spool entry} objects located directly under this node. Entries without a creation
   * time are placed last.
   *
   * @return {@code false} if there are fewer than two props; otherwise the result of re-ordering the props.
   * @throws PropException Unable to re-order the props.
   */
  public boolean sortEntries()
    throws PropException
  {
    GProp<?>[] props;

    // Only the snapshot of the child list is taken under the lock. Sorting works on a copy, so the
    // container's own array is never reordered in place.
    synchronized (this)
    {
      GProp<?>[] lst = getProps();
      // With zero or one child there is nothing to order, so this returns false without touching
      // the tree.
      if ((lst == null) || (lst.length < 2))
      {
        return false;
      }

      props = lst.clone();
    }

    Arrays.sort(props, entryOrder);

    // Entries lacking createdAt are counted only for the warning; the comparator already places
    // them last.
    int noCreatedAt = 0;
    Atom[] pnames = new Atom[props.length];
    for (int p = 0; p < props.length; p++)
    {
      pnames[p] = props[p].getPropAtom();
      if (props[p] instanceof PNSpoolEntry e)
      {
        if (e.getCreatedAt() == null)
        {
          noCreatedAt++;
        }
      }
    }

    if (noCreatedAt > 0)
    {
      ILog.WARNING(getClass(), "Push spool '" + getPropName() + "' has " + noCreatedAt + " entr"
        + ((noCreatedAt == 1) ? "y" : "ies") + " with no usable 'createdAt' timestamp; replaying "
        + ((noCreatedAt == 1) ? "it" : "them") + " last");
    }

    // The sorted order is applied by prop name; this method never moves the props themselves.
    return reorderProps(pnames);
  }


  /**
   * Spool entries come before any other prop. Among entries, the order is by createdAt, then by
   * nextRetryTime, then by name ignoring case. Non-entries compare equal, and the sort is stable,
   * so they keep their relative order.
   */
  private static final Comparator<GProp<?>> entryOrder = new Comparator<GProp<?>>()
  {
    @SuppressWarnings("synthetic-access")
    public int compareSpoolEntries(GProp<?> p1, GProp<?> p2)
    {
      boolean p1Spool = (p1 instanceof PNSpoolEntry);
      boolean p2Spool = (p2 instanceof PNSpoolEntry);
      if (p1Spool && p2Spool)
      {
        PNSpoolEntry e1 = (PNSpoolEntry) p1;
        PNSpoolEntry e2 = (PNSpoolEntry) p2;

        int cmp = compareTimes(e1.getCreatedAt(), e2.getCreatedAt());

        if (cmp == 0)
        {
          cmp = compareTimes(e1.getNextRetryTime(), e2.getNextRetryTime());
        }

        if (cmp == 0)
        {
          cmp = String.CASE_INSENSITIVE_ORDER.compare(e1.getPropName(), e2.getPropName());
        }

        return cmp;
      }

      return (p1Spool == p2Spool) ? 0 : (p1Spool ? (-1) : 1);
    }


    private int compareTimes(ZonedDateTime dt1, ZonedDateTime dt2)
    {
      if ((dt1 == null) || (dt2 == null))
      {
        // Null sorts after any time: (null, t) gives 1, (t, null) gives -1, and (null, null) gives
        // 0.
        return (dt1 == dt2) ? 0 : ((dt1 == null) ? 1 : (-1));
      }

      return dt1.compareTo(dt2);
    }


    @Override
    public int compare(GProp<?> o1, GProp<?> o2)
    {
      return compareSpoolEntries(o1, o2);
    }
  };


  @Override
  public void onPropTreeInitialized()
    throws IOException, PropException
  {
    super.onPropTreeInitialized();

    // Runs after the base initialization so that the child entries are already present when
    // sorted.
    sortEntries();
  }
}
