package com.galvedor.prop.vs;

import com.galvedor.ILog;
import com.galvedor.Value;
import com.galvedor.event.GEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropException;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A table of a virtual space: {@link VSColumnHeader column headers} and {@link VSRow rows} of
 * cells. A row is selected by its {@link Atom#SELECTED} flag; a change of the selection, made by
 * code or by the user, is told at once to the {@link IVSTableRowSelectionListener listeners}.
 */
public class VSTable extends VSComponent {

	private volatile IVSTableRowSelectionListener[] selectionListeners = {};

	/** Greater than 0 while {@link #setSelection(int[])} changes the rows, which tells once. */
	private int selecting;

	public VSTable() {
	}

	public VSTable(Atom atom) {
		super(atom);
	}

	//
	// Columns
	//

	public VSColumnHeader[] getColumnHeaders() {
		return getProps(VSColumnHeader.class);
	}

	public int getColumnCount() {
		return getColumnHeaders().length;
	}

	/**
	 * @return the header of the column index, or null
	 */
	public VSColumnHeader getColumnHeader(int index) {
		final VSColumnHeader[] headers = getColumnHeaders();
		return index >= 0 && index < headers.length ? headers[index] : null;
	}

	/**
	 * @return the header of the column name, or null
	 */
	public VSColumnHeader getColumnHeader(String name) {
		return getProp(name, VSColumnHeader.class, false);
	}

	//
	// Rows
	//

	public VSRow[] getRows() {
		return getProps(VSRow.class);
	}

	public int getRowCount() {
		return getRows().length;
	}

	/**
	 * @return the row of the index, or null
	 */
	public VSRow getRow(int index) {
		final VSRow[] rows = getRows();
		return index >= 0 && index < rows.length ? rows[index] : null;
	}

	/**
	 * @return the values of the row of the index
	 * @throws IndexOutOfBoundsException if there is no row of the index
	 */
	public Value[] getRowValues(int index) {
		return getRows()[index].getValues();
	}

	/**
	 * Adds a row at the end.
	 *
	 * @return the row
	 */
	public VSRow addRow(Value... values) {
		return insertRow(values, -1);
	}

	/**
	 * Inserts a row of cells holding the values, one per column.
	 *
	 * @param index the index of the row it is put before; -1 adds it at the end
	 * @return the row, or null if it could not be added
	 */
	public VSRow insertRow(Value[] values, int index) {
		final VSColumnHeader[] headers = getColumnHeaders();
		final VSRow row = new VSRow(createUniqueAtom("row")); //$NON-NLS-1$
		try {
			for(int i = 0; i < values.length; i++) {
				final VSField cell = new VSField(i < headers.length ? headers[i].getPropAtom() : Atom.get("c" + i)); //$NON-NLS-1$
				final Value v = values[i];
				if(v != null && v.value != null)
					cell.setValue(v.value);
				row.addProp(cell);
			}
			final VSRow before = index >= 0 ? getRow(index) : null;
			insertProp(before != null ? before.getPropIndex() : -1, row);
			return row;
		}
		catch(final PropException e) {
			ILog.SEVERE(getClass(), "Failed adding a row to table " + getFullPropName(), e); //$NON-NLS-1$
			return null;
		}
	}

	/**
	 * Removes the row of the index.
	 *
	 * @return whether there was one
	 */
	public boolean removeRow(int index) {
		final VSRow row = getRow(index);
		if(row == null)
			return false;
		final boolean selected = row.isSelected();
		removeProp2(row);
		row.dispose();
		if(selected)
			fireSelection();
		return true;
	}

	/**
	 * Removes all rows.
	 */
	public void clear() {
		final VSRow[] rows = getRows();
		boolean selected = false;
		for(final VSRow row : rows) {
			selected |= row.isSelected();
			removeProp2(row);
			row.dispose();
		}
		if(selected)
			fireSelection();
	}

	//
	// Selection
	//

	/**
	 * @return the index of the first selected row, -1 if none is
	 */
	public int getSelectedIndex() {
		final VSRow[] rows = getRows();
		for(int i = 0; i < rows.length; i++)
			if(rows[i].isSelected())
				return i;
		return -1;
	}

	/**
	 * @return the indexes of the selected rows, ascending
	 */
	public int[] getSelectedIndicies() {
		final VSRow[] rows = getRows();
		final int[] selected = new int[rows.length];
		int n = 0;
		for(int i = 0; i < rows.length; i++)
			if(rows[i].isSelected())
				selected[n++] = i;
		return Arrays.copyOf(selected, n);
	}

	public VSRow[] getSelectedRows() {
		final ArrayList<VSRow> list = new ArrayList<>();
		for(final VSRow row : getRows())
			if(row.isSelected())
				list.add(row);
		return list.toArray(new VSRow[list.size()]);
	}

	/**
	 * @return the first selected row, or null
	 */
	public VSRow getFirstSelectedRow() {
		for(final VSRow row : getRows())
			if(row.isSelected())
				return row;
		return null;
	}

	/**
	 * Selects the row of the index alone; -1 clears the selection.
	 */
	public void setSelection(int index) {
		setSelection(index >= 0 ? new int[] { index } : new int[0]);
	}

	/**
	 * Selects the rows of the indexes alone; indexes without a row are skipped. A change is told to
	 * the listeners once.
	 */
	public void setSelection(int[] indices) {
		final VSRow[] rows = getRows();
		boolean changed = false;
		synchronized(this) {
			selecting++;
		}
		try {
			for(int i = 0; i < rows.length; i++) {
				boolean select = false;
				for(final int index : indices)
					select |= index == i;
				changed |= rows[i].setSelected(select);
			}
		}
		finally {
			synchronized(this) {
				selecting--;
			}
		}
		if(changed)
			fireSelection();
	}

	public void clearSelection() {
		setSelection(-1);
	}

	//
	// Listeners
	//

	public synchronized boolean addListener(IVSTableRowSelectionListener listener) {
		if(listener == null || Arrays.asList(selectionListeners).contains(listener))
			return false;
		final IVSTableRowSelectionListener[] a = Arrays.copyOf(selectionListeners, selectionListeners.length + 1);
		a[a.length - 1] = listener;
		selectionListeners = a;
		return true;
	}

	private void fireSelection() {
		final VSTableRowSelection selection = new VSTableRowSelection(this, getSelectedIndex());
		for(final IVSTableRowSelectionListener l : selectionListeners) {
			try {
				l.onRowSelection(selection);
			}
			catch(final RuntimeException e) {
				ILog.SEVERE(getClass(), "Failed invoking the row selection listener of table " + getFullPropName(), e); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Tells the listeners of a row selected or deselected other than by {@link #setSelection}, such
	 * as by the user.
	 */
	@Override
	public void onEventSelf(GEvent event) {
		final boolean selectingNow;
		synchronized(this) {
			selectingNow = selecting > 0;
		}
		if(!selectingNow && stateOf(event) == IVSComponentState.State.SELECTED && stateHolderOf(event) instanceof VSRow row && row.getParent() == this)
			fireSelection();
	}

	@Override
	public VSTable clone() throws CloneNotSupportedException {
		final VSTable copy = (VSTable)super.clone();
		copy.selectionListeners = new IVSTableRowSelectionListener[0];
		copy.selecting = 0;
		return copy;
	}
}
