package com.galvedor.gyro;

import com.galvedor.prop.IGProp;

/**
 * Holds the focus among the components of a session, and tells the changes to its listeners.
 */
public interface IFocusEngine {

	/**
	 * @return whether the focus is shared by all client sessions of the application session
	 */
	boolean hasCommonFocus();

	/**
	 * @return the component having the focus, or null
	 */
	IFocusComp getCurrentFocus();

	/**
	 * Moves the focus to a component.
	 *
	 * @param prop the property the focus is set for, may be null
	 * @param isNewCnr whether the focus moves to another container
	 * @param listener a veto listener for this change only, may be null
	 * @return null on success, else why the focus was not set
	 */
	String requestFocus(IFocusComp comp, IGProp<?> prop, boolean isNewCnr, IFocusVetoListener listener);

	/**
	 * Same as {@link #requestFocus}, throwing why the focus was not set.
	 *
	 * @return false if the component had the focus already
	 */
	boolean requestFocusEx(IFocusComp comp, IGProp<?> prop, boolean isNewCnr, IFocusVetoListener listener) throws FocusException;

	boolean addFocusListener(IFocusListener listener);

	boolean removeFocusListener(IFocusListener listener);

	boolean addFocusVetoListener(IFocusVetoListener listener);

	boolean removeFocusVetoListener(IFocusVetoListener listener);

	IFocusListener[] getFocusListeners();

	IFocusVetoListener[] getFocusVetoListeners();
}
