package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.GUnit;
import com.galvedor.prop.IComplexOperation;
import com.galvedor.prop.PropException;
import com.galvedor.prop.UnitProp;

/**
 * Simple data container for laying out child UI components by a {@link CSSGridLayout}.
 * </p>
 * <p>
 * Holds the grid cell and span of the UI component, as well as its size.
 */
public class CSSGridData extends LayoutProp
  implements ILayoutAssumeHeight, ILayoutAssumeWidth, ILayoutDataAlignX, ILayoutDataAlignY, ILayoutUnitHeight,
  ILayoutUnitWidth
{
  /**
   * Column in which this component will be put when performing the layout <u>IF</u> it is set <u>AND</u> is different
   * than {@code 0}. {@code prop}.
   */
  public final static String COLUMN = "column";

  /**
   * Row in which this component will be put when performing the layout <u>IF</u> it is set <u>AND</u> is different than
   * {@code 0}. {@code prop}.
   */
  public final static String ROW = "row";

  /**
   * Number of columns that this component will spread over. {@code prop}.
   */
  public static final String SPAN_X = "spanX";

  /**
   * Number of rows that this component will spread over. {@code prop}.
   */
  public static final String SPAN_Y = "spanY";


  /**
   * Creates a {@code CSSGridData} UNINITIALIZED object with the specified {@code Atom}.
   *
   * @param name The name given to the prop.
   */
  public CSSGridData(Atom name)
  {
    super(name);
  }


  /**
   * Creates a new UNINITIALIZED {@code CSSGridData} object.
   */
  public CSSGridData()
  {
    super();
  }


  /**
   * Creates an {@code CSSGridData} object with the specified {@code Atom} and property values.
   *
   * @param name     The name given to the prop.
   * @param children The children {@link GProp props} to add in this object.
   * @throws PropException A child property could not be added.
   */
  public CSSGridData(Atom name, GProp<?>[] children)
    throws PropException
  {
    super(name, children);
  }


  public int getColumn()
  {
    // Negative stored values read as 0, which means automatic placement on that axis.
    return Math.max(0, getInt(COLUMN, 0));
  }


  /**
   * Negative stored values read as 0, just as in getColumn().
   */
  public int getRow()
  {
    return Math.max(0, getInt(ROW, 0));
  }


  /**
   * Gets the number of columns this component will span over.
   *
   * @return Columns to span over. Always &gt;= 1.
   */
  public int getSpanX()
  {
    // Stored values below 1, including 0 and negatives, read as 1.
    return Math.max(1, getInt(SPAN_X, 1));
  }


  /**
   * Gets the number of rows this component will span over.
   *
   * @return Rows to span over. Always &gt;= 1.
   */
  public int getSpanY()
  {
    return Math.max(1, getInt(SPAN_Y, 1));
  }


  /**
   * Checks if the data does not indicate a fixed grid position (that is, {@code column} and {@code row} are both
   * {@code 0}).
   *
   * @return {@code true} if the component should be automatically placed by the CSS grid layout; {@code false} if it
   *         has a fixed grid cell.
   */
  public boolean isAutoPlaced()
  {
    // Auto-placed only when both axes are 0; a set column with row 0 counts as a fixed cell.
    return (getColumn() == 0) && (getRow() == 0);
  }


  /**
   * Sets the grid target cell. A value of {@code 0} means automatic placement on that axis, {@code -1} leaves the
   * current value.
   *
   * @param column Column (0 = auto).
   * @param row    Row (0 = auto).
   */
  public void setCell(int column, int row)
  {
    // -1 is allowed and means "keep". Anything lower is rejected before either axis is written, so
    // a bad row also leaves the column untouched.
    if ((column < -1) || (row < -1))
    {
      throw new IllegalArgumentException("Invalid cell: " + column + ", " + row);
    }

    // 0 is the default, so it removes the stored prop instead of storing 0.
    setOrRemoveInt(COLUMN, column, 0);
    setOrRemoveInt(ROW, row, 0);
  }


  /**
   * Sets the horizontal/vertical number of cells this component will use up.
   *
   * @param spanX Number of cells to span over horizontally (0 = unchanged).
   * @param spanY Number of cells to span over vertically (0 = unchanged).
   */
  public void setSpan(int spanX, int spanY)
  {
    if ((spanX < 0) || (spanY < 0))
    {
      throw new IllegalArgumentException("Invalid span: " + spanX + ", " + spanY);
    }

    // Span 0 is mapped to -1 so that the current value is kept, and a span of 1 removes the prop
    // because it is the default. For example, setSpan(0, 1) keeps spanX and removes spanY.
    setOrRemoveInt(SPAN_X, (spanX == 0) ? -1 : spanX, 1);
    setOrRemoveInt(SPAN_Y, (spanY == 0) ? -1 : spanY, 1);
  }


  /**
   * A negative value leaves the prop alone, the default value removes it, and any other value is
   * stored. This keeps default values out of the stored data.
   */
  private void setOrRemoveInt(String name, int value, int defvalue)
  {
    if (value < 0)
    {
      return; // Keeps current value.
    }

    if (value == defvalue)
    {
      removeProp2(name);
    }
    else
    {
      setInt(name, value);
    }
  }


  @Override
  public boolean canSetWidth()
  {
    return true;
  }


  @Override
  public boolean canSetHeight()
  {
    return true;
  }


  @Override
  public boolean setSize(GUnit width, GUnit height, IComplexOperation complexOp)
  {
    if (width != null)
    {
      // Width and height are stored as "cx" and "cy" unit props. An existing prop is updated
      // through complexOp, otherwise a new one is added. A null size leaves that axis unchanged.
      UnitProp w = getProp("cx", UnitProp.class);
      if (w != null)
      {
        IComplexOperation.setPropValue(complexOp, w, width);
      }
      else
      {
        IComplexOperation.addProp(complexOp, this, new UnitProp(Atom.get("cx"), width));
      }
    }

    if (height != null)
    {
      UnitProp h = getProp("cy", UnitProp.class);
      if (h != null)
      {
        IComplexOperation.setPropValue(complexOp, h, height);
      }
      else
      {
        IComplexOperation.addProp(complexOp, this, new UnitProp(Atom.get("cy"), height));
      }
    }

    // Always returns true, since both axes can always be set.
    return true;
  }
}
