package com.galvedor.api.vs;

import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.VirtualSpace;

/**
 * The value of a field changed: given to its {@link OnVSChange} handlers.
 */
public class VSChangeEvent extends VSBaseEventWithTrigger<IVSComponent> {

	public VSChangeEvent(IVSComponent source, VirtualSpace virtualSpace, IAppSessionGyro appSessionGyro, IClientSessionGyro trigger, UIComp triggerComp) {
		super(source, virtualSpace, appSessionGyro, trigger, triggerComp);
	}
}
