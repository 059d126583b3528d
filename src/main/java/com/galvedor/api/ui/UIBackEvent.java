package com.galvedor.api.ui;

import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.ui.UIPanelBase;

/**
 * The user asked to go back while a panel shows: given to its {@link OnUIBack} handlers.
 */
public class UIBackEvent extends UIBaseEvent {

	public UIBackEvent(UIPanelBase source, IClientSessionGyro clientSessionGyro) {
		super(source, clientSessionGyro);
	}
}
