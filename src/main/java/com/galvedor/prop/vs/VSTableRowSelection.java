package com.galvedor.prop.vs;

/**
 * A change of the selected rows of a table.
 */
public class VSTableRowSelection {

	private final VSTable table;
	private final int selectedIndex;

	VSTableRowSelection(VSTable table, int selectedIndex) {
		this.table = table;
		this.selectedIndex = selectedIndex;
	}

	public VSTable getTable() {
		return table;
	}

	/**
	 * @return the index of the first selected row, -1 when none is selected
	 */
	public int getSelectedIndex() {
		return selectedIndex;
	}
}
