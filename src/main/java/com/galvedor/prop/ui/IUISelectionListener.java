package com.galvedor.prop.ui;

/**
 * Listener of the selection of a component, such as the child a {@link UISwapContainer} shows.
 */
public interface IUISelectionListener
{
	/**
	 * @param comp The component whose selection changed.
	 */
	void onUISelection(UIComp comp);
}
