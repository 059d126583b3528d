package com.galvedor.gyro;

import com.galvedor.prop.GProp;

/**
 * Thrown when a component cannot get the focus.
 */
public class FocusException extends Exception {

	private static final long serialVersionUID = 1L;

	private final GProp<?> property;

	/**
	 * @param property the component or property the focus was asked for, may be null
	 * @param message why the focus cannot be set
	 */
	public FocusException(GProp<?> property, String message) {
		super(message);
		this.property = property;
	}

	/**
	 * @return the component or property the focus was asked for, may be null
	 */
	public GProp<?> getProperty() {
		return property;
	}
}
