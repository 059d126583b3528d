package com.galvedor.gyro;

/**
 * Told of each focus change of a focus engine.
 */
public interface IFocusListener {

	void onFocusChanged(FocusEvent event);
}
