package com.galvedor.prop.vs;

import com.galvedor.Value;
import com.galvedor.prop.Atom;

/**
 * A row of a {@link VSTable}: its cells are fields, one per column, named as the column headers.
 */
public class VSRow extends VSComponent {

	public VSRow() {
	}

	public VSRow(Atom atom) {
		super(atom);
	}

	/**
	 * @return the cells, in column order
	 */
	public VSField[] getCells() {
		return getProps(VSField.class);
	}

	/**
	 * @return the number of cells
	 */
	public int getColumnCount() {
		return getCells().length;
	}

	/**
	 * @return the value of the cell of the column index, a null value past the last cell
	 */
	public Value getValue(int index) {
		final VSField[] cells = getCells();
		return index >= 0 && index < cells.length ? cells[index].getRawValue() : Value.Type.String.nullValue;
	}

	/**
	 * @return the values of the cells, in column order
	 */
	public Value[] getValues() {
		final VSField[] cells = getCells();
		final Value[] values = new Value[cells.length];
		for(int i = 0; i < cells.length; i++)
			values[i] = cells[i].getRawValue();
		return values;
	}

	/**
	 * @return the cell of the column index, or null
	 */
	public VSField getField(int index) {
		final VSField[] cells = getCells();
		return index >= 0 && index < cells.length ? cells[index] : null;
	}

	/**
	 * @return the cell of the column name, or null
	 */
	public VSField getFieldOfColumn(String columnName) {
		return getProp(columnName, VSField.class, false);
	}
}
