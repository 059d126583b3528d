package com.galvedor.gyro;

import com.galvedor.prop.IGProp;
import com.galvedor.prop.IPropCnr;

/**
 * A component that can have the focus of a {@link IFocusEngine}.
 */
public interface IFocusComp extends IPropCnr, IGProp<Object> {

	/**
	 * @return the names from the top of the tree down to the component, separated by '/'
	 */
	String getFullPropName();

	/**
	 * @return the application session of the component, or null
	 */
	IAppSessionGyro getAppSessionGyro();

	/**
	 * @return whether the component is a session's copy of an application's component
	 */
	boolean isPropVirtualized();

	/**
	 * @return null if the component can get the focus, else why it cannot
	 */
	String canRequestFocus();

	/**
	 * Moves the focus to this component.
	 *
	 * @return null on success, else why the focus was not set
	 */
	String requestFocus();

	/**
	 * Moves the focus to this component.
	 *
	 * @throws FocusException if the focus cannot be set, or a veto listener refused it
	 */
	void requestFocusEx() throws FocusException;

	/**
	 * Told by the focus engine when this component gets the focus.
	 */
	void onFocusGained(IFocusComp oldFocus, IGProp<?> prop, boolean isNewCnr);

	/**
	 * Told by the focus engine when this component loses the focus.
	 */
	void onFocusLost(IFocusComp newFocus, IGProp<?> prop, boolean isNewCnr);
}
