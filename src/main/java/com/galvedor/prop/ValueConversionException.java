package com.galvedor.prop;

/**
 * A value cannot be converted to the type a property holds.
 */
public class ValueConversionException extends PropException {

	private static final long serialVersionUID = 1L;

	public ValueConversionException(GProp<?> property, String message) {
		super(property, message);
	}

	public ValueConversionException(GProp<?> property, String message, Throwable cause) {
		super(property, message, cause);
	}
}
