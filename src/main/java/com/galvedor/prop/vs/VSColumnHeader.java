package com.galvedor.prop.vs;

import com.galvedor.prop.Atom;

/**
 * The header of a column of a {@link VSTable}; its name is the name of the cells of the column in
 * the rows.
 */
public class VSColumnHeader extends VSComponent {

	public VSColumnHeader() {
	}

	public VSColumnHeader(Atom atom) {
		super(atom);
	}

	/**
	 * @return the index of the column in its table, -1 without a table
	 */
	public int getColumnIndex() {
		return getParent() instanceof VSTable table ? java.util.Arrays.asList(table.getColumnHeaders()).indexOf(this) : -1;
	}

	/**
	 * @return the cells of the column, one per row of the table
	 */
	public VSField[] getCells() {
		if(!(getParent() instanceof VSTable table))
			return new VSField[0];
		final VSRow[] rows = table.getRows();
		final java.util.ArrayList<VSField> cells = new java.util.ArrayList<>(rows.length);
		for(final VSRow row : rows) {
			final VSField cell = row.getProp(getPropAtom(), VSField.class, false);
			if(cell != null)
				cells.add(cell);
		}
		return cells.toArray(new VSField[cells.size()]);
	}
}
