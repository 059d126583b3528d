package com.galvedor.prop.vs;

/**
 * The states of a VS component, each held as a flag property of the component.
 */
public interface IVSComponentState {

	/**
	 * A state of a component, told to the {@link com.galvedor.api.vs.OnVSState} handlers when it
	 * changes.
	 */
	public enum State {
		ENABLED, READONLY, VISIBLE, SELECTED
	}
}
