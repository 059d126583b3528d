package com.galvedor.gyro;

/**
 * Told of a focus change before it is made; it refuses the change by throwing.
 */
@FunctionalInterface
public interface IFocusVetoListener {

	/**
	 * @throws FocusVetoException to refuse the change; the focus stays where it was
	 */
	void onFocusVetoChanged(FocusEvent event) throws FocusVetoException;
}
