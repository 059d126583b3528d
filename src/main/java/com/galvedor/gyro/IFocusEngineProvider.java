package com.galvedor.gyro;

/**
 * Gives the focus engine that holds the focus of a component.
 */
public interface IFocusEngineProvider {

	/**
	 * @return the engine of the component, or null if it has none here
	 */
	IFocusEngine getFocusEngine(IFocusComp focusComp);
}
