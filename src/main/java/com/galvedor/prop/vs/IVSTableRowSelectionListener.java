package com.galvedor.prop.vs;

/**
 * Told when the selected rows of a {@link VSTable} change, by code or by the user.
 */
@FunctionalInterface
public interface IVSTableRowSelectionListener {

	void onRowSelection(VSTableRowSelection selection);
}
