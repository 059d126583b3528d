package com.galvedor.server.gyro;

import com.galvedor.gyro.FocusEvent;
import com.galvedor.gyro.FocusVetoException;
import com.galvedor.gyro.IFocusComp;
import com.galvedor.prop.IGProp;

/**
 * The session that owns a focus engine: it is asked before each focus change and told after it.
 */
interface IGyroFocusEngineOwner {

	/**
	 * Asked before the focus changes, before the veto listeners.
	 *
	 * @throws FocusVetoException to refuse the change
	 */
	void onFocusVetoChange(FocusEvent event) throws FocusVetoException;

	/**
	 * Told after the focus changed, before the focus listeners.
	 *
	 * @param prop the property the focus is set for, may be null
	 * @param isNewCnr whether the focus moved to another container
	 * @param isHistoryEntry whether the change comes from a history move
	 */
	void onFocusChanged(IFocusComp newFocus, IFocusComp oldFocus, IGProp<?> prop, boolean isNewCnr, boolean isHistoryEntry);
}
