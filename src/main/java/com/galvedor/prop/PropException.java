package com.galvedor.prop;

/**
 * A failure in the property system, telling the property concerned when known.
 */
public class PropException extends Exception {

	private static final long serialVersionUID = 1L;

	private final transient GProp<?> property;

	public PropException(String message) {
		this(null, message, null);
	}

	public PropException(GProp<?> property, String message) {
		this(property, message, null);
	}

	public PropException(GProp<?> property, String message, Throwable cause) {
		super(message, cause);
		this.property = property;
	}

	/**
	 * @return the property concerned, may be null
	 */
	public GProp<?> getProperty() {
		return property;
	}
}
