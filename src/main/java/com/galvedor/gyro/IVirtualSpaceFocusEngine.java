package com.galvedor.gyro;

import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.VirtualSpace;

/**
 * The focus engine of the virtual spaces of an application session.
 */
public interface IVirtualSpaceFocusEngine extends IFocusEngine {

	/**
	 * @return the virtual space of the last focused component, kept when the focus is cleared
	 */
	VirtualSpace getLastFocusedVirtualSpace();

	/**
	 * @return the focused component, else the last focused virtual space, else null
	 */
	IVSComponent getCurrentFocusFallback();
}
