package com.galvedor.gyro;

import com.galvedor.prop.GProp;

/**
 * Thrown by a {@link IFocusVetoListener} that refuses a focus change.
 */
public class FocusVetoException extends FocusException {

	private static final long serialVersionUID = 1L;

	public FocusVetoException(GProp<?> property, String message) {
		super(property, message);
	}
}
