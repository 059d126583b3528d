package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.GUnit;
import com.galvedor.prop.PropException;
import com.galvedor.prop.UnitProp;

import java.text.ParseException;

/**
 * CSS grid-based layout. Lays out child components using {@link CSSGridData} cell props. Children without such a data
 * prop are treated as {@code span 1x1} and automatically placed.
 */
public class CSSGridLayout extends LayoutMgr<CSSGridData>
{
  // property names

  /** Column definitions (template). */
  public static final String COLUMNS = "columns";

  /** Row definitions (template). */
  public static final String ROWS = "rows";

  /** Track sizes of the automatically created columns. */
  public static final String AUTO_COLUMNS = "autoColumns";

  /** Track sizes of the automatically created rows. */
  public static final String AUTO_ROWS = "autoRows";

  /** Automatic placement flow: 0=row, 1=column, 2=row dense, 3=column dense. */
  public static final String FLOW = "flow";

  /** Horizontal gap (pure CSS unit). */
  public static final String GAP_X = "gapX";

  /** Vertical gap (pure CSS unit). */
  public static final String GAP_Y = "gapY";

  /** Horizontal alignment of the grid within the container. */
  public static final String JUSTIFY_CONTENT = "justifyContent";

  /** Vertical alignment of the grid within the container. */
  public static final String ALIGN_CONTENT = "alignContent";

  // values

  /** The possible automatic placement flows, indexed by the {@link #FLOW} value. */
  public static final String[] FLOWS = {"row", "column", "row dense", "column dense"};

  /** The possible content alignments (justify/alignContent). */
  public static final String[] CONTENT_ALIGNS =
  {"start", "center", "end", "stretch", "space-between", "space-around", "space-evenly"};

  public static final String DEFAULT_COLUMNS = "1fr";


  /**
   * Creates an UNINITIALIZED {@code CSSGridLayout} object.
   */
  public CSSGridLayout()
  {
    super();
  }


  /**
   * Creates an UNINITIALIZED {@code CSSGridLayout} object with the specified {@code Atom}.
   *
   * @param name The name given to the prop.
   */
  public CSSGridLayout(Atom name)
  {
    super(name);
  }


  /**
   * Creates an {@code CSSGridLayout} object with the specified {@code Atom} and property values.
   *
   * @param name     The name given to the prop.
   * @param children The children {@link GProp props} to add in this object.
   * @throws PropException A child property could not be added.
   */
  public CSSGridLayout(Atom name, GProp<?>[] children)
    throws PropException
  {
    super(name, children);
  }


  @Override
  public CSSGridLayout clone()
  {
    return (CSSGridLayout) super.clone();
  }


  @Override
  public CSSGridData createDefaultLayoutProp(UIComp comp)
  {
    // The default data prop has no children, so it reads as column and row 0 with a 1x1 span, that
    // is, auto-placed.
    return new CSSGridData(Atom.LAYOUT);
  }


  @Override
  public Class<CSSGridData> getLayoutPropClass()
  {
    return CSSGridData.class;
  }


  /**
   * Returns the column template string.
   *
   * @return Column definitions (may be blank).
   */
  public String getColumns()
  {
    return getString(COLUMNS, "");
  }


  /**
   * Sets the column definitions (template).
   *
   * @param columns Column definitions (may be {@code null}/blank to remove them).
   */
  public void setColumns(String columns)
  {
    setTracks(COLUMNS, columns, false);
  }


  /**
   * Returns the row template string.
   *
   * @return Row definitions (may be blank).
   */
  public String getRows()
  {
    return getString(ROWS, "");
  }


  /**
   * Sets the row definitions (template).
   *
   * @param rows Row definitions (may be {@code null}/blank).
   */
  public void setRows(String rows)
  {
    setTracks(ROWS, rows, false);
  }


  /**
   * Sets the track sizes of the automatically created columns.
   *
   * @param cols Track sizes (may be {@code null}/blank to remove them).
   */
  public void setAutoColumns(String cols)
  {
    setTracks(AUTO_COLUMNS, cols, true);
  }


  /**
   * Sets the track sizes of the automatically created rows.
   *
   * @param rows Track sizes (may be {@code null}/blank to remove them).
   */
  public void setAutoRows(String rows)
  {
    setTracks(AUTO_ROWS, rows, true);
  }


  /**
   * Sets the automatic placement flow.
   *
   * @param flow The flow, as an index into {@link #FLOWS}.
   */
  public void setFlow(int flow)
  {
    // The range is checked against FLOWS so that the stored index always names an entry; for
    // example, 2 is "row dense".
    if ((flow < 0) || (flow >= FLOWS.length))
    {
      throw new IllegalArgumentException("Invalid flow: " + flow);
    }

    setInt(FLOW, flow);
  }


  /**
   * Sets the horizontal/vertical gaps. Note that only pure CSS units ({@code px}, {@code em}, etc) can be used here.
   *
   * @param gapX The horizontal gap (may be {@code null}).
   * @param gapY The vertical gap (may be {@code null}).
   */
  public void setGap(GUnit gapX, GUnit gapY)
  {
    // A null gap leaves that axis as it is, so this method cannot remove a gap.
    if (gapX != null)
    {
      setGapUnit(GAP_X, gapX);
    }

    if (gapY != null)
    {
      setGapUnit(GAP_Y, gapY);
    }
  }


  /**
   * Sets the content alignments.
   *
   * @param justify The horizontal alignment, as an index into {@link #CONTENT_ALIGNS} (-1 = unchanged).
   * @param align   The vertical alignment, as an index into {@link #CONTENT_ALIGNS} (-1 = unchanged).
   */
  public void setContentAlign(int justify, int align)
  {
    // Both values are validated before either one is written, so an invalid align also leaves
    // justify unchanged. -1 skips that axis.
    if ((justify < -1) || (justify >= CONTENT_ALIGNS.length) || (align < -1) || (align >= CONTENT_ALIGNS.length))
    {
      throw new IllegalArgumentException("Invalid content alignment: " + justify + ", " + align);
    }

    if (justify >= 0)
    {
      setInt(JUSTIFY_CONTENT, justify);
    }

    if (align >= 0)
    {
      setInt(ALIGN_CONTENT, align);
    }
  }


  private void setTracks(String name, String value, boolean isSingleLength)
  {
    // Null or blank removes the property, so the getters then return an empty string.
    if ((value == null) || value.isBlank())
    {
      removeProp2(name);
    }
    else
    {
      try
      {
        // Auto tracks are parsed with parseAuto and templates with parse. The normalized string of
        // the parsed tracks is stored, not the input text.
        CSSGridTracks tracks = isSingleLength ? CSSGridTracks.parseAuto(value) : CSSGridTracks.parse(value);

        setString(name, tracks.toString());
      }
      catch (ParseException e)
      {
        // The parse error is rethrown unchecked with the property name as prefix, such as
        // "columns: ...". Nothing is stored on failure.
        throw new IllegalArgumentException(name + ": " + e.getMessage(), e);
      }
    }
  }


  private void setGapUnit(String name, GUnit gap)
  {
    // Units of type 127 skip the pure-CSS check. Any other non-pure-CSS unit throws before
    // anything is stored.
    if ((gap.getType() != 127) && (!gap.isPureCSS()))
    {
      throw new IllegalArgumentException(name + " must be a pure CSS unit: " + gap.getString());
    }

    setPropValue(name, gap, UnitProp.class);
  }


  @Override
  public boolean mustHaveWidth()
  {
    // Only scroll modes 1 and 2 require a width; an unset mode reads as -1.
    int mode = getInt(Atom.HSCROLL, -1);
    return (mode == 1) || (mode == 2);
  }


  @Override
  public boolean mustHaveHeight()
  {
    // Only scroll modes 1 and 2 require a height; an unset mode reads as -1.
    int mode = getInt(Atom.VSCROLL, -1);
    return (mode == 1) || (mode == 2);
  }


  @Override
  protected boolean hasWidth0(CSSGridData prop)
  {
    // A fill on the axis counts as having a width even without a unit. Otherwise a non-zero width
    // unit is required.
    if (prop.hasFillX())
    {
      return true;
    }

    GUnit unit = prop.getWidthUnit();

    return (unit != null) && (!unit.isZero());
  }


  @Override
  protected boolean hasHeight0(CSSGridData prop)
  {
    // A fill on the axis counts as having a height even without a unit. Otherwise a non-zero
    // height unit is required.
    if (prop.hasFillY())
    {
      return true;
    }

    GUnit unit = prop.getHeightUnit();

    return (unit != null) && (!unit.isZero());
  }


  @Override
  protected boolean hasContainerLayoutImplicitWidth()
  {
    // When a scroll mode requires an explicit width, the children never supply an implicit one.
    if (mustHaveWidth())
    {
      return false;
    }

    UIComps ctr = getCompsCnr();

    // An absent or empty component container gives no implicit size.
    return (ctr != null) && (ctr.getPropCount() > 0);
  }


  @Override
  protected boolean hasContainerLayoutImplicitHeight()
  {
    if (mustHaveHeight())
    {
      return false;
    }

    UIComps ctr = getCompsCnr();

    return (ctr != null) && (ctr.getPropCount() > 0);
  }


  @Override
  public boolean hasImplicitAlignFillX()
  {
    return hasImplicitAlignFill(true);
  }


  @Override
  public boolean hasImplicitAlignFillY()
  {
    return hasImplicitAlignFill(false);
  }


  private boolean hasImplicitAlignFill(boolean xAxis)
  {
    UIContainer ctr = getUIContainer();
    LayoutProp prop = (ctr != null) ? ctr.getProp(Atom.LAYOUT, LayoutProp.class) : null;

    // Only a non-grid layout prop of the container itself counts
    if ((prop == null) || (prop instanceof CSSGridData))
    {
      return false;
    }

    // True only when the prop implements the interface for that axis and returns a non-null unit.
    // For example, a prop with a width unit but no height interface fills on X only.
    return (xAxis
      ? ((prop instanceof ILayoutUnitWidth lw) ? lw.getWidthUnit() : null)
      : ((prop instanceof ILayoutUnitHeight lh) ? lh.getHeightUnit() : null)) != null;
  }
}
