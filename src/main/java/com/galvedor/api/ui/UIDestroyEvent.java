package com.galvedor.api.ui;

import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.ui.UIPanelBase;

/**
 * A client session's copy of a panel is disposed of: given to its {@link OnUIDestroy} handlers.
 */
public class UIDestroyEvent extends UIBaseEvent {

	public UIDestroyEvent(UIPanelBase source, IClientSessionGyro clientSessionGyro) {
		super(source, clientSessionGyro);
	}
}
