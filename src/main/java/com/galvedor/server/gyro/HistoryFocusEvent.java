package com.galvedor.server.gyro;

import com.galvedor.gyro.FocusEvent;
import com.galvedor.gyro.IFocusComp;
import com.galvedor.gyro.IFocusEngine;
import com.galvedor.prop.IGProp;

/**
 * Focus event that also carries the focus engine it relates to.
 */
class HistoryFocusEvent extends FocusEvent {

	/**
	 * Set from the firstEngine argument; the other event data is held by FocusEvent.
	 */
	final IFocusEngine focusEngine;

	HistoryFocusEvent(IFocusComp newFocusComp, IFocusComp oldFocusComp, IGProp<?> resProp, boolean appCommon,
		IFocusEngine firstEngine) {
		super(newFocusComp, oldFocusComp, resProp, appCommon);
		this.focusEngine = firstEngine;
	}
}
