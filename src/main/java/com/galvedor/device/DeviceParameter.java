package com.galvedor.device;

/**
 * A named value the client keeps on its device, read and saved through its client session. A
 * client-local parameter is kept by the browser of the page; another one by the device.
 */
public final class DeviceParameter {

	/** What became of the reading or the saving of a parameter. */
	public enum State {
		/** Not read yet. */
		NONE,
		/** Read; the value is the device's, null when it keeps none. */
		SUCCESS,
		/** The device cannot keep parameters. */
		FAILED
	}

	private final String name;
	private final boolean clientLocal;
	private String value;
	private State state = State.NONE;

	/**
	 * A parameter to read.
	 */
	public DeviceParameter(String name) {
		this(name, null, false);
	}

	/**
	 * A parameter to read.
	 */
	public DeviceParameter(String name, boolean clientLocal) {
		this(name, null, clientLocal);
	}

	/**
	 * A parameter to save.
	 *
	 * @param value the value, null to delete it
	 */
	public DeviceParameter(String name, String value) {
		this(name, value, false);
	}

	/**
	 * A parameter to save.
	 *
	 * @param value the value, null to delete it
	 */
	public DeviceParameter(String name, String value, boolean clientLocal) {
		this.name = name;
		this.value = value;
		this.clientLocal = clientLocal;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return whether the browser of the page keeps it, else the device
	 */
	public boolean isClientLocal() {
		return clientLocal;
	}

	public String getValue() {
		return value;
	}

	public State getState() {
		return state;
	}

	/**
	 * Sets what the client session read.
	 */
	public void setResult(State state, String value) {
		this.state = state;
		this.value = value;
	}
}
