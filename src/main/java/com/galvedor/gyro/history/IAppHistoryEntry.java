package com.galvedor.gyro.history;

import com.galvedor.prop.vs.IVSComponent;

/**
 * One step of the application history.
 */
public interface IAppHistoryEntry {

	/**
	 * Sets the component that a forward move on this entry focuses.
	 *
	 * @return whether it changed
	 */
	boolean setForwardInfo(IVSComponent comp);
}
