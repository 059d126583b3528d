package com.galvedor.prop;

/**
 * A property is not of the type an operation needs.
 */
public class PropTypeException extends PropException {

	private static final long serialVersionUID = 1L;

	public PropTypeException(GProp<?> property, String message) {
		super(property, message);
	}
}
