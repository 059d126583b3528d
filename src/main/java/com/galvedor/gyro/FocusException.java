package com.galvedor.gyro;

import com.galvedor.prop.GProp;
import com.galvedor.prop.PropException;

/**
 * Thrown when a component cannot get the focus. It is a {@link PropException} of the component:
 * handlers that declare that exception pass it on.
 */
public class FocusException extends PropException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param property the component or property the focus was asked for, may be null
	 * @param message why the focus cannot be set
	 */
	public FocusException(GProp<?> property, String message) {
		super(property, message);
	}
}
